package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag.Operand
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.DataType
import com.ralvinix.asm.is.util.DataType.{ConditionCategory, Register}
import com.ralvinix.asm.is.util.Encoding.EncodingFactory
import com.ralvinix.asm.is.util.Syntax.SyntaxFactory
import com.ralvinix.asm.is.util.{Encoding, InstructionBuilder, InstructionSetBase, Syntax}

/**
 * Each instruction here is built from three helpers: syntax, encoding and behavior. Behaviors read
 * ra directly and receive the second operand as op2.
 */
object InstructionSet extends InstructionSetBase {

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

}
