package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag.Operand
import com.ralvinix.asm.behavior.AsmBehaviorDag.OperandTemporary
import com.ralvinix.asm.is.util.Behavior
import com.ralvinix.asm.is.util.DataType
import com.ralvinix.asm.is.util.Encoding
import com.ralvinix.asm.is.util.InstructionBuilder
import com.ralvinix.asm.is.util.InstructionSetBase
import com.ralvinix.asm.is.util.Syntax

/**
 * Each instruction is described by paired helpers: one builds the assembly syntax, the next builds
 * the bit encoding. The mnemonic and the sub-opcode pattern must stay in step for each pair.
 */
object InstructionSet extends InstructionSetBase {

    import DataType._
    import Behavior._
    import BehaviorFactory._
    import BehaviorImplicits._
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

}
