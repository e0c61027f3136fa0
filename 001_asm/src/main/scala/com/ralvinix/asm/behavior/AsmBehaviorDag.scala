/*
 * Defines a tree that describes what assembly instructions do. The leaves are terminal operands:
 * registers, immediates, bit ranges, literal values, status flags and temporaries. Operations
 * combine operands through operators grouped by how many operands they take. Closure wraps an
 * Operation so it can serve as an Operand, which lets expressions nest; Sequence, OpEval and
 * OpIfThenElse chain or branch them. Every Statement implements toDebug, and composite nodes build
 * their text by calling it on their children, so a whole tree renders in one call from its root.
 */
package com.ralvinix.asm.behavior

import com.ralvinix.Longword

object AsmBehaviorDag {
  // TERMINALS & OPERANDS
  sealed trait Statement {
    def toDebug: String
  }

  /**
   * Operand covers anything that can feed an operation: the terminals below, and also whole
   * operations wrapped in Closure.
   */
  sealed trait Operand extends Statement

  sealed trait OperandTerminal extends Operand

  /**
   * Rendered in single quotes, e.g. OperandRegister("r0") gives 'r0'; OperandImmediate and
   * OperandTemporary use the same quoting, so the debug text does not show which of the three a
   * quoted name is.
   */
  case class OperandRegister(name: String) extends OperandTerminal {
    override def toDebug: String = "'" + name + "'"
  }

  /**
   * For example, OperandRange(0, 7) renders as [0,7]; OpGetBits uses it to pick bits out of its
   * operand.
   */
  case class OperandRange(from: Int, to: Int) extends OperandTerminal {
    override def toDebug: String = "[" + from + "," + to + "]"
  }

  /**
   * Renders the value's own string form and the base, separated by a colon inside brackets.
   */
  case class OperandValue(value: Longword, base: Int) extends OperandTerminal {
    override def toDebug: String = "[" + value + ":" + base + "]"
  }

  /**
   * isSigned defaults to false and does not appear in toDebug, so signed and unsigned immediates
   * with the same name render identically.
   */
  case class OperandImmediate(name: String, isSigned: Boolean = false) extends OperandTerminal {
    override def toDebug: String = "'" + name + "'"
  }

  sealed trait OperandStatusFlag extends OperandTerminal

  case object OperandStatusFlagZ extends OperandStatusFlag {
    override def toDebug: String = "Z"
  }

  case object OperandStatusFlagC extends OperandStatusFlag {
    override def toDebug: String = "C"
  }

  //Gets the current thread ID
  case object OperandCurrentThread extends OperandTerminal {
    def toDebug: String = "T"
  }

  case class OperandEndianess(name: String) extends OperandTerminal {
    override def toDebug: String = "[endian:" + name + "]"
  }

  case class OperandCondition(name: String) extends OperandTerminal {
    override def toDebug: String = "[cond:" + name + "]"
  }

  case class OperandTemporary(name: String) extends OperandTerminal {
    override def toDebug: String = "'" + name + "'"
  }

  /**
   * lengthInBits is a val set when the trait initializes, before any subclass body runs; it gets
   * the right number only because each case object defines lengthInBytes as a def returning a
   * constant, e.g. TransferShort gives 2 * 8 = 16, whereas a val in a subclass would still be zero
   * at that point.
   */
  sealed trait TransferLen { def lengthInBytes: Int; val lengthInBits = 8 * lengthInBytes }

  case object TransferByte extends TransferLen  { def lengthInBytes = 1 }
  case object TransferShort extends TransferLen { def lengthInBytes = 2 }
  case object TransferLongword extends TransferLen {def lengthInBytes = 4 }
  case object TransferDouble extends TransferLen {def lengthInBytes = 8 }

  /**
   * Renders exactly as the wrapped operation, with no marker of its own.
   */
  case class Closure(operation: Operation) extends Operand {
    override def toDebug: String = operation.toDebug
  }

  // OPERATIONS
  sealed trait Operation extends Statement

  /**
   * With otherwise None this renders ?{cond,operand}=>{consequence}; with Some(x) it appends |{x}.
   */
  case class OpIfThenElse(condition: OperandCondition,
                          operand: Operand,
                          consequence: Operand,
                          otherwise: Option[Operand]) extends Operation {
    override def toDebug: String = otherwise match {
      case None => "?{" + condition.toDebug + "," + operand.toDebug + "}=>{" + consequence.toDebug + "}"
      case Some(somethingElse) => "?{" + condition.toDebug + "," + operand.toDebug + "}=>{" + consequence.toDebug + "}|{" + somethingElse.toDebug + "}"
    }
  }

  /**
   * A one-element list renders as just that element with no wrapper; an empty list renders as
   * seq{} and a longer one as seq{a,b,...}.
   */
  case class Sequence(operations: List[Statement]) extends Operation {
    override def toDebug: String = operations match {
      case x :: Nil => x.toDebug
      case x => "seq" + x.map(_.toDebug).mkString("{", ",", "}")
    }
  }

  /**
   * andThen receives a temporary standing for the evaluated value and returns the operand that
   * uses it; since its body only exists once it is called with such a temporary, toDebug prints a
   * lambda sign and {...} in its place.
   */
  case class OpEval(value: Operand, andThen: OperandTemporary => Operand) extends Operation {
    override def toDebug: String = "\u03BB(" + value.toDebug + "){...}"
  }

  case class OpSet(target: OperandRegister, value: Operand) extends Operation {
    override def toDebug: String = "={" + target.toDebug + "," + value.toDebug + "}"
  }

  case class OpSetCall(target: OperandRegister, value: Operand) extends Operation {
    override def toDebug: String = "call{" + target.toDebug + "," + value.toDebug + "}"
  }

  /**
   * Renders the target followed by both sources, labelled even= and odd=.
   */
  case class OpSetEo(target: OperandRegister, even: Operand, odd: Operand) extends Operation {
    // TODO check the size of reg and output
    override def toDebug: String = "={" + target.toDebug + ",even=" + even.toDebug + ",odd=" + odd.toDebug + "}"
  }

  /**
   * For example, bits over range [0,7] of register 'r2' renders as bits{'r2'[0,7]}, with the range
   * placed right after the operand.
   */
  case class OpGetBits(range: OperandRange, operand: Operand) extends Operation {
    override def toDebug: String = "bits{" + operand.toDebug + range.toDebug + "}"
  }

  case object OpNop extends Operation {
    override def toDebug: String = "nop"
  }

  /**
   * toCName supplies the name that OpRaise puts in its debug text.
   */
  sealed trait DpuFault { def toCName: String }

  case object DpuMemoryFault extends DpuFault { override def toCName: String = "_memory_fault" }

  case object OpFault extends Operation {
    override def toDebug: String = "fault"
  }

  case object OpTime extends Operation {
    override def toDebug: String = "time"
  }

  /**
   * Renders fault{_memory_fault} for DpuMemoryFault when no statement is given, and appends
   * ,statement after the name when one is.
   */
  case class OpRaise(exception: DpuFault, value: Option[Statement]) extends Operation {
    override def toDebug: String = value match {
      case None => "fault{" + exception.toCName + "}"
      case Some(statement) => "fault{" + exception.toCName + "," + statement.toDebug + "}"
    }
  }

  case object OpStop extends Operation {
    override def toDebug: String = "stop"
  }

  /**
   * Renders the saved flags comma-separated, then the wrapped statement, e.g. save{Z,C,nop}.
   */
  case class OpSaveStatusFlagsAfter(saved: List[OperandStatusFlag], value: Statement) extends Operation {
    override def toDebug: String = "save{" + saved.map(_.toDebug).mkString(",") + "," + value.toDebug + "}"
  }

  // MONADIC OPERATIONS
  sealed trait Operator { def toσ: String  }

  sealed trait MonadicOperator extends Operator

  /**
   * For example, MonadicOperation(OpClz, OperandRegister("r1")) renders as clz{'r1'}.
   */
  case class MonadicOperation(operator: MonadicOperator, operand: Operand) extends Operation {
    override def toDebug: String = operator.toσ + "{" + operand.toDebug + "}"
  }

  case object OpBitwiseNot extends MonadicOperator { def toσ: String = "!" }

  case object OpCls extends MonadicOperator { def toσ: String = "cls" }

  case object OpCao extends MonadicOperator { def toσ: String = "cao" }

  case object OpClo extends MonadicOperator { def toσ: String = "clo" }

  case object OpClz extends MonadicOperator { def toσ: String = "clz" }

  /**
   * The symbol includes the width in bits, e.g. OpSext(TransferByte) renders as sext[8]; OpUext
   * does the same with uext.
   */
  case class OpSext(len: TransferLen) extends MonadicOperator { def toσ: String = "sext[" + len.lengthInBits + "]" }

  case class OpUext(len: TransferLen) extends MonadicOperator { def toσ: String = "uext[" + len.lengthInBits + "]" }

  case object OpSats extends MonadicOperator { def toσ: String = "sats" }

  //Initates a jump to specified location
  case object OpJump extends MonadicOperator { def toσ: String = "jump" }

  //Booting current thread at specified atomic bit
  case object OpBoot extends MonadicOperator { def toσ: String = "boot" }

  //Resume the thread specified in the register
  case object OpResume extends MonadicOperator { def toσ: String = "resume" }

  //Returns the run bit of the thread specified in the register
  case object OpReadRun extends MonadicOperator { def toσ: String = "read_run" }

  //Clears the run bit of the thread specified in the register
  case object OpClearRun extends MonadicOperator { def toσ: String = "clear_run" }

  //Waits for the atomic bit of given index to be released
  case object OpAcquire extends MonadicOperator { def toσ: String = "acquire" }

  //resets (releases) the atomic bit of given index
  case object OpRelease extends MonadicOperator { def toσ: String = "release" }

  //intended to store in the provided register RC the current PC address, before jumping to the provided address (usually to implement function calls)
  case object OpCall extends MonadicOperator { def toσ: String = "call" }

  //set the time configuration
  case object OpSetTimeConfig extends MonadicOperator { def toσ: String = "cfg_time" }

  // DYADIC OPERATIONS
  sealed trait DyadicOperator extends Operator

  /**
   * For example, DyadicOperation(OpAdd, 'r0', 'r1') renders as add{'r0','r1'}.
   */
  case class DyadicOperation(operator: DyadicOperator, operand1: Operand, operand2: Operand) extends Operation {
    override def toDebug: String = operator.toσ + "{" + operand1.toDebug + "," + operand2.toDebug + "}"
  }

  case object OpAdd extends DyadicOperator { def toσ = "add" }

  case object OpOr extends DyadicOperator { def toσ = "or" }

  case object OpSub extends DyadicOperator { def toσ = "sub" }

  case object OpAnd extends DyadicOperator { def toσ = "and" }

  case object OpRol extends DyadicOperator { def toσ = "rol" }

  case object OpXor extends DyadicOperator { def toσ = "xor" }

  case object OpHash extends DyadicOperator { def toσ = "hash" }

  case object OpRor extends DyadicOperator { def toσ = "ror" }

  case object OpAsr extends DyadicOperator { def toσ = "asr" }

  //compare bytes: for each byte in <a>, set the corresponding bit in <d> if the byte is equal the byte in <b>
  case object OpCmpb4 extends DyadicOperator { def toσ = "cmpb4" }

  //Multiplication of 2 bytes from each input
  case object OpMul8s extends TriadicOperator { def toσ = "mul8s" }

  //Multiplication of 2 bytes from each input
  case object OpMul8u extends TriadicOperator { def toσ = "mul8u" }

  //Multiplication of 2 bytes from each input
  case object OpMul8su extends TriadicOperator { def toσ = "mul8su" }

  /**
   * The width in bits is part of the symbol, e.g. OpLoad(TransferLongword) gives load[32].
   */
  case class OpLoad(len: TransferLen) extends DyadicOperator { def toσ = "load[" + len.lengthInBits + "]" }

  // TRIADIC OPERATIONS
  sealed trait TriadicOperator extends Operator

  // DMA operations
  case object OpDmaReadFromMramToWram extends TriadicOperator { def toσ = "mram>wram" }

  case object OpDmaReadFromMramToIram extends TriadicOperator { def toσ = "mram>iram" }

  case object OpDmaWriteIntoMramFromWram extends TriadicOperator { def toσ = "wram>mram" }

  case object OpDmaReadFromMramDbgToWram extends TriadicOperator { def toσ = "mramD>wram" }

  case object OpDmaWriteIntoMramDbgFromWram extends TriadicOperator { def toσ = "wram>mramD" }

  case object OpLsr extends TriadicOperator { def toσ = "lsr" }

  case object OpLsl extends TriadicOperator { def toσ = "lsl" }

  /**
   * For example, OpStore(TransferDouble) gives store[64].
   */
  case class OpStore(len: TransferLen) extends TriadicOperator { def toσ = "store[" + len.lengthInBits + "]" }

  case object OpAdd3 extends TriadicOperator { def toσ = "add3" }

  /**
   * Renders the symbol and three comma-separated operands, e.g. lsl{'r0','r1','r2'}.
   */
  case class TriadicOperation(operator: TriadicOperator, operand1: Operand, operand2: Operand, operand3: Operand) extends Operation {
    override def toDebug: String = operator.toσ + "{" + operand1.toDebug + "," + operand2.toDebug + "," + operand3.toDebug + "}"
  }

  /**
   * The instruction comes first, followed by the operand list; with an empty list mkString yields
   * nothing, so the text ends in a trailing comma, e.g. custom{'x',}.
   */
  case class CustomOperation(instruction: Operand, operands: List[Operand]) extends Operation {
    override def toDebug: String = "custom{" + instruction.toDebug + "," + operands.map(_.toDebug).mkString(",") + "}"
  }

}
