package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.Encoding.EncodingFactory._
import com.ralvinix.asm.is.util.Syntax.SyntaxFactory._
import com.ralvinix.asm.is.util._

object InstructionSet extends InstructionSetBase {

  /**
   * With not as bitwise complement, op2 + not(ra) + CF equals op2 - ra - 1 + CF. For example, op2
   * = 5, ra = 3, CF = 1 gives 2, and CF = 0 gives 1, so a clear CF takes one more off.
   */
  def anonfunNew178(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    add3(ra, op2, CF)

  def anonfunNew179(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("rsub") + dest + ra + operand + condition).>>

  def anonfunNew180(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode010x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  /**
   * Operand order is reversed from the ra-first subtraction further down, so swapping the
   * arguments would change the result.
   */
  def anonfunNew181(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sub(op2, ra)

  // Raises a memory fault on the result, then sets rc and the ZF/CF flags from it
  def anonfunNew182(res: AsmBehaviorDag.OperandTemporary): AsmBehaviorDag.Operand =
    raise(AsmBehaviorDag.DpuMemoryFault, Some(res)) andThen set(rc, ZF, CF, res)

  def anonfunNew183(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("rsubc") + dest + ra + operand + condition).>>

  def anonfunNew184(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode011x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def anonfunNew185(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // With not as bitwise complement, ra + not(op2) + CF equals ra - op2 - 1 + CF. For example, ra
    // = 7, op2 = 2, CF = 1 gives 5.
    add3(op2, not(ra), CF)

  def anonfunNew186(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("sub") + dest + ra + operand + condition).>>

  def anonfunNew187(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode1x0x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def anonfunNew188(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sub(ra, op2)

  def anonfunNew189(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("subc") + dest + ra + operand + condition).>>

  def anonfunNew190(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode1x1x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def anonfunNew191(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    add3(ra, not(op2), CF)

  def anonfunNew192(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_ul_ul") + dest + ra + operand + condition).>>

  /**
   * The multiply encodings are identical apart from the subA field, so that field alone tells
   * these variants apart.
   */
  def anonfunNew193(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0000 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * An 8-bit unsigned product is at most 255 * 255 = 65025, so it always fits in 16 bits before
   * being extended. The third argument ORs the upper bytes of both inputs and is the same in every
   * multiply variant. Only the byte selections differ: bits 0-7 or bits 8-15.
   */
  def anonfunNew194(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(4, mul8u(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def anonfunNew195(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_ul_uh") + dest + ra + operand + condition).>>

  def anonfunNew196(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0001 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def anonfunNew197(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(4, mul8u(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def anonfunNew198(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_uh_ul") + dest + ra + operand + condition).>>

  def anonfunNew199(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0010 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def anonfunNew200(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(4, mul8u(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def anonfunNew201(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_uh_uh") + dest + ra + operand + condition).>>

  def anonfunNew202(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0011 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def anonfunNew203(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(4, mul8u(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def anonfunNew204(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_sl_sl") + dest + ra + operand + condition).>>

  def anonfunNew205(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0100 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * A signed 8-bit product ranges from -16256 to 16384, so it fits in 16 signed bits. It is
   * sign-extended here, not zero-extended.
   */
  def anonfunNew206(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sext(4, mul8s(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def anonfunNew207(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_sl_sh") + dest + ra + operand + condition).>>

  def anonfunNew208(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0101 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

}
