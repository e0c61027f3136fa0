package com.ralvinix.asm.is.util

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.is.util.Behavior.AnXset

import collection.mutable
import com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import com.ralvinix.asm.is.util.DataType.Immediate._
import com.ralvinix.asm.is.util.DataType.WorkRegister._
import com.ralvinix.asm.is.util.DataType._

/**
 * Support of a instruction set.
 */
abstract class InstructionSetBase extends HasValidationAssertion {

  /**
   * Keyed by syntax keyword; each key holds every variant registered under it, in registration
   * order. The default mutable Map gives no key order.
   */
  val instructions: mutable.Map[String, List[Instruction]] = mutable.Map()

  val s24imm = S24(site5)
  val s27imm = S27(site6)
  val s28imm = S28(site7)
  val s24Pc = S8(site10)
  val s27Pc = S11(site11)
  val s28Pc = S12(site12)

  val rb = new R32(false, site24)
  val rc = new R32(false, site25)
  val dc = new R64(false, site27)

  val nzAddCc = new ConditionCategory(AsmConditionClass.AddNzCondition)
  val addSetCc = new ConditionCategory(AsmConditionClass.LogSetCondition)
  val nzSubCc = new ConditionCategory(AsmConditionClass.SubNzCondition)
  val subSetCc = new ConditionCategory(AsmConditionClass.SubSetCondition)
  val nzSubBoolCc = new ConditionCategory(AsmConditionClass.SubNzCondition)
  val subBoolSetCc = new ConditionCategory(AsmConditionClass.ExtSubSetCondition)
  val nzLogCc = new ConditionCategory(AsmConditionClass.LogNzCondition)
  val logSetCc = new ConditionCategory(AsmConditionClass.LogSetCondition)
  val nzShiftCc = new ConditionCategory(AsmConditionClass.ShiftNzCondition)
  val immNzShiftCc = new ConditionCategory(AsmConditionClass.ImmShiftNzCondition)
  val shiftSetCc = new ConditionCategory(AsmConditionClass.LogSetCondition)
  val nzCountCc = new ConditionCategory(AsmConditionClass.CountNzCondition)
  val countSetCc = new ConditionCategory(AsmConditionClass.LogSetCondition)
  val nzMulCc = new ConditionCategory(AsmConditionClass.MulNzCondition)
  val nzDivCc = new ConditionCategory(AsmConditionClass.DivNzCondition)
  val falseCc = new ConditionCategory(AsmConditionClass.FalseCondition)
  val trueCc = new ConditionCategory(AsmConditionClass.TrueCondition)
  val noCc = new ConditionCategory(AsmConditionClass.NoCondition)

  /**
   * The encoding value equals 3 << 42 (3 × 2^42 = 13194139533312), so bits 42–43 are 3, the value
   * the checker tests. Change both together.
   */
  val rcDisabled: InstructionBuilder = InstructionBuilder.withoutReferenceVariable("rcDisabled",
    new InstructionChecker.Equal(new InstructionChecker.BitSelection(42, 2), new InstructionChecker.ImmediateValue(3L)),
    13194139533312L, Map.empty)

  /**
   * Same pattern two bits higher: 3 << 44 = 52776558133248 sets bits 44–45 to 3, matching the
   * checker.
   */
  val rcXDisabled: InstructionBuilder = InstructionBuilder.withoutReferenceVariable("rcXDisabled",
    new InstructionChecker.Equal(new InstructionChecker.BitSelection(44, 2), new InstructionChecker.ImmediateValue(3L)),
    52776558133248L, Map.empty)

  /**
   * The checker needs bits 24–27 to be zero, and the encoding value 0 leaves them zero. The 5-bit
   * variant below widens this to bits 24–28.
   */
  val falseCondition4: InstructionBuilder = InstructionBuilder.withoutReferenceVariable("falseCondition4",
    new InstructionChecker.Equal(new InstructionChecker.BitSelection(24, 4), new InstructionChecker.ImmediateValue(0L)),
    0L, Map.empty)

  val falseCondition5: InstructionBuilder = InstructionBuilder.withoutReferenceVariable("falseCondition5",
    new InstructionChecker.Equal(new InstructionChecker.BitSelection(24, 5), new InstructionChecker.ImmediateValue(0L)),
    0L, Map.empty)

  /**
   * Pairs with noCc for the families that have no boolean form (Div, Time).
   */
  val noCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable("noCondition",
    InstructionChecker.False, 0L, Map.empty)

  /**
   * Only the first copy field is replaced, by the keyword with ".s" appended; all other fields are
   * kept.
   */
  private def syntaxSignedExtend(syntax: Syntax): Syntax =
    syntax.copy(s"${syntax.keyword}.s")

  private def syntaxUnsignedExtend(syntax: Syntax): Syntax =
    syntax.copy(s"${syntax.keyword}.u")

  private def behaviorSignedExtend(operand: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sext(8, operand)

  private def behaviorUnsignedExtend(operand: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(8, operand)

  /**
   * Condition syntaxes and encodings of a condition family:
   * (jump syntax, boolean syntax, jump encoding, boolean encoding, false condition encoding)
   */
  private def extractConditionSyntaxAndEncodings(condition: ConditionId): (ConditionCategory, ConditionCategory, InstructionBuilder, InstructionBuilder, InstructionBuilder) = {
    // The third and fifth items of the result drive the jump and no-jump forms. Div and Time
    // return noCc as the boolean syntax, which makes the callers skip boolean variants. Mul reuses
    // the logical set pair, and Shift and ImmShift share the same set pair.
    condition match {
      case ConditionId.Log => (nzLogCc, logSetCc, nzLogicalCondition, logicalSetCondition, falseCondition4)
      case ConditionId.Add => (nzAddCc, addSetCc, nzAddCondition, addSetCondition, falseCondition5)
      case ConditionId.Sub => (nzSubCc, subSetCc, nzSubCondition, subSetCondition, falseCondition5)
      case ConditionId.ExtSub => (nzSubBoolCc, subBoolSetCc, nzSubBoolCondition, subBoolSetCondition, falseCondition6)
      case ConditionId.Shift => (nzShiftCc, shiftSetCc, nzShiftCondition, shiftSetCondition, falseConditionShift5)
      case ConditionId.ImmShift => (immNzShiftCc, shiftSetCc, immNzShiftCondition, shiftSetCondition, falseConditionShift5)
      case ConditionId.Count => (nzCountCc, countSetCc, nzCountCondition, countSetCondition, falseCondition4)
      case ConditionId.Mul => (nzMulCc, logSetCc, nzMulCondition, logicalSetCondition, falseCondition4)
      case ConditionId.Div => (nzDivCc, noCc, nzDivCondition, noCondition, falseCondition4)
      case ConditionId.Time => (trueCc, noCc, nzBootCondition, noCondition, falseCondition4)
    }
  }

  /**
   * Destination register variants (register, behavior extension, syntax extension, encoding)
   * and the encoding used when there is no destination.
   */
  private def extractInstructionVariants(opcode: OpcodeHint, sign: SignHint): (List[(Register, AsmBehaviorDag.Operand => AsmBehaviorDag.Operand, Syntax => Syntax, InstructionBuilder)], InstructionBuilder) = {
    // The plain rc variant is always first. SignHint.Both then adds two dc variants (signed,
    // unsigned), giving three; Signed or Unsigned gives two.
    val destinationVariants = mutable.MutableList.empty[(Register, AsmBehaviorDag.Operand => AsmBehaviorDag.Operand, Syntax => Syntax, InstructionBuilder)]
    val (simpleRegisterEncoding, signedExtendedRegisterEncoding, unsignedExtendedRegisterEncoding, noDestinationEncoding) = opcode match {
      case OpcodeHint.OPCX => (rcXNotExtendedEnabled, rcXSignedExtendedEnabled, rcXUnsignedExtendedEnabled, rcXDisabled)
      case OpcodeHint.OPC8 => (rcNotExtendedEnabled, rcSignedExtendedEnabled, rcUnsignedExtendedEnabled, rcDisabled)
    }
    destinationVariants += ((rc, (x: AsmBehaviorDag.Operand) => identity(x), (x: Syntax) => identity(x), simpleRegisterEncoding))
    sign match {
      case SignHint.Both =>
        destinationVariants += ((dc, behaviorSignedExtend _, syntaxSignedExtend _, signedExtendedRegisterEncoding))
        destinationVariants += ((dc, behaviorUnsignedExtend _, syntaxUnsignedExtend _, unsignedExtendedRegisterEncoding))
      case SignHint.Signed =>
        destinationVariants += ((dc, behaviorSignedExtend _, syntaxSignedExtend _, signedExtendedRegisterEncoding))
      case SignHint.Unsigned =>
        destinationVariants += ((dc, behaviorUnsignedExtend _, syntaxUnsignedExtend _, unsignedExtendedRegisterEncoding))
    }
    (destinationVariants.toList, noDestinationEncoding)
  }

  def -??(opcode: OpcodeHint, condition: ConditionId, sign: SignHint = SignHint.Both)
         (syntax: (Register, ConditionCategory) => Syntax,
          encoding: (InstructionBuilder, InstructionBuilder) => Encoding,
          behavior: (List[Behavior.BehaviorItem], Option[Register]),
          docsection: String,
          options: List[InstructionOption] = Nil): Unit = {
    // The xset register is only checked for presence; its value is never used here.
    behavior._2 match {
      case None => throw new IllegalArgumentException("no xset defined in '-??' behavior!")
      case Some(_) =>
        val behaviorItems = behavior._1
        // Always true here, unlike '-???', where immediate operands keep the false condition in
        // the syntax.
        val canRemoveFalseCcInSyntax = true
        val (ccSyntax, ccBoolSyntax, ccEncoding, ccBoolEncoding, falseCcEncoding) = extractConditionSyntaxAndEncodings(condition)
        val (destinationVariants, noDestinationEncoding) = extractInstructionVariants(opcode, sign)

        // Each form is registered for every destination variant and then once with no destination.
        // Jump forms come first, then boolean forms, then no-jump forms; this order sets the order
        // of the per-keyword lists.
        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              ccSyntax, ccEncoding, syntax, encoding, behaviorItems, docsection, options)
        }
        registerInstructionWithJumpAndNoDestination(noDestinationEncoding, ccSyntax, ccEncoding, syntax,
          encoding, behaviorItems, docsection, options)

        // Skipped for condition families that select noCc (Div and Time).
        if (ccBoolSyntax != noCc) {
          destinationVariants.foreach {
            case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
              registerInstructionWithBoolAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
                ccBoolSyntax, ccBoolEncoding, syntax, encoding, behaviorItems, docsection, options)
          }
          registerInstructionWithBoolAndNoDestination(noDestinationEncoding, ccBoolSyntax, ccBoolEncoding, syntax,
            encoding, behaviorItems, docsection, options)
        }

        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithNoJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              falseCc, falseCcEncoding, syntax, encoding, behaviorItems, canRemoveFalseCcInSyntax, docsection, options)
        }
        registerInstructionWithNoJumpAndNoDestination(noDestinationEncoding, falseCc, falseCcEncoding, syntax,
          encoding, behaviorItems, canRemoveFalseCcInSyntax, docsection, options)
    }
  }

  def -???(opcode: OpcodeHint, opHint: OperandHint, condition: ConditionId, sign: SignHint = SignHint.Both)
          (syntax: (Register, DataType, ConditionCategory) => Syntax,
           encoding: (InstructionBuilder, InstructionBuilder) => Encoding,
           behavior: (List[Behavior.BehaviorItem], Option[Register]),
           docsection: String,
           options: List[InstructionOption] = Nil): Unit = {
    behavior._2 match {
      case None => throw new IllegalArgumentException("no xset defined in '-???' behavior!")
      case Some(_) =>
        val behaviorItems = behavior._1
        // Binds the operand data type now, so the per-form syntax keeps the two-argument shape
        // that the register helpers expect.
        val preciseSyntax = (dataType: DataType) =>
          (r: Register, cc: ConditionCategory) => syntax(r, dataType, cc)
        // the second operand encoding, if any, is appended to the base encoders
        val preciseEncoding = (op2: Option[InstructionBuilder]) =>
          (dest: InstructionBuilder, cc: InstructionBuilder) => {
            val base = encoding(dest, cc)
            // For a register operand op2 is None, so the base encoders stay unchanged.
            base.copy(base.encoders ++ op2)
          }
        // lambda xset operands are applied to the second operand
        val preciseBehavior = (op2: AsmBehaviorDag.Operand) =>
          // Items other than lambda xsets keep their place in the list. Each lambda result is
          // wrapped in a one-element Sequence.
          behaviorItems.map {
            case xset @ AnXset(_, _, lambdaOperand: Behavior.AnXSetLambdaOperand) =>
              xset.copy(operand = new Behavior.AnXSetOperationOperand(
                new AsmBehaviorDag.Sequence(List[AsmBehaviorDag.Operand](lambdaOperand.lambda(op2)))))
            case item => item
          }

        val (ccSyntax, ccBoolSyntax, ccEncoding, ccBoolEncoding, falseCcEncoding) = extractConditionSyntaxAndEncodings(condition)
        val (destinationVariants, noDestinationEncoding) = extractInstructionVariants(opcode, sign)

        // A register second operand is the same in all four forms and adds no encoder of its own.
        val op2RegisterPackage: (DataType, Option[InstructionBuilder], AsmBehaviorDag.OperandTerminal) =
          (rb, None, registerToOperandRegister(rb))

        // The operand width for the no-destination forms depends on the opcode: 27-bit fields for
        // OPCX, 28-bit fields for OPC8.
        val (extendedImmediateSyntax, extendedImmediateEncoding, extendedImmediateSetSyntax, extendedImmediateSetEncoding) = opcode match {
          case OpcodeHint.OPCX => (s27Pc, immediate27Pc, s27imm, immediate27imm)
          case OpcodeHint.OPC8 => (s28Pc, immediate28PcOpcode8, s28imm, immediate28imm)
        }

        // Immediate forms must keep the false condition in their syntax.
        val canRemoveFalseCcInSyntax = opHint match {
          case OperandHint.Imm => false
          case OperandHint.Reg => true
        }

        // Jump forms with a destination take the PC-relative s24Pc operand.
        val (op2WithDestinationSyntax, op2WithDestinationEncoding, op2WithDestinationBehavior) = opHint match {
          case OperandHint.Imm => (s24Pc, Some(immediate24Pc), immediate2OperandImmediate(s24Pc))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Jump forms without a destination take the wider opcode-dependent PC-relative operand.
        val (op2WithoutDestinationSyntax, op2WithoutDestinationEncoding, op2WithoutDestinationBehavior) = opHint match {
          case OperandHint.Imm => (extendedImmediateSyntax, Some(extendedImmediateEncoding), immediate2OperandImmediate(extendedImmediateSyntax))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Boolean and no-jump forms with a destination both use this package.
        val (op2WithDestinationNoJumpSyntax, op2WithDestinationNoJumpEncoding, op2WithDestinationNoJumpBehavior) = opHint match {
          case OperandHint.Imm => (s24imm, Some(immediate24imm), immediate2OperandImmediate(s24imm))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Boolean and no-jump forms without a destination both use this package.
        val (op2WithoutDestinationNoJumpSyntax, op2WithoutDestinationNoJumpEncoding, op2WithoutDestinationNoJumpBehavior) = opHint match {
          case OperandHint.Imm => (extendedImmediateSetSyntax, Some(extendedImmediateSetEncoding), immediate2OperandImmediate(extendedImmediateSetSyntax))
          case OperandHint.Reg => op2RegisterPackage
        }

        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              ccSyntax, ccEncoding, preciseSyntax(op2WithDestinationSyntax),
              preciseEncoding(op2WithDestinationEncoding), preciseBehavior(op2WithDestinationBehavior),
              docsection, options)
        }
        registerInstructionWithJumpAndNoDestination(noDestinationEncoding, ccSyntax, ccEncoding,
          preciseSyntax(op2WithoutDestinationSyntax), preciseEncoding(op2WithoutDestinationEncoding),
          preciseBehavior(op2WithoutDestinationBehavior), docsection, options)

        // Boolean forms reuse the no-jump operand packages, not the jump ones.
        if (ccBoolSyntax != noCc) {
          destinationVariants.foreach {
            case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
              registerInstructionWithBoolAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
                ccBoolSyntax, ccBoolEncoding, preciseSyntax(op2WithDestinationNoJumpSyntax),
                preciseEncoding(op2WithDestinationNoJumpEncoding), preciseBehavior(op2WithDestinationNoJumpBehavior),
                docsection, options)
          }
          registerInstructionWithBoolAndNoDestination(noDestinationEncoding, ccBoolSyntax, ccBoolEncoding,
            preciseSyntax(op2WithoutDestinationNoJumpSyntax), preciseEncoding(op2WithoutDestinationNoJumpEncoding),
            preciseBehavior(op2WithoutDestinationNoJumpBehavior), docsection, options)
        }

        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithNoJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              falseCc, falseCcEncoding, preciseSyntax(op2WithDestinationNoJumpSyntax),
              preciseEncoding(op2WithDestinationNoJumpEncoding), preciseBehavior(op2WithDestinationNoJumpBehavior),
              canRemoveFalseCcInSyntax, docsection, options)
        }
        registerInstructionWithNoJumpAndNoDestination(noDestinationEncoding, falseCc, falseCcEncoding,
          preciseSyntax(op2WithoutDestinationNoJumpSyntax), preciseEncoding(op2WithoutDestinationNoJumpEncoding),
          preciseBehavior(op2WithoutDestinationNoJumpBehavior), canRemoveFalseCcInSyntax, docsection, options)
    }
  }

  def register(syntax: Syntax, encoding: Encoding, behavior: AsmBehaviorDag.Statement, docsection: String,
               jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator, options: List[InstructionOption]): Unit = {
    val expandedOptions = generateOptions(jumpOrCallInstanceEvaluator, options)
    // Appends without checking for duplicates, so registering the same syntax twice stores two
    // entries.
    instructions += syntax.keyword -> (instructions.getOrElse(syntax.keyword, List.empty) :+
      new Instruction(syntax, encoding, behavior, docsection, jumpOrCallInstanceEvaluator, expandedOptions))
  }

  /**
   * Output order follows the map's iteration order, which is unordered, and then registration
   * order within each keyword.
   */
  def summarize(): Unit = {
    instructions.foreach(i => i._2.foreach(instruction => println(instruction.toSummary)))
  }

  /**
   * Collects errors from every instruction instead of stopping at the first one; an empty list
   * means no errors.
   */
  override def assertIsValid(): List[InstructionDefinitionError] = {
    instructions.flatMap(eachInstruction => eachInstruction._2.flatMap(_.assertIsValid)).toList
  }

  private def generateOptions(jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator,
                              options: List[InstructionOption]): List[InstructionOption] = {
    // The True and ConditionalJump evaluators both add Jump, JumpAsCall adds Call, and False adds
    // nothing.
    val list = jumpOrCallInstanceEvaluator match {
      case InstructionOptionRuntimeEvaluator.FalseEvaluator => List.empty
      case InstructionOptionRuntimeEvaluator.TrueEvaluator => List(InstructionOption.Jump)
      case InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator => List(InstructionOption.Jump)
      case InstructionOptionRuntimeEvaluator.JumpAsCallEvaluator => List(InstructionOption.Call)
    }
    // Caller options come first and the derived option last. If the caller already passed the same
    // option, it appears twice.
    options ++ list
  }

}
