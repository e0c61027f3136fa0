package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.behavior.AsmBehaviorDag.DpuMemoryFault
import com.ralvinix.asm.behavior.AsmBehaviorDag.Operand
import com.ralvinix.asm.behavior.AsmBehaviorDag.OperandTemporary
import com.ralvinix.asm.is.util.Behavior
import com.ralvinix.asm.is.util.DataType
import com.ralvinix.asm.is.util.Encoding
import com.ralvinix.asm.is.util.InstructionBuilder
import com.ralvinix.asm.is.util.InstructionOptionRuntimeEvaluator._
import com.ralvinix.asm.is.util.InstructionSetBase
import com.ralvinix.asm.is.util.Syntax

import scala.language.postfixOps

/**
 * Each instruction is described by paired helpers: one builds the assembly syntax, the next builds
 * the bit encoding. The mnemonic and the sub-opcode pattern must stay in step for each pair.
 */
object InstructionSet extends InstructionSetBase {

    import DataType._
    import Behavior.BehaviorFactory._
    import Behavior.BehaviorImplicits._
    import Encoding._
    import EncodingFactory._
    import Syntax._
    import SyntaxFactory._

  /**
   * jump(pc) targets the current pc, so that path re-runs the same instruction instead of moving
   * on. anonfunNew1 to anonfunNew4 differ only in the temporary, so a change to this pattern must
   * be made in all four.
   */
  def anonfunNew1(readm: OperandTemporary): Operand = ifThen(bootCc,
    readm,
    jump(pc)) andThen
    // Because of andThen, ZF is set after the conditional whichever branch was taken, and it is
    // always set from the same temporary.
    set(ZF, readm)

  def anonfunNew2(clrm: OperandTemporary): Operand = ifThen(bootCc,
    clrm,
    jump(pc)) andThen
    set(ZF, clrm)

  def anonfunNew3(resm: OperandTemporary): Operand = ifThen(bootCc,
    resm,
    jump(pc)) andThen
    set(ZF, resm)

  def anonfunNew4(bootm: OperandTemporary): Operand = ifThen(bootCc,
    bootm,
    jump(pc)) andThen
    set(ZF, bootm)

  /**
   * Syntax for the one-source group is destination, ra, condition. There is no rb, which is why
   * the paired encoding uses rbDisabled.
   */
  def anonfunNew5(destination: Register, condition: ConditionCategory): Syntax =
    (<("sats") + destination + ra + condition).>>

  /**
   * The fields are joined in this order. first and second go after the fixed fields here, whereas
   * the shift encodings put them around raAllEnabled.
   */
  def anonfunNew6(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0010 + raAllEnabled + subA00xx + first + second).>>

  def anonfunNew7(destination: Register, condition: ConditionCategory): Syntax =
    (<("cao") + destination + ra + condition).>>

  /**
   * cao, clo, cls, clz and the four ext forms share subOpCode0011 and differ only in the subAx
   * field. The codes do not follow mnemonic order (extsb is 101, extuh is 110), so check that each
   * one is unique when adding another.
   */
  def anonfunNew8(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx000 + first + second).>>

  def anonfunNew9(destination: Register, condition: ConditionCategory): Syntax =
    (<("clo") + destination + ra + condition).>>

  def anonfunNew10(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx001 + first + second).>>

  def anonfunNew11(destination: Register, condition: ConditionCategory): Syntax =
    (<("cls") + destination + ra + condition).>>

  def anonfunNew12(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx010 + first + second).>>

  def anonfunNew13(destination: Register, condition: ConditionCategory): Syntax =
    (<("clz") + destination + ra + condition).>>

  def anonfunNew14(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx011 + first + second).>>

  def anonfunNew15(destination: Register, condition: ConditionCategory): Syntax =
    (<("extub") + destination + ra + condition).>>

  def anonfunNew16(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx100 + first + second).>>

  def anonfunNew17(destination: Register, condition: ConditionCategory): Syntax =
    (<("extuh") + destination + ra + condition).>>

  def anonfunNew18(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx110 + first + second).>>

  def anonfunNew19(destination: Register, condition: ConditionCategory): Syntax =
    (<("extsb") + destination + ra + condition).>>

  def anonfunNew20(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx101 + first + second).>>

  def anonfunNew21(destination: Register, condition: ConditionCategory): Syntax =
    (<("extsh") + destination + ra + condition).>>

  def anonfunNew22(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx111 + first + second).>>

  /**
   * The shift forms add a shift operand, which the paired encoding places in immediate5.
   */
  def anonfunNew23(destination: Register, condition: ConditionCategory): Syntax =
    (<("rol") + destination + ra + shift + condition).>>

  /**
   * The subB field sets the shift kind, and each shift form here uses a different value. It comes
   * last, after immediate5, so moving it changes the bit layout.
   */
  def anonfunNew24(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0010).>>

  def anonfunNew25(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl") + destination + ra + shift + condition).>>

  def anonfunNew26(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0100).>>

  def anonfunNew27(destination: Register, condition: ConditionCategory): Syntax =
    (<("lslx") + destination + ra + shift + condition).>>

  def anonfunNew28(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0101).>>

  def anonfunNew29(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl1") + destination + ra + shift + condition).>>

  def anonfunNew30(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0110).>>

  def anonfunNew31(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl1x") + destination + ra + shift + condition).>>

  def anonfunNew32(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0111).>>

  def anonfunNew33(destination: Register, condition: ConditionCategory): Syntax =
    (<("asr") + destination + ra + shift + condition).>>

  def anonfunNew34(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1000).>>

  def anonfunNew35(destination: Register, condition: ConditionCategory): Syntax =
    (<("ror") + destination + ra + shift + condition).>>

  def anonfunNew36(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1010).>>

  def anonfunNew37(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr") + destination + ra + shift + condition).>>

  def anonfunNew38(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1100).>>

  def anonfunNew39(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsrx") + destination + ra + shift + condition).>>

  def anonfunNew40(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1101).>>

  def anonfunNew41(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr1") + destination + ra + shift + condition).>>

  def anonfunNew42(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1110).>>

  def anonfunNew43(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr1x") + destination + ra + shift + condition).>>

  def anonfunNew44(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1111).>>

  /**
   * Unlike the one-source group, hash and xor take an extra operand of type DataType after ra.
   */
  def anonfunNew45(destination: Register, operand: DataType, condition: ConditionCategory): Syntax =
    (<("hash") + destination + ra + operand + condition).>>

  def anonfunNew46(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0001 + first + raAllEnabled + second).>>

  // hashes ra with the low bits 0..3 of the second operand
  def anonfunNew47(op2: Operand): Operand =
    // For example, op2 = 19 (binary 10011) gives bits 0..3 = 3, so op2 values that differ only
    // above bit 3 hash the same.
    hash(ra, bits(0, 3, op2))

  def anonfunNew48(destination: Register, operand: DataType, condition: ConditionCategory): Syntax =
    (<("xor") + destination + ra + operand + condition).>>

  /**
   * This uses the same layout as hash and differs only in subOpCode1000 versus subOpCode0001.
   */
  def anonfunNew49(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode1000 + first + raAllEnabled + second).>>


  /* ***************************** LOGICAL ***************************** */

  //===================== XOR =====================//
  def anonfunNew50(op2: Operand): Operand = xor(ra, op2)

  //===================== NXOR =====================//
  def anonfunNew51(target: Register, operand: DataType, condition: ConditionCategory) =
    // Every form in this file has the same shape: destination, ra, second operand, then condition.
    // The mnemonic is the only part that differs.
    SyntaxFactory.<("nxor") + target + ra + operand + condition >>

  def anonfunNew52(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    // The logical group shares opCode8Or9 with rb disabled. The sub-opcode alone tells nxor, and,
    // or, andn, orn, nor and nand apart, so each value must stay unique within the group.
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1001 + firstField + raAllEnabled + secondField >>

  def anonfunNew53(op2: Operand): Operand = not(xor(ra, op2))

  //===================== AND =====================//
  def anonfunNew54(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("and") + target + ra + operand + condition >>

  def anonfunNew55(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1010 + firstField + raAllEnabled + secondField >>

  def anonfunNew56(op2: Operand): Operand = and(ra, op2)

  //===================== OR =====================//
  def anonfunNew57(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("or") + target + ra + operand + condition >>

  def anonfunNew58(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1011 + firstField + raAllEnabled + secondField >>

  def anonfunNew59(op2: Operand): Operand = or(ra, op2)

  //===================== ANDN =====================//
  def anonfunNew60(target: Register, operand: DataType, condition: ConditionCategory) =
    // andn inverts ra, not the operand. With ra=1100 and op=1010 the result is 0011 & 1010 = 0010.
    SyntaxFactory.<("andn") + target + ra + operand + condition >>

  def anonfunNew61(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1100 + firstField + raAllEnabled + secondField >>

  def anonfunNew62(op2: Operand): Operand = and(not(ra), op2)

  //===================== ORN =====================//
  def anonfunNew63(target: Register, operand: DataType, condition: ConditionCategory) =
    // orn also inverts ra. With ra=1100 and op=1010 the result is 0011 | 1010 = 1011.
    SyntaxFactory.<("orn") + target + ra + operand + condition >>

  def anonfunNew64(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1101 + firstField + raAllEnabled + secondField >>

  def anonfunNew65(op2: Operand): Operand = or(not(ra), op2)

  //===================== NOR =====================//
  def anonfunNew66(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("nor") + target + ra + operand + condition >>

  def anonfunNew67(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1110 + firstField + raAllEnabled + secondField >>

  def anonfunNew68(op2: Operand): Operand = not(or(ra, op2))

  //===================== NAND =====================//
  def anonfunNew69(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("nand") + target + ra + operand + condition >>

  def anonfunNew70(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1111 + firstField + raAllEnabled + secondField >>

  def anonfunNew71(op2: Operand): Operand = not(and(ra, op2))

  /* ***************************** SHIFT ***************************** */

  //===================== ROL =====================//
  def anonfunNew72(target: Register, operand: DataType, condition: ConditionCategory) =
    // Only bits(0, 4, ...) of the operand is used as the count, so higher operand bits never
    // change the result.
    SyntaxFactory.<("rol") + target + ra + operand + condition >>

  def anonfunNew73(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    // The shift group shares subOpCode11x1 with rb enabled. The subA field picks the operation, so
    // each subA value must stay unique within the group.
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0010 + secondField >>

  def anonfunNew74(op2: Operand): Operand = rol(ra, bits(0, 4, op2))

  //===================== LSL =====================//
  def anonfunNew75(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsl") + target + ra + operand + condition >>

  def anonfunNew76(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0100 + secondField >>

  def anonfunNew77(op2: Operand): Operand = lsl(ra, bits(0, 4, op2), 0)

  //===================== LSLX =====================//
  def anonfunNew78(target: Register, operand: DataType, condition: ConditionCategory) =
    // The result is the bits that lsl pushes out, taken as lsr(ra, 32 - n). A count of zero is
    // special-cased to 0 instead of shifting by 32. With n=4 and ra=0xF0000001 the result is 0xF.
    SyntaxFactory.<("lslx") + target + ra + operand + condition >>

  def anonfunNew79(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0101 + secondField >>

  def anonfunNew80(op2: Operand): Operand = ifThenElse(isNullCc, bits(0, 4, op2), 0, lsr(ra, sub(32, bits(0, 4, op2)), 0))

  //===================== LSL1 =====================//
  def anonfunNew81(target: Register, operand: DataType, condition: ConditionCategory) =
    // The third lsl argument here is 1 where plain lsl passes 0. With ra=0 and n=3 the result is
    // 7.
    SyntaxFactory.<("lsl1") + target + ra + operand + condition >>

  def anonfunNew82(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0110 + secondField >>

  def anonfunNew83(op2: Operand): Operand = lsl(ra, bits(0, 4, op2), 1)

  //===================== LSL1X =====================//
  def anonfunNew84(target: Register, operand: DataType, condition: ConditionCategory) =
    // This matches lslx but passes 1 to lsr. A zero count yields -1 where lslx yields 0.
    SyntaxFactory.<("lsl1x") + target + ra + operand + condition >>

  def anonfunNew85(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0111 + secondField >>

  def anonfunNew86(op2: Operand): Operand = ifThenElse(isNullCc, bits(0, 4, op2), -1, lsr(ra, sub(32, bits(0, 4, op2)), 1))

  //===================== ASR =====================//
  def anonfunNew87(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("asr") + target + ra + operand + condition >>

  def anonfunNew88(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1000 + secondField >>

  def anonfunNew89(op2: Operand): Operand = asr(ra, bits(0, 4, op2))

  //===================== ROR =====================//
  def anonfunNew90(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("ror") + target + ra + operand + condition >>

  def anonfunNew91(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1010 + secondField >>

  def anonfunNew92(op2: Operand): Operand = ror(ra, bits(0, 4, op2))

  //===================== LSR =====================//
  def anonfunNew93(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsr") + target + ra + operand + condition >>

  def anonfunNew94(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1100 + secondField >>

  def anonfunNew95(op2: Operand): Operand = lsr(ra, bits(0, 4, op2), 0)

  //===================== LSRX =====================//
  def anonfunNew96(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsrx") + target + ra + operand + condition >>

  def anonfunNew97(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    // The subA value 1101 sits next to lsr's 1100, in the same way that lslx's 0101 sits next to
    // lsl's 0100.
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1101 + secondField >>


  private def anonfunNew98(op2: Operand): Operand =
    // A count field of zero would make the left shift 32, moving all of ra out, so that case
    // yields 0 directly. Otherwise lsl by 32 minus the count brings up the bits a right shift
    // drops. For example, a count of 3 shifts by 29 and keeps ra's low three bits at the top.
    ifThenElse(isNullCc, bits(0, 4, op2), 0, lsl(ra, sub(32, bits(0, 4, op2)), 0))

  private def anonfunNew99(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr1") + rd + ra + rb + cc).>>

  private def anonfunNew100(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + rdBits + raAllEnabled + subA1110 + rbBits).>>

  private def anonfunNew101(op2: Operand): Operand =
    // The last argument of lsr is 1 here, where the plain forms below pass 0, so ones are shifted
    // in.
    lsr(ra, bits(0, 4, op2), 1)

  private def anonfunNew102(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr1x") + rd + ra + rb + cc).>>

  private def anonfunNew103(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + rdBits + raAllEnabled + subA1111 + rbBits).>>

  private def anonfunNew104(op2: Operand): Operand =
    // This is the same scheme with ones instead of zeros. A zero count gives -1, all ones, and the
    // left shift passes 1 as its last argument.
    ifThenElse(isNullCc, bits(0, 4, op2), -1, lsl(ra, sub(32, bits(0, 4, op2)), 1))

  private def anonfunNew105(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("hash") + rd + ra + rb + cc).>>

  private def anonfunNew106(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA0001 + rdBits + raAllEnabled + rbBits).>>

  // Only the low three bits of the second operand take part in the hash
  private def anonfunNew107(op2: Operand): Operand =
    hash(ra, bits(0, 3, op2))

  private def anonfunNew108(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("xor") + rd + ra + rb + cc).>>

  private def anonfunNew109(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1000 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew110(op2: Operand): Operand =
    xor(ra, op2)

  private def anonfunNew111(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nxor") + rd + ra + rb + cc).>>

  private def anonfunNew112(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1001 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew113(op2: Operand): Operand =
    not(xor(ra, op2))

  private def anonfunNew114(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("and") + rd + ra + rb + cc).>>

  private def anonfunNew115(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1010 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew116(op2: Operand): Operand =
    and(ra, op2)

  private def anonfunNew117(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("or") + rd + ra + rb + cc).>>

  private def anonfunNew118(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1011 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew119(op2: Operand): Operand =
    or(ra, op2)

  private def anonfunNew120(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("andn") + rd + ra + rb + cc).>>

  private def anonfunNew121(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1100 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew122(op2: Operand): Operand =
    // The complement applies to ra, not to the second operand. orn below uses the same order.
    and(not(ra), op2)

  private def anonfunNew123(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("orn") + rd + ra + rb + cc).>>

  private def anonfunNew124(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1101 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew125(op2: Operand): Operand =
    or(not(ra), op2)

  private def anonfunNew126(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nor") + rd + ra + rb + cc).>>

  private def anonfunNew127(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1110 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew128(op2: Operand): Operand =
    not(or(ra, op2))

  private def anonfunNew129(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nand") + rd + ra + rb + cc).>>

  private def anonfunNew130(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1111 + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew131(op2: Operand): Operand =
    not(and(ra, op2))

  private def anonfunNew132(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("cmpb4") + rd + ra + rb + cc).>>

  private def anonfunNew133(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode10xx + rdBits + raAllEnabled + rbBits).>>

  private def anonfunNew134(op2: Operand): Operand =
    cmpb4(ra, op2)

  private def anonfunNew135(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("rol_add") + rd + rb + ra + shift + cc).>>

  /**
   * Both shift-and-add encodings append immediate5 after rbBits to carry the shift.
   */
  private def anonfunNew136(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode000x + rdBits + raAllEnabled + rbBits + immediate5).>>

  // The zero flag follows the rotated ra, the result adds it to the second operand
  private def anonfunNew137(op2: Operand): Operand =
    // The flag uses the whole shift operand, while the sum uses only bits(0, 4, shift), so the two
    // can see different rotation amounts.
    set(ZF, rol(ra, shift)) andThen add(op2, rol(ra, bits(0, 4, shift)))

  private def anonfunNew138(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr_add") + rd + rb + ra + shift + cc).>>

  private def anonfunNew139(rdBits: InstructionBuilder, rbBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode001x + rdBits + raAllEnabled + rbBits + immediate5).>>

  // The zero flag follows the shifted ra, the result adds it to the second operand
  private def anonfunNew140(op2: Operand): Operand =
    set(ZF, lsr(ra, shift, 0)) andThen add(op2, lsr(ra, bits(0, 4, shift), 0))


  /*
   * Instruction LSL_ADD
   */
  def anonfunNew141(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("lsl_add") + reg + dt + ra + shift + cc).>>

  def anonfunNew142(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbEnabled + subOpCode010x + b1 + raAllEnabled + b2 + immediate5).>>

  def anonfunNew143(op2: Operand): Operand =
    // ZF is written before the add and comes from ra shifted by the full shift operand, not from
    // the sum. The add itself shifts by only bits 0 to 4 of shift.
    set(ZF, lsl(ra, shift, 0)) andThen
    add(op2, lsl(ra, bits(0, 4, shift) , 0))

  /*
   * Instruction LSL_SUB
   */
  def anonfunNew144(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("lsl_sub") + reg + dt + ra + shift + cc).>>

  def anonfunNew145(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbEnabled + subOpCode011x + b1 + raAllEnabled + b2 + immediate5).>>

  def anonfunNew146(op2: Operand): Operand =
    // Same order as LSL_ADD: ZF comes from the shifted ra, and the result is op2 minus ra shifted
    // by bits 0 to 4 of shift.
    set(ZF, lsl(ra, shift, 0)) andThen
    sub(op2, lsl(ra, bits(0, 4, shift), 0))

  /**
   * Here the value derived from dbo is the first set_eo operand after dc, while anonfunNew150
   * passes e first.
   */
  def anonfunNew147(e: OperandTemporary): Operand = eval(dbo, (o: OperandTemporary) => set_eo(dc, o, e))

  def anonfunNew149(dbe_zf: OperandTemporary): Operand =
    ifThen(bootCc,
      ifThen(isNullCc,
        sub(and(dbe, 1), 1),
        set(dco, add(dbo, lsl(ra, shift, 0)))) andThen
      set(dce, dbe_zf),
      jump(pc)) andThen
    // This is outside the ifThen, so ZF takes dbe_zf on every path.
    set(ZF, dbe_zf)

  def anonfunNew150(e: OperandTemporary): Operand = eval(sub(dbo, lsl(ra, shift, 0)), (o: OperandTemporary) => set_eo(dc, e, o))

  /*
   * Instruction ADD
   */
  def anonfunNew152(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("add") + reg + ra + dt + cc).>>

  def anonfunNew153(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode000x + unsafeRegister + b2).>>

  def anonfunNew154(op2: Operand): Operand =
    add(ra, op2)

  def anonfunNew155(res: OperandTemporary): Operand =
    // The fault is raised with the result before rc and the flags are written.
    raise(DpuMemoryFault, Some(res)) andThen
    set(rc, ZF, CF, res)

  /*
   * Instruction ADDC
   */
  def anonfunNew156(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("addc") + reg + ra + dt + cc).>>

  def anonfunNew157(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode001x + unsafeRegister + b2).>>

  def anonfunNew158(op2: Operand): Operand =
    // The carry-in joins the sum, so ra=2, op2=3 and CF=1 give 6.
    add3(ra, op2, CF)

  /*
   * Instruction SUB
   */
  def anonfunNew159(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("sub") + reg + dt + ra + cc).>>

  def anonfunNew160(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode010x + b2).>>

  /**
   * This form takes dt before ra in its syntax and computes op2 minus ra. The ra-first SUB
   * computes ra minus op2.
   */
  def anonfunNew161(op2: Operand): Operand =
    sub(op2, ra)

  /*
   * Instruction SUBC
   */
  def anonfunNew162(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("subc") + reg + dt + ra + cc).>>

  def anonfunNew163(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode011x + b2).>>

  def anonfunNew164(op2: Operand): Operand =
    // Subtract with carry as op2 + not(ra) + CF, which equals op2 - ra - 1 + CF. With op2=5 and
    // ra=3 this gives 2 when CF=1 and 1 when CF=0.
    add3(op2, not(ra), CF)

  /*
   * Instruction SUB
   */
  def anonfunNew165(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("sub") + reg + ra + dt + cc).>>

  def anonfunNew166(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode1x0x + unsafeRegister + b2).>>

  def anonfunNew167(op2: Operand): Operand =
    sub(ra, op2)

  def anonfunNew168(res: OperandTemporary): Operand =
    raise(DpuMemoryFault, Some(res)) andThen
    set(rc, ZF, CF, res)

  /*
   * Instruction SUBC
   */
  def anonfunNew169(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("subc") + reg + ra + dt + cc).>>

  def anonfunNew170(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + b1 + raAllEnabled + subOpCode1x1x + unsafeRegister + b2).>>

  def anonfunNew171(op2: Operand): Operand =
    // Same identity with the operands swapped, giving ra - op2 - 1 + CF.
    add3(ra, not(op2), CF)

  /*
   * Instruction ADD
   */
  def anonfunNew172(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("add") + reg + ra + dt + cc).>>

  def anonfunNew173(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + b1 + subOpCode000x + unsafeRegister + rbArg + raAllEnabled + b2).>>

  def anonfunNew174(op2: Operand): Operand =
    add(ra, op2)

  def anonfunNew175(res: OperandTemporary): Operand =
    raise(DpuMemoryFault, Some(res)) andThen
      set(rc, ZF, CF, res)

  /*
   * Instruction ADDC
   */
  def anonfunNew176(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("addc") + reg + ra + dt + cc).>>

  def anonfunNew177(b1: InstructionBuilder, b2: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + b1 + subOpCode001x + unsafeRegister + rbArg + raAllEnabled + b2).>>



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
    // time is bound to t before setTimeConfig runs, so the result is the time read under the old
    // configuration. bits(4, 35, t) drops the low four bits and keeps 32, so t = 0x123 yields
    // 0x12. Only operand values 0-7 reach the configuration, and 0xF acts as 7.
    eval(time, (t: OperandTemporary) => setTimeConfig(bits(0, 2, op2)) andThen bits(4, 35, t))

  /* ***************************** REGISTRATION ***************************** */

  import ConditionId._
  import OpcodeHint._
  import OperandHint._

  -??(OPC8, Log)(anonfunNew5 _, anonfunNew6 _, <<< + xset(rc, ZF, sats(ra)) >>>, "Arithmetic")
  -??(OPC8, Count)(anonfunNew7 _, anonfunNew8 _, <<< + xset(rc, ZF, cao(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(anonfunNew9 _, anonfunNew10 _, <<< + xset(rc, ZF, clo(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(anonfunNew11 _, anonfunNew12 _, <<< + xset(rc, ZF, cls(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(anonfunNew13 _, anonfunNew14 _, <<< + xset(rc, ZF, clz(ra)) >>>, "Bit counting")
  -??(OPC8, Log)(anonfunNew15 _, anonfunNew16 _, <<< + xset(rc, ZF, uext(4, bits(0, 7, ra))) >>>, "Extension")
  -??(OPC8, Log)(anonfunNew17 _, anonfunNew18 _, <<< + xset(rc, ZF, uext(4, bits(0, 15, ra))) >>>, "Extension")
  -??(OPC8, Log)(anonfunNew19 _, anonfunNew20 _, <<< + xset(rc, ZF, sext(4, bits(0, 7, ra))) >>>, "Extension")
  -??(OPC8, Log)(anonfunNew21 _, anonfunNew22 _, <<< + xset(rc, ZF, sext(4, bits(0, 15, ra))) >>>, "Extension")

  // The shift-by-immediate forms: the register forms' behaviours with shift as the count
  -??(OPC8, ImmShift)(anonfunNew23 _, anonfunNew24 _, <<< + xset(rc, ZF, rol(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew25 _, anonfunNew26 _, <<< + xset(rc, ZF, lsl(ra, shift, 0)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew27 _, anonfunNew28 _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, 0, lsr(ra, sub(32, shift), 0))) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew29 _, anonfunNew30 _, <<< + xset(rc, ZF, lsl(ra, shift, 1)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew31 _, anonfunNew32 _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, -1, lsr(ra, sub(32, shift), 1))) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew33 _, anonfunNew34 _, <<< + xset(rc, ZF, asr(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew35 _, anonfunNew36 _, <<< + xset(rc, ZF, ror(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew37 _, anonfunNew38 _, <<< + xset(rc, ZF, lsr(ra, shift, 0)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew39 _, anonfunNew40 _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, 0, lsl(ra, sub(32, shift), 0))) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew41 _, anonfunNew42 _, <<< + xset(rc, ZF, lsr(ra, shift, 1)) >>>, "Shift")
  -??(OPC8, ImmShift)(anonfunNew43 _, anonfunNew44 _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, -1, lsl(ra, sub(32, shift), 1))) >>>, "Shift")

  -???(OPC8, Imm, Log)(anonfunNew45 _, anonfunNew46 _, <<< + xset(rc, ZF, anonfunNew47 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew48 _, anonfunNew49 _, <<< + xset(rc, ZF, anonfunNew50 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew51 _, anonfunNew52 _, <<< + xset(rc, ZF, anonfunNew53 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew54 _, anonfunNew55 _, <<< + xset(rc, ZF, anonfunNew56 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew57 _, anonfunNew58 _, <<< + xset(rc, ZF, anonfunNew59 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew60 _, anonfunNew61 _, <<< + xset(rc, ZF, anonfunNew62 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew63 _, anonfunNew64 _, <<< + xset(rc, ZF, anonfunNew65 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew66 _, anonfunNew67 _, <<< + xset(rc, ZF, anonfunNew68 _) >>>, "Logical")
  -???(OPC8, Imm, Log)(anonfunNew69 _, anonfunNew70 _, <<< + xset(rc, ZF, anonfunNew71 _) >>>, "Logical")

  -???(OPC8, Reg, Shift)(anonfunNew72 _, anonfunNew73 _, <<< + xset(rc, ZF, anonfunNew74 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew75 _, anonfunNew76 _, <<< + xset(rc, ZF, anonfunNew77 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew78 _, anonfunNew79 _, <<< + xset(rc, ZF, anonfunNew80 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew81 _, anonfunNew82 _, <<< + xset(rc, ZF, anonfunNew83 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew84 _, anonfunNew85 _, <<< + xset(rc, ZF, anonfunNew86 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew87 _, anonfunNew88 _, <<< + xset(rc, ZF, anonfunNew89 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew90 _, anonfunNew91 _, <<< + xset(rc, ZF, anonfunNew92 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew93 _, anonfunNew94 _, <<< + xset(rc, ZF, anonfunNew95 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew96 _, anonfunNew97 _, <<< + xset(rc, ZF, anonfunNew98 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew99 _, anonfunNew100 _, <<< + xset(rc, ZF, anonfunNew101 _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(anonfunNew102 _, anonfunNew103 _, <<< + xset(rc, ZF, anonfunNew104 _) >>>, "Shift")

  -???(OPC8, Reg, Log)(anonfunNew105 _, anonfunNew106 _, <<< + xset(rc, ZF, anonfunNew107 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew108 _, anonfunNew109 _, <<< + xset(rc, ZF, anonfunNew110 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew111 _, anonfunNew112 _, <<< + xset(rc, ZF, anonfunNew113 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew114 _, anonfunNew115 _, <<< + xset(rc, ZF, anonfunNew116 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew117 _, anonfunNew118 _, <<< + xset(rc, ZF, anonfunNew119 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew120 _, anonfunNew121 _, <<< + xset(rc, ZF, anonfunNew122 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew123 _, anonfunNew124 _, <<< + xset(rc, ZF, anonfunNew125 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew126 _, anonfunNew127 _, <<< + xset(rc, ZF, anonfunNew128 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew129 _, anonfunNew130 _, <<< + xset(rc, ZF, anonfunNew131 _) >>>, "Logical")
  -???(OPC8, Reg, Log)(anonfunNew132 _, anonfunNew133 _, <<< + xset(rc, ZF, anonfunNew134 _) >>>, "Logical")

  // The shift-and-add behaviours set ZF themselves
  -???(OPC8, Reg, Log)(anonfunNew135 _, anonfunNew136 _, <<< + xset(rc, anonfunNew137 _) >>>, "Shift and add")
  -???(OPC8, Reg, Log)(anonfunNew138 _, anonfunNew139 _, <<< + xset(rc, anonfunNew140 _) >>>, "Shift and add")
  -???(OPC8, Reg, Log)(anonfunNew141 _, anonfunNew142 _, <<< + xset(rc, anonfunNew143 _) >>>, "Shift and add")
  -???(OPC8, Reg, Log)(anonfunNew144 _, anonfunNew145 _, <<< + xset(rc, anonfunNew146 _) >>>, "Shift and add")

  -???(OPCX, Imm, Add)(anonfunNew152 _, anonfunNew153 _, <<< + xset(rc, ZF, CF, anonfunNew154 _) >>>, "Arithmetic")
  -???(OPCX, Imm, Add)(anonfunNew156 _, anonfunNew157 _, <<< + xset(rc, ZF, CF, anonfunNew158 _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(anonfunNew159 _, anonfunNew160 _, <<< + xset(rc, ZF, CF, anonfunNew161 _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(anonfunNew162 _, anonfunNew163 _, <<< + xset(rc, ZF, CF, anonfunNew164 _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(anonfunNew165 _, anonfunNew166 _, <<< + xset(rc, ZF, CF, anonfunNew167 _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(anonfunNew169 _, anonfunNew170 _, <<< + xset(rc, ZF, CF, anonfunNew171 _) >>>, "Arithmetic")
  -???(OPCX, Reg, Add)(anonfunNew172 _, anonfunNew173 _, <<< + xset(rc, ZF, CF, anonfunNew174 _) >>>, "Arithmetic")
  -???(OPCX, Reg, Add)(anonfunNew176 _, anonfunNew177 _, <<< + xset(rc, ZF, CF, anonfunNew178 _) >>>, "Arithmetic")
  -???(OPCX, Reg, Sub)(anonfunNew179 _, anonfunNew180 _, <<< + xset(rc, ZF, CF, anonfunNew181 _) >>>, "Arithmetic")
  -???(OPCX, Reg, Sub)(anonfunNew183 _, anonfunNew184 _, <<< + xset(rc, ZF, CF, anonfunNew185 _) >>>, "Arithmetic")
  -???(OPCX, Reg, ExtSub)(anonfunNew186 _, anonfunNew187 _, <<< + xset(rc, ZF, CF, anonfunNew188 _) >>>, "Arithmetic")
  -???(OPCX, Reg, ExtSub)(anonfunNew189 _, anonfunNew190 _, <<< + xset(rc, ZF, CF, anonfunNew191 _) >>>, "Arithmetic")

  -???(OPCX, Reg, Mul)(anonfunNew192 _, anonfunNew193 _, <<< + xset(rc, ZF, anonfunNew194 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew195 _, anonfunNew196 _, <<< + xset(rc, ZF, anonfunNew197 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew198 _, anonfunNew199 _, <<< + xset(rc, ZF, anonfunNew200 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew201 _, anonfunNew202 _, <<< + xset(rc, ZF, anonfunNew203 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew204 _, anonfunNew205 _, <<< + xset(rc, ZF, anonfunNew206 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew207 _, anonfunNew208 _, <<< + xset(rc, ZF, anonfunNew209 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew210 _, anonfunNew211 _, <<< + xset(rc, ZF, anonfunNew212 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew213 _, anonfunNew214 _, <<< + xset(rc, ZF, anonfunNew215 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew216 _, anonfunNew217 _, <<< + xset(rc, ZF, anonfunNew218 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew219 _, anonfunNew220 _, <<< + xset(rc, ZF, anonfunNew221 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew222 _, anonfunNew223 _, <<< + xset(rc, ZF, anonfunNew224 _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(anonfunNew225 _, anonfunNew226 _, <<< + xset(rc, ZF, anonfunNew227 _) >>>, "Multiplication")

  -??(OPCX, Time)(anonfunNew228 _, anonfunNew229 _, <<< + xset(rc, time) >>>, "Time")
  -???(OPCX, Reg, Time)(anonfunNew230 _, anonfunNew231 _, <<< + xset(rc, anonfunNew232 _) >>>, "Time")

  /* The base instructions that the sugars and the generators name */

  ->((<("or") + rc + ra + u32).>>, (<< + opCode0 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, or(ra, u32)) >>>, "Logical", FalseEvaluator, NoOpt)
  ->((<("xor") + rc + ra + u32).>>, (<< + opCode1 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, xor(ra, u32)) >>>, "Logical", FalseEvaluator, NoOpt)
  ->((<("sub") + rc + u32 + ra).>>, (<< + opCode2 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, sub(u32, ra)) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  ->((<("and.u") + dc + raCst + u32).>>, (<< + opCode3 + rcUnsignedExtendedEnabled2 + raCstEnabled + immediate32).>>,
    <<< + set(dc, uext(8, and(raCst, u32))) >>>, "Logical", FalseEvaluator, NoOpt)
  ->((<("and.s") + dc + raCst + u32).>>, (<< + opCode3 + rcSignedExtendedEnabled2 + raCstEnabled + immediate32).>>,
    <<< + set(dc, sext(8, and(raCst, u32))) >>>, "Logical", FalseEvaluator, NoOpt)

  ->((<("call") + rc + ra + pc24).>>, (<< + opCode8Or9 + rbDisabled + subOpCode0000 + rcEnabled + raAllEnabled + pcImmediate24).>>,
    <<< + set_call(rc, call(add(ra, pc24))) >>>, "Jump", JumpAsCallEvaluator, NoOpt)
  ->((<("call") + zero + ra + pc28).>>, (<< + opCode8Or9 + rbDisabled + subOpCode0000 + rcDisabled + raAllEnabled + pcImmediate28).>>,
    <<< + jump(add(ra, pc28)) >>>, "Jump", TrueEvaluator, NoOpt)

  // Loads: (keyword, opcode, size or destination field, destination and its encoder, the loaded value)
  for ((keyword, opCode, size, destination, destinationEncoding, loaded) <- List[(String, InstructionBuilder, InstructionBuilder, DataType.Register, InstructionBuilder, Operand => Operand)](
    ("lbu", opCode4, subAuxx00x, rc, rcNotExtendedLoadArg, (a: Operand) => uext(4, load(1, a, endian))),
    ("lbs", opCode4, subAuxx01x, rc, rcNotExtendedLoadArg, (a: Operand) => sext(4, load(1, a, endian))),
    ("lhu", opCode4, subAuxx10x, rc, rcNotExtendedLoadArg, (a: Operand) => uext(4, load(2, a, endian))),
    ("lhs", opCode4, subAuxx11x, rc, rcNotExtendedLoadArg, (a: Operand) => sext(4, load(2, a, endian))),
    ("lw", opCode5, notDcLoad, rc, rcNotExtendedLoadArg, (a: Operand) => load(4, a, endian)),
    ("ld", opCode5, dcLoad, dc, dcArg, (a: Operand) => load(8, a, endian)),
    ("lbu.u", opCode4, subAuxx00x, dc, rcUnsignedExtendedLoadArg, (a: Operand) => uext(8, load(1, a, endian))),
    ("lbs.s", opCode4, subAuxx01x, dc, rcSignedExtendedLoadArg, (a: Operand) => sext(8, load(1, a, endian))),
    ("lhu.u", opCode4, subAuxx10x, dc, rcUnsignedExtendedLoadArg, (a: Operand) => uext(8, load(2, a, endian))),
    ("lhs.s", opCode4, subAuxx11x, dc, rcSignedExtendedLoadArg, (a: Operand) => sext(8, load(2, a, endian))),
    ("lw.u", opCode5, notDcLoad, dc, rcUnsignedExtendedLoadArg, (a: Operand) => uext(8, load(4, a, endian))),
    ("lw.s", opCode5, notDcLoad, dc, rcSignedExtendedLoadArg, (a: Operand) => sext(8, load(4, a, endian))))) {
    // only the plain loads have a safe-register form (ersi)
    val bases = if (keyword.contains(".")) List((ra, loadStoreUnsafeRegister)) else List((ra, loadStoreUnsafeRegister), (sa, loadStoreSafeRegister))
    for ((base, safety) <- bases)
      ->((<(keyword) + endian + destination + base + s24).>>,
        (<< + opCode + size + endianess + destinationEncoding + raAllEnabled + safety + immediate24).>>,
        <<< + set(destination, loaded(add(base, s24))) >>>, "Load", FalseEvaluator, NoOpt)
  }

  // Stores: (keyword, size field, stored length, register and immediate operands with their encoders)
  for ((keyword, size, length, register, registerEncoding, immediate, immediateEncoding) <- List(
    ("sb", subAuxx00x, 1, rb, rbOrDbIsRbArg, s8, immediate8Store),
    ("sh", subAuxx01x, 2, rb, rbOrDbIsRbArg, s16, immediate16Store),
    ("sw", subAuxx10x, 4, rb, rbOrDbIsRbArg, s16, immediate16Store),
    ("sd", subAuxx11x, 8, db, rbOrDbIsDbArg, s16, immediate16Store))) {
    for ((base, safety, baseEncoding) <- List((ra, loadStoreUnsafeRegister, raEnabled), (sa, loadStoreSafeRegister, raAllEnabled))) {
      ->((<(keyword) + endian + base + s24 + register).>>,
        (<< + opCode6 + subOpCode000x + size + endianess + safety + baseEncoding + rbOrDbExists + registerEncoding + immediate24WithRb).>>,
        <<< + store(length, add(base, s24), register, endian) >>>, "Store", FalseEvaluator, NoOpt)
      ->((<(keyword) + endian + base + s12 + immediate).>>,
        (<< + opCode6 + subOpCode000x + size + endianess + safety + baseEncoding + rbDisabled + immediate12Store + immediateEncoding).>>,
        <<< + store(length, add(base, s12), immediate, endian) >>>, "Store", FalseEvaluator, NoOpt)
    }
    ->((<(keyword + "_id") + endian + ra + s12 + immediate).>>,
      (<< + opCode6 + subOpCode001x + size + endianess + loadStoreUnsafeRegister + raAllEnabled + rbDisabled + immediate12Store + immediateEncoding).>>,
      <<< + store(length, add(add(ra, s12), id), immediate, endian) >>>, "Store", FalseEvaluator, NoOpt)
  }

  for ((keyword, cst, operation, andThen) <- List[(String, InstructionBuilder, Operand => Operand, OperandTemporary => Operand)](
    ("boot", cstRc00000, boot, anonfunNew4), ("resume", cstRc00001, resume, anonfunNew3),
    ("read_run", cstRc00010, readRun, anonfunNew1), ("clear_run", cstRc00011, clearRun, anonfunNew2)))
    ->((<(keyword) + ra + s24Pc + bootCc + pc).>>, (<< + opCode7 + cst + raAllEnabled + immediate24Pc + bootCondition + targetPc).>>,
      <<< + eval(operation(add(ra, s24Pc)), andThen) >>>, "Threads", ConditionalJumpEvaluator, NoOpt)
  ->((<("stop") + bootCc + pc).>>, (<< + opCode7 + cstRc00100 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, stop, jump(pc)) >>>, "Threads", ConditionalJumpEvaluator, NoOpt)
  ->((<("fault") + s24imm).>>, (<< + opCode7 + cstRc00101 + immediate24imm).>>,
    <<< + fault >>>, "Exceptions", FalseEvaluator, NoOpt)
  ->(<("nop").>>, (<< + opCode7 + cstRc00110).>>, <<< >>>, "Miscellaneous", FalseEvaluator, NoOpt)

  ->((<("mul_step") + dc + ra + db + shift + bootCc + pc).>>,
    (<< + opCode8Or9 + dbEnabled + dcEnabled + raAllEnabled + subOpCode000x + immediate5 + bootCondition + targetPc).>>,
    <<< + eval(lsr(dbe, 1, 0), anonfunNew149 _) >>>, "Multiplication", ConditionalJumpEvaluator, NoOpt)
  ->((<("div_step") + dc + ra + db + shift + bootCc + pc).>>,
    (<< + opCode8Or9 + dbEnabled + dcEnabled + raAllEnabled + subOpCode001x + immediate5 + bootCondition + targetPc).>>,
    <<< + ifThenElse(isGreaterOrEqualThanUnsignedCc, sub(dbo, lsl(ra, shift, 0)),
      eval(or(lsl(dbe, 1, 0), 1), anonfunNew150 _), set_eo(dc, lsl(dbe, 1, 0), dbo))
      + ifThen(bootCc, dbo, jump(pc)) >>>, "Division", ConditionalJumpEvaluator, NoOpt)
  ->((<("movd") + dc + db + bootCc + pc).>>, (<< + opCode8Or9 + dbEnabled + dcEnabled + subOpCode0100 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, set_eo(dc, dbe, dbo), jump(pc)) >>>, "Registers", ConditionalJumpEvaluator, NoOpt)
  ->((<("swapd") + dc + db + bootCc + pc).>>, (<< + opCode8Or9 + dbEnabled + dcEnabled + subOpCode0101 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, eval(dbe, anonfunNew147 _), jump(pc)) >>>, "Registers", ConditionalJumpEvaluator, NoOpt)

  ->((<("add") + sc + sa + s24imm).>>,
    (<< + opCodeXOrY + rbDisabled + rcXNotExtendedEnabled + raAllEnabled + subOpCode000x + safeRegister + immediate24imm).>>,
    <<< + eval(add(sa, s24imm), anonfunNew155 _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  ->((<("sub") + sc + sa + s24imm).>>,
    (<< + opCodeXOrY + rbDisabled + rcXNotExtendedEnabled + raAllEnabled + subOpCode1x0x + safeRegister + immediate24imm).>>,
    <<< + eval(sub(sa, s24imm), anonfunNew168 _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  ->((<("add") + sc + sa + sb).>>,
    (<< + opCodeXOrY + rbExists + subA11xx + rcXNotExtendedEnabled + subOpCode000x + safeRegister + rbArg + raAllEnabled).>>,
    <<< + eval(add(sa, sb), anonfunNew175 _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  ->((<("sub") + sc + sa + sb).>>,
    (<< + opCodeXOrY + rbExists + subA11xx + rcXNotExtendedEnabled + subOpCode1x0x + safeRegister + rbArg + raAllEnabled).>>,
    <<< + eval(sub(sa, sb), anonfunNew182 _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
}
