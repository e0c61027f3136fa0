/*
 * Derives "syntactic sugar" instructions from existing instruction-set entries by pinning some of
 * their operands to fixed values. A subclass calls `->` with a new keyword, the signature of a
 * base instruction and one argument per operand of that base. Operands left variable stay in the
 * new syntax, while fixed ones are folded into a static bit pattern and mask added to the base's
 * encoding. Derived instructions, and a record of the arguments used, go into two mutable maps
 * keyed by the base signature. `forInstruction`, `signatures` and `getInfo` read those maps, so
 * they only see sugars already registered.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.asm.is.util.{DataType => D}

import scala.annotation.tailrec
import scala.collection.mutable
import scala.language.implicitConversions

case class SyntacticSugar(keyword: String, args: Seq[SyntacticSugarBase.ArgumentInstance])

private[is] abstract class SyntacticSugarBase {

  import SyntacticSugarBase._
  import ArgumentInstance._

  /**
    * This is internal state
    */
  private[is] val syntacticSugars: mutable.Map[String, List[Instruction]] = mutable.Map.empty

  /**
   * Aliases for the two marker arguments, so subclass registrations can write `variable` for an
   * operand kept in the syntax and `unsafe` for an SR32 register operand to be exposed as an R32.
   */
  protected val variable = Variable
  protected val unsafe   = UnsafeReg


  /**
   * Holds one SyntacticSugar record per registration, appended in call order under the base
   * signature, in step with the instruction list in syntacticSugars.
   */
  private val syntacticSugarsInfo: mutable.Map[String, List[SyntacticSugar]] = mutable.Map.empty

  /**
   * Returns an immutable copy, so later registrations don't appear in a map already handed out.
   */
  def getInfo: Map[String, List[SyntacticSugar]] = syntacticSugarsInfo.toMap

  /**
   * Looks up by the given instruction's own signature, so it returns the sugars registered with
   * that instruction as base, or an empty list.
   */
  def forInstruction(instruction: Instruction): List[Instruction] = syntacticSugars.getOrElse(instruction.syntax.signature,
                                                                          List.empty)

  /**
   * Collects the signatures of the derived instructions, not of their bases, across every base.
   */
  def signatures: Set[String] = syntacticSugars.flatMap { case (_, ins) => ins.map(_.syntax.signature) }.toSet

  /**
   * Throws NoSuchElementException from `.get` if no instruction carries the base signature, and
   * RuntimeException if the argument count or kinds don't fit its operands. The new instruction
   * reuses the base's behavior, doc section and jump/call evaluator, adds the SyntacticSugar
   * option, and is appended after earlier sugars of the same base.
   */
  protected def ->(keyword: String, base: String, args: ArgumentInstance*): Unit = {
    val instruction = InstructionSet.getInstructionSignedAs(base).get
    val knownSyntacticSugarsForInstruction: List[Instruction] = syntacticSugars.getOrElse(base, List.empty)

    val (syntax, encoding) = extractSyntaxAndEncoding(instruction, keyword, args)

    val newSyntacticSugarInstruction = Instruction(syntax = syntax,
                                                   encoding = encoding,
                                                   behavior = instruction.behavior,
                                                   docsection = instruction.docsection,
                                                   jumpOrCallInstanceEvaluator = instruction.jumpOrCallInstanceEvaluator,
                                                   options = instruction.options :+ InstructionOption.SyntacticSugar)

    syntacticSugars += (base -> (knownSyntacticSugarsForInstruction :+ newSyntacticSugarInstruction))

    syntacticSugarsInfo += (base -> (syntacticSugarsInfo.getOrElse(base, List.empty) :+ SyntacticSugar(keyword, args.toSeq)))
    ()
  }

  private def extractSyntaxAndEncoding(instruction: Instruction,
                                       keyword: String,
                                       arguments: Seq[ArgumentInstance]): (Syntax, Encoding) = {

    // Walks base operands and arguments in lockstep: variable operands go into the syntax, while
    // fixed ones are left out of it and recorded by operand symbol name with their integer value.
    @tailrec
    def extractSyntaxAndFixedVariables(refData: List[D],
                                       args: List[ArgumentInstance],
                                       fixedVariables: Map[String, Int],
                                       syntaxFactory: Syntax.SyntaxFactory):
    (Syntax, Map[String, Int]) = (refData, args) match {
      case (Nil, Nil) => (syntaxFactory.>>, fixedVariables)
      // Both lists must end together; an extra or missing argument on either side means the
      // registration doesn't fit the base.
      case (_, Nil) | (Nil, _) => throw new RuntimeException(s"BUG! in syntactic sugar $keyword: argument number does not match")
      case (headData :: tailData, headArg :: tailArg) => headArg match {
        case Variable => extractSyntaxAndFixedVariables(tailData, tailArg, fixedVariables, syntaxFactory + headData)
        case UnsafeReg => headData match {
          // Only SR32 operands accept the unsafe marker; the copy keeps canBeReadOnly and replaces
          // the symbol's first character with "r", so "sX" becomes "rX". Any other operand type
          // throws.
          case D.WorkRegister.SR32(canBeReadOnly, symbol) =>
            val safeData = D.WorkRegister.R32(symbol = Symbol("r" + symbol.name.substring(1)),
                                              canBeReadOnly = canBeReadOnly)
            extractSyntaxAndFixedVariables(tailData, tailArg, fixedVariables, syntaxFactory + safeData)
          case _ => throw new RuntimeException()
        }
        case argInstance =>
          // Condition arguments take their value from the operand's condition category; every
          // other fixed kind uses its own intValue.
          val intValue = assertThatArgumentMatches(keyword, headData, argInstance).getOrElse(argInstance.intValue)
          extractSyntaxAndFixedVariables(tailData, tailArg, fixedVariables + (headData.symbol.name -> intValue), syntaxFactory)
      }
    }

    // Rebuilds the base's encoders, stripping fixed variables out of each and accumulating their
    // bits into one static encoding and mask, then appends a single builder named "syntacticSugar"
    // at the end.
    @tailrec
    def buildEncoding(builders: List[InstructionBuilder],
                      fixedVariables: Map[String, Int],
                      staticEncoding: Long,
                      staticMask: Long,
                      factory: Encoding.EncodingFactory): Encoding = builders match {
      case Nil =>
        // With any fixed bit, the checker requires BitSelection(0, 48) ANDed with the mask to
        // equal the static encoding; with nothing fixed it accepts any input.
        if (staticMask != 0L || staticEncoding != 0L) {
          (factory + InstructionBuilder.withoutReferenceVariable("syntacticSugar",
                                                                 InstructionChecker.Equal(
                                                                   InstructionChecker.BitwiseAnd(
                                                                     InstructionChecker.BitSelection(0, 48),
                                                                     InstructionChecker.ImmediateValue(staticMask)
                                                                   ),
                                                                   InstructionChecker.ImmediateValue(staticEncoding)
                                                                 ),
                                                                 InstructionEncoding(staticEncoding),
                                                                 Map.empty
          )).>>
        } else {
          (factory + InstructionBuilder.withoutReferenceVariable("syntacticSugar",
                                                                 InstructionChecker.True,
                                                                 InstructionEncoding(staticEncoding),
                                                                 Map.empty
          )).>>
        }
      case head :: tail =>
        val (fixedVariableRanges, variables) = head.variables.partition {
          case (name, _) =>
            // A base variable named "cc" counts as fixed when any fixed operand name ends in
            // "_cc", since condition operands are recorded under their own symbol name.
            fixedVariables.contains(name) || (name == "cc" && fixedVariables.keys.exists(_.endsWith("_cc")))
        }

        // A builder left with no variables, zero static encoding and a True checker contributes
        // nothing, so it is dropped; any other builder is kept with only its remaining variables.
        val updatedFactory = if ((variables.isEmpty && head.staticEncoding.value == 0L && head.checker == InstructionChecker.True)) {
          factory
        } else {
          factory + head.copy(variables = variables)
        }

        val (updatedStaticEncoding, updatedStaticMask) = fixedVariableRanges.foldLeft((staticEncoding, staticMask)) {
          case ((currentEncoding, currentMask), (varName, ranges)) =>
            val realVarName = if (varName == "cc") fixedVariables.keys.find(_.endsWith("_cc")).get else varName
            val varValue = fixedVariables(realVarName)
            ranges.foldLeft((currentEncoding, currentMask)) {
              case ((currentEncoding, currentMask), (from, to)) =>
                // Each range copies from.length bits of the value, starting at from.start, to
                // position to.start. Example: value 5, from starting at 0 with length 3, to
                // starting at 10 gives mask 7, adds 5 << 10 = 5120 to the encoding and 7 << 10 =
                // 7168 to the mask.
                val mask = (1L << from.length) - 1L
                (currentEncoding | (((varValue >> from.start) & mask) << to.start), currentMask | (mask << to.start))
            }
        }
        buildEncoding(tail, fixedVariables, updatedStaticEncoding, updatedStaticMask, updatedFactory)
    }

    // The syntax starts from the new keyword; the encoding starts empty with zero static encoding
    // and mask.
    val (syntax, fixedVariables) = extractSyntaxAndFixedVariables(instruction.syntax.refData, arguments.toList, Map.empty, Syntax.SyntaxFactory < keyword)
    val encoding = buildEncoding(instruction.encoding.encoders, fixedVariables, 0L, 0L, Encoding.EncodingFactory.<<)

    (syntax, encoding)
  }

  /**
   * Returns None when the argument kind fits the operand type, leaving the caller to use intValue.
   * Returns the condition's encoding when a condition argument is one its category allows, and
   * throws otherwise.
   */
  private def assertThatArgumentMatches(keyword: String, dataType: D, instance: ArgumentInstance): Option[Int] = {
    val matches = (instance, dataType) match {
      case (Variable, _) => true
      case (UnsafeReg, _) => true
      case (_: RegisterInstance, _: D.Register) => true
      case (_: ImmediateInstance, _: D.Immediate) => true
      case (_: ImmediateInstance, _: D.PcSpec) => true
      case (_: EndianessInstance, _: D.Endianess) => true
      case _ => false
    }

    if (!matches) {
      // conditions are encoded through their condition class, anything else is a failure
      (instance, dataType) match {
        // A condition outside the category's available set falls through to the failure case
        // below.
        case (ConditionInstance(condition), D.ConditionCategory(cc)) if cc.available.contains(condition) =>
          Some(cc.encodings(condition))
        case _ => throw new RuntimeException(s"BUG! in syntactic sugar $keyword: cannot match $dataType and $instance")
      }
    } else {
      None
    }
  }
}

object SyntacticSugarBase {
  /**
   * Says how one operand of the base instruction is filled in a sugar; intValue is the number
   * written into that operand's bits when it is fixed.
   */
  sealed trait ArgumentInstance {
    def intValue: Int
  }

  case class SyntacticSugarInstruction(keyword: String, args: ArgumentInstance*)

  object ArgumentInstance {

    /**
     * Variable and UnsafeReg carry no value and are handled before any intValue lookup; asking
     * them throws IllegalArgumentException.
     */
    case object Variable extends ArgumentInstance {
      override def intValue: Int = throw new IllegalArgumentException
    }
    case object UnsafeReg extends ArgumentInstance {
      override def intValue: Int = throw new IllegalArgumentException
    }

    sealed trait RegisterInstance extends ArgumentInstance
    object RegisterInstance {
      /**
       * Fixed register operands encode as that register's index.
       */
      case object Zero extends RegisterInstance {
        override val intValue: Int = RegisterIndex.ZERO.index
      }
      case object Lneg extends RegisterInstance {
        override val intValue: Int = RegisterIndex.LNEG.index
      }
    }

    sealed trait EndianessInstance extends ArgumentInstance
    object EndianessInstance {
      /**
       * Little endian encodes as 0 and big as 1.
       */
      case object Little extends EndianessInstance {
        override val intValue: Int = 0
      }
      case object Big extends EndianessInstance {
        override val intValue: Int = 1
      }
    }

    case class ConditionInstance(condition: AsmCondition) extends ArgumentInstance {
      override def intValue: Int = ???
    }

    /**
     * Shorthands for condition arguments, each wrapping one AsmCondition value.
     */
    object ConditionInstance {
      def FalseCc   = ConditionInstance(AsmCondition.False)
      def TrueCc    = ConditionInstance(AsmCondition.True)
      def ZeroCc    = ConditionInstance(AsmCondition.Zero)
      def NotZeroCc = ConditionInstance(AsmCondition.NotZero)
      def LtsCc     = ConditionInstance(AsmCondition.LessThanSigned)
      def GesCc     = ConditionInstance(AsmCondition.GreaterOrEqualSigned)
      def LtuCc     = ConditionInstance(AsmCondition.LessThanUnsigned)
      def GeuCc     = ConditionInstance(AsmCondition.GreaterOrEqualUnsigned)
      def LesCc     = ConditionInstance(AsmCondition.LessOrEqualSigned)
      def GtsCc     = ConditionInstance(AsmCondition.GreaterThanSigned)
      def LeuCc     = ConditionInstance(AsmCondition.LessOrEqualUnsigned)
      def GtuCc     = ConditionInstance(AsmCondition.GreaterThanUnsigned)
    }

    case class ImmediateInstance(value: Int) extends ArgumentInstance {
      override val intValue: Int = value
    }
  }

  object ArgumentInstanceImplicits {
    /**
     * When imported, lets a registration pass a plain Int where an argument is expected by
     * wrapping it as an ImmediateInstance.
     */
    implicit def int2ImmediateInstance(value: Int): ArgumentInstance.ImmediateInstance = ArgumentInstance.ImmediateInstance(value)
  }
}
