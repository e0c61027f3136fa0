package com.ralvinix.asm.is

import com.ralvinix.asm.behavior.AsmBehaviorDag._
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.DataType._
import com.ralvinix.asm.is.util.Encoding.EncodingFactory._
import com.ralvinix.asm.is.util.Syntax.SyntaxFactory._
import com.ralvinix.asm.is.util._

object InstructionSet extends InstructionSetBase {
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

}
