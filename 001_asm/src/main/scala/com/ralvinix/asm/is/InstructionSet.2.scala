package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag.Operand
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.DataType._
import com.ralvinix.asm.is.util.Encoding._
import com.ralvinix.asm.is.util.Syntax._
import com.ralvinix.asm.is.util._

import scala.language.postfixOps

/**
 * Each instruction here is a triple of defs: the assembly syntax, the bit encoding, and a behavior
 * that combines ra with the second operand.
 */
object InstructionSet extends InstructionSetBase {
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
}
