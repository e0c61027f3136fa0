/*
 * Renders an AsmBehaviorDag statement as pseudo-code lines by walking it depth-first with an
 * immutable stack machine. Operands push text items onto a Context stack, and each operation pops
 * its operands' texts and pushes a combined text, sometimes several lines at once. Contexts are
 * threaded through every step with >>, and each step returns a new copy, so the order in which
 * operands are parsed is the order they are popped. A conditional checkpoints the stack to collect
 * and indent each branch's items, and finish turns the remaining Complex items into output lines.
 */
package com.ralvinix.asm.asmdoc

import com.ralvinix.asm.behavior.AsmBehaviorDag

import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

object AsmBehaviorDagToText2 {
  /**
   * When true, trace prints every push, pop and parsed operation to standard output.
   */
  private val debug = false

  /**
   * Each call starts from Context.init, so the temporary counter and the set-reduction flag never
   * carry over between statements.
   */
  def translate(statement: AsmBehaviorDag.Statement): List[String] = {
    trace(s"translate statement ${statement.toDebug}")
    (Context.init >> doTranslate(statement)).finish
  }

  private def trace(text: String): Unit = if (debug) println(text)

  private def doTranslate(statement: AsmBehaviorDag.Statement)(context: Context): Context = statement match {
    case expression: AsmBehaviorDag.Operand  => context >> parseOperand(expression)
    case operation: AsmBehaviorDag.Operation => context >> parseOperation(operation)
  }

  /**
   * Immutable state: stack holds rendered texts with its top at the end of the list, offlineText
   * collects annotate strings (finish does not read them), automaticallyReduceSet decides whether
   * an assignment also leaves its target on the stack, nrEval counts OpEval temporaries, and
   * backup is the stack saved by checkpoint.
   */
  private case class Context(stack: List[Context.StackItem], offlineText: List[String], automaticallyReduceSet: Boolean, nrEval: Int, backup: CheckPointedStack) {
    /**
     * Applies a step to this context, so steps chain left to right as ctx >> a >> b.
     */
    def >>(nextOperation: Context => Context): Context = nextOperation(this)

    private def debugStack: String = stack.mkString("[ ", " | ", " ]")

    def willNotReduceSet: Context = copy(automaticallyReduceSet = false)

    def enableReducingOfSet: Context = copy(automaticallyReduceSet = true)

    def push(item: Context.StackItem): Context = {
      trace(s"PUSH $item >> $debugStack")
      // Appending keeps the top at the end, which <=, popOrError and replace all rely on.
      copy(stack = stack :+ item)
    }

    def pushAll(items: List[Context.StackItem]): Context = copy(stack = stack ++ items)

    /**
     * An empty stack throws instead of returning an unchanged context.
     */
    private def popOrError: Context = stack match {
      case Nil => throw new RuntimeException("could not pop item: empty stack")
      case init :+ _ => copy(stack = init)
    }

    /**
     * Pops one item at a time, so it throws as soon as fewer than n remain; n of zero returns this
     * unchanged.
     */
    def pop(n: Int): Context = {
      trace(s"POP $n << $debugStack")
      (0 until n).foldLeft(this) ((context, _) => context.popOrError)
    }

    def incrNrEval: Context = copy(nrEval = nrEval + 1)

    /**
     * Pops n items and pushes one replacement, the usual way a unary node swaps its operand text
     * for its result.
     */
    def π(n: Int, replacedBy: Context.StackItem): Context = pop(n) push replacedBy

    def pop1[T](f: Context.StackItem => T): (Context, T) = {
      val x0 = this <= 0
      (pop(1), f(x0))
    }
    def pop1: (Context, Context.StackItem) = pop1[Context.StackItem](x => x)
    /**
     * Results come back in push order: after pushing a then b, the tuple holds f(a) before f(b),
     * which is why x1 is returned before x0.
     */
    def pop2[T](f: Context.StackItem => T): (Context, T, T) = {
      val x0 = this <= 0
      val x1 = this <= 1
      (pop(2), f(x1), f(x0))
    }
    def pop3[T](f: Context.StackItem => T): (Context, T, T, T) = {
      val x0 = this <= 0
      val x1 = this <= 1
      val x2 = this <= 2
      (pop(3), f(x2), f(x1), f(x0))
    }
    def pop3: (Context, Context.StackItem, Context.StackItem, Context.StackItem) = pop3[Context.StackItem](x => x)
    /**
     * Unlike the other pops, no function is applied; the four items come back as they are, deepest
     * first.
     */
    def pop4: (Context, Context.StackItem, Context.StackItem, Context.StackItem, Context.StackItem) = {
      val x0 = this <= 0
      val x1 = this <= 1
      val x2 = this <= 2
      val x3 = this <= 3
      (pop(4), x3, x2, x1, x0)
    }

    /**
     * Rewrites the item n places below the top without changing the stack size; replace(0, f)
     * changes the top.
     */
    def replace(n: Int, f: Context.StackItem => Context.StackItem): Context = {
      val x = this <= n
      copy(stack = stack.updated(stack.size - 1 - n, f(x)))
    }

    // n-th item counted from the top of the stack
    def <=(n: Int): Context.StackItem = {
      // With three items, n = 0 gives index 2 (the top) and n = 2 gives index 0; an n at or beyond
      // the size gives a negative index and the error below.
      val i = stack.size - 1 - n
      if (i >= 0)
        stack(i)
      else
        throw new RuntimeException(s"could not get stack item #$n - current stack size=${stack.size}")
    }

    def annotate(additionalInfo: String): Context = copy(offlineText = offlineText :+ additionalInfo)

    /**
     * A second checkpoint overwrites the first; only one saved stack is kept.
     */
    def checkpoint: Context = copy(backup = CheckPointedStack(stack))
    /**
     * Returns the stack to its saved state and hands back the items pushed since, oldest first,
     * then clears the saved stack. If the checkpoint held two items and the stack now holds five,
     * the last three are returned.
     */
    def restore: (Context, List[Context.StackItem]) =
      (copy(stack = backup.saved, backup = CheckPointedStack()), stack.takeRight(stack.size - backup.saved.size))

    /**
     * Only Complex items become output lines, and Simple leftovers such as bare targets are
     * dropped. One outer pair of parentheses that encloses the whole line is removed, for example
     * "(a + b)" becomes "a + b", while "(a) + (b)" stays.
     */
    def finish: List[String] = {
      val result = stack collect {
        case cx: Context.StackItem.Complex =>
          if (cx.text.trim.startsWith("(") && cx.text.endsWith(")") && isOneGroup(cx.text.trim))
            // Drops the first '(' and cuts the result at length - 2, removing the final ')': "(a +
            // b)" becomes "a + b)" and then "a + b".
            cx.text.replaceFirst("\\(", "").substring(0, cx.text.length - 2)
          else
            cx.text
      }
      if (result.isEmpty)
        // An empty list is never returned; a statement that leaves no Complex text yields this
        // placeholder line.
        List("instruction with no effect")
      else
        result
    }
  }

  /**
   * The empty default means no checkpoint is active.
   */
  private case class CheckPointedStack(saved: List[Context.StackItem] = List())

  private object Context {
    def init: Context = Context(List(), List(), true, 0, CheckPointedStack())

    /**
     * Simple items come only from operand terminals and Complex items from built text; only
     * Complex items survive finish, and the kind decides how an if operand is rendered.
     */
    sealed trait StackItem {
      def text: String
      override def toString(): String = text
      /**
       * Appends a suffix and yields a new Complex item through the String conversion below.
       */
      def ~> (afterText: String): StackItem
    }

    object StackItem {
      case class Simple(text: String) extends StackItem {
        /**
         * Simple("__r0__") ~> "[0:7]" gives "__r0__[0:7]".
         */
        override def ~> (afterText: String): StackItem = s"$text$afterText"
      }
      case class Complex(text: String) extends StackItem {
        /**
         * Built text is parenthesised first, so Complex("a + b") ~> "[0:7]" gives "(a + b)[0:7]".
         */
        override def ~> (afterText: String): StackItem = s"($text)$afterText"
      }
    }
  }

  implicit private def operandTerminalToStackItem(t: AsmBehaviorDag.OperandTerminal): Context.StackItem = Context.StackItem.Simple(str(t))
  /**
   * Every interpolated string pushed by the parsers becomes a Complex item through this
   * conversion.
   */
  implicit private def stringToStackItem(text: String): Context.StackItem = Context.StackItem.Complex(text)

  /**
   * A terminal pushes exactly one Simple item; a closure pushes whatever its operation pushes,
   * possibly several items.
   */
  private def parseOperand(operand: AsmBehaviorDag.Operand)(context: Context): Context = operand match {
    case terminal: AsmBehaviorDag.OperandTerminal =>
      context push terminal
    case AsmBehaviorDag.Closure(operation) =>
      context >> parseOperation(operation)
  }

  private def parseOperation(operation: AsmBehaviorDag.Operation)(context: Context): Context = {
    import AsmBehaviorDag._
    trace(s"parse operation ${operation.toDebug}")
    trace(s"\t<< stack = ${context.stack}")
    val result = operation match {
      // The branches turn set reduction off; after the if it is as it was before.
      case conditional: OpIfThenElse => processIfThenElse(context, conditional).copy(automaticallyReduceSet = context.automaticallyReduceSet)

      // Statements are translated in turn on one context, so their items stack up and later
      // statements see earlier results.
      case Sequence(operations) =>
        operations.foldLeft(context) ((context, statement) => context >> doTranslate(statement))

      //-------------------------------------------- special ------------------------------------

      case OpEval(value, andThen) =>
        // var x = (value);
        // andThen(x)
        val c = context >> parseOperand(value)

        // nrEval is only ever incremented, so one translate call supports at most two OpEval
        // nodes: x, then y, and a third throws.
        val tmpVar = c.nrEval match {
          case 0 => "x"
          case 1 => "y"
          case _ => throw new RuntimeException("could not create new temporary variable: too many already declared")
        }

        // The oldest of the value's new items sits nrNewElements - 1 places below the top.
        val nrNewElements = c.stack.length - context.stack.length

        // skip a condition code assignment ("cc = ...") pushed before the value
        val offset = if ((c <= (nrNewElements - 1)).text.startsWith("cc = ")) 1 else 0
        // The binding goes onto the oldest new item, so a value that pushed only "__r1__" becomes
        // "x = __r1__"; when that item is a cc assignment, the one above it is bound instead.
        val newStack = c.incrNrEval.replace(nrNewElements - 1 - offset, item => s"$tmpVar = $item")
        // The continuation gets the temporary as an operand, rendered by str as __x__ or __y__.
        val operand = andThen(OperandTemporary(tmpVar))
        newStack >> parseOperand(operand)

      //-------------------------------------------- dataflow  -----------------------------------
      case OpSet(target, value) =>
        // OpSet(r0, r1 + r2) yields "__r0__ = (__r1__ + __r2__)", the value parenthesised by
        // simplify.
        val (c, targetT) = (context >> parseOperand(value)).pop1(simplify _)

        // With reduction on, the target is also pushed as a Simple item so an enclosing operation
        // can consume it; finish drops it at top level. Inside if parts only the assignment line
        // is kept.
        if (c.automaticallyReduceSet)
          c push s"${str(target)} = $targetT" push target
        else
          c push s"${ str(target) } = $targetT"

      case OpSetCall(target, value) =>
        val c = context >> parseOperand(value)
        // The call text is used without simplify, and no target is left on the stack whatever
        // automaticallyReduceSet says.
        c.π(1, s"${str(target)} = ${c <= 0}")

      case OpSetEo(target, even, odd) =>
        // Even is parsed first, so it is the deeper item and comes back first from pop2.
        val (c, evenT, oddT) = (context >> parseOperand(even) >> parseOperand(odd)).pop2(simplify _)
        if (c.automaticallyReduceSet)
          c push s"${str(target) } = ($evenT, $oddT)" push target
        else
          c push s"${str(target) } = ($evenT, $oddT)"

      case OpGetBits(range, operand) =>
        val c = context >> parseOperand(operand)
        c.π(1, (c <= 0) ~> s"[${range.from}:${range.to}]")

      case OpNop =>
        context

      //-------------------------------------------- runtime -------------------------------------
      case OpFault        => context push "raise fault"
      case OpTime         => context push "T:read"
      case OpRaise(exception, maybeValue) =>
        maybeValue match {
          case None        =>
            context push s"raise exception(${ exception.toCName })"
          case Some(value) =>
            // Only the statement's top item becomes the exception argument; anything it pushed
            // beneath stays on the stack.
            val c = context >> doTranslate(value)
            c.π(1, s"raise exception(${ exception.toCName },${ c <= 0 })")
        }

      case OpStop => context push "stop current thread"

      case OpSaveStatusFlagsAfter(saved, statement) =>
        if (saved == List())
          context >> doTranslate(statement)
        else {
          val saveText = saved.map(str).mkString(",")
          val c = context >> doTranslate(statement)
          // Only the top item gets the prefix, such as "__ZF__,__CF__ <- ...".
          c.π(1, s"$saveText <- ${c <= 0}")
        }

      //-------------------------------------- MonadicOperation
      case MonadicOperation(operator, operand) => context >> parseMonadic(operator, operand)

      //-------------------------------------- DyadicOperation
      case DyadicOperation(operator, x, y) => context >> parseDyadic(operator, x, y)

      case TriadicOperation(operator, x, y, z) =>  context >> parseTriadic(operator, x, y, z)

      // Nothing is combined here: the instruction and each operand stay as separate stack items.
      case CustomOperation(instruction, operands) => operands.foldLeft(context >> parseOperand(instruction))((context, operand) => context >> parseOperand(operand))
    }

    trace(s"\t>> stack = ${result.stack}")
    result
  }

  /**
   * The condition is popped first; the operand and each branch are then parsed between checkpoint
   * and restore, so their items are pulled out instead of left on the stack, with set reduction
   * off so assignments yield only their line.
   */
  private def processIfThenElse(context: Context, ifThenElse: AsmBehaviorDag.OpIfThenElse): Context = {
    val (conditionContext, conditionT) = (context >> parseOperand(ifThenElse.condition)).pop1(simplify _)
    val (operandContext, operandT) = (conditionContext.willNotReduceSet.checkpoint >> parseOperand(ifThenElse.operand)).restore
    val (consequenceContext, consequenceT) = (operandContext.willNotReduceSet.checkpoint >> parseOperand(ifThenElse.consequence)).restore
    val (otherwiseContext, otherwiseT) = ifThenElse.otherwise match {
      case Some(otherwise) =>
        (consequenceContext.willNotReduceSet.checkpoint >> parseOperand(otherwise)).restore
      case None            =>
        (consequenceContext, List())
    }
    // Each branch item becomes its own tab-indented line, parenthesised by simplify when it has
    // spaces.
    val finalConsequenceText = consequenceT.map(x => Context.StackItem.Complex(s"\t${simplify(x)}"))
    val finalOtherwiseText = otherwiseT.map(x => Context.StackItem.Complex(s"\t${simplify(x)}"))

    val afterIfContext = operandT match {
      case l if l.isEmpty => throw new RuntimeException("could not process IfThenElse: empty operand")
      // A single terminal goes straight into the header, as in "if (cond __r0__) then".
      case e :: Nil if e.isInstanceOf[Context.StackItem.Simple] => otherwiseContext push s"if (${simplify(conditionT)} ${simplify(e.text)}) then"
      // A single built expression is first assigned to cc on its own line, and the header tests
      // cc.
      case e :: Nil if e.isInstanceOf[Context.StackItem.Complex] => otherwiseContext push s"cc = ${simplify(e.text)}" push s"if (${ simplify(conditionT) } cc) then"
      case _ :: Nil => throw new RuntimeException("could not process IfThenElse: unknown operand")
      // With several operand items all are kept as lines; the oldest, or the one above it when the
      // oldest already assigns cc, becomes "cc = ..." and the header tests cc.
      case l :: _ =>
        // skip a condition code assignment ("cc = ...") at the head of the operand
        val offset = if (l.text.startsWith("cc = ")) 1 else 0
        otherwiseContext.pushAll(operandT)
          .replace(operandT.length - 1 - offset, item => s"cc = $item")
          .push(s"if (${simplify(conditionT)} cc) then")
    }
    val afterIfBodyContext = afterIfContext pushAll finalConsequenceText
    // The else line and its body appear only when the otherwise part produced text.
    if (finalOtherwiseText != List())
      afterIfBodyContext push "else " pushAll finalOtherwiseText
    else
      afterIfBodyContext
  }

  private def parseMonadic(operator: AsmBehaviorDag.MonadicOperator, x: AsmBehaviorDag.Operand)(context: Context): Context = {
    val c = context >> parseOperand(x)
    import AsmBehaviorDag._
    operator match {
      // Only this case runs the operand through simplify, so a built operand is parenthesised, as
      // in ~(a + b).
      case OpBitwiseNot => val (context, x) = c.pop1(simplify _); context push s"~$x"

      //-------------------------------------- MonadicOperation
      case OpCls => c.π(1, s"count leading sign bit of ${c <= 0}")
      case OpCao => c.π(1, s"count one bits in ${c <= 0}")
      case OpClo => c.π(1, s"count leading one bits of ${c <= 0}")
      case OpClz => c.π(1, s"count leading zero bits of ${c <= 0}")

      case OpSext(len)  => c.π(1, (c <= 0) match {
        // The terminal literals 0 and 1 get no suffix; other text gets :S and the width in bits,
        // parenthesised when it contains a space.
        case e if e == Context.StackItem.Simple("0") || e == Context.StackItem.Simple("1") => s"$e"
        case e if e.text contains " " => s"($e):S${len.lengthInBits}"
        case e                        => s"$e:S${len.lengthInBits}"
      })

      case OpUext(len)  => c.π(1, (c <= 0) match {
        // Same rule as OpSext, with a :U suffix.
        case e if e == Context.StackItem.Simple("0") || e == Context.StackItem.Simple("1") => s"$e"
        case e if e.text contains " " => s"($e):U${len.lengthInBits}"
        case e => s"$e:U${len.lengthInBits}"
      })

      case OpSats    => c.π(1, s"sats(${c <= 0})")

      case OpJump    => c.π(1, s"jump @[${c <= 0}]")
      case OpBoot    => c.π(1, s"boot @[${c <= 0}]")
      case OpResume  => c.π(1, s"resume @[${c <= 0}]")

      case OpReadRun  => c.π(1, s"read RB(${c <= 0})")
      case OpClearRun => c.π(1, s"clear RB(${c <= 0})")

      case OpAcquire  => c.π(1, s"acquire(${c <= 0})")
      case OpRelease  => c.π(1, s"release(${c <= 0})")

      case OpCall => c.π(1, s"call @[${c <= 0}]")

      case OpSetTimeConfig => c.π(1, s"T:config(${c <= 0})")
    }
  }

  private def parseDyadic(operator: AsmBehaviorDag.DyadicOperator, x: AsmBehaviorDag.Operand, y: AsmBehaviorDag.Operand)(context: Context): Context = {
    // x is parsed before y, so after pop2 x is the left side of the text.
    val c = context >> parseOperand(x) >> parseOperand(y)
    import AsmBehaviorDag._
    operator match {
      case OpAdd => aStandardBinaryOperation(c, "+")

      //-------------------------------------- DyadicOperation
      case OpOr => aStandardBinaryOperation(c, "|", hexFormatForImmediate = true)

      case OpSub => aStandardBinaryOperation(c, "-")

      case OpAnd  => aStandardBinaryOperation(c, "&", true)

      case OpRol  => aStandardBinaryOperation(c, "<<r")

      case OpXor  => aStandardBinaryOperation(c, "^", true)

      case OpHash => val (c1, x, flags) = c.pop2(simplify _); c1 push s"hash($x,$flags)"

      case OpRor => aStandardBinaryOperation(c, ">>r")

      case OpAsr => aStandardBinaryOperation(c, ">>a")

      case OpCmpb4 => val (c1, x, y) = c.pop2(simplify _); c1 push s"For i=[0..3] if byte $x[i] == byte $y[i] then byte i is set to 1, 0 otherwise"

      // Pushes two lines, binding the address to @a and then describing the load, with one byte
      // spelled in the singular.
      case OpLoad(len) => val (c1, address, endian) = c.pop2(simplify _); c1 push s"let @a = $address" push s"Load ${if (len.lengthInBytes == 1) "1 byte" else s"${len.lengthInBytes} bytes"} from WRAM at address @a with endianness $endian"
    }
  }

  /**
   * For bitwise operators, an operand whose text parses as a Long is shown as hex of its low 32
   * bits: "-1" becomes 0xffffffff and "255" becomes 0xff, while register names and parenthesised
   * text fail to parse and stay as they are.
   */
  private def aStandardBinaryOperation(context: Context, operation: String, hexFormatForImmediate: Boolean = false): Context = {
    val (c, x, y) = context.pop2(simplify _)
    val (formattedX, formattedY) = if (hexFormatForImmediate)
      ( Try{x.toLong} match {
          case Failure(_)  => x
          case Success(xl) => s"0x${(xl & 0x00000000ffffffffL).toHexString}"
        }
      , Try{y.toLong} match {
          case Failure(_)  => y
          case Success(yl) => s"0x${(yl & 0x00000000ffffffffL).toHexString}"
        }
      )
    else
      (x, y)
    // The result is not parenthesised here; a later simplify adds parentheses when it is nested.
    c push s"$formattedX $operation $formattedY"
  }

  private def parseTriadic(operator: AsmBehaviorDag.TriadicOperator, x: AsmBehaviorDag.Operand, y: AsmBehaviorDag.Operand, z: AsmBehaviorDag.Operand)(context: Context): Context = {
    val c = context >> parseOperand(x) >> parseOperand(y) >> parseOperand(z)
    import AsmBehaviorDag._
    operator match {
      case OpMul8s =>
        // The third operand is popped but left out of the text, as in the two cases below.
        val (c1, x, y, _) = c.pop3(simplify _)
        c1 push s"$x * $y"

      //-------------------------------------- MultiplicativeOperation
      case OpMul8u =>
        val (c1, x, y, _) = c.pop3(simplify _)
        c1 push s"$x * $y"

      case OpMul8su =>
        val (c1, x, y, _) = c.pop3(simplify _)
        c1 push s"$x * $y"

      //-------------------------------------- DmaOperation
      case OpDmaReadFromMramToWram =>
        // Four lines are pushed, the bindings first and the transfer sentence last.
        val (c1, dmaLength, mramAddress, wramAddress) = c.pop3(simplify _)
        c1 push s"let @w = $wramAddress" push s"let @m = $mramAddress" push s"let N = $dmaLength" push s"Load N bytes from MRAM at address @m into WRAM at address @w"

      case OpDmaReadFromMramToIram =>
        val (c1, dmaLength, mramAddress, iramAddress) = c.pop3(simplify _)
        c1 push s"let @i = $iramAddress" push s"let @m = $mramAddress" push s"let N = $dmaLength" push s"Load N bytes from MRAM at address @m into IRAM at address @i"

      case OpDmaWriteIntoMramFromWram =>
        val (c1, dmaLength, wramAddress, mramAddress) = c.pop3(simplify _)
        c1 push s"let @w = $wramAddress" push s"let @m = $mramAddress" push s"let N = $dmaLength" push s"Store N bytes from WRAM at address @w into MRAM at address @m"

      case OpDmaReadFromMramDbgToWram =>
        val (c1, dmaLength, mramAddress, wramAddress) = c.pop3(simplify _)
        c1 push s"let @w = $wramAddress" push s"let @m = $mramAddress" push s"let N = $dmaLength" push s"Load N bytes from debug MRAM at address @m into WRAM at address @w"

      case OpDmaWriteIntoMramDbgFromWram =>
        val (c1, dmaLength, wramAddress, mramAddress) = c.pop3(simplify _)
        c1 push s"let @w = $wramAddress" push s"let @m = $mramAddress" push s"let N = $dmaLength" push s"Store N bytes from WRAM at address @w into debug MRAM at address @m"

      //-------------------------------------- ShiftOperation
      case OpLsr =>
        val (c1, operand, shift, padding) = c.pop3(simplify _)
        // Padding is compared as rendered text, so only an operand rendered exactly as "0" selects
        // the plain shift.
        if (padding.text == "0")
          c1 push s"$operand >> $shift"
        else
          c1 push s"$operand >> $shift padded with ones"

      case OpLsl =>
        val (c1, operand, shift, padding) = c.pop3(simplify _)
        if (padding.text == "0")
          c1 push s"$operand << $shift"
        else
          c1 push s"$operand << $shift padded with ones"

      //-------------------------------------- special
      case OpStore(len) =>
        val (c1, address, value, endian) = c.pop3(simplify _)
        c1 push s"let @a = ${address}" push s"Store $value:${len.lengthInBits} into WRAM at address @a with endianness $endian"

      case OpAdd3 =>
        val (c1, op1, op2, op3) = c.pop3(simplify _)
        c1 push s"$op1 + $op2 + $op3"
    }
  }

  /**
   * "__r1__ + __r2__" becomes "(__r1__ + __r2__)", while "__r1__" and "(a) + b" stay unchanged.
   */
  private def simplify(expression: Context.StackItem): String =
    if ((expression.text contains " ") && !expression.text.startsWith("("))
      s"(${expression.text})"
    else
      expression.text

  /**
   * The parenthesis that opens the text closes only at its last character.
   */
  private def isOneGroup(text: String): Boolean =
    // Tracks depth over all but the last character and requires every depth after the starting
    // zero to stay above 0: for "(a + b)" it stays 1, while "(a) + (b)" falls to 0 at the first
    // ')'.
    text.init.scanLeft(0)((depth, c) => depth + (if (c == '(') 1 else if (c == ')') -1 else 0)).tail.forall(_ > 0)

  private def str(value: AsmBehaviorDag.OperandTerminal): String = {
    import AsmBehaviorDag._
    value match {
      // Named operands are framed in double underscores, so a register named r0 becomes __r0__.
      case OperandRegister(name)          => s"__${ name }__"
      case OperandImmediate(name, _)      => s"__${ name }__"
      case OperandEndianess(name)         => s"__${ name }__"
      case OperandCondition(name)         => s"__${ name }__"
      case OperandTemporary(name)         => s"__${ name }__"
      case OperandCurrentThread           => s"the invoking thread number"
      case OperandRange(from, to)         => s"[$from,$to]"
      case OperandStatusFlagZ             => s"__ZF__"
      case OperandStatusFlagC             => s"__CF__"
      // Base 16 values get a 0x prefix; any other base uses the text of toInteger.
      case OperandValue(value, base)      => if (base == 16) s"0x${ value.toString() }" else s"${ value.toInteger.toString }"
    }
  }
}
