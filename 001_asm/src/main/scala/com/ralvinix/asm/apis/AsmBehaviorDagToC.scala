/*
 * Translates an AsmBehaviorDag statement tree into a list of C source lines plus the define names
 * it used. The tree is walked depth-first, and one immutable CodeBuilder is threaded through every
 * generator. Each operand or operation appends C statements and leaves its result on an operand
 * stack, and the enclosing operation pops these results as its arguments. translate then puts one
 * declaration per assigned temporary above the statements, and adds replay hook calls chosen from
 * the register names that were read and written.
 */
package com.ralvinix.asm.apis

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.behavior.AsmBehaviorDag._

import scala.annotation.tailrec

/**
  * Allows to change a behavior DAG into C code
  */
object AsmBehaviorDagToC {
  /**
   * Each generated C line is kept as its text plus, for assignments, the variable to declare
   * later.
   */
  sealed trait CodeStatement {
    def text: String
  }

  /**
   * The text is emitted exactly as given, so callers add the trailing semicolon or leave it off
   * (for braces).
   */
  case class AVoidStatement(text: String) extends CodeStatement

  /**
   * Marks a statement that writes a temporary, so translate emits a declaration for it. When
   * isIndirect is true, that declaration is initialised to ZERO_OPERAND.
   */
  case class AnAssignment(text: String, variable: AssignedVariable, isIndirect: Boolean) extends CodeStatement

  /**
   * A named C value with its width. Widths other than 32 show up in the generated extend calls,
   * such as sext_16_32.
   */
  case class AssignedVariable(name: String, lengthInBits: Int) extends CVariable {
    override def toCString: String = name

    /**
     * Every generator builds C text by string interpolation, so toString must return the bare C
     * name.
     */
    override def toString: String = toCString
  }

  /**
   * Anything that can sit on the operand stack and be printed into C code.
   */
  sealed trait CVariable {
    def toCString: String

    def lengthInBits: Int
  }

  /**
   * An integer pushed directly, for example a range bound, and printed as a decimal literal.
   */
  case class Constant(value: Int) extends CVariable {
    override def toCString: String = value.toString

    /**
     * Constants are treated as 32 bits wide, so extending one produces a name with 32 as its
     * source width.
     */
    override def lengthInBits: Int = 32

    override def toString: String = toCString
  }

  /**
   * Used for register reads, named immediates, current_thread and most results whose width is not
   * computed.
   */
  private def aDefaultAssignedVariableCalled(name: String): AssignedVariable = AssignedVariable(name, 32)

  /**
   * All generation state, copied on every step. defines maps immediate names to bit widths. The
   * end of temporaryOperandStack is its top. usedDefines may hold duplicates, which translate
   * removes. getRegisters and setRegisters are kept distinct, with the newest name first.
   */
  case class CodeBuilder(defines: Map[String, Int],
                         statements: List[CodeStatement] = Nil,
                         varCount: Int = 0,
                         temporaryOperandStack: List[CVariable] = Nil,
                         usedDefines: List[String] = Nil,
                         getRegisters: List[String] = Nil,
                         setRegisters: List[String] = Nil) {
    def withComment(text: String): CodeBuilder = withVoidStatement(text)

    /**
     * Adds a trailing semicolon. withPartialStatement adds none and is used for the braces of
     * if/else.
     */
    def withVoidStatement(text: String): CodeBuilder = withPartialStatement(s"$text;")

    def withPartialStatement(text: String): CodeBuilder = copy(statements = statements :+ AVoidStatement(text))

    /**
     * Records a declarable assignment and pushes the variable as the new top result. varCount is
     * raised here, not in getNewVar, so callers must take the name from getNewVar first and then
     * call this. For example, v0 is used, and the next name becomes v1.
     */
    def withVarAssignment(variable: AssignedVariable, code: String): CodeBuilder =
      copy(statements = statements :+ AnAssignment(s"$code;", variable, isIndirect = false), varCount = varCount + 1)
        .pushOperand(variable)

    /**
     * Produces a plain statement, so no second declaration is generated for a variable that
     * already exists. The variable is still pushed back and varCount still increases.
     */
    def withVarReAssignment(variable: CVariable, code: String): CodeBuilder =
      copy(statements = statements :+ AVoidStatement(s"$code;"), varCount = varCount + 1)
        .pushOperand(variable)

    def withIndirectVarAssignment(variable: AssignedVariable, code: String): CodeBuilder =
      copy(statements = statements :+ AnAssignment(s"$code;", variable, isIndirect = true), varCount = varCount + 1)
        .pushOperand(variable)

    /**
     * Remembers the register name for the replay hooks that translate adds at the start.
     */
    def withAssignmentFromRegister(registerName: String, variable: AssignedVariable, code: String): CodeBuilder =
      withIndirectVarAssignment(variable, code).copy(getRegisters = (registerName +: getRegisters).distinct)

    /**
     * Remembers the register name for the replay hook that translate appends at the end.
     */
    def withAssignmentToRegister(registerName: String, code: String): CodeBuilder =
      withVoidStatement(code).copy(setRegisters = (registerName +: setRegisters).distinct)

    /**
     * Names depend only on the count of assignments so far. Two getNewVar calls with no assignment
     * between them return the same name.
     */
    private def createNewVarName: String = s"v$varCount"

    def getNewVar: AssignedVariable = aDefaultAssignedVariableCalled(createNewVarName)

    def getNewVarWithLengthInBits(lengthInBits: Int): AssignedVariable = AssignedVariable(createNewVarName, lengthInBits)

    /**
     * Pushing appends to the end of the list, which is the top of the stack.
     */
    def pushOperand(variable: CVariable): CodeBuilder = copy(temporaryOperandStack = temporaryOperandStack :+ variable)

    def withUsedDefine(name: String): CodeBuilder = copy(usedDefines = usedDefines :+ name)

    def pushOperand(value: Int): CodeBuilder = pushOperand(Constant(value))

    def hasAnEmptyStack: Boolean = temporaryOperandStack.isEmpty

    /**
     * Removes the last element. On an empty stack, List.last throws NoSuchElementException.
     */
    def popOperand(): (CVariable, CodeBuilder) = {
      val popped = temporaryOperandStack.last
      (popped, copy(temporaryOperandStack = temporaryOperandStack.init))
    }

    /**
     * Pops top first, then restores push order. If a then b were pushed, the result is (a, b,
     * rest).
     */
    def pop2OperandsAndReorderToInitialSequence(): (CVariable, CVariable, CodeBuilder) = {
      val (op2, b1) = popOperand()
      val (op1, b2) = b1.popOperand()
      (op1, op2, b2)
    }

    def pop3OperandsAndReorderToInitialSequence(): (CVariable, CVariable, CVariable, CodeBuilder) = {
      val (op3, b1) = popOperand()
      val (op2, b2) = b1.popOperand()
      val (op1, b3) = b2.popOperand()
      (op1, op2, op3, b3)
    }

    /**
     * Each popped item is prepended to the list, so push order is restored. For a stack [x, y, z]
     * and n = 3, the list grows as [z], then [y, z], then [x, y, z].
     */
    @tailrec
    final def popNOperandsAndReorderToInitialSequence(nrOperands: Int,
                                                      underConstruction: List[CVariable] = Nil): (List[CVariable], CodeBuilder) = {
      if (nrOperands == 0) {
        (underConstruction, this)
      } else {
        val (op, b1) = popOperand()
        b1.popNOperandsAndReorderToInitialSequence(nrOperands - 1, op +: underConstruction)
      }
    }
  }

  /**
   * C lines in output order, plus the distinct define names the code referred to.
   */
  case class TranslationResult(cStatements: List[String], usedVariables: List[String])

  /**
    * Translate a behavior statement into C code
    *
    * @param statement the statement to translate
    * @param variables the variables to use
    * @return the C code
    */
  def translate(statement: AsmBehaviorDag.Statement, variables: Map[String, Int]): TranslationResult = {
    // variables becomes the builder's defines and decides how each immediate name is translated.
    val codeSequence = generateCodeForStatement(statement, CodeBuilder(variables))
    // Only assignments produce declarations. Reassignments and void statements are skipped.
    val listOfTemporaryVariables = codeSequence.statements.collect { case a: AnAssignment => a }
    val temporaryVariableDeclarations = listOfTemporaryVariables.map(
      x => declareTemporaryVariable(x.variable, x.isIndirect))
    // Declarations are placed ahead of every statement, so temporaries assigned inside if/else
    // braces stay in scope after the closing brace.
    val theCode = temporaryVariableDeclarations ++ codeSequence.statements.map(x => aLineOfCode(x.text))
    // May add a replay check as the very first line, and always adds one tracking call as the last
    // line.
    val finalCode = generateCodeToHandleAgainsIn(
      theCode,
      codeSequence.getRegisters,
      codeSequence.setRegisters
    )
    TranslationResult(finalCode, codeSequence.usedDefines.distinct)
  }

  private def aLineOfCode(text: String): String = f"  $text"

  private def declareTemporaryVariable(variable: AssignedVariable, isInitializedToZero: Boolean) : String = {
    // The declaration has the form "operand_t v0;" or, for indirect assignments, "operand_t v0 =
    // ZERO_OPERAND;".
    f"  operand_t $variable" + (if (isInitializedToZero) " = ZERO_OPERAND;" else ";")
  }

  /**
   * The input hook goes before the declarations and the output hook goes after every statement.
   */
  private def generateCodeToHandleAgainsIn(code: List[String], getRegisters: List[String], setRegisters: List[String]): List[String] = {
    val triggerAnAgainIfNecessary = generateCodeToHandleAgainsInInputRegisters(getRegisters)
    val keepTrackOfPotentialReplayForTheNextOperation = generateCodeToHandleAgainsInOutputRegisters(setRegisters)

    val newCodeWithPotentialAgain = triggerAnAgainIfNecessary match {
      case None => code
      case Some(text) => text :: code
    }
    newCodeWithPotentialAgain :+ keepTrackOfPotentialReplayForTheNextOperation
  }

  /**
   * The choice depends on which register names were read. With ra and rb, it returns
   * may_replay_rr. With ra, no rb and one of db, dbe or dbo, it returns may_replay_rd. In every
   * other case, including rb read without ra, there is no line.
   */
  private def generateCodeToHandleAgainsInInputRegisters(get: List[String]): Option[String] = {
    val containsRa = get.contains("ra")
    val containsDbOrDbeOrDbo = get.contains("db") || get.contains("dbe") || get.contains("dbo")

    if (!containsRa) None
    else if (get.contains("rb")) Some(aLineOfCode("may_replay_rr();"))
    else if (!containsDbOrDbeOrDbo) None
    else Some(aLineOfCode("may_replay_rd();"))
  }

  /**
   * rc takes priority over the other names. A set list with both rc and dc gives the 32 variant.
   * dc, dce or dco without rc gives the 64 variant. An empty list gives
   * next_instruction_will_not_replay.
   */
  private def generateCodeToHandleAgainsInOutputRegisters(set: List[String]): String = {
    val containsRc = set.contains("rc")
    val containsDcOrDceOrDco = set.contains("dc") || set.contains("dce") || set.contains("dco")

    val writesARegister = containsDcOrDceOrDco || containsRc
    if (containsRc) {
      aLineOfCode("next_instruction_may_replay_32();")
    } else if (!writesARegister) {
      aLineOfCode("next_instruction_will_not_replay();")
    } else {
      aLineOfCode("next_instruction_may_replay_64();")
    }
  }

  /**
   * Central dispatch. Every generator re-enters here for its sub-statements, so stack effects
   * compose by recursion.
   */
  private def generateCodeForStatement(statement: AsmBehaviorDag.Statement, builder: CodeBuilder): CodeBuilder = {
    statement match {
      case operand: Operand => generateCodeForOperand(operand, builder)
      case operation: Operation => generateCodeForOperation(operation, builder)
    }
  }

  private def generateCodeForOperand(operand: AsmBehaviorDag.Operand, builder: CodeBuilder): CodeBuilder = {
    operand match {
      case terminal: OperandTerminal => terminal match {
        // The register read writes through a pointer, so the result is an indirect assignment and
        // is declared zero-initialised. The trailing comment is an lcov branch-exclusion marker.
        case AsmBehaviorDag.OperandRegister(r) =>
          val newVar = builder.getNewVar
          builder.withAssignmentFromRegister(r, newVar, s"get_reg_$r(&$newVar) /* LCOV_EXCL_BR_LINE */ ")
        case i: AsmBehaviorDag.OperandImmediate => generateCodeForImmediateOperand(i.name, i.isSigned, builder)
        // No C statement is emitted. The name current_thread is simply pushed.
        case OperandCurrentThread => builder.pushOperand(aDefaultAssignedVariableCalled("current_thread"))
        // Two entries are pushed, from and then to, so consumers pop them as min and max after the
        // operand they apply to.
        case AsmBehaviorDag.OperandRange(from, to) =>
          builder
            .pushOperand(from)
            .pushOperand(to)
        // A new temporary is loaded with set_operand_32, with the value text prefixed by 0x.
        case a: AsmBehaviorDag.OperandValue =>
          val newVar = builder.getNewVar
          builder
            .withVarAssignment(newVar, s"set_operand_32(&$newVar, 0x${a.value.toString})")
        // Endianness, condition and temporary operands are all resolved by name through defines,
        // as unsigned values.
        case e: AsmBehaviorDag.OperandEndianess => generateCodeForImmediateOperand(e.name, isSigned = false, builder)
        case c: AsmBehaviorDag.OperandCondition => generateCodeForImmediateOperand(c.name, isSigned = false, builder)
        case t: AsmBehaviorDag.OperandTemporary => generateCodeForImmediateOperand(t.name, isSigned = false, builder)
        // Status flags are read into a new direct (non-indirect) temporary.
        case OperandStatusFlagZ =>
          val newVar = builder.getNewVar
          builder.withVarAssignment(newVar, s"get_status_flag_zero(&$newVar)")
        case OperandStatusFlagC =>
          val newVar = builder.getNewVar
          builder.withVarAssignment(newVar, s"get_status_flag_carry(&$newVar)")
      }
      // A closure simply expands into its wrapped operation at this point.
      case c: AsmBehaviorDag.Closure => generateCodeForOperation(c.operation, builder)
    }
  }

  /**
   * Lookup in defines decides the case. An unknown name is pushed as is and is not recorded. A
   * 32-bit name is pushed as is and recorded. Any other width w gets an extended copy. For
   * example, with imm mapped to 16 and signed set, this emits sext_16_32(imm, &v0) and pushes v0
   * with width 16.
   */
  private def generateCodeForImmediateOperand(name: String, isSigned: Boolean, builder: CodeBuilder): CodeBuilder = {
    builder.defines.get(name) match {
      case None =>
        builder.pushOperand(aDefaultAssignedVariableCalled(name))
      case Some(32) =>
        builder
          .pushOperand(aDefaultAssignedVariableCalled(name))
          .withUsedDefine(name)
      case Some(e) =>
        val roundedVar = builder.getNewVarWithLengthInBits(e)
        if (isSigned) {
          builder
            .withVarAssignment(roundedVar, s"sext_${e}_32($name, &$roundedVar)")
            .withUsedDefine(name)
        } else {
          builder
            .withVarAssignment(roundedVar, s"uext_${e}_32($name, &$roundedVar)")
            .withUsedDefine(name)
        }
    }
  }

  // scalastyle:off cyclomatic.complexity
  private def generateCodeForOperation(operation: AsmBehaviorDag.Operation, builder: CodeBuilder): CodeBuilder = {
    // Each case leaves its result on the stack, except cases that only emit a void statement, such
    // as nop, fault, jump or store.
    operation match {
      case AsmBehaviorDag.OpIfThenElse(condition, operand, consequence, otherwise) =>
        ifThenElseOperation(condition, operand, consequence, otherwise, builder)

      case AsmBehaviorDag.Sequence(operations) =>
        sequenceOfOperations(operations, builder)

      case AsmBehaviorDag.OpNop =>
        builder

      case AsmBehaviorDag.OpFault => builder.withVoidStatement("fault()")

      case AsmBehaviorDag.OpRaise(fault, after) => raiseException(fault, after, builder)

      case AsmBehaviorDag.OpStop => createStandardZeroadicOperationSequence(builder, "stop")

      case AsmBehaviorDag.OpTime => createStandardZeroadicOperationSequence(builder, "get_time")

      case AsmBehaviorDag.OpSaveStatusFlagsAfter(saved, after) => saveStatusFlagsOperation(saved, after, builder)

      case AsmBehaviorDag.OpEval(value, andThen) => evalOperation(value, andThen, builder)

      case AsmBehaviorDag.OpSet(target, value) => setOperation(target, value, builder)
      // OpSetCall produces exactly the same code as OpSet.
      case AsmBehaviorDag.OpSetCall(target, value) => setOperation(target, value, builder)

      case AsmBehaviorDag.OpSetEo(target, even, odd) => setOperationEo(target, even, odd, builder)
      case AsmBehaviorDag.OpGetBits(range, operand) => getBitsOperation(range, operand, builder)

      case AsmBehaviorDag.MonadicOperation(op, operand) => monadicOperation(op, operand, builder)
      case AsmBehaviorDag.DyadicOperation(op, operand1, operand2) =>
        dyadicOperation(op, operand1, operand2, builder)
      case AsmBehaviorDag.TriadicOperation(op, operand1, operand2, operand3) =>
        triadicOperation(op, operand1, operand2, operand3, builder)

      case AsmBehaviorDag.CustomOperation(fun, arguments) =>
        createCustomInvocation(fun, arguments, builder)
    }
  }

  /**
   * With an after statement, that statement's top result is passed by address to the raise call.
   * The value is read from b1 and b1 is kept, so the result also stays on the stack.
   */
  private def raiseException(fault: AsmBehaviorDag.DpuFault, after: Option[Statement], builder: CodeBuilder): CodeBuilder = {
    after match {
      case Some(realAfter) =>
        val b1 = generateCodeForStatement(realAfter, builder)
        val (lastComputation, _) = b1.popOperand()
        b1.withVoidStatement(s"raise${fault.toCName}_with(&${lastComputation.toCString})")
      case None =>
        builder.withVoidStatement(s"raise${fault.toCName}()")
    }
  }

  /**
   * The operand is evaluated first and the range second, so the three pops yield the operand, then
   * min, then max. Both bounds must be Constant, or thisShallNotHappen throws a RuntimeException.
   */
  private def getBitsOperation(range: AsmBehaviorDag.OperandRange, operand: AsmBehaviorDag.Operand, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(operand, builder)
    val b2 = generateCodeForStatement(range, b1)
    val (op, rangeMin, rangeMax, next) = b2.pop3OperandsAndReorderToInitialSequence()
    val (resultVar, code) = (rangeMin, rangeMax) match {
      case (min: Constant, max: Constant) =>
        // Width is inclusive. For example, bits 4 to 11 give an 8-bit result variable.
        val resultVar = next.getNewVarWithLengthInBits(max.value - min.value + 1)
        (resultVar, s"get_bits($op, $rangeMin, $rangeMax, &$resultVar)")
      case (_: Constant, _) => thisShallNotHappen("create a getbits with a variable max-range")
      case _ => thisShallNotHappen("create a getbits with a variable min-range")
    }
    next.withVarAssignment(resultVar, code)
  }

  /**
   * The value's C name is wrapped as an OperandTemporary and passed to andThen. Unless that name
   * is in defines, it is later pushed back unchanged as a 32-bit variable, which lets the
   * continuation reuse the computed result without recomputing it.
   */
  private def evalOperation(value: AsmBehaviorDag.Operand, andThen: OperandTemporary => Operand, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(value, builder)
    val (result, b2) = b1.popOperand()
    generateCodeForStatement(andThen(OperandTemporary(result.toCString)), b2)
  }

  private def setOperation(target: AsmBehaviorDag.OperandRegister, value: AsmBehaviorDag.Operand, builder: CodeBuilder): CodeBuilder = {
    aBasicSetOperation(s"set_reg_${target.name}", value, target.name, builder)
  }

  /**
   * The value is read from b1 and b1 is kept, so the computation's result stays on the stack. One
   * save call is emitted per listed flag, in list order.
   */
  private def saveStatusFlagsOperation(saved: List[OperandStatusFlag], after: Statement, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(after, builder)
    val (lastComputation, _) = b1.popOperand()
    saved.foldLeft(b1)((builder, saveInto) =>
      saveInto match {
        case OperandStatusFlagZ =>
          builder.withVoidStatement(s"save_status_flag_zero(${lastComputation.toCString})")
        case OperandStatusFlagC =>
          builder.withVoidStatement(s"save_status_flag_carry(${lastComputation.toCString})")
      })
  }

  /**
   * The even half is written first and then the odd half, and both values end up pushed. The
   * register name without the e or o suffix is what gets recorded for the replay hooks.
   */
  private def setOperationEo(target: AsmBehaviorDag.OperandRegister, even: AsmBehaviorDag.Operand, odd: AsmBehaviorDag.Operand, builder: CodeBuilder): CodeBuilder = {
    val b1 = aBasicSetOperation(s"set_reg_${target.name}e", even, target.name, builder)
    aBasicSetOperation(s"set_reg_${target.name}o", odd, target.name, b1)
  }

  /**
   * The popped value is pushed back after the set call, so a set expression still yields its value
   * to enclosing operations such as the status flag save.
   */
  private def aBasicSetOperation(setFunctionName: String, value: AsmBehaviorDag.Operand, registerName: String, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(value, builder)
    val (op, next) = b1.popOperand()
    next
      .withAssignmentToRegister(registerName, s"$setFunctionName($op) /* LCOV_EXCL_BR_LINE */ ")
      .pushOperand(op)
  }

  /**
   * Statements run left to right on one builder, so each one's results accumulate on the stack for
   * later statements.
   */
  @tailrec
  private def sequenceOfOperations(operations: List[AsmBehaviorDag.Statement], builder: CodeBuilder) : CodeBuilder = {
    operations match {
      case Nil => builder
      case head :: tail =>
        val newBuilder = generateCodeForStatement(head, builder)
        sequenceOfOperations(tail, newBuilder)
    }
  }

  /**
   * The condition is popped first and the operand second, and they feed evaluate_condition. The
   * consequence is generated inside the opened brace, and its result stays on the stack.
   */
  private def ifThenElseOperation(condition: AsmBehaviorDag.OperandCondition, operand: AsmBehaviorDag.Operand, consequence: AsmBehaviorDag.Operand, otherwise: Option[AsmBehaviorDag.Operand], builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(condition, builder)
    val (cc, b11) = b1.popOperand()
    val b12 = generateCodeForStatement(operand, b11)
    val (res, b13) = b12.popOperand()
    val b2 = b13.withPartialStatement(s"if (evaluate_condition($cc, $res)) {")
    val b3 = generateCodeForStatement(consequence, b2)
    otherwise match {
      case None =>
        b3.withPartialStatement("}")
      case Some(byDefault) =>
        elseOperation(b3, byDefault)
    }
  }

  /**
   * If the then-branch left a result, that variable is popped and the else result is copied into
   * it. Both branches then end in the same C variable, which is pushed again, so the if/else acts
   * as a single value for what follows. With an empty stack, the else body is emitted with no
   * copy.
   */
  private def elseOperation(builder: CodeBuilder, operation: AsmBehaviorDag.Operand): CodeBuilder = {
    val next = builder.withPartialStatement("} else {")

    if (next.hasAnEmptyStack) {
      generateCodeForStatement(operation, next).withPartialStatement("}")
    } else {
      val (lastResult, b1) = next.popOperand()
      val b2 = generateCodeForStatement(operation, b1)
      val (finalResult, b3) = b2.popOperand()

      b3.withVarReAssignment(lastResult, s"$lastResult = $finalResult")
        .withPartialStatement("}")
    }
  }

  /**
   * The operand is generated first, and each case pops its result. Operators fall into three
   * groups: those that return a value, those that emit a void call (jump, set_time_config), and
   * thread operations whose result is written indirectly.
   */
  private def monadicOperation(operator: MonadicOperator, operand: Operand, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(operand, builder)

    operator match {
      case AsmBehaviorDag.OpCall => createStandardMonadicOperationSequence(b1, "call")
      case AsmBehaviorDag.OpBitwiseNot => createStandardMonadicOperationSequence(b1, "bitflip")

      case AsmBehaviorDag.OpCls => createStandardMonadicOperationSequence(b1, "cls")
      case AsmBehaviorDag.OpCao => createStandardMonadicOperationSequence(b1, "cao")
      case AsmBehaviorDag.OpClo => createStandardMonadicOperationSequence(b1, "clo")
      case AsmBehaviorDag.OpClz => createStandardMonadicOperationSequence(b1, "clz")

      // The extend target width comes from the operator, and the source width from the popped
      // operand.
      case AsmBehaviorDag.OpSext(len) => bitExtendOperation(b1, len.lengthInBits, isSigned = true)
      case AsmBehaviorDag.OpUext(len) => bitExtendOperation(b1, len.lengthInBits, isSigned = false)

      case AsmBehaviorDag.OpSats => createStandardMonadicOperationSequence(b1, "sats")

      case AsmBehaviorDag.OpJump => createStandardMonadicVoidOperationSequence(b1, "jump")

      case AsmBehaviorDag.OpBoot => getPreviousThreadStateAndDoThreadOperation(b1, "boot")
      case AsmBehaviorDag.OpResume => getPreviousThreadStateAndDoThreadOperation(b1, "resume")
      case AsmBehaviorDag.OpClearRun => getPreviousThreadStateAndDoThreadOperation(b1, "clear_run")
      case AsmBehaviorDag.OpReadRun => getPreviousThreadStateAndDoThreadOperation(b1, "read_run")

      case AsmBehaviorDag.OpAcquire => createStandardMonadicOperationSequence(b1, "acquire")
      case AsmBehaviorDag.OpRelease => createStandardMonadicOperationSequence(b1, "release")

      case AsmBehaviorDag.OpSetTimeConfig => createStandardMonadicVoidOperationSequence(b1, "set_time_config")

      case _ => createStandardMonadicOperationSequence(b1, "???")
    }
  }

  /**
   * The call has the form "op(arg, &result)", with a 32-bit result unless a width is given.
   */
  private def createStandardMonadicOperationSequence(builder: CodeBuilder, operator: String, resultLengthInBits: Int = 32): CodeBuilder = {
    createStandardMonadicOperationSequence(builder, (op: CVariable, r: CVariable) => s"$operator($op, &$r)", resultLengthInBits)
  }

  private def createStandardMonadicVoidOperationSequence(builder: CodeBuilder, operator: String): CodeBuilder = {
    createStandardMonadicVoidOperationSequence(builder, (op: CVariable) => s"$operator($op)")
  }

  /**
   * The call takes no input. Its result is written through a pointer, so it is declared
   * zero-initialised.
   */
  private def createStandardZeroadicOperationSequence(builder: CodeBuilder, operator: String): CodeBuilder = {
    val resultVar = builder.getNewVar
    val code = s"$operator(&$resultVar) /* LCOV_EXCL_BR_LINE */ "
    builder.withIndirectVarAssignment(resultVar, code)
  }

  /**
   * Pops the thread operand. The result is written indirectly, so its temporary starts as
   * ZERO_OPERAND.
   */
  private def getPreviousThreadStateAndDoThreadOperation(builder: CodeBuilder, operator: String): CodeBuilder = {
    val (op, next) = builder.popOperand()
    val resultVar = next.getNewVar
    val code = s"$operator($op, &$resultVar) /* LCOV_EXCL_BR_LINE */ "
    next.withIndirectVarAssignment(resultVar, code)
  }

  /**
   * The name joins source and target widths. For example, an 8-bit operand signed-extended to 32
   * gives sext_8_32(v3, &v4). The new variable is always 32 bits wide here.
   */
  private def bitExtendOperation(builder: CodeBuilder, destinationLengthInBits: Int, isSigned: Boolean): CodeBuilder = {
    val (op, next) = builder.popOperand()
    val operator = if (isSigned) "sext" else "uext"
    val resultVar = next.getNewVar
    next.withVarAssignment(resultVar, s"${operator}_${op.lengthInBits}_$destinationLengthInBits($op, &$resultVar)")
  }

  /**
   * The address is pushed before the endianness, so the pair pops in that order. The result
   * variable carries the loaded width, and its assignment is indirect.
   */
  private def loadOperation(builder: CodeBuilder, lengthInBits: Int) : CodeBuilder = {
    val operation = s"load_$lengthInBits"
    val (address, endianess, b1) = builder.pop2OperandsAndReorderToInitialSequence()
    val intermediateResult = b1.getNewVarWithLengthInBits(lengthInBits)
    b1.withIndirectVarAssignment(intermediateResult, s"$operation($address, $endianess, &$intermediateResult)")
  }

  private def createStandardMonadicOperationSequence(builder: CodeBuilder, f: (CVariable, CVariable) => String, resultLengthInBits: Int): CodeBuilder = {
    val (op, next) = builder.popOperand()
    val resultVar = next.getNewVarWithLengthInBits(resultLengthInBits)
    next.withVarAssignment(resultVar, f(op, resultVar))
  }

  /**
   * Consumes one operand and leaves nothing on the stack.
   */
  private def createStandardMonadicVoidOperationSequence(builder: CodeBuilder, f: CVariable => String): CodeBuilder = {
    val (op, next) = builder.popOperand()
    next.withVoidStatement(f(op))
  }

  /**
   * The first operand is generated before the second, and pop2 returns them in that same order.
   */
  private def dyadicOperation(operator: DyadicOperator, operand1: Operand, operand2: Operand, builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForStatement(operand1, builder)
    val b2 = generateCodeForStatement(operand2, b1)

    operator match {
      case AsmBehaviorDag.OpAdd => createStandardDyadicOperationSequence(b2, "add")
      case AsmBehaviorDag.OpAnd => createStandardDyadicOperationSequence(b2, "and")
      case AsmBehaviorDag.OpOr => createStandardDyadicOperationSequence(b2, "or")
      case AsmBehaviorDag.OpSub => createStandardDyadicOperationSequence(b2, "sub")
      case AsmBehaviorDag.OpRol => createStandardDyadicOperationSequence(b2, "rol")
      case AsmBehaviorDag.OpXor => createStandardDyadicOperationSequence(b2, "xor")
      case AsmBehaviorDag.OpHash => createStandardDyadicOperationSequence(b2, "hash")
      case AsmBehaviorDag.OpRor => createStandardDyadicOperationSequence(b2, "ror")
      case AsmBehaviorDag.OpAsr => createStandardDyadicOperationSequence(b2, "asr")
      case AsmBehaviorDag.OpCmpb4 => createStandardDyadicOperationSequence(b2, "cmpb4")

      case AsmBehaviorDag.OpLoad(len) => loadOperation(b2, len.lengthInBits)

      case _ => createStandardDyadicOperationSequence(b2, "???")
    }
  }

  /**
   * The call has the form "op(a, b, &result)", with a 32-bit result by default.
   */
  private def createStandardDyadicOperationSequence(builder: CodeBuilder, operator: String, resultLengthInBits: Int = 32): CodeBuilder = {
    createStandardDyadicOperationSequence(builder, (op1: CVariable, op2: CVariable, r: CVariable) => s"$operator($op1, $op2, &$r)", resultLengthInBits)
  }

  /**
   * Consumes two operands and pushes nothing. Only the DMA cases use it.
   */
  private def createStandardDyadicVoidOperationSequence(builder: CodeBuilder, operator: String): CodeBuilder = {
    val (op1, op2, next) = builder.pop2OperandsAndReorderToInitialSequence()
    next.withVoidStatement(s"$operator($op1, $op2)")
  }

  private def createStandardDyadicOperationSequence(builder: CodeBuilder, f: (CVariable, CVariable, CVariable) => String, resultLengthInBits: Int): CodeBuilder = {
    val (op1, op2, next) = builder.pop2OperandsAndReorderToInitialSequence()
    val resultVar = next.getNewVarWithLengthInBits(resultLengthInBits)
    next.withVarAssignment(resultVar, f(op1, op2, resultVar))
  }

  // scalastyle:off cyclomatic.complexity
  private def storeOperation(builder: CodeBuilder, lengthInBits: Int) : CodeBuilder = {
    // The stack holds the value, the address and the endianness in push order. Nothing is pushed
    // afterwards.
    val operator = s"store_$lengthInBits"
    val (op, address, endianess, next) = builder.pop3OperandsAndReorderToInitialSequence()
    next.withVoidStatement(s"$operator($op, $address, $endianess)")
  }

  // scalastyle:off method.length
  // scalastyle:off cyclomatic.complexity
  private def triadicOperation(operator: TriadicOperator, operand1: Operand, operand2: Operand, operand3: Operand, builder: CodeBuilder): CodeBuilder = {
    // All three operands are generated first. The DMA cases below may discard this builder.
    val b1 = generateCodeForStatement(operand1, builder)
    val b2 = generateCodeForStatement(operand2, b1)
    val b3 = generateCodeForStatement(operand3, b2)

    operator match {
      case AsmBehaviorDag.OpLsl => createStandardTriadicOperationSequence(b3, "lsl")
      case AsmBehaviorDag.OpLsr => createStandardTriadicOperationSequence(b3, "lsr")
      case AsmBehaviorDag.OpAdd3 => createStandardTriadicOperationSequence(b3, "add3")

      // The 8-bit multiply variants declare a 16-bit result variable.
      case AsmBehaviorDag.OpMul8u => createStandardTriadicOperationSequence(b3, "mul8u", 16)
      case AsmBehaviorDag.OpMul8s => createStandardTriadicOperationSequence(b3, "mul8s", 16)
      case AsmBehaviorDag.OpMul8su => createStandardTriadicOperationSequence(b3, "mul8su", 16)

      case AsmBehaviorDag.OpStore(len) => storeOperation(b3, len.lengthInBits)

      // When the first operand is an OperandValue, its integer goes into the function name, and
      // only operands 2 and 3 are generated again from the original builder, so no code is emitted
      // for operand 1. Any other first operand keeps b3 and passes all three values to a call
      // named with XXX.
      case AsmBehaviorDag.OpDmaReadFromMramToWram =>
        operand1 match {
          case AsmBehaviorDag.OperandValue(value, _) =>
            val b2prime = generateCodeForStatement(operand2, builder)
            val b3prime = generateCodeForStatement(operand3, b2prime)
            createStandardDyadicVoidOperationSequence(b3prime, s"mram_read_to_wram_${value.toInteger}")
          case _ =>
            createStandardTriadicVoidOperationSequence(b3, s"mram_read_to_wram_XXX")
        }

      case AsmBehaviorDag.OpDmaReadFromMramToIram =>
        operand1 match {
          case AsmBehaviorDag.OperandValue(value, _) =>
            val b2prime = generateCodeForStatement(operand2, builder)
            val b3prime = generateCodeForStatement(operand3, b2prime)
            createStandardDyadicVoidOperationSequence(b3prime, s"mram_read_to_iram_${value.toInteger}")
          case _ =>
            createStandardTriadicVoidOperationSequence(b3, s"mram_read_to_iram_XXX")
        }

      case AsmBehaviorDag.OpDmaWriteIntoMramFromWram =>
        operand1 match {
          case AsmBehaviorDag.OperandValue(value, _) =>
            val b2prime = generateCodeForStatement(operand2, builder)
            val b3prime = generateCodeForStatement(operand3, b2prime)
            createStandardDyadicVoidOperationSequence(b3prime, s"mram_write_from_wram_${value.toInteger}")
          case _ =>
            createStandardTriadicVoidOperationSequence(b3, s"mram_write_from_wram_XXX")
        }

      case AsmBehaviorDag.OpDmaReadFromMramDbgToWram =>
        operand1 match {
          case AsmBehaviorDag.OperandValue(value, _) =>
            val b2prime = generateCodeForStatement(operand2, builder)
            val b3prime = generateCodeForStatement(operand3, b2prime)
            createStandardDyadicVoidOperationSequence(b3prime, s"mram_dbg_read_to_wram_${value.toInteger}")
          case _ =>
            createStandardTriadicVoidOperationSequence(b3, s"mram_dbg_read_to_wram_XXX")
        }

      case AsmBehaviorDag.OpDmaWriteIntoMramDbgFromWram =>
        operand1 match {
          case AsmBehaviorDag.OperandValue(value, _) =>
            val b2prime = generateCodeForStatement(operand2, builder)
            val b3prime = generateCodeForStatement(operand3, b2prime)
            createStandardDyadicVoidOperationSequence(b3prime, s"mram_dbg_write_from_wram_${value.toInteger}")
          case _ =>
            createStandardTriadicVoidOperationSequence(b3, s"mram_dbg_write_from_wram_XXX")
        }
    }
  }

  /**
   * The call has the form "op(a, b, c, &result)", with a 32-bit result by default.
   */
  private def createStandardTriadicOperationSequence(builder: CodeBuilder, operator: String, resultLengthInBits: Int = 32): CodeBuilder = {
    createStandardTriadicOperationSequence(builder, (op1: CVariable, op2: CVariable, op3: CVariable, r: CVariable) => s"$operator($op1, $op2, $op3, &$r)", resultLengthInBits)
  }

  private def createStandardTriadicOperationSequence(builder: CodeBuilder, f: (CVariable, CVariable, CVariable, CVariable) => String, resultLengthInBits: Int): CodeBuilder = {
    val (op1, op2, op3, next) = builder.pop3OperandsAndReorderToInitialSequence()
    val resultVar = next.getNewVarWithLengthInBits(resultLengthInBits)
    next.withVarAssignment(resultVar, f(op1, op2, op3, resultVar))
  }

  /**
   * Consumes three operands and pushes nothing.
   */
  private def createStandardTriadicVoidOperationSequence(builder: CodeBuilder, operator: String): CodeBuilder = {
    val (op1, op2, op3, next) = builder.pop3OperandsAndReorderToInitialSequence()
    next.withVoidStatement(s"$operator($op1, $op2, $op3)")
  }

  /**
   * The function operand must be an OperandImmediate, whose name becomes the C function name.
   * Anything else throws. The result is always an indirect, zero-initialised 32-bit temporary.
   */
  private def createCustomInvocation(function: AsmBehaviorDag.Operand, arguments: List[AsmBehaviorDag.Operand], builder: CodeBuilder): CodeBuilder = {
    val b1 = generateCodeForEachOperandStatementIn(arguments, builder)
    // Arguments are popped back into source order. For example, arguments a and b give f(a, b,
    // &v2), and no arguments give f(&v0).
    val (args, next) = b1.popNOperandsAndReorderToInitialSequence(arguments.length)
    val argumentList = createArgumentStringFromVariableList(args)
    val functionString = createFunctionName(function)
    val resultVar = next.getNewVar
    val code = if (args.isEmpty) functionString + s"(&$resultVar)" else functionString + s"($argumentList, &$resultVar)"
    next.withIndirectVarAssignment(resultVar, code)
  }

  /**
   * Arguments are generated left to right on one builder, so their results sit on the stack in
   * source order.
   */
  private def generateCodeForEachOperandStatementIn(arguments: List[AsmBehaviorDag.Operand], builder: CodeBuilder): CodeBuilder = {
    arguments.foldLeft(builder)((eachBuilder, eachArgument) => {
      generateCodeForStatement(eachArgument, eachBuilder)
    })
  }

  /**
   * Each variable prints through toString, which gives its C name or its decimal value.
   */
  private def createArgumentStringFromVariableList(args: List[CVariable]): String = {
    args.mkString(", ")
  }

  private def createFunctionName(function: AsmBehaviorDag.Operand): String = {
    function match {
      case term: OperandTerminal =>
        term match {
          case imm: OperandImmediate => imm.name
          case _ =>
            thisShallNotHappen("create an operand from a non-immediate")
        }
      case _ =>
        thisShallNotHappen("create function with something else than terminal operands")
    }
  }

  /**
   * Signals input this translator does not handle. The return type Nothing lets it appear in any
   * branch.
   */
  private def thisShallNotHappen(message: String):Nothing = throw new RuntimeException(s"statement is not handled: $message")
}
