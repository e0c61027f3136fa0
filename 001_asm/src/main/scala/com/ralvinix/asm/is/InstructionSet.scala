/*
 * Describes an assembler instruction set as data. Each instruction pairs a Syntax (a mnemonic
 * followed by operand kinds) with an Encoding (bit-field builders chained between << and >>) and
 * with a behaviour built from AsmBehaviorDag operands. The methods only build these pieces. The
 * registration statements at the end of the object body pass them to -??, -??? and ->, together
 * with a category label and hints or an evaluator. Some behaviours reuse an intermediate value, or
 * need it fixed before later steps; they bind it with eval and hand it as an OperandTemporary to
 * one of the continuation methods defined here. The load, store and thread-control families are
 * registered from tables in for loops, so one row yields one or more instructions.
 */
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
 * As a Scala object, its body runs once, on first access, so the registration statements near the
 * end execute in source order at that point. The defs above them are members, so those statements
 * can name them wherever they sit.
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
   * on. readRunContinuation, clearRunContinuation, resumeContinuation and bootContinuation differ
   * only in the temporary, so a change to this pattern must be made in all four.
   */
  def readRunContinuation(readm: OperandTemporary): Operand = ifThen(bootCc,
    readm,
    jump(pc)) andThen
    // ZF is set by a step chained after the whole ifThen with andThen, not inside either branch,
    // so it is written from the same temporary whichever way bootCc decides.
    set(ZF, readm)

  /**
   * Receives the temporary that clearRun produced for ra + s24Pc in the thread-control loop;
   * bootCc is evaluated on that temporary to decide whether jump(pc) happens.
   */
  def clearRunContinuation(clrm: OperandTemporary): Operand = ifThen(bootCc,
    clrm,
    jump(pc)) andThen
    set(ZF, clrm)

  /**
   * Paired with resume in the thread-control loop; the temporary it receives is resume's result
   * for ra + s24Pc.
   */
  def resumeContinuation(resm: OperandTemporary): Operand = ifThen(bootCc,
    resm,
    jump(pc)) andThen
    set(ZF, resm)

  /**
   * Paired with boot in the thread-control loop, which passes it to eval as the continuation for
   * boot's result.
   */
  def bootContinuation(bootm: OperandTemporary): Operand = ifThen(bootCc,
    bootm,
    jump(pc)) andThen
    set(ZF, bootm)

  /**
   * Builds the text form: mnemonic, destination, ra, condition. Which register and flags receive
   * the result is fixed at registration, where sats writes rc and ZF.
   */
  def satsSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("sats") + destination + ra + condition).>>

  /**
   * The two builders supplied at registration are appended last, after the fixed opcode and
   * sub-opcode fields. The shift-immediate encodings below insert them at other positions, so a
   * new encoding must copy the field order of its own group.
   */
  def satsEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0010 + raAllEnabled + subA00xx + first + second).>>

  def caoSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("cao") + destination + ra + condition).>>

  /**
   * cao, clo, cls, clz and the four extension encodings all use subOpCode0011 and are told apart
   * only by their subAx constant. Giving two mnemonics the same constant would make their bit
   * patterns identical.
   */
  def caoEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx000 + first + second).>>

  def cloSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("clo") + destination + ra + condition).>>

  def cloEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx001 + first + second).>>

  def clsSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("cls") + destination + ra + condition).>>

  def clsEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx010 + first + second).>>

  def clzSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("clz") + destination + ra + condition).>>

  def clzEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx011 + first + second).>>

  def extubSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("extub") + destination + ra + condition).>>

  def extubEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx100 + first + second).>>

  def extuhSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("extuh") + destination + ra + condition).>>

  def extuhEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx110 + first + second).>>

  def extsbSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("extsb") + destination + ra + condition).>>

  def extsbEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx101 + first + second).>>

  def extshSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("extsh") + destination + ra + condition).>>

  def extshEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0011 + raAllEnabled + subAx111 + first + second).>>

  /**
   * Shift-by-immediate forms add the shift operand to the text, between ra and the condition.
   */
  def rolImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("rol") + destination + ra + shift + condition).>>

  /**
   * The shift count is carried by immediate5 and the operation by the trailing subB constant. The
   * first builder sits before raAllEnabled and the second after it.
   */
  def rolImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0010).>>

  def lslImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl") + destination + ra + shift + condition).>>

  def lslImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0100).>>

  /**
   * lslx, lsl1x, lsrx and lsr1x are the x variants; their immediate behaviours, given at
   * registration, treat a shift of zero as a separate case.
   */
  def lslxImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lslx") + destination + ra + shift + condition).>>

  def lslxImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0101).>>

  def lsl1ImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl1") + destination + ra + shift + condition).>>

  def lsl1ImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0110).>>

  def lsl1xImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsl1x") + destination + ra + shift + condition).>>

  def lsl1xImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB0111).>>

  def asrImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("asr") + destination + ra + shift + condition).>>

  def asrImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1000).>>

  def rorImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("ror") + destination + ra + shift + condition).>>

  def rorImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1010).>>

  def lsrImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr") + destination + ra + shift + condition).>>

  def lsrImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1100).>>

  def lsrxImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsrx") + destination + ra + shift + condition).>>

  def lsrxImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1101).>>

  def lsr1ImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr1") + destination + ra + shift + condition).>>

  def lsr1ImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1110).>>

  def lsr1xImmSyntax(destination: Register, condition: ConditionCategory): Syntax =
    (<("lsr1x") + destination + ra + shift + condition).>>

  def lsr1xImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode01xx + first + raAllEnabled + second + immediate5 + subB1111).>>

  /**
   * Immediate logical forms take an extra operand of the DataType given at registration, placed
   * after ra.
   */
  def hashImmSyntax(destination: Register, operand: DataType, condition: ConditionCategory): Syntax =
    (<("hash") + destination + ra + operand + condition).>>

  /**
   * Immediate logical encodings use rbDisabled and pick the operation with subOpCode: 0001 here,
   * 1000 for xor, and 1001 to 1111 for nxor through nand. The two builders are placed around
   * raAllEnabled.
   */
  def hashImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode0001 + first + raAllEnabled + second).>>

  // hashes ra with the low bits 0..3 of the second operand
  def hashImmBehavior(op2: Operand): Operand =
    // bits(0, 3, op2) is inclusive at both ends and keeps four bits, so op2 = 0x1F reaches hash as
    // 0xF.
    hash(ra, bits(0, 3, op2))

  def xorImmSyntax(destination: Register, operand: DataType, condition: ConditionCategory): Syntax =
    (<("xor") + destination + ra + operand + condition).>>

  /**
   * Shares the hash layout and differs from it only in subOpCode1000.
   */
  def xorImmEncoding(first: InstructionBuilder, second: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbDisabled + subOpCode1000 + first + raAllEnabled + second).>>


  /* ***************************** LOGICAL ***************************** */

  //===================== XOR =====================//
  def xorImmBehavior(op2: Operand): Operand = xor(ra, op2)

  //===================== NXOR =====================//
  def nxorImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    // The trailing >> is a postfix operator, which the postfixOps import allows. Postfix binds
    // looser than +, so it closes the whole chain exactly as the parenthesised .>> form elsewhere
    // does.
    SyntaxFactory.<("nxor") + target + ra + operand + condition >>

  def nxorImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    // Same field order as xorImmEncoding, with subOpCode1001; the immediate logical encodings that
    // follow keep this order and change only the sub-opcode.
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1001 + firstField + raAllEnabled + secondField >>

  def nxorImmBehavior(op2: Operand): Operand = not(xor(ra, op2))

  //===================== AND =====================//
  def andImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("and") + target + ra + operand + condition >>

  def andImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1010 + firstField + raAllEnabled + secondField >>

  def andImmBehavior(op2: Operand): Operand = and(ra, op2)

  //===================== OR =====================//
  def orImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("or") + target + ra + operand + condition >>

  def orImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1011 + firstField + raAllEnabled + secondField >>

  def orImmBehavior(op2: Operand): Operand = or(ra, op2)

  //===================== ANDN =====================//
  def andnImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("andn") + target + ra + operand + condition >>

  def andnImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1100 + firstField + raAllEnabled + secondField >>

  def andnImmBehavior(op2: Operand): Operand = and(not(ra), op2)

  //===================== ORN =====================//
  def ornImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("orn") + target + ra + operand + condition >>

  def ornImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1101 + firstField + raAllEnabled + secondField >>

  def ornImmBehavior(op2: Operand): Operand = or(not(ra), op2)

  //===================== NOR =====================//
  def norImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("nor") + target + ra + operand + condition >>

  def norImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1110 + firstField + raAllEnabled + secondField >>

  def norImmBehavior(op2: Operand): Operand = not(or(ra, op2))

  //===================== NAND =====================//
  def nandImmSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("nand") + target + ra + operand + condition >>

  def nandImmEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbDisabled + subOpCode1111 + firstField + raAllEnabled + secondField >>

  def nandImmBehavior(op2: Operand): Operand = not(and(ra, op2))

  /* ***************************** SHIFT ***************************** */

  //===================== ROL =====================//
  def rolRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    // Same mnemonics as the immediate shifts; the register forms are registered with the Reg and
    // Shift hints instead of ImmShift.
    SyntaxFactory.<("rol") + target + ra + operand + condition >>

  def rolRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    // Register shifts use rbEnabled and subOpCode11x1 and put the operation's subA constant
    // between raAllEnabled and the second builder. Each subA value repeats the digits of the subB
    // value used by the immediate form of the same mnemonic, from rol 0010 to lsr1x 1111.
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0010 + secondField >>

  def rolRegBehavior(op2: Operand): Operand = rol(ra, bits(0, 4, op2))

  //===================== LSL =====================//
  def lslRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsl") + target + ra + operand + condition >>

  def lslRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0100 + secondField >>

  def lslRegBehavior(op2: Operand): Operand = lsl(ra, bits(0, 4, op2), 0)

  //===================== LSLX =====================//
  def lslxRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lslx") + target + ra + operand + condition >>

  def lslxRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0101 + secondField >>

  def lslxRegBehavior(op2: Operand): Operand = ifThenElse(isNullCc, bits(0, 4, op2), 0, lsr(ra, sub(32, bits(0, 4, op2)), 0))

  //===================== LSL1 =====================//
  def lsl1RegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsl1") + target + ra + operand + condition >>

  def lsl1RegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0110 + secondField >>

  def lsl1RegBehavior(op2: Operand): Operand = lsl(ra, bits(0, 4, op2), 1)

  //===================== LSL1X =====================//
  def lsl1xRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsl1x") + target + ra + operand + condition >>

  def lsl1xRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA0111 + secondField >>

  def lsl1xRegBehavior(op2: Operand): Operand = ifThenElse(isNullCc, bits(0, 4, op2), -1, lsr(ra, sub(32, bits(0, 4, op2)), 1))

  //===================== ASR =====================//
  def asrRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("asr") + target + ra + operand + condition >>

  def asrRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1000 + secondField >>

  def asrRegBehavior(op2: Operand): Operand = asr(ra, bits(0, 4, op2))

  //===================== ROR =====================//
  def rorRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("ror") + target + ra + operand + condition >>

  def rorRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1010 + secondField >>

  def rorRegBehavior(op2: Operand): Operand = ror(ra, bits(0, 4, op2))

  //===================== LSR =====================//
  def lsrRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsr") + target + ra + operand + condition >>

  def lsrRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1100 + secondField >>

  def lsrRegBehavior(op2: Operand): Operand = lsr(ra, bits(0, 4, op2), 0)

  //===================== LSRX =====================//
  def lsrxRegSyntax(target: Register, operand: DataType, condition: ConditionCategory) =
    SyntaxFactory.<("lsrx") + target + ra + operand + condition >>

  def lsrxRegEncoding(firstField: InstructionBuilder, secondField: InstructionBuilder) =
    EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + firstField + raAllEnabled + subA1101 + secondField >>


  private def lsrxRegBehavior(op2: Operand): Operand =
    // Mirror of lslx. For a count n from 1 to 31, the result is ra shifted left by 32 - n, which
    // is the bits that lsr by n drops: ra = 0x0000000F and n = 4 give 0xF0000000. A count of zero
    // returns 0 directly instead of shifting by 32.
    ifThenElse(isNullCc, bits(0, 4, op2), 0, lsl(ra, sub(32, bits(0, 4, op2)), 0))

  /**
   * Private, like the register helpers after it, so only code inside InstructionSet reaches it; in
   * the code shown that is the registration block.
   */
  private def lsr1RegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr1") + rd + ra + rb + cc).>>

  private def lsr1RegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + rdBits + raAllEnabled + subA1110 + ccBits).>>

  private def lsr1RegBehavior(op2: Operand): Operand =
    // bits(0, 4, op2) keeps five bits, limiting the count to 0 to 31: a register holding 33 shifts
    // by 1.
    lsr(ra, bits(0, 4, op2), 1)

  private def lsr1xRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr1x") + rd + ra + rb + cc).>>

  private def lsr1xRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode11x1 + rdBits + raAllEnabled + subA1111 + ccBits).>>

  private def lsr1xRegBehavior(op2: Operand): Operand =
    // Same shape as lsrx with 1 in place of 0. A zero count yields -1, all bits set, instead of 0,
    // and the shift passes 1 as its third argument, as lsr1 does.
    ifThenElse(isNullCc, bits(0, 4, op2), -1, lsl(ra, sub(32, bits(0, 4, op2)), 1))

  private def hashRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("hash") + rd + ra + rb + cc).>>

  /**
   * Register logical encodings place their subA constant right after subOpCode1100 and before the
   * destination builder, whereas the register shifts put subA after raAllEnabled. The value is
   * subA0001 here and 1000 to 1111 for xor through nand.
   */
  private def hashRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA0001 + rdBits + raAllEnabled + ccBits).>>

  // Only the low three bits of the second operand take part in the hash
  private def hashRegBehavior(op2: Operand): Operand =
    hash(ra, bits(0, 3, op2))

  private def xorRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("xor") + rd + ra + rb + cc).>>

  private def xorRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1000 + rdBits + raAllEnabled + ccBits).>>

  private def xorRegBehavior(op2: Operand): Operand =
    xor(ra, op2)

  private def nxorRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nxor") + rd + ra + rb + cc).>>

  private def nxorRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1001 + rdBits + raAllEnabled + ccBits).>>

  private def nxorRegBehavior(op2: Operand): Operand =
    not(xor(ra, op2))

  private def andRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("and") + rd + ra + rb + cc).>>

  private def andRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1010 + rdBits + raAllEnabled + ccBits).>>

  private def andRegBehavior(op2: Operand): Operand =
    and(ra, op2)

  private def orRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("or") + rd + ra + rb + cc).>>

  private def orRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1011 + rdBits + raAllEnabled + ccBits).>>

  private def orRegBehavior(op2: Operand): Operand =
    or(ra, op2)

  private def andnRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("andn") + rd + ra + rb + cc).>>

  private def andnRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1100 + rdBits + raAllEnabled + ccBits).>>

  private def andnRegBehavior(op2: Operand): Operand =
    and(not(ra), op2)

  private def ornRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("orn") + rd + ra + rb + cc).>>

  private def ornRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1101 + rdBits + raAllEnabled + ccBits).>>

  private def ornRegBehavior(op2: Operand): Operand =
    or(not(ra), op2)

  private def norRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nor") + rd + ra + rb + cc).>>

  private def norRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1110 + rdBits + raAllEnabled + ccBits).>>

  private def norRegBehavior(op2: Operand): Operand =
    not(or(ra, op2))

  private def nandRegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("nand") + rd + ra + rb + cc).>>

  private def nandRegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode1100 + subA1111 + rdBits + raAllEnabled + ccBits).>>

  private def nandRegBehavior(op2: Operand): Operand =
    not(and(ra, op2))

  private def cmpb4RegSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("cmpb4") + rd + ra + rb + cc).>>

  /**
   * cmpb4 uses subOpCode10xx and, unlike the other register logical encodings, carries no subA
   * constant.
   */
  private def cmpb4RegEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode10xx + rdBits + raAllEnabled + ccBits).>>

  private def cmpb4RegBehavior(op2: Operand): Operand =
    cmpb4(ra, op2)

  /**
   * Text order is destination, the second operand, ra, then the shift, so the added register is
   * written before ra.
   */
  private def rolAddSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("rol_add") + rd + rb + ra + shift + cc).>>

  /**
   * Both shift-and-add encodings append immediate5 after ccBits to carry the shift.
   */
  private def rolAddEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode000x + rdBits + raAllEnabled + ccBits + immediate5).>>

  // The zero flag follows the rotated ra, the result adds it to the second operand
  private def rolAddBehavior(op2: Operand): Operand =
    // ZF sees the rotation by the whole shift value, while the sum uses only bits 0 to 4 of it.
    // With ra = 0x80000001, shift = 1 and op2 = 1, the rotated value is 0x00000003 and the result
    // is 4.
    set(ZF, rol(ra, shift)) andThen add(op2, rol(ra, bits(0, 4, shift)))

  private def lsrAddSyntax(rd: Register, rb: DataType, cc: ConditionCategory): Syntax =
    (SyntaxFactory.<("lsr_add") + rd + rb + ra + shift + cc).>>

  /**
   * Same layout as rolAddEncoding with subOpCode001x; lsl_add and lsl_sub use 010x and 011x.
   */
  private def lsrAddEncoding(rdBits: InstructionBuilder, ccBits: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCode8Or9 + rbEnabled + subOpCode001x + rdBits + raAllEnabled + ccBits + immediate5).>>

  // The zero flag follows the shifted ra, the result adds it to the second operand
  private def lsrAddBehavior(op2: Operand): Operand =
    // ra = 0x100, shift = 4 and op2 = 5 give 0x10 + 5 = 0x15, and ZF follows the 0x10.
    set(ZF, lsr(ra, shift, 0)) andThen add(op2, lsr(ra, bits(0, 4, shift), 0))


  /*
   * Instruction LSL_ADD
   */
  def lslAddSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("lsl_add") + reg + dt + ra + shift + cc).>>

  def lslAddEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbEnabled + subOpCode010x + destEncoding + raAllEnabled + condEncoding + immediate5).>>

  def lslAddBehavior(op2: Operand): Operand =
    // As in rol_add and lsr_add, ZF is taken from ra shifted by the full shift value, while the
    // sum uses only bits 0 to 4 of it; for shift 33, the flag sees a shift of 33 and the sum a
    // shift of 1.
    set(ZF, lsl(ra, shift, 0)) andThen
    // ra = 3, shift = 2 and op2 = 10 give 10 + 12 = 22.
    add(op2, lsl(ra, bits(0, 4, shift) , 0))

  /*
   * Instruction LSL_SUB
   */
  def lslSubSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("lsl_sub") + reg + dt + ra + shift + cc).>>

  def lslSubEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCode8Or9 + rbEnabled + subOpCode011x + destEncoding + raAllEnabled + condEncoding + immediate5).>>

  def lslSubBehavior(op2: Operand): Operand =
    set(ZF, lsl(ra, shift, 0)) andThen
    // The shifted ra is subtracted from the second operand, not the reverse: ra = 3, shift = 2 and
    // op2 = 10 give 10 - 12 = -2, which is 0xFFFFFFFE in 32 bits.
    sub(op2, lsl(ra, bits(0, 4, shift), 0))

  /**
   * Here the value derived from dbo is the first set_eo operand after dc, while divStepContinuation
   * passes e first.
   */
  def swapdContinuation(e: OperandTemporary): Operand = eval(dbo, (o: OperandTemporary) => set_eo(dc, o, e))

  /**
   * Runs once mul_step has bound dbe shifted right by one as dbe_zf. The inner ifThen tests
   * sub(and(dbe, 1), 1), which is zero exactly when bit 0 of dbe is 1, and then writes dbo plus ra
   * shifted by shift into dco. For dbe = 0b101, ra = 6 and shift = 0, dco receives dbo + 6 and dce
   * becomes 0b10.
   */
  def mulStepContinuation(dbe_zf: OperandTemporary): Operand =
    // bootCc tests the value of the chain that ends with writing dbe_zf into dce, and decides
    // whether jump(pc) happens.
    ifThen(bootCc,
      ifThen(isNullCc,
        sub(and(dbe, 1), 1),
        set(dco, add(dbo, lsl(ra, shift, 0)))) andThen
      set(dce, dbe_zf),
      jump(pc)) andThen
    // ZF reflects dbe_zf, the shifted dbe, whichever way bootCc decided.
    set(ZF, dbe_zf)

  /**
   * div_step calls this only when isGreaterOrEqualThanUnsignedCc holds for dbo minus ra shifted by
   * shift. It recomputes that difference as o and writes it, with the caller's e, into dc. For dbo
   * = 10, ra = 3, shift = 1 and dbe = 2, e is 5 and o is 4.
   */
  def divStepContinuation(e: OperandTemporary): Operand = eval(sub(dbo, lsl(ra, shift, 0)), (o: OperandTemporary) => set_eo(dc, e, o))

  /*
   * Instruction ADD
   */
  def addImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("add") + reg + ra + dt + cc).>>

  /**
   * Immediate arithmetic uses opCodeXOrY and rbDisabled, with the destination builder before
   * raAllEnabled. The sub-opcodes 000x, 001x, 010x, 011x, 1x0x and 1x1x pick add, addc, the two
   * reversed subtractions, sub and subc.
   */
  def addImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode000x + unsafeRegister + condEncoding).>>

  def addImmBehavior(op2: Operand): Operand =
    add(ra, op2)

  /**
   * Receives sa + s24imm from the add sc sa imm registration. The raise step carrying res is
   * chained before set, and set then writes rc, ZF and CF from that same temporary, so the sum is
   * computed once and shared by all four uses.
   */
  def addSafeImmContinuation(res: OperandTemporary): Operand =
    raise(DpuMemoryFault, Some(res)) andThen
    set(rc, ZF, CF, res)

  /*
   * Instruction ADDC
   */
  def addcImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("addc") + reg + ra + dt + cc).>>

  /**
   * Differs from addImmEncoding only in subOpCode001x.
   */
  def addcImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode001x + unsafeRegister + condEncoding).>>

  def addcImmBehavior(op2: Operand): Operand =
    // Adds the carry flag as a third term: ra = 5, op2 = 7 and CF = 1 give 13.
    add3(ra, op2, CF)

  /*
   * Instruction SUB
   */
  def subReversedImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("sub") + reg + dt + ra + cc).>>

  /**
   * Unlike subImmEncoding and the add encodings, the reversed subtractions put no unsafeRegister
   * field before the condition builder.
   */
  def subReversedImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode010x + condEncoding).>>

  def subReversedImmBehavior(op2: Operand): Operand =
    // The immediate comes first: op2 = 10 and ra = 3 give 7, matching the syntax, which writes the
    // immediate before ra.
    sub(op2, ra)

  /*
   * Instruction SUBC
   */
  def subcReversedImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("subc") + reg + dt + ra + cc).>>

  def subcReversedImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode011x + condEncoding).>>

  def subcReversedImmBehavior(op2: Operand): Operand =
    // Subtracts ra through its complement. op2 = 10 and ra = 3 give 10 + ~3 + 1 = 7 when CF is 1,
    // and 6 when CF is 0, since ~3 is -4 in two's complement.
    add3(op2, not(ra), CF)

  /*
   * Instruction SUB
   */
  def subImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("sub") + reg + ra + dt + cc).>>

  /**
   * subOpCode1x0x marks the forward subtraction; it keeps unsafeRegister like the add encodings.
   */
  def subImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode1x0x + unsafeRegister + condEncoding).>>

  def subImmBehavior(op2: Operand): Operand =
    sub(ra, op2)

  /**
   * Same steps as addSafeImmContinuation; the sub sc sa imm registration feeds it sa - s24imm.
   */
  def subSafeImmContinuation(res: OperandTemporary): Operand =
    raise(DpuMemoryFault, Some(res)) andThen
    set(rc, ZF, CF, res)

  /*
   * Instruction SUBC
   */
  def subcImmSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("subc") + reg + ra + dt + cc).>>

  def subcImmEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbDisabled + destEncoding + raAllEnabled + subOpCode1x1x + unsafeRegister + condEncoding).>>

  def subcImmBehavior(op2: Operand): Operand =
    // Computes ra + ~op2 + CF: ra = 10 and op2 = 3 give 7 with CF = 1 and 6 with CF = 0.
    add3(ra, not(op2), CF)

  /*
   * Instruction ADD
   */
  def addRegSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("add") + reg + ra + dt + cc).>>

  /**
   * Register arithmetic starts with rbExists and subA11xx, then the destination builder, the
   * sub-opcode, unsafeRegister, rbArg, raAllEnabled and the condition builder. The six register
   * forms share this layout, differ only in the sub-opcode, and reuse the immediate forms'
   * sub-opcode values.
   */
  def addRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode000x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def addRegBehavior(op2: Operand): Operand =
    add(ra, op2)

  /**
   * The add sc sa sb registration feeds it sa + sb. The raise precedes the write of rc, ZF and CF,
   * all taken from that one sum.
   */
  def addSafeRegContinuation(res: OperandTemporary): Operand =
    raise(DpuMemoryFault, Some(res)) andThen
      set(rc, ZF, CF, res)

  /*
   * Instruction ADDC
   */
  def addcRegSyntax(reg: Register, dt: DataType, cc: ConditionCategory): Syntax =
    (<("addc") + reg + ra + dt + cc).>>

  def addcRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode001x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>



  def addcRegBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    add3(ra, op2, CF)

  /**
   * rsub keeps the text order destination, ra, operand but subtracts ra from the operand; the
   * reversed immediate sub instead swaps the text order and keeps the mnemonic sub.
   */
  def rsubRegSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("rsub") + dest + ra + operand + condition).>>

  def rsubRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode010x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def rsubRegBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // ra = 3 and op2 = 10 give 7; subRegBehavior with the same inputs gives -7.
    sub(op2, ra)

  // Raises a memory fault on the result, then sets rc and the ZF/CF flags from it
  def subSafeRegContinuation(res: AsmBehaviorDag.OperandTemporary): AsmBehaviorDag.Operand =
    raise(AsmBehaviorDag.DpuMemoryFault, Some(res)) andThen set(rc, ZF, CF, res)

  def rsubcRegSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("rsubc") + dest + ra + operand + condition).>>

  def rsubcRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode011x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def rsubcRegBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // Computes op2 + ~ra + CF, the register form of subcReversedImmBehavior.
    add3(op2, not(ra), CF)

  def subRegSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("sub") + dest + ra + operand + condition).>>

  def subRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode1x0x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def subRegBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sub(ra, op2)

  def subcRegSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("subc") + dest + ra + operand + condition).>>

  def subcRegEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subA11xx + destEncoding + subOpCode1x1x + unsafeRegister + rbArg + raAllEnabled + condEncoding).>>

  def subcRegBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    add3(ra, not(op2), CF)

  def mulUlUlSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_ul_ul") + dest + ra + operand + condition).>>

  /**
   * Multiplications use subANot11xx where the add and sub register forms use subA11xx. Then come
   * subOpCodexx0x and a subA constant from 0000 to 1011 that chooses one of the twelve byte and
   * sign pairings; the destination and condition builders come last.
   */
  def mulUlUlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0000 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def mulUlUlBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // Passes byte 0 of ra and byte 0 of op2 to mul8u and zero-extends the result to 4 bytes. The
    // third argument is the low byte of (ra >> 8) | (op2 >> 8): for ra = 0x1234 and op2 = 0x0056,
    // the bytes are 0x34 and 0x56 and the third argument is 0x12.
    uext(4, mul8u(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def mulUlUhSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_ul_uh") + dest + ra + operand + condition).>>

  def mulUlUhEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0001 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def mulUlUhBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // Takes byte 1 of op2 (bits 8 to 15) instead; the third argument is built the same way in all
    // twelve variants.
    uext(4, mul8u(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def mulUhUlSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_uh_ul") + dest + ra + operand + condition).>>

  def mulUhUlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0010 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def mulUhUlBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // Byte 1 of ra and byte 0 of op2.
    uext(4, mul8u(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def mulUhUhSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_uh_uh") + dest + ra + operand + condition).>>

  def mulUhUhEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0011 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def mulUhUhBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(4, mul8u(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def mulSlSlSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_sl_sl") + dest + ra + operand + condition).>>

  def mulSlSlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0100 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  def mulSlSlBehavior(op2: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    // The signed variants call mul8s and sign-extend the result to 4 bytes rather than
    // zero-extending it.
    sext(4, mul8s(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  def mulSlShSyntax(dest: DataType.Register, operand: DataType, condition: DataType.ConditionCategory): Syntax =
    (<("mul_sl_sh") + dest + ra + operand + condition).>>

  def mulSlShEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0101 + rbArg + raAllEnabled + destEncoding + condEncoding).>>



  /*                 ######     mul_* instructions     ######   */

  /**
   * mul_sl_sh : signed multiplication of bits 0-7 of ra and bits 8-15 of the second operand
   */
  def mulSlShBehavior(op2: Operand): Operand =
    sext(4, mul8s(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulShSlSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_sl") + r + ra + sources + flags).>>
  def mulShSlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0110 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sh_sl : signed multiplication of bits 8-15 of ra and bits 0-7 of the second operand
   */
  def mulShSlBehavior(op2: Operand): Operand =
    sext(4, mul8s(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulShShSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_sh") + r + ra + sources + flags).>>
  def mulShShEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA0111 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sh_sh : signed multiplication of bits 8-15 of ra and bits 8-15 of the second operand
   */
  def mulShShBehavior(op2: Operand): Operand =
    sext(4, mul8s(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulSlUlSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sl_ul") + r + ra + sources + flags).>>
  def mulSlUlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1000 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sl_ul : signed/unsigned multiplication of bits 0-7 of ra and bits 0-7 of the second operand
   */
  def mulSlUlBehavior(op2: Operand): Operand =
    // The mixed forms call mul8su with ra's byte first and op2's second and, like the signed
    // forms, sign-extend the result.
    sext(4, mul8su(bits(0, 7, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulSlUhSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sl_uh") + r + ra + sources + flags).>>
  def mulSlUhEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1001 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sl_uh : signed/unsigned multiplication of bits 0-7 of ra and bits 8-15 of the second operand
   */
  def mulSlUhBehavior(op2: Operand): Operand =
    sext(4, mul8su(bits(0, 7, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulShUlSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_ul") + r + ra + sources + flags).>>
  def mulShUlEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1010 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sh_ul : signed/unsigned multiplication of bits 8-15 of ra and bits 0-7 of the second operand
   */
  def mulShUlBehavior(op2: Operand): Operand =
    sext(4, mul8su(bits(8, 15, ra), bits(0, 7, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))
  def mulShUhSyntax(r: Register, sources: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("mul_sh_uh") + r + ra + sources + flags).>>
  def mulShUhEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx0x + subA1011 + rbArg + raAllEnabled + destEncoding + condEncoding).>>

  /**
   * mul_sh_uh : signed/unsigned multiplication of bits 8-15 of ra and bits 8-15 of the second operand
   */
  def mulShUhBehavior(op2: Operand): Operand =
    sext(4, mul8su(bits(8, 15, ra), bits(8, 15, op2), bits(0, 7, or(lsr(ra, 8, 0), lsr(op2, 8, 0)))))

  /*                 ######     time cfg instructions      ######   */

  def timeSyntax(r: Register, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("time") + r + flags).>>
  /**
   * time and time_cfg share every field through subA1000 and differ in raIsZero versus raIsOne;
   * only time_cfg encodes rbArg for its operand.
   */
  def timeEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx10 + subA1000 + raIsZero + destEncoding + condEncoding).>>

  /**
   * time_cfg's text has no ra: the destination, the configuration operand, then the condition.
   */
  def timeCfgSyntax(r: Register, operand: DataType, flags: ConditionCategory): Syntax =
    (SyntaxFactory.<("time_cfg") + r + operand + flags).>>
  def timeCfgEncoding(destEncoding: InstructionBuilder, condEncoding: InstructionBuilder): Encoding =
    (EncodingFactory.<< + opCodeXOrY + rbExists + subANot11xx + subOpCodexx10 + subA1000 + raIsOne + rbArg + destEncoding + condEncoding).>>

  // Reads the current time, applies the new time configuration (bits 0-2 of the operand)
  // and yields bits 4-35 of the time read before.
  def timeCfgBehavior(op2: Operand): Operand =
    // time is bound to t before setTimeConfig runs, so the result is the time read under the old
    // configuration. bits(4, 35, t) drops the low four bits and keeps 32, so t = 0x123 yields
    // 0x12. Only operand values 0-7 reach the configuration, and 0xF acts as 7.
    eval(time, (t: OperandTemporary) => setTimeConfig(bits(0, 2, op2)) andThen bits(4, 35, t))

  /* ***************************** REGISTRATION ***************************** */

  import ConditionId._
  import OpcodeHint._
  import OperandHint._

  // Each -?? call gets two hints, the syntax and encoding builders as functions, a finished
  // behaviour between <<< and >>>, and a category. Every entry in this block writes rc and ZF from
  // one value through xset. Every OPC8 registration in the object uses an opCode8Or9 encoding, and
  // every OPCX one uses an opCodeXOrY encoding.
  -??(OPC8, Log)(satsSyntax _, satsEncoding _, <<< + xset(rc, ZF, sats(ra)) >>>, "Arithmetic")
  -??(OPC8, Count)(caoSyntax _, caoEncoding _, <<< + xset(rc, ZF, cao(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(cloSyntax _, cloEncoding _, <<< + xset(rc, ZF, clo(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(clsSyntax _, clsEncoding _, <<< + xset(rc, ZF, cls(ra)) >>>, "Bit counting")
  -??(OPC8, Count)(clzSyntax _, clzEncoding _, <<< + xset(rc, ZF, clz(ra)) >>>, "Bit counting")
  // ra = 0x1234ABCD gives 0x000000CD for extub and 0x0000ABCD for extuh.
  -??(OPC8, Log)(extubSyntax _, extubEncoding _, <<< + xset(rc, ZF, uext(4, bits(0, 7, ra))) >>>, "Extension")
  -??(OPC8, Log)(extuhSyntax _, extuhEncoding _, <<< + xset(rc, ZF, uext(4, bits(0, 15, ra))) >>>, "Extension")
  // For the same ra, extsb gives 0xFFFFFFCD and extsh gives 0xFFFFABCD, since bit 7 and bit 15 are
  // set.
  -??(OPC8, Log)(extsbSyntax _, extsbEncoding _, <<< + xset(rc, ZF, sext(4, bits(0, 7, ra))) >>>, "Extension")
  -??(OPC8, Log)(extshSyntax _, extshEncoding _, <<< + xset(rc, ZF, sext(4, bits(0, 15, ra))) >>>, "Extension")

  // The shift-by-immediate forms: the register forms' behaviours with shift as the count
  -??(OPC8, ImmShift)(rolImmSyntax _, rolImmEncoding _, <<< + xset(rc, ZF, rol(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(lslImmSyntax _, lslImmEncoding _, <<< + xset(rc, ZF, lsl(ra, shift, 0)) >>>, "Shift")
  // For a shift n from 1 to 31, the result is ra shifted right by 32 - n, which is the n high bits
  // that lsl by n pushes out: ra = 0xF0000001 and n = 4 give 0xF. A zero shift selects 0 at once
  // instead of a shift by 32.
  -??(OPC8, ImmShift)(lslxImmSyntax _, lslxImmEncoding _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, 0, lsr(ra, sub(32, shift), 0))) >>>, "Shift")
  -??(OPC8, ImmShift)(lsl1ImmSyntax _, lsl1ImmEncoding _, <<< + xset(rc, ZF, lsl(ra, shift, 1)) >>>, "Shift")
  // The lsl1x counterpart: a zero shift yields -1 instead of 0, and the right shift passes 1 as
  // its third argument, as lsl1 does.
  -??(OPC8, ImmShift)(lsl1xImmSyntax _, lsl1xImmEncoding _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, -1, lsr(ra, sub(32, shift), 1))) >>>, "Shift")
  -??(OPC8, ImmShift)(asrImmSyntax _, asrImmEncoding _, <<< + xset(rc, ZF, asr(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(rorImmSyntax _, rorImmEncoding _, <<< + xset(rc, ZF, ror(ra, shift)) >>>, "Shift")
  -??(OPC8, ImmShift)(lsrImmSyntax _, lsrImmEncoding _, <<< + xset(rc, ZF, lsr(ra, shift, 0)) >>>, "Shift")
  -??(OPC8, ImmShift)(lsrxImmSyntax _, lsrxImmEncoding _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, 0, lsl(ra, sub(32, shift), 0))) >>>, "Shift")
  -??(OPC8, ImmShift)(lsr1ImmSyntax _, lsr1ImmEncoding _, <<< + xset(rc, ZF, lsr(ra, shift, 1)) >>>, "Shift")
  -??(OPC8, ImmShift)(lsr1xImmSyntax _, lsr1xImmEncoding _, <<< + xset(rc, ZF, ifThenElse(isNullCc, shift, -1, lsl(ra, sub(32, shift), 1))) >>>, "Shift")

  // -??? takes three hints, here OPC8, Imm and Log, and the behaviour as a function of the second
  // operand; the _ turns each method into a function, so the operand is not fixed inside the
  // behaviour.
  -???(OPC8, Imm, Log)(hashImmSyntax _, hashImmEncoding _, <<< + xset(rc, ZF, hashImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(xorImmSyntax _, xorImmEncoding _, <<< + xset(rc, ZF, xorImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(nxorImmSyntax _, nxorImmEncoding _, <<< + xset(rc, ZF, nxorImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(andImmSyntax _, andImmEncoding _, <<< + xset(rc, ZF, andImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(orImmSyntax _, orImmEncoding _, <<< + xset(rc, ZF, orImmBehavior _) >>>, "Logical")
  // andn keeps the op2 bits that are clear in ra: ra = 0b1100 and op2 = 0b1010 give 0b0010.
  -???(OPC8, Imm, Log)(andnImmSyntax _, andnImmEncoding _, <<< + xset(rc, ZF, andnImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(ornImmSyntax _, ornImmEncoding _, <<< + xset(rc, ZF, ornImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(norImmSyntax _, norImmEncoding _, <<< + xset(rc, ZF, norImmBehavior _) >>>, "Logical")
  -???(OPC8, Imm, Log)(nandImmSyntax _, nandImmEncoding _, <<< + xset(rc, ZF, nandImmBehavior _) >>>, "Logical")

  // These pass the register behaviours defined above, which mask the count with bits(0, 4, op2),
  // whereas the immediate block above passes shift unmasked.
  -???(OPC8, Reg, Shift)(rolRegSyntax _, rolRegEncoding _, <<< + xset(rc, ZF, rolRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lslRegSyntax _, lslRegEncoding _, <<< + xset(rc, ZF, lslRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lslxRegSyntax _, lslxRegEncoding _, <<< + xset(rc, ZF, lslxRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsl1RegSyntax _, lsl1RegEncoding _, <<< + xset(rc, ZF, lsl1RegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsl1xRegSyntax _, lsl1xRegEncoding _, <<< + xset(rc, ZF, lsl1xRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(asrRegSyntax _, asrRegEncoding _, <<< + xset(rc, ZF, asrRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(rorRegSyntax _, rorRegEncoding _, <<< + xset(rc, ZF, rorRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsrRegSyntax _, lsrRegEncoding _, <<< + xset(rc, ZF, lsrRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsrxRegSyntax _, lsrxRegEncoding _, <<< + xset(rc, ZF, lsrxRegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsr1RegSyntax _, lsr1RegEncoding _, <<< + xset(rc, ZF, lsr1RegBehavior _) >>>, "Shift")
  -???(OPC8, Reg, Shift)(lsr1xRegSyntax _, lsr1xRegEncoding _, <<< + xset(rc, ZF, lsr1xRegBehavior _) >>>, "Shift")

  // Same behaviour shapes as the immediate logical block, registered with the Reg hint; cmpb4
  // exists only in this register form.
  -???(OPC8, Reg, Log)(hashRegSyntax _, hashRegEncoding _, <<< + xset(rc, ZF, hashRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(xorRegSyntax _, xorRegEncoding _, <<< + xset(rc, ZF, xorRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(nxorRegSyntax _, nxorRegEncoding _, <<< + xset(rc, ZF, nxorRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(andRegSyntax _, andRegEncoding _, <<< + xset(rc, ZF, andRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(orRegSyntax _, orRegEncoding _, <<< + xset(rc, ZF, orRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(andnRegSyntax _, andnRegEncoding _, <<< + xset(rc, ZF, andnRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(ornRegSyntax _, ornRegEncoding _, <<< + xset(rc, ZF, ornRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(norRegSyntax _, norRegEncoding _, <<< + xset(rc, ZF, norRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(nandRegSyntax _, nandRegEncoding _, <<< + xset(rc, ZF, nandRegBehavior _) >>>, "Logical")
  -???(OPC8, Reg, Log)(cmpb4RegSyntax _, cmpb4RegEncoding _, <<< + xset(rc, ZF, cmpb4RegBehavior _) >>>, "Logical")

  // The shift-and-add behaviours set ZF themselves
  -???(OPC8, Reg, Log)(rolAddSyntax _, rolAddEncoding _, <<< + xset(rc, rolAddBehavior _) >>>, "Shift and add")
  // rc receives the sum; ZF has already been set inside the behaviour from the full-shift value,
  // so it is not listed here.
  -???(OPC8, Reg, Log)(lsrAddSyntax _, lsrAddEncoding _, <<< + xset(rc, lsrAddBehavior _) >>>, "Shift and add")
  -???(OPC8, Reg, Log)(lslAddSyntax _, lslAddEncoding _, <<< + xset(rc, lslAddBehavior _) >>>, "Shift and add")
  -???(OPC8, Reg, Log)(lslSubSyntax _, lslSubEncoding _, <<< + xset(rc, lslSubBehavior _) >>>, "Shift and add")

  // Arithmetic registrations write CF as well as rc and ZF; the six immediate forms carry the Add
  // or Sub hint.
  -???(OPCX, Imm, Add)(addImmSyntax _, addImmEncoding _, <<< + xset(rc, ZF, CF, addImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Imm, Add)(addcImmSyntax _, addcImmEncoding _, <<< + xset(rc, ZF, CF, addcImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(subReversedImmSyntax _, subReversedImmEncoding _, <<< + xset(rc, ZF, CF, subReversedImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(subcReversedImmSyntax _, subcReversedImmEncoding _, <<< + xset(rc, ZF, CF, subcReversedImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(subImmSyntax _, subImmEncoding _, <<< + xset(rc, ZF, CF, subImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Imm, Sub)(subcImmSyntax _, subcImmEncoding _, <<< + xset(rc, ZF, CF, subcImmBehavior _) >>>, "Arithmetic")
  -???(OPCX, Reg, Add)(addRegSyntax _, addRegEncoding _, <<< + xset(rc, ZF, CF, addRegBehavior _) >>>, "Arithmetic")
  -???(OPCX, Reg, Add)(addcRegSyntax _, addcRegEncoding _, <<< + xset(rc, ZF, CF, addcRegBehavior _) >>>, "Arithmetic")
  -???(OPCX, Reg, Sub)(rsubRegSyntax _, rsubRegEncoding _, <<< + xset(rc, ZF, CF, rsubRegBehavior _) >>>, "Arithmetic")
  -???(OPCX, Reg, Sub)(rsubcRegSyntax _, rsubcRegEncoding _, <<< + xset(rc, ZF, CF, rsubcRegBehavior _) >>>, "Arithmetic")
  // sub and subc register forms carry the ExtSub hint, while rsub and rsubc use Sub.
  -???(OPCX, Reg, ExtSub)(subRegSyntax _, subRegEncoding _, <<< + xset(rc, ZF, CF, subRegBehavior _) >>>, "Arithmetic")
  -???(OPCX, Reg, ExtSub)(subcRegSyntax _, subcRegEncoding _, <<< + xset(rc, ZF, CF, subcRegBehavior _) >>>, "Arithmetic")

  // Multiplications write rc and ZF only; CF is left out of xset.
  -???(OPCX, Reg, Mul)(mulUlUlSyntax _, mulUlUlEncoding _, <<< + xset(rc, ZF, mulUlUlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulUlUhSyntax _, mulUlUhEncoding _, <<< + xset(rc, ZF, mulUlUhBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulUhUlSyntax _, mulUhUlEncoding _, <<< + xset(rc, ZF, mulUhUlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulUhUhSyntax _, mulUhUhEncoding _, <<< + xset(rc, ZF, mulUhUhBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulSlSlSyntax _, mulSlSlEncoding _, <<< + xset(rc, ZF, mulSlSlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulSlShSyntax _, mulSlShEncoding _, <<< + xset(rc, ZF, mulSlShBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulShSlSyntax _, mulShSlEncoding _, <<< + xset(rc, ZF, mulShSlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulShShSyntax _, mulShShEncoding _, <<< + xset(rc, ZF, mulShShBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulSlUlSyntax _, mulSlUlEncoding _, <<< + xset(rc, ZF, mulSlUlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulSlUhSyntax _, mulSlUhEncoding _, <<< + xset(rc, ZF, mulSlUhBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulShUlSyntax _, mulShUlEncoding _, <<< + xset(rc, ZF, mulShUlBehavior _) >>>, "Multiplication")
  -???(OPCX, Reg, Mul)(mulShUhSyntax _, mulShUhEncoding _, <<< + xset(rc, ZF, mulShUhBehavior _) >>>, "Multiplication")

  // time writes the value of time into rc and sets no flags.
  -??(OPCX, Time)(timeSyntax _, timeEncoding _, <<< + xset(rc, time) >>>, "Time")
  -???(OPCX, Reg, Time)(timeCfgSyntax _, timeCfgEncoding _, <<< + xset(rc, timeCfgBehavior _) >>>, "Time")

  /* The base instructions that the sugars and the generators name */

  ->((<("or") + rc + ra + u32).>>, (<< + opCode0 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, or(ra, u32)) >>>, "Logical", FalseEvaluator, NoOpt)
  // -> takes a finished Syntax and Encoding rather than builder functions, then the behaviour, the
  // category, an evaluator and NoOpt. These base forms use set with a 32-bit immediate from
  // immediate32, and the opcode alone, opCode0 to opCode3, names the operation.
  ->((<("xor") + rc + ra + u32).>>, (<< + opCode1 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, xor(ra, u32)) >>>, "Logical", FalseEvaluator, NoOpt)
  // Operand order is u32 then ra, and the behaviour subtracts ra from the immediate.
  ->((<("sub") + rc + u32 + ra).>>, (<< + opCode2 + rcEnabled + raAllEnabled + immediate32).>>,
    <<< + set(rc, sub(u32, ra)) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  // Writes the double register dc. The 32-bit and of raCst and u32 is zero-extended to 8 bytes, so
  // a result of 0x80000000 becomes 0x0000000080000000.
  ->((<("and.u") + dc + raCst + u32).>>, (<< + opCode3 + rcUnsignedExtendedEnabled2 + raCstEnabled + immediate32).>>,
    <<< + set(dc, uext(8, and(raCst, u32))) >>>, "Logical", FalseEvaluator, NoOpt)
  // Differs from and.u only in the sign-extending destination field and in sext: the same
  // 0x80000000 becomes 0xFFFFFFFF80000000.
  ->((<("and.s") + dc + raCst + u32).>>, (<< + opCode3 + rcSignedExtendedEnabled2 + raCstEnabled + immediate32).>>,
    <<< + set(dc, sext(8, and(raCst, u32))) >>>, "Logical", FalseEvaluator, NoOpt)

  // set_call writes to rc what call returns for the target ra + pc24; this is the only
  // registration here with JumpAsCallEvaluator.
  ->((<("call") + rc + ra + pc24).>>, (<< + opCode8Or9 + rbDisabled + subOpCode0000 + rcEnabled + raAllEnabled + pcImmediate24).>>,
    <<< + set_call(rc, call(add(ra, pc24))) >>>, "Jump", JumpAsCallEvaluator, NoOpt)
  // With rcDisabled and zero in the text, no register is written: the behaviour is a bare jump to
  // ra + pc28, registered with TrueEvaluator.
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
    // Plain keywords get two registrations, ra with loadStoreUnsafeRegister and sa with
    // loadStoreSafeRegister, and dotted keywords only the ra form: six plain rows times two plus
    // six dotted rows give 18 loads.
    for ((base, safety) <- bases)
      // Every load computes base + s24 and lets the row's loaded function choose width and
      // extension. lhs.s reads 2 bytes and sign-extends them to 8 into dc, so 0x8001 becomes
      // 0xFFFFFFFFFFFF8001, while lhs writes 0xFFFF8001 to rc.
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
    // Each store keyword gets an ra-based form (loadStoreUnsafeRegister, raEnabled) and an
    // sa-based one (loadStoreSafeRegister, raAllEnabled). With the two operand kinds and the _id
    // form, that makes five registrations per keyword and twenty in all.
    for ((base, safety, baseEncoding) <- List((ra, loadStoreUnsafeRegister, raEnabled), (sa, loadStoreSafeRegister, raAllEnabled))) {
      // Register source: the address is base + s24, and length bytes of rb, or of db for sd, are
      // stored; rbOrDbExists and immediate24WithRb carry the register and the offset.
      ->((<(keyword) + endian + base + s24 + register).>>,
        (<< + opCode6 + subOpCode000x + size + endianess + safety + baseEncoding + rbOrDbExists + registerEncoding + immediate24WithRb).>>,
        <<< + store(length, add(base, s24), register, endian) >>>, "Store", FalseEvaluator, NoOpt)
      // Immediate source: the offset is s12 and the stored value an immediate, s8 for sb and s16
      // for the rest, so sw stores 4 bytes from a 16-bit immediate.
      ->((<(keyword) + endian + base + s12 + immediate).>>,
        (<< + opCode6 + subOpCode000x + size + endianess + safety + baseEncoding + rbDisabled + immediate12Store + immediateEncoding).>>,
        <<< + store(length, add(base, s12), immediate, endian) >>>, "Store", FalseEvaluator, NoOpt)
    }
    // The _id variant uses only the ra base, with address ra + s12 + id, so the same offset lands
    // at a different place for each value of id; subOpCode001x separates it from the forms above.
    ->((<(keyword + "_id") + endian + ra + s12 + immediate).>>,
      (<< + opCode6 + subOpCode001x + size + endianess + loadStoreUnsafeRegister + raAllEnabled + rbDisabled + immediate12Store + immediateEncoding).>>,
      <<< + store(length, add(add(ra, s12), id), immediate, endian) >>>, "Store", FalseEvaluator, NoOpt)
  }

  // Each row names a keyword, its cstRc constant, the thread operation and the matching
  // continuation from the top of the object; each row becomes one registration with
  // ConditionalJumpEvaluator.
  for ((keyword, cst, operation, andThen) <- List[(String, InstructionBuilder, Operand => Operand, OperandTemporary => Operand)](
    ("boot", cstRc00000, boot, bootContinuation), ("resume", cstRc00001, resume, resumeContinuation),
    ("read_run", cstRc00010, readRun, readRunContinuation), ("clear_run", cstRc00011, clearRun, clearRunContinuation)))
    // The operation is applied to ra + s24Pc, and eval binds its result as the temporary that the
    // row's continuation tests with bootCc and copies into ZF.
    ->((<(keyword) + ra + s24Pc + bootCc + pc).>>, (<< + opCode7 + cst + raAllEnabled + immediate24Pc + bootCondition + targetPc).>>,
      <<< + eval(operation(add(ra, s24Pc)), andThen) >>>, "Threads", ConditionalJumpEvaluator, NoOpt)
  // stop takes no address, and bootCc is evaluated on stop itself to decide whether jump(pc)
  // happens; it shares opCode7 with the thread loop and is told apart by cstRc00100.
  ->((<("stop") + bootCc + pc).>>, (<< + opCode7 + cstRc00100 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, stop, jump(pc)) >>>, "Threads", ConditionalJumpEvaluator, NoOpt)
  // The s24imm operand is encoded through immediate24imm but is not read by the behaviour, which
  // is fault alone.
  ->((<("fault") + s24imm).>>, (<< + opCode7 + cstRc00101 + immediate24imm).>>,
    <<< + fault >>>, "Exceptions", FalseEvaluator, NoOpt)
  // An empty behaviour between <<< and >>>, so nop changes no register or flag.
  ->(<("nop").>>, (<< + opCode7 + cstRc00110).>>, <<< >>>, "Miscellaneous", FalseEvaluator, NoOpt)

  // eval first computes dbe shifted right by one and passes it to mulStepContinuation, so that
  // value is fixed before the continuation adds into dco or writes dce.
  ->((<("mul_step") + dc + ra + db + shift + bootCc + pc).>>,
    (<< + opCode8Or9 + dbEnabled + dcEnabled + raAllEnabled + subOpCode000x + immediate5 + bootCondition + targetPc).>>,
    <<< + eval(lsr(dbe, 1, 0), mulStepContinuation _) >>>, "Multiplication", ConditionalJumpEvaluator, NoOpt)
  // When the comparison holds for dbo minus ra shifted by shift, dc gets ((dbe << 1) | 1, that
  // difference) through divStepContinuation; otherwise dc gets (dbe << 1, dbo). With dbo = 4, ra =
  // 3 and shift = 1, 4 is below 6, so dbe = 2 becomes 4 and dbo stays 4. The trailing ifThen then
  // tests dbo with bootCc.
  ->((<("div_step") + dc + ra + db + shift + bootCc + pc).>>,
    (<< + opCode8Or9 + dbEnabled + dcEnabled + raAllEnabled + subOpCode001x + immediate5 + bootCondition + targetPc).>>,
    <<< + ifThenElse(isGreaterOrEqualThanUnsignedCc, sub(dbo, lsl(ra, shift, 0)),
      eval(or(lsl(dbe, 1, 0), 1), divStepContinuation _), set_eo(dc, lsl(dbe, 1, 0), dbo))
      + ifThen(bootCc, dbo, jump(pc)) >>>, "Division", ConditionalJumpEvaluator, NoOpt)
  // movd passes dbe and dbo to set_eo for dc in the same order, under bootCc's test on that write.
  ->((<("movd") + dc + db + bootCc + pc).>>, (<< + opCode8Or9 + dbEnabled + dcEnabled + subOpCode0100 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, set_eo(dc, dbe, dbo), jump(pc)) >>>, "Registers", ConditionalJumpEvaluator, NoOpt)
  // eval binds dbe first, and swapdContinuation then binds dbo, so both are captured before set_eo
  // writes dc; dbe = 1 and dbo = 2 give set_eo the arguments 2 and 1.
  ->((<("swapd") + dc + db + bootCc + pc).>>, (<< + opCode8Or9 + dbEnabled + dcEnabled + subOpCode0101 + bootCondition + targetPc).>>,
    <<< + ifThen(bootCc, eval(dbe, swapdContinuation _), jump(pc)) >>>, "Registers", ConditionalJumpEvaluator, NoOpt)

  // Safe-register add of sa and a signed 24-bit immediate, with safeRegister where the plain
  // immediate add has unsafeRegister, and the same subOpCode000x. eval computes sa + s24imm once
  // and hands it to addSafeImmContinuation.
  ->((<("add") + sc + sa + s24imm).>>,
    (<< + opCodeXOrY + rbDisabled + rcXNotExtendedEnabled + raAllEnabled + subOpCode000x + safeRegister + immediate24imm).>>,
    <<< + eval(add(sa, s24imm), addSafeImmContinuation _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  // Same as the safe add above with subOpCode1x0x and subtraction, continued by
  // subSafeImmContinuation.
  ->((<("sub") + sc + sa + s24imm).>>,
    (<< + opCodeXOrY + rbDisabled + rcXNotExtendedEnabled + raAllEnabled + subOpCode1x0x + safeRegister + immediate24imm).>>,
    <<< + eval(sub(sa, s24imm), subSafeImmContinuation _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  // Register form of the safe add, sa + sb. It is encoded like addRegEncoding but with
  // rcXNotExtendedEnabled in place of the destination builder, safeRegister in place of
  // unsafeRegister, and no condition builder.
  ->((<("add") + sc + sa + sb).>>,
    (<< + opCodeXOrY + rbExists + subA11xx + rcXNotExtendedEnabled + subOpCode000x + safeRegister + rbArg + raAllEnabled).>>,
    <<< + eval(add(sa, sb), addSafeRegContinuation _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
  // The subtracting counterpart, sa - sb, continued by subSafeRegContinuation.
  ->((<("sub") + sc + sa + sb).>>,
    (<< + opCodeXOrY + rbExists + subA11xx + rcXNotExtendedEnabled + subOpCode1x0x + safeRegister + rbArg + raAllEnabled).>>,
    <<< + eval(sub(sa, sb), subSafeRegContinuation _) >>>, "Arithmetic", FalseEvaluator, NoOpt)
}
