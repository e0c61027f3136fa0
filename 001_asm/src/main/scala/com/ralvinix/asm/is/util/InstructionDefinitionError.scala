/*
 * Defines the errors raised for malformed instruction definitions, each giving a message that is
 * also its string form. The companion's apply throws the error it is given, and its free result
 * type T lets a throw sit where any value is expected.
 */
package com.ralvinix.asm.is.util

sealed trait InstructionDefinitionError extends Error {
  def message: String

  override def toString(): String = message
}

object InstructionDefinitionError extends Serializable {
  /**
   * Never returns normally, so T is inferred from the surrounding expression, such as a match arm.
   */
  def apply[T](error: InstructionDefinitionError): T = throw error

  case class InvalidInstruction(instructionName: String) extends InstructionDefinitionError {
    override def message: String = "errors in definition of instruction '" + instructionName + "'"
  }

  case class IllegalEncodingSymbol(c: Char) extends InstructionDefinitionError {
    override def message: String = "illegal encoding symbol '" + c + "'"
  }

  case class InvalidNumberOfEncodingBits(n: Int) extends InstructionDefinitionError {
    /**
     * The message always names 48 as the expected bit count, whatever n is.
     */
    override def message: String = "invalid number of encoding bits " + n + " instead of 48"
  }

  case class UndefinedAsmVariableInEncoding(s: Symbol) extends InstructionDefinitionError {
    override def message: String = "binary encoding variable '" + s.name + "' is undefined in asm syntax"
  }

  case class UnusedAsmVariableInEncoding(s: Symbol) extends InstructionDefinitionError {
    override def message: String = "variable '" + s.name + "' is unused in binary encoding"
  }
}
