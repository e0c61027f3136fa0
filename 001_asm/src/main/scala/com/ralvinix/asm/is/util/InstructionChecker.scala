/*
 * Defines a closed expression tree whose leaves are a text token, a 64-bit immediate, a bit range,
 * or the constants True and False. Every other case joins two subtrees with a bitwise, logical or
 * comparison operator.
 */
package com.ralvinix.asm.is.util

/**
 * Sealed, so all cases live in this file and the compiler can check a match over them for missing
 * cases.
 */
sealed trait InstructionChecker

object InstructionChecker {
  case class  Token(value : String)                                             extends InstructionChecker
  case class  ImmediateValue(value : Long)                                      extends InstructionChecker
  /**
   * Only stores a start and a length, with no range check, so zero or negative values are accepted
   * here.
   */
  case class  BitSelection(first : Int, length : Int)                           extends InstructionChecker
  /**
   * Nodes nest freely; for example, two comparisons joined by LogicalAnd form
   * LogicalAnd(Equal(...), NotEqual(...)).
   */
  case class  BitwiseAnd(first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  BitwiseOr (first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  BitwiseXor(first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  LogicalAnd(first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  LogicalOr (first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  Equal     (first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  NotEqual  (first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  LessThan  (first : InstructionChecker, second : InstructionChecker) extends InstructionChecker
  case class  GreaterThan(first: InstructionChecker, second : InstructionChecker) extends InstructionChecker

  case object True  extends InstructionChecker
  case object False extends InstructionChecker
}
