package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util.DataType._

sealed trait InstructionOption
object InstructionOption {

  case object Hidden extends InstructionOption
  case object SyntacticSugar extends InstructionOption
  case object Call extends InstructionOption
  case object Jump extends InstructionOption

  case class Todo(message: String) extends InstructionOption

  /**
   * Alignment constraints are not options themselves; they appear only inside MemoryOperandHint.
   */
  trait MemoryAlignmentConstraint
  object MemoryAlignment8Bits  extends MemoryAlignmentConstraint
  object MemoryAlignment16Bits extends MemoryAlignmentConstraint
  object MemoryAlignment32Bits extends MemoryAlignmentConstraint
  object MemoryAlignment64Bits extends MemoryAlignmentConstraint
  case class MemoryOperandHint(index: WorkRegister, base: Immediate, align: MemoryAlignmentConstraint)
    extends InstructionOption
  sealed trait DmaDirection
  object DmaDirection {
    case object FromMramToWram extends DmaDirection
    case object FromWramToMram extends DmaDirection
  }
  /**
   * The direction field says which memory side is the source.
   */
  case class DmaOperandHint(
      direction: DmaDirection,
      wramAddress: WorkRegister,
      mramAddress: WorkRegister,
      lengthParam: (WorkRegister, Immediate)
  ) extends InstructionOption

  /**
   * The two call hints differ only in whether the offset from baseAddress is an immediate or a
   * register.
   */
  case class FunctionCallImmediateHint(baseAddress: WorkRegister, immOffset: Immediate)
    extends InstructionOption
  case class FunctionCallRegisterHint(baseAddress: WorkRegister, regOffset: WorkRegister)
    extends InstructionOption
}
