/*
 * Builds a small vocabulary for describing instruction behaviour as AsmBehaviorDag nodes.
 * BehaviorFactory collects Operation items and at most one xset item, in order. It starts empty
 * from <<<, grows through its + overloads and is read out with >>>. The companion's builders turn
 * registers, flags and operands into set, arithmetic, memory, DMA and control nodes.
 * BehaviorImplicits lets those builders take plain ints, registers, immediates, conditions and
 * nested operations in place of DAG operands.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.Longword
import com.ralvinix.asm.behavior.AsmBehaviorDag.{Operand => DagOperand, Sequence => DagSequence, _}
import com.ralvinix.asm.is.util.DataType.{ConditionCategory, Endianess, PcSpec, Register}

sealed trait Behavior

object Behavior {

  sealed trait ClosedBehavior extends Behavior {
    /**
     * The result holds exactly these two behaviors; a Sequence passed in as this or next stays
     * nested rather than being flattened.
     */
    def andThen(next: ClosedBehavior): Behavior = Sequence(List(this, next))
  }

  /**
   * Not sealed, unlike Behavior and ClosedBehavior, so operand kinds may be added outside this
   * file.
   */
  trait OpenedBehavior extends Behavior
  trait Operand extends OpenedBehavior

  /**
   * Names the local memory side of a DMA transfer; storeInMram and loadFromMram match on it
   * together with MramId.
   */
  sealed trait XramId
  case object Wram extends XramId
  case object Iram extends XramId

  sealed trait MramId
  case object StandardMram extends MramId
  case object DebugMram extends MramId

  case class Sequence(behaviors: Seq[Behavior]) extends ClosedBehavior

  // items collected by BehaviorFactory
  sealed trait BehaviorItem

  case class AnOperation(operation: Operation) extends BehaviorItem
  /**
   * Records the one register an xset writes, the status flags it updates (none, one or two) and
   * its value in one of the three AnXSetOperand forms.
   */
  case class AnXset(target: Register, updatedFlags: List[OperandStatusFlag], operand: AnXSetOperand) extends BehaviorItem

  sealed trait AnXSetOperand
  case class AnXSetLambdaOperand(lambda: DagOperand => DagOperand) extends AnXSetOperand
  case class AnXSetOperandOperand(operand: DagOperand) extends AnXSetOperand
  case class AnXSetOperationOperand(operation: Operation) extends AnXSetOperand

  /**
   * Immutable: every + returns a copy, and xsetTargetRegister is None until an AnXset is added.
   */
  case class BehaviorFactory(operations: List[BehaviorItem], xsetTargetRegister: Option[Register]) {
    /**
     * Appends at the end, so items keep the order in which they were added.
     */
    def +(operation: Operation): BehaviorFactory = this.copy(operations = this.operations :+ AnOperation(operation))
    /**
     * Only one xset is allowed per factory: <<< + xset(r0, op) + xset(r1, op) throws
     * IllegalArgumentException on the second +, whatever its target.
     */
    def +(xset: AnXset): BehaviorFactory =
      xsetTargetRegister match {
        case None => this.copy(operations = this.operations :+ xset, xsetTargetRegister = Some(xset.target))
        case Some(_) => throw new IllegalArgumentException("duplicate xset in behavior definition!")
      }
    /**
     * An empty factory yields List(AnOperation(OpNop)) rather than Nil, so <<< >>> gives
     * (List(AnOperation(OpNop)), None) and readers always get at least one item.
     */
    def >>> : (List[BehaviorItem], Option[Register]) = operations match {
      case Nil => (List(AnOperation(OpNop)), xsetTargetRegister)
      case _ => (operations, xsetTargetRegister)
    }
  }

  object BehaviorFactory {
    /**
     * Starting point for every definition: no items and no xset target.
     */
    def <<< = BehaviorFactory(List.empty, None)

    /**
     * Only the register's symbol name is carried into the DAG.
     */
    private def toOperandRegister(r: DataType.Register): OperandRegister = OperandRegister(r.symbol.name)

    /**
     * Short names so definitions can write set(r, CF, ZF, value).
     */
    val CF: OperandStatusFlag = OperandStatusFlagC
    val ZF: OperandStatusFlag = OperandStatusFlagZ

    def set(target: DataType.Register, operand: DagOperand): OpSet = OpSet(toOperandRegister(target), operand)
    /**
     * Same shape as set, but builds an OpSetCall node.
     */
    def set_call(target: DataType.Register, operand: DagOperand): OpSetCall = OpSetCall(toOperandRegister(target), operand)

    // set with status flags
    def set(target: DataType.Register, flag: OperandStatusFlag, operand: DagOperand): OpSaveStatusFlagsAfter =
      // The register write is wrapped in OpSaveStatusFlagsAfter, which lists the flags in the
      // order given.
      OpSaveStatusFlagsAfter(List(flag), OpSet(toOperandRegister(target), operand))
    def set(target: DataType.Register, flag1: OperandStatusFlag, flag2: OperandStatusFlag, operand: DagOperand): OpSaveStatusFlagsAfter =
      OpSaveStatusFlagsAfter(List(flag1, flag2), OpSet(toOperandRegister(target), operand))
    // status flags only
    def set(flag: OperandStatusFlag, operand: DagOperand): OpSaveStatusFlagsAfter =
      // No register is written here; the flags are attached directly to the operand.
      OpSaveStatusFlagsAfter(List(flag), operand)
    def set(flag1: OperandStatusFlag, flag2: OperandStatusFlag, operand: DagOperand): OpSaveStatusFlagsAfter =
      OpSaveStatusFlagsAfter(List(flag1, flag2), operand)

    // xset items, with the status flags they update
    def xset(target: DataType.Register, flag: OperandStatusFlag, operation: Operation): AnXset = {
      AnXset(target, List(flag), AnXSetOperationOperand(operation))
    }
    def xset(target: DataType.Register, operation: Operation): AnXset = {
      AnXset(target, List.empty, AnXSetOperationOperand(operation))
    }
    /**
     * The function is stored unevaluated inside AnXSetLambdaOperand.
     */
    def xset(target: DataType.Register, lambda: DagOperand => DagOperand): AnXset = {
      AnXset(target, List.empty, AnXSetLambdaOperand(lambda))
    }
    def xset(target: DataType.Register, flag: OperandStatusFlag, lambda: DagOperand => DagOperand): AnXset = {
      AnXset(target, List(flag), AnXSetLambdaOperand(lambda))
    }
    def xset(target: DataType.Register, flag1: OperandStatusFlag, flag2: OperandStatusFlag, lambda: DagOperand => DagOperand): AnXset = {
      AnXset(target, List(flag1, flag2), AnXSetLambdaOperand(lambda))
    }
    def xset(target: DataType.Register, flag: OperandStatusFlag, operand: DagOperand): AnXset = {
      AnXset(target, List(flag), AnXSetOperandOperand(operand))
    }

    /**
     * Keeps two separate operands, operand_e and operand_o, for one target register.
     */
    def set_eo(target: DataType.Register, operand_e: DagOperand, operand_o: DagOperand): OpSetEo =
      OpSetEo(toOperandRegister(target), operand_e, operand_o)
    /**
     * The continuation is stored in OpEval without being run here.
     */
    def eval(operand: DagOperand, andThen: OperandTemporary => DagOperand): OpEval =
      OpEval(operand, andThen)

    /**
     * Each builder picks its node type by arity: Monadic, Dyadic or TriadicOperation, with
     * operands in argument order.
     */
    def add(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpAdd, op1, op2)
    def add3(op1: DagOperand, op2: DagOperand, op3: DagOperand): TriadicOperation = TriadicOperation(OpAdd3, op1, op2, op3)
    def sub(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpSub, op1, op2)
    def mul8s(op1: DagOperand, op2: DagOperand, op3: DagOperand): TriadicOperation = TriadicOperation(OpMul8s, op1, op2, op3)
    def mul8u(op1: DagOperand, op2: DagOperand, op3: DagOperand): TriadicOperation = TriadicOperation(OpMul8u, op1, op2, op3)
    def mul8su(op1: DagOperand, op2: DagOperand, op3: DagOperand): TriadicOperation = TriadicOperation(OpMul8su, op1, op2, op3)

    def and(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpAnd, op1, op2)
    def or(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpOr, op1, op2)
    def xor(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpXor, op1, op2)
    def not(op: DagOperand): MonadicOperation = MonadicOperation(OpBitwiseNot, op)

    def cls(op: DagOperand): MonadicOperation = MonadicOperation(OpCls, op)
    def cao(op: DagOperand): MonadicOperation = MonadicOperation(OpCao, op)
    def clo(op: DagOperand): MonadicOperation = MonadicOperation(OpClo, op)
    def clz(op: DagOperand): MonadicOperation = MonadicOperation(OpClz, op)

    /**
     * Rotations and asr take two operands, while lsl and lsr also take a padding operand as a
     * third.
     */
    def rol(op: DagOperand, rotation: DagOperand): DyadicOperation = DyadicOperation(OpRol, op, rotation)
    def ror(op: DagOperand, rotation: DagOperand): DyadicOperation = DyadicOperation(OpRor, op, rotation)
    def asr(op: DagOperand, shift: DagOperand): DyadicOperation = DyadicOperation(OpAsr, op, shift)
    def lsl(op: DagOperand, shift: DagOperand, padding: DagOperand): TriadicOperation = TriadicOperation(OpLsl, op, shift, padding)
    def lsr(op: DagOperand, shift: DagOperand, padding: DagOperand): TriadicOperation = TriadicOperation(OpLsr, op, shift, padding)
    /**
     * from and to are stored as an OperandRange ahead of the operand.
     */
    def bits(from: Int, to: Int, op: DagOperand): OpGetBits = OpGetBits(OperandRange(from, to), op)

    /**
     * The length lives inside the operator (OpSext or OpUext), not among the operands.
     */
    def sext(length: TransferLen, op: DagOperand): MonadicOperation = MonadicOperation(OpSext(length), op)
    def uext(length: TransferLen, op: DagOperand): MonadicOperation = MonadicOperation(OpUext(length), op)
    def sats(op: DagOperand): MonadicOperation = MonadicOperation(OpSats, op)

    def hash(op: DagOperand, flags: DagOperand): DyadicOperation = DyadicOperation(OpHash, op, flags)

    def cmpb4(op1: DagOperand, op2: DagOperand): DyadicOperation = DyadicOperation(OpCmpb4, op1, op2)

    def jump(op: DagOperand): MonadicOperation = MonadicOperation(OpJump, op)
    def call(op: DagOperand): MonadicOperation = MonadicOperation(OpCall, op)
    def stop: OpStop.type = OpStop
    def nop: OpNop.type = OpNop
    def fault: OpFault.type = OpFault
    def raise(exception: DpuFault, result: Option[Statement]): OpRaise = OpRaise(exception, result)

    def resume(thread: DagOperand): MonadicOperation = MonadicOperation(OpResume, thread)
    def boot(thread: DagOperand): MonadicOperation = MonadicOperation(OpBoot, thread)

    def readRun(thread: DagOperand): MonadicOperation = MonadicOperation(OpReadRun, thread)
    def clearRun(thread: DagOperand): MonadicOperation = MonadicOperation(OpClearRun, thread)

    def acquire(thread: DagOperand): MonadicOperation = MonadicOperation(OpAcquire, thread)
    def release(thread: DagOperand): MonadicOperation = MonadicOperation(OpRelease, thread)

    def time: OpTime.type = OpTime
    def setTimeConfig(config: DagOperand): MonadicOperation = MonadicOperation(OpSetTimeConfig, config)

    /**
     * Endianess is passed by symbol name as an OperandEndianess. It is the third operand for store
     * and the second for load.
     */
    def store(length: TransferLen, address: DagOperand, value: DagOperand, endianess: Endianess): TriadicOperation =
      TriadicOperation(OpStore(length), address, value, OperandEndianess(endianess.symbol.name))
    def load(length: TransferLen, address: DagOperand, endianess: Endianess): DyadicOperation =
      DyadicOperation(OpLoad(length), address, OperandEndianess(endianess.symbol.name))

    // maps the memory pair to its DMA operator; the remaining pairs are not implemented
    def storeInMram(length: DagOperand, mram: MramId, xram: XramId, source: DagOperand, destination: DagOperand): TriadicOperation = {
      // Pairs marked ??? compile but throw scala.NotImplementedError when reached; operands follow
      // in the order length, source, destination.
      val operator = (mram, xram) match {
        case (StandardMram, Wram) => OpDmaWriteIntoMramFromWram
        case (DebugMram, Wram) => OpDmaWriteIntoMramDbgFromWram
        case (StandardMram, Iram) => ???
        case (DebugMram, Iram) => ???
      }
      TriadicOperation(operator, length, source, destination)
    }
    /**
     * Standard MRAM reads into both WRAM and IRAM, and debug MRAM only into WRAM. The
     * debug-to-IRAM pair throws NotImplementedError.
     */
    def loadFromMram(length: DagOperand, mram: MramId, xram: XramId, source: DagOperand, destination: DagOperand): TriadicOperation = {
      val operator = (mram, xram) match {
        case (StandardMram, Wram) => OpDmaReadFromMramToWram
        case (StandardMram, Iram) => OpDmaReadFromMramToIram
        case (DebugMram, Wram) => OpDmaReadFromMramDbgToWram
        case (DebugMram, Iram) => ???
      }
      TriadicOperation(operator, length, source, destination)
    }

    /**
     * Passes None as the else branch, so only ifThenElse carries an alternative.
     */
    def ifThen(condition: OperandCondition, operand: DagOperand, thenDo: DagOperand): OpIfThenElse =
      OpIfThenElse(condition, operand, thenDo, None)
    def ifThenElse(condition: OperandCondition, operand: DagOperand, thenDo: DagOperand, otherwise: DagOperand): OpIfThenElse =
      OpIfThenElse(condition, operand, thenDo, Some(otherwise))

    /**
     * The operator is identified by the symbol's name wrapped in an OperandImmediate, followed by
     * exactly two operands.
     */
    def custom2(symbol: Symbol, first: DagOperand, second: DagOperand): CustomOperation = CustomOperation(OperandImmediate(symbol.name), List(first, second))
  }

  object BehaviorImplicits {
    import scala.language.implicitConversions
    /**
     * Lets plain ints stand for operands: 3 becomes OperandValue(Longword.fromInteger(3), base =
     * 10).
     */
    implicit def int2OperandValue(data: Int) = OperandValue(Longword.fromInteger(data), base=10)

    /**
     * Only byte counts 1, 2, 4 and 8 map to a length; for example 4 gives TransferLongword, while
     * 3 throws MatchError.
     */
    implicit def int2TransferLen(length: Int): TransferLen = length match {
      case 1 => TransferByte
      case 2 => TransferShort
      case 4 => TransferLongword
      case 8 => TransferDouble
    }

    /**
     * Lets an operation be nested where an operand is expected, such as add(add(a, b), c), by
     * wrapping it in a Closure.
     */
    implicit def operationToOperand(operation: Operation): DagOperand = Closure(operation)

    implicit def registerToOperandRegister(reg: Register): OperandRegister = OperandRegister(reg.symbol.name)

    /**
     * PC specs always become unsigned immediates, while DataType.Immediate keeps its own isSigned
     * flag.
     */
    implicit def pcSpec2OperandImmediate(pcSpec: PcSpec) = OperandImmediate(pcSpec.symbol.name, isSigned = false)
    implicit def immediate2OperandImmediate(immediate: DataType.Immediate) = OperandImmediate(immediate.symbol.name, immediate.isSigned)

    implicit def conditionCategory2OperandCondition(condition: ConditionCategory): OperandCondition = OperandCondition(condition.symbol.name)

    /**
     * A value class, so calling andThen on a Statement adds no wrapper allocation.
     */
    implicit final class StatementExtension(val statement: Statement) extends AnyVal {
      /**
       * Appends to an existing DAG Sequence instead of nesting it: Sequence(a, b).andThen(c) gives
       * Sequence(a, b, c), while any other statement s gives Sequence(s, c).
       */
      def andThen(after: Operation): Operation = statement match {
        case s: DagSequence => s.copy(operations = s.operations :+ after)
        case _ => DagSequence(List(statement, after))
      }
    }
  }

}
