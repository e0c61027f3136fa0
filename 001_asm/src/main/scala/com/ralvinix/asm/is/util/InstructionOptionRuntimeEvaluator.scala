/*
 * Maps an instruction's decoded argument values to an optional InstructionOption: never any,
 * always Jump, Jump unless cc is zero, or Call when rc is 23 and Jump otherwise.
 */
package com.ralvinix.asm.is.util

sealed trait InstructionOptionRuntimeEvaluator {

  def evaluate(args: Map[String, Long]): Option[InstructionOption]

}

object InstructionOptionRuntimeEvaluator {

  /**
   * Value of cc for which ConditionalJumpEvaluator returns None instead of Jump.
   */
  private val falseConditionEncoding = 0L
  private val returnAddressRegisterIndex = 23

  case object FalseEvaluator extends InstructionOptionRuntimeEvaluator {
    override def evaluate(args: Map[String, Long]): Option[InstructionOption] = None
  }

  case object TrueEvaluator extends InstructionOptionRuntimeEvaluator {
    override def evaluate(args: Map[String, Long]): Option[InstructionOption] = Some(InstructionOption.Jump)
  }

  case object ConditionalJumpEvaluator extends InstructionOptionRuntimeEvaluator {
    override def evaluate(args: Map[String, Long]): Option[InstructionOption] =
      // A missing cc gives None, the same as cc = 0.
      if (args.contains("cc")) {
        if (args("cc") == falseConditionEncoding) {
          None
        } else {
          Some(InstructionOption.Jump)
        }
      } else {
        None
      }
  }

  case object JumpAsCallEvaluator extends InstructionOptionRuntimeEvaluator {
    override def evaluate(args: Map[String, Long]): Option[InstructionOption] =
      // A missing rc or any other value still gives Jump; only rc = 23 gives Call.
      if (args.contains("rc")) {
        if (args("rc") == returnAddressRegisterIndex) {
          Some(InstructionOption.Call)
        } else {
          Some(InstructionOption.Jump)
        }
      } else {
        Some(InstructionOption.Jump)
      }
  }
}
