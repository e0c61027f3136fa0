package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag.{Operand, OperandTemporary}
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.DataType.{ConditionCategory, Register}
import com.ralvinix.asm.is.util.Encoding.EncodingFactory
import com.ralvinix.asm.is.util.Syntax.SyntaxFactory
import com.ralvinix.asm.is.util.{DataType, Encoding, InstructionBuilder, InstructionSetBase, Syntax}

object InstructionSet extends InstructionSetBase {

  /*                 ######     mul_* instructions     ######   */

  /**
   * mul_sh_sl : signed multiplication of bits 0-7 of ra and bits 8-15 of the second operand
   */
  def anonfunNew209(op2: Operand): Operand =
    // The third argument always ORs the high bytes of ra and the operand, whichever halves are
    // multiplied. For example, ra = 0x1234 and op2 = 0x5678 give 0x12 | 0x56 = 0x56. Every mul_*
    // behavior builds it the same way.
    sext(4, mul8s(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  /**
   * Operands print in the order they are added: destination, ra, second operand, then condition
   * flags.
   */
  def anonfunNew210(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_sl") + r + ra + sources + flags).>>
  /**
   * The mul_* encodings share every field except the subA pattern (0110 to 1011), so each pattern
   * must stay unique among them.
   */
  def anonfunNew211(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0110 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * mul_sh_sh : signed multiplication of bits 8-15 of ra and bits 0-7 of the second operand
   */
  def anonfunNew212(op2: Operand): Operand =
    sext(4, mul8s(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def anonfunNew213(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_sh") + r + ra + sources + flags).>>
  def anonfunNew214(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0111 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * mul_sl_ul : signed multiplication of bits 8-15 of ra and bits 8-15 of the second operand
   */
  def anonfunNew215(op2: Operand): Operand =
    sext(4, mul8s(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def anonfunNew216(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sl_ul") + r + ra + sources + flags).>>
  def anonfunNew217(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1000 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * mul_sl_uh : signed/unsigned multiplication of bits 0-7 of ra and bits 0-7 of the second operand
   */
  def anonfunNew218(op2: Operand): Operand =
    sext(4, mul8su(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def anonfunNew219(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sl_uh") + r + ra + sources + flags).>>
  def anonfunNew220(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1001 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * mul_sh_ul : signed/unsigned multiplication of bits 0-7 of ra and bits 8-15 of the second operand
   */
  def anonfunNew221(op2: Operand): Operand =
    sext(4, mul8su(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def anonfunNew222(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_ul") + r + ra + sources + flags).>>
  def anonfunNew223(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1010 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * mul_sh_uh : signed/unsigned multiplication of bits 8-15 of ra and bits 0-7 of the second operand
   */
  def anonfunNew224(op2: Operand): Operand =
    sext(4, mul8su(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def anonfunNew225(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_uh") + r + ra + sources + flags).>>
  def anonfunNew226(opC_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1011 + rbArg + raAllEnabled + opC_eq_f + a_eq_f).>>

  /**
   * signed/unsigned multiplication of bits 8-15 of ra and bits 8-15 of the second operand
   */
  def anonfunNew227(op2: Operand): Operand =
    sext(4, mul8su(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  /*                 ######     time cfg instructions      ######   */

  def anonfunNew228(r: Register, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("time") + r + flags).>>
  /**
   * time, time_cfg and mul_sl_ul all use subA1000. subOpCodexx10 separates the time instructions
   * from mul_*, and raIsZero here versus raIsOne for time_cfg separates time from time_cfg.
   */
  def anonfunNew229(r_eq_f: InstructionBuilder, a_eq_f: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx10 + subA1000 + raIsZero + r_eq_f + a_eq_f).>>

  def anonfunNew230(r: Register, dc: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("time_cfg") + r + dc + flags).>>
  def anonfunNew231(dc: InstructionBuilder, flags: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx10 + subA1000 + raIsOne + rbArg + dc + flags).>>

  // Reads the current time, applies the new time configuration (bits 0-2 of the operand)
  // and yields bits 4-35 of the time read before.
  def anonfunNew232(op2: Operand): Operand =
    // time() is bound to t before setTimeConfig runs, so the result is the time read under the old
    // configuration. bits(4, 35, t) drops the low four bits and keeps 32, so t = 0x123 yields
    // 0x12. Only operand values 0-7 reach the configuration, and 0xF acts as 7.
    eval(time(), (t: OperandTemporary) => setTimeConfig(bits(0, 2, op2)) andThen bits(4, 35, t))
}
