package com.ralvinix.asm.is.util

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.is.util.Behavior.{BehaviorFactory, BehaviorImplicits}
import com.ralvinix.asm.is.util.DataType.{PcSpec, _}
import com.ralvinix.asm.is.util.InstructionChecker._

abstract class InstructionSetBase extends HasValidationAssertion {
  import java.lang.{ String => JString }
  import scala.collection.immutable.{List, Map}

  /**
   * Each keyword maps to a list because several instructions can share a keyword and differ only
   * by signature.
   */
  val instructions: collection.mutable.Map[String, List[Instruction]] =
    collection.mutable.Map()

  val pc: PcSpec.PC16 = new PcSpec.PC16('pc)

  val zero: ConstantRegister.ZeroRegister.type = ConstantRegister.ZeroRegister

  /**
   * The mask covers all 16 low bits, so this matches only when bits 0..15 equal exactly 2.
   */
  val lsb16_0000000000000010: InstructionBuilder =
    lsb16(
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_1, '_0)

  val lsb16_0000000000000100: InstructionBuilder =
    lsb16(
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_1, '_0, '_0)

  /**
   * Encoding 0b110 = 6 with a full 16-bit mask, named "lsb16_0000000000000110".
   */
  val lsb16_0000000000000110: InstructionBuilder =
    lsb16(
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_1, '_1, '_0)

  /**
   * value is by-name and is evaluated only when keyword has no entry.
   */
  def getInstructionsCalledOrElse(keyword: JString, value: => List[Instruction]): List[Instruction] =
    instructions.getOrElse(keyword, value)

  def getInstructionSignedAs(signature: JString): Option[Instruction] = {
    // The keyword is the text before the first ':', or the whole signature if it has none. The
    // match below compares the full signature, so only an exact signature is found. An unknown
    // keyword gives None.
    val keyword = signature.split(":").head

    getInstructionsCalledOrElse(keyword, List.empty)
      .find(_.syntax.signature == signature)
  }

  private def shouldBeIgnored(annotations: List[InstructionOption]): Boolean = {
    import InstructionOption.SyntacticSugar

    // True when at least one annotation is SyntacticSugar. An empty list gives false.
    annotations
      .forall {
        case SyntacticSugar => false
        case _ => true
      }
      .unary_!
  }

  /**
   * The match needs bits 44..47 equal to opCode and bits 42..43 not both set. The emitted value
   * only places opCode << 44, so bits 42..43 are left 0, which meets the second test. For example
   * opCode 5 emits 5 << 44.
   */
  private def opCode0To6(opCode: Long): InstructionBuilder = {
    InstructionBuilder.withoutReferenceVariable(
      "opCode" + opCode,
      LogicalAnd(
        Equal(
          BitSelection(
            44,
            4
          ),
          ImmediateValue(opCode)
        ),
        NotEqual(
          BitSelection(
            42,
            2
          ),
          ImmediateValue(3L)
        )
      ),
      opCode << 44,
      Map()
    )
  }

  // '_0 and '_1 are fixed bits, any other symbol is a bit left free by the mask
  private def sub(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol, shift: Int, suffix: String): InstructionBuilder = {
    def str(b: Symbol): JString =
      b match {
        case '_0 => "0"
        case '_1 => "1"
        case _ => "x"
      }

    val string =
      str(b3) +
      str(b2) +
      str(b1) +
      str(b0)

    def enc(b: Symbol): Long =
      b match {
        case '_0 => 0
        case '_1 => 1
        case _ => 0
      }

    // Bits named by any symbol other than '_0 or '_1 add 0 here and 0 to the mask below, so they
    // stay free. For example sub('_1, 'x, '_0, '_1, 28, "OpCode") gives string "1x01", encoding
    // 0b1001 = 9 and mask 0b1011 = 11. It matches when (bits 28..31 & 11) == 9 and emits 9 << 28.
    val encoding: Long =
      enc(b0) |
      (enc(b1) << 1) |
      (enc(b2) << 2) |
      (enc(b3) << 3)

    def mask(b: Symbol): Long =
      b match {
        case '_0 => 1
        case '_1 => 1
        case _ => 0
      }

    val maskValue: Long =
      mask(b0) |
      (mask(b1) << 1) |
      (mask(b2) << 2) |
      (mask(b3) << 3)

    InstructionBuilder.withoutReferenceVariable(
      "sub" + suffix + string,
      Equal(
        BitwiseAnd(
          BitSelection(
            shift,
            4
          ),
          ImmediateValue(maskValue)
        ),
        ImmediateValue(encoding)
      ),
      encoding << shift,
      Map()
    )
  }

  /**
   * Arguments run from bit 15 down to bit 0, so the name string reads most significant bit first.
   * The match always covers bits 0..15, and the encoding is emitted unshifted.
   */
  private def lsb16(
    b15: Symbol, b14: Symbol, b13: Symbol, b12: Symbol,
    b11: Symbol, b10: Symbol, b9: Symbol, b8: Symbol,
    b7: Symbol, b6: Symbol, b5: Symbol, b4: Symbol,
    b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol
  ): InstructionBuilder = {
    def str(b: Symbol): JString =
      b match {
        case '_0 => "0"
        case '_1 => "1"
        case _ => "x"
      }

    val string =
      str(b15) +
      str(b14) +
      str(b13) +
      str(b12) +
      str(b11) +
      str(b10) +
      str(b9) +
      str(b8) +
      str(b7) +
      str(b6) +
      str(b5) +
      str(b4) +
      str(b3) +
      str(b2) +
      str(b1) +
      str(b0)

    def enc(b: Symbol): Long =
      b match {
        case '_0 => 0
        case '_1 => 1
        case _ => 0
      }

    val encoding: Long =
      enc(b0) |
      (enc(b1) << 1) |
      (enc(b2) << 2) |
      (enc(b3) << 3) |
      (enc(b4) << 4) |
      (enc(b5) << 5) |
      (enc(b6) << 6) |
      (enc(b7) << 7) |
      (enc(b8) << 8) |
      (enc(b9) << 9) |
      (enc(b10) << 10) |
      (enc(b11) << 11) |
      (enc(b12) << 12) |
      (enc(b13) << 13) |
      (enc(b14) << 14) |
      (enc(b15) << 15)

    def mask(b: Symbol): Long =
      b match {
        case '_0 => 1
        case '_1 => 1
        case _ => 0
      }

    val maskValue: Long =
      mask(b0) |
      (mask(b1) << 1) |
      (mask(b2) << 2) |
      (mask(b3) << 3) |
      (mask(b4) << 4) |
      (mask(b5) << 5) |
      (mask(b6) << 6) |
      (mask(b7) << 7) |
      (mask(b8) << 8) |
      (mask(b9) << 9) |
      (mask(b10) << 10) |
      (mask(b11) << 11) |
      (mask(b12) << 12) |
      (mask(b13) << 13) |
      (mask(b14) << 14) |
      (mask(b15) << 15)

    InstructionBuilder.withoutReferenceVariable(
      "lsb16_" + string,
      Equal(
        BitwiseAnd(
          BitSelection(
            0,
            16
          ),
          ImmediateValue(maskValue)
        ),
        ImmediateValue(encoding)
      ),
      encoding,
      Map()
    )
  }

  /**
   * Same scheme as sub, but over the 5 bits 39..43. For example cstRc('_1, '_0, '_0, '_0, '_1) has
   * encoding 17, mask 31 and emits 17 << 39.
   */
  private def cstRc(b4: Symbol, b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder = {
    def str(b: Symbol): JString =
      b match {
        case '_0 => "0"
        case '_1 => "1"
        case _ => "x"
      }

    val string =
      str(b4) +
      str(b3) +
      str(b2) +
      str(b1) +
      str(b0)

    def enc(b: Symbol): Long =
      b match {
        case '_0 => 0
        case '_1 => 1
        case _ => 0
      }

    val encoding: Long =
      enc(b0) |
      (enc(b1) << 1) |
      (enc(b2) << 2) |
      (enc(b3) << 3) |
      (enc(b4) << 4)

    def mask(b: Symbol): Long =
      b match {
        case '_0 => 1
        case '_1 => 1
        case _ => 0
      }

    val maskValue: Long =
      mask(b0) |
      (mask(b1) << 1) |
      (mask(b2) << 2) |
      (mask(b3) << 3) |
      (mask(b4) << 4)

    InstructionBuilder.withoutReferenceVariable(
      "cstRc" + string,
      Equal(
        BitwiseAnd(
          BitSelection(
            39,
            5
          ),
          ImmediateValue(maskValue)
        ),
        ImmediateValue(encoding)
      ),
      encoding << 39,
      Map()
    )
  }

  /**
   * Sub-field at bits 28..31.
   */
  private def subOpCode(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 28, "OpCode")

  /**
   * Sub-field at bits 24..27.
   */
  private def subAux(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 24, "Aux")

  /**
   * Sub-field at bits 20..23.
   */
  private def subA(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 20, "A")

  /**
   * Sub-field at bits 16..19.
   */
  private def subB(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 16, "B")

  // Behavior
  import BehaviorFactory.{eval, ifThen, jump, set}

  def ->(
    syntax: Syntax,
    encoding: Encoding,
    behavior: (List[Behavior.BehaviorItem], Option[DataType.Register]),
    docsection: JString,
    jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator,
    options: List[InstructionOption]
  ): Unit = {
    import Behavior._

    def getOperationOrThrow(item: BehaviorItem): AsmBehaviorDag.Operation =
      item match {
        case AnOperation(operation) => operation
        // '->' accepts no xset items; any one of them aborts the whole definition.
        case AnXset(_, _) => throw new IllegalArgumentException("unexpected xset in '->' definition")
      }

    register(
      syntax,
      encoding,
      (behavior._1 match {
        // An empty behavior list becomes a single no-op rather than an empty sequence.
        case Nil => AsmBehaviorDag.OpNop
        case nonEmptyList => AsmBehaviorDag.Sequence(nonEmptyList.map(getOperationOrThrow))
      }).asInstanceOf[AsmBehaviorDag.Operation],
      docsection,
      jumpOrCallInstanceEvaluator,
      options
    )
  }

  /**
   * Plain operations pass through unchanged. An xset is accepted only with an operation operand,
   * which goes to lambda with its updated flags. Operand or lambda xsets throw
   * IllegalArgumentException.
   */
  private def getOperationOrElse(item: Behavior.BehaviorItem, lambda: (List[AsmBehaviorDag.OperandStatusFlag], AsmBehaviorDag.Operation) => AsmBehaviorDag.Operation): AsmBehaviorDag.Operation =
    item match {
      case Behavior.AnOperation(operation) => operation
      case Behavior.AnXset(updatedFlags, operation) =>
        operation match {
          case _: Behavior.AnXSetOperandOperand => throw new IllegalArgumentException("unexpected operand for 'xset' in '-??' behavior!")
          case Behavior.AnXSetOperationOperand(x) => lambda(updatedFlags, x)
          case _: Behavior.AnXSetLambdaOperand => throw new IllegalArgumentException("unexpected lambda expression for 'xset' in '-??' behavior!")
        }
    }

  private def registerInstructionWithJumpAndDestination(
    destinationRegister: DataType.Register,
    resultExtension: AsmBehaviorDag.Operand => AsmBehaviorDag.Operand,
    syntaxExtension: Syntax => Syntax,
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      {
        val baseSyntax = syntaxExtension(syntaxBuilder(destinationRegister, ccSyntax))

        // pc is appended after whatever the builder produced, so it is always the last syntax
        // operand. Its encoder targetPc is likewise appended last to the encoders below.
        baseSyntax.copy(
          refData = baseSyntax.refData.:+(pc)
        )
      },
      {
        val baseEncoding = encodingBuilder(destinationEncoding, ccEncoding)

        baseEncoding.copy(
          encoders = baseEncoding.encoders.:+(targetPc)
        )
      },
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation) { operation =>
            (
              set(destinationRegister, resultExtension(operation)) andThen
                ifThen(
                  cc = ccSyntax,
                  op = operation,
                  dt = jump(pc)
                )
            ) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          }
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator,
      options
    )
  }

  private def registerInstructionWithBoolAndDestination(
    destinationRegister: DataType.Register,
    resultExtension: AsmBehaviorDag.Operand => AsmBehaviorDag.Operand,
    syntaxExtension: Syntax => Syntax,
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      syntaxExtension(syntaxBuilder(destinationRegister, ccSyntax)),
      encodingBuilder(destinationEncoding, ccEncoding),
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation) { operation =>
            // The destination always gets a value: resultExtension(1) when the condition holds and
            // resultExtension(0) otherwise. The plain 1 and 0 rely on BehaviorImplicits being
            // imported.
            BehaviorFactory.ifThenElse(
              cc = ccSyntax,
              op = operation,
              optionThen = set(destinationRegister, resultExtension(1)),
              optionElse = set(destinationRegister, resultExtension(0))
            ) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          }
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }

  private def registerInstructionWithNoJumpAndDestination(
    destinationRegister: DataType.Register,
    resultExtension: AsmBehaviorDag.Operand => AsmBehaviorDag.Operand,
    syntaxExtension: Syntax => Syntax,
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    canRemoveFalseCcInSyntax: Boolean,
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      {
        val temp = syntaxExtension(syntaxBuilder(destinationRegister, ccSyntax))

        // diff removes a single occurrence of ccSyntax from the syntax only. The condition is
        // still encoded through ccEncoding, so it is left out of the written form, not out of the
        // instruction.
        if (canRemoveFalseCcInSyntax)
          temp.copy(
            refData = temp.refData.diff(List(ccSyntax))
          )
        else
          temp
      },
      encodingBuilder(destinationEncoding, ccEncoding),
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation) { operation =>
            set(destinationRegister, resultExtension(operation)) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          }
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }

  private def registerInstructionWithJumpAndNoDestination(
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      {
        // The zero register stands in as the syntax destination, while the encoding still uses the
        // given destinationEncoding.
        val baseSyntax = syntaxBuilder(zero, ccSyntax)

        baseSyntax.copy(
          refData = baseSyntax.refData.:+(pc)
        )
      },
      {
        val baseEncoding = encodingBuilder(destinationEncoding, ccEncoding)

        baseEncoding.copy(
          encoders = baseEncoding.encoders.:+(targetPc)
        )
      },
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation) { operation =>
            ifThen(
              cc = ccSyntax,
              op = operation,
              dt = jump(pc)
            ) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          }
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator,
      options
    )
  }

  private def registerInstructionWithBoolAndNoDestination(
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      syntaxBuilder(zero, ccSyntax),
      encodingBuilder(destinationEncoding, ccEncoding),
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }

  private def registerInstructionWithNoJumpAndNoDestination(
    destinationEncoding: InstructionBuilder,
    ccSyntax: ConditionCategory,
    ccEncoding: InstructionBuilder,
    syntaxBuilder: (DataType.Register, ConditionCategory) => Syntax,
    encodingBuilder: (InstructionBuilder, InstructionBuilder) => Encoding,
    behaviorItems: List[Behavior.BehaviorItem],
    canRemoveFalseCcInSyntax: Boolean,
    docsection: JString,
    options: List[InstructionOption]
  ): Unit = {
    import BehaviorImplicits._

    register(
      {
        // With canRemoveFalseCcInSyntax, the condition is dropped from the written form as in the
        // variant with a destination.
        val temp = syntaxBuilder(zero, ccSyntax)

        if (canRemoveFalseCcInSyntax)
          temp.copy(
            refData = temp.refData.diff(List(ccSyntax))
          )
        else
          temp
      },
      encodingBuilder(destinationEncoding, ccEncoding),
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }
}
