/*
 * Collects the building blocks an instruction set is declared from, plus the registry that stores
 * the results. Most fields are InstructionBuilder values. Each pairs a checker over bit fields of
 * an instruction word with the static bits it sets and the bit positions where named operands go.
 * A subclass combines them into Encoding values and passes them, with a Syntax and a behavior, to
 * register, which appends an Instruction under its keyword in the shared instructions map. The -??
 * and -??? methods expand one declaration into many registrations by crossing destination variants
 * with jump, boolean and plain condition forms. The lazy tables such as sortedInstructions and
 * mapSignatureToId copy the map when first read, so later registrations do not appear in them.
 */
package com.ralvinix.asm.is.util

import  scala.collection.mutable
import  scala.collection.JavaConverters._
import  com.ralvinix.asm.behavior.AsmBehaviorDag
import  com.ralvinix.asm.is.{ExtendedInstructionSet, SyntacticSugars}
import  com.ralvinix.asm.is.util.AsmRelocation.AsmRelocationType._
import  com.ralvinix.asm.is.util.Behavior._
import  com.ralvinix.asm.is.util.Behavior.BehaviorImplicits._
import  com.ralvinix.asm.is.util.Behavior.BehaviorFactory._
import  com.ralvinix.asm.is.util.DataType._
import  com.ralvinix.asm.is.util.InstructionChecker._
import  com.ralvinix.asm.is.util.AsmConditionClass._

/**
  * Base methods and fields required while building an InstructionSet object.
  * Contains helper objects to factorize the declaration of instructions in the
  * InstructionSet.
  */
abstract private[is] class InstructionSetBase extends HasValidationAssertion {

  /**
   * Keyword to instruction list. One keyword can hold several encodings, and register appends to
   * the list in call order, so declaration order decides list order.
   */
  val instructions: mutable.Map[String, List[Instruction]] = mutable.Map()

  protected val id     = DataType.ConstantRegister.IdRegister

  /* -------------------- Condition categories -------------------- */
  protected val addCc         = DataType.ConditionCategory(AsmConditionClass.AddCondition)
  /**
   * Condition categories are what appear in an instruction's syntax. The InstructionBuilder of the
   * same family, defined further down, is what constrains the encoded condition bits.
   * extractConditionSyntaxAndEncodings pairs a category with its builder for each family, and -??
   * and -??? consume those pairs.
   */
  protected val nzAddCc       = DataType.ConditionCategory(AsmConditionClass.AddNzCondition)
  protected val addSetCc      = DataType.ConditionCategory(AsmConditionClass.LogSetCondition)
  protected val subCc         = DataType.ConditionCategory(AsmConditionClass.SubCondition)
  protected val nzSubCc       = DataType.ConditionCategory(AsmConditionClass.SubNzCondition)
  protected val subSetCc      = DataType.ConditionCategory(AsmConditionClass.SubSetCondition)
  protected val subBoolCc     = DataType.ConditionCategory(AsmConditionClass.SubCondition)
  protected val nzSubBoolCc   = DataType.ConditionCategory(AsmConditionClass.SubNzCondition)
  protected val subBoolSetCc  = DataType.ConditionCategory(AsmConditionClass.ExtSubSetCondition)
  protected val logCc         = DataType.ConditionCategory(AsmConditionClass.LogCondition)
  protected val nzLogCc       = DataType.ConditionCategory(AsmConditionClass.LogNzCondition)
  protected val logSetCc      = DataType.ConditionCategory(AsmConditionClass.LogSetCondition)
  protected val bootCc        = DataType.ConditionCategory(AsmConditionClass.BootCondition)
  protected val shiftCc       = DataType.ConditionCategory(AsmConditionClass.ShiftCondition)
  protected val nzShiftCc     = DataType.ConditionCategory(AsmConditionClass.ShiftNzCondition)
  protected val immShiftCc    = DataType.ConditionCategory(AsmConditionClass.ImmShiftCondition)
  protected val immNzShiftCc  = DataType.ConditionCategory(AsmConditionClass.ImmShiftNzCondition)
  protected val shiftSetCc    = DataType.ConditionCategory(AsmConditionClass.LogSetCondition)
  protected val countCc       = DataType.ConditionCategory(AsmConditionClass.CountCondition)
  protected val nzCountCc     = DataType.ConditionCategory(AsmConditionClass.CountNzCondition)
  protected val countSetCc    = DataType.ConditionCategory(AsmConditionClass.LogSetCondition)
  protected val mulCc         = DataType.ConditionCategory(AsmConditionClass.MulCondition)
  protected val nzMulCc       = DataType.ConditionCategory(AsmConditionClass.MulNzCondition)
  protected val divCc         = DataType.ConditionCategory(AsmConditionClass.DivCondition)
  protected val nzDivCc       = DataType.ConditionCategory(AsmConditionClass.DivNzCondition)
  protected val releaseCc     = DataType.ConditionCategory(AsmConditionClass.ReleaseCondition)
  protected val acquireCc     = DataType.ConditionCategory(AsmConditionClass.AcquireCondition)
  protected val isNullCc      = DataType.ConditionCategory(AsmConditionClass.IsNullCondition)
  protected val isGreaterOrEqualThanUnsignedCc  = DataType.ConditionCategory(AsmConditionClass.IsGreaterOrEqualThanUnsignedCondition)
  protected val isPositiveOrNullCc              = DataType.ConditionCategory(AsmConditionClass.IsPositiveOrNullCondition)
  protected val falseCc       = DataType.ConditionCategory(AsmConditionClass.FalseCondition)
  protected val trueFalseCc   = DataType.ConditionCategory(AsmConditionClass.TrueFalseCondition)
  protected val trueCc        = DataType.ConditionCategory(AsmConditionClass.TrueCondition)
  /**
   * -?? and -??? compare a family's boolean category with noCc to decide whether to register
   * boolean variants at all. Div and Time are paired with it in
   * extractConditionSyntaxAndEncodings.
   */
  protected val noCc          = DataType.ConditionCategory(AsmConditionClass.NoCondition)

  /* -------------------- OpCodes -------------------- */
  protected val opCode0  = opCode0To6(0)
  /**
   * Built by opCode0To6. Each one accepts its value in the 4-bit field at bit 44 only while bits
   * 42..43 are not 3, and sets that value shifted to bit 44. For example, opCode5 requires bits
   * 44..47 = 5 and contributes 5 << 44 to the static encoding.
   */
  protected val opCode1  = opCode0To6(1)
  protected val opCode2  = opCode0To6(2)
  protected val opCode3  = opCode0To6(3)
  protected val opCode4  = opCode0To6(4)
  protected val opCode5  = opCode0To6(5)
  protected val opCode6  = opCode0To6(6)

  /**
   * Tests only the 3-bit field at 45, so bit 44 stays free and opcode values 0 and 1 both pass.
   * The static encoding is 0, so bit 44 has to be set by another builder to get opcode 1. Like
   * opCode0To6, it rejects words whose bits 42..43 are 3.
   */
  protected val opCode0Or1   = InstructionBuilder.withoutReferenceVariable("opCode0Or1",
    LogicalAnd(Equal(BitSelection(45,3),ImmediateValue(0)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(0L), Map())

  /**
   * Field 45..47 = 1 covers opcodes 2 and 3. The encoding 1 << 45 is the value 2 placed at bit 44,
   * which leaves bit 44 to choose between the two.
   */
  protected val opCode2Or3   = InstructionBuilder.withoutReferenceVariable("opCode2Or3",
    LogicalAnd(Equal(BitSelection(45, 3), ImmediateValue(1)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(1L << 45), Map())

  /**
   * Field 45..47 = 2 covers opcodes 4 and 5. 1 << 46 equals 4 << 44, again leaving bit 44 open.
   */
  protected val opCode4Or5   = InstructionBuilder.withoutReferenceVariable("opCode4Or5",
    LogicalAnd(Equal(BitSelection(45, 3), ImmediateValue(2)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(1L << 46), Map())

  /**
   * Unlike the opcode 0 to 6 builders, opCode7 and opCode8 compare the full 4-bit field at 44 and
   * put no condition on bits 42..43.
   */
  protected val opCode7      = InstructionBuilder.withoutReferenceVariable("opCode7",
    Equal(BitSelection(44, 4), ImmediateValue(7)), InstructionEncoding(7L << 44), Map())

  protected val opCode8      = InstructionBuilder.withoutReferenceVariable("opCode8",
    Equal(BitSelection(44, 4), ImmediateValue(8)), InstructionEncoding(8L << 44), Map())

  /**
   * Field 45..47 = 4 means bit 47 set and bits 45..46 clear, so opcodes 8 and 9 match. 1 << 47
   * equals 8 << 44. Bits 42..43 are not tested.
   */
  protected val opCode8Or9   = InstructionBuilder.withoutReferenceVariable("opCode8Or9",
    Equal(BitSelection(45, 3), ImmediateValue(4)), InstructionEncoding(1L << 47), Map())

  /**
   * Accepts the words the opcode 0..6 builders turn away. Bit 47 clear and field 44..46 not equal
   * to 7 keep the opcode within 0..6, while bits 42..43 must be exactly 3. The static encoding
   * sets only 3 << 42, so the opcode bits 44..46 are left to other builders.
   */
  protected val opCodeXOrY   = InstructionBuilder.withoutReferenceVariable("opCodeXOrY",
    LogicalAnd(
      LogicalAnd(Equal(BitSelection(47, 1), ImmediateValue(0)),
                 NotEqual(BitSelection(44,3),ImmediateValue(7))),
      Equal(BitSelection(42, 2),ImmediateValue(3))
    ), InstructionEncoding(3L << 42), Map())

  /* -------------------- Other checkers -------------------- */
  protected val subANot11xx  = InstructionBuilder.withoutReferenceVariable("subANot11xx",
    NotEqual(BitwiseAnd(BitSelection(20, 4), ImmediateValue(12)), ImmediateValue(12)),
    InstructionEncoding(0L), Map())

  /**
   * subANot11xx, just above, accepts bits 20..23 only when their top two bits are not both 1, so
   * the field may hold 0..11. This builder is the plain 32-bit destination form: bits 42..43 must
   * not be 3 and bit 44 must be 0, and rc's five bits go to 39..43. Since rc bits 3 and 4 land on
   * 42..43, register indexes 24..31 would produce the no-destination code 3 there and fail the
   * checker.
   */
  protected val rcNotExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcNotExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 Equal(BitSelection(44,1),ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 4) -> (39 to 43))
    ))

  /**
   * Bit 44 set selects the 64-bit dc destination, and bit 39 = 1 selects the signed form. The
   * static encoding sets both bits. Only dc bits 1..4 are placed, at 40..43, so bit 0 of the dc
   * value is not stored and bit 39 carries the sign choice.
   */
  protected val rcSignedExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcSignedExtendedEnabled",
      LogicalAnd(
        LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                   Equal(BitSelection(44,1),ImmediateValue(1))),
        Equal(BitSelection(39, 1), ImmediateValue(1))),
      InstructionEncoding((1L << 44) | (1L << 39)), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /**
   * Unsigned counterpart: bit 39 must be 0, so the static encoding sets only bit 44. The dc
   * placement is the same as for the signed form.
   */
  protected val rcUnsignedExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcUnsignedExtendedEnabled",
      LogicalAnd(
        LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                   Equal(BitSelection(44,1),ImmediateValue(1))),
        Equal(BitSelection(39, 1), ImmediateValue(0))),
      InstructionEncoding(1L << 44), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /* like the two above, without the bit 44 check */
  protected val rcSignedExtendedEnabled2 =
    // Because bit 44 is not tested, these two accept words whose bit 44 is 0 or 1, and their
    // static encodings do not set bit 44. The signed and unsigned forms differ only by bit 39.
    InstructionBuilder.withoutReferenceVariable("rcSignedExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 Equal(BitSelection(39, 1), ImmediateValue(1))),
      InstructionEncoding(1L << 39), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  protected val rcUnsignedExtendedEnabled2 =
    InstructionBuilder.withoutReferenceVariable("rcUnsignedExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 Equal(BitSelection(39, 1), ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /**
   * Same scheme for the split register field used by the OPCX variants. rc bits 0..2 go to 39..41
   * and bits 3..4 go to 44..45, the no-destination code is 3 in bits 44..45, and bit 46 (instead
   * of 44) selects the 64-bit form. Example: rc index 13, binary 01101, puts 101 at 39..41 and 01
   * at 44..45.
   */
  protected val rcXNotExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXNotExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(44,2),ImmediateValue(3)),
        Equal(BitSelection(46,1),ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 2, 39 to 41), (3 to 4, 44 to 45))
      ))

  /**
   * OPCX signed dc form: bits 46 and 39 both set. dc bits 1..2 go to 40..41 and bits 3..4 to
   * 44..45, so bit 39 stays free for the sign choice.
   */
  protected val rcXSignedExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXSignedExtendedEnabled",
      LogicalAnd(
        LogicalAnd(NotEqual(BitSelection(44,2),ImmediateValue(3)),
          Equal(BitSelection(46,1),ImmediateValue(1))),
        Equal(BitSelection(39, 1), ImmediateValue(1))),
      InstructionEncoding((1L << 46) | (1L << 39)), Map(
        "dc" -> List((1 to 2, 40 to 41), (3 to 4, 44 to 45))
      ))

  /**
   * OPCX unsigned dc form: bit 39 must be 0, so only bit 46 is set statically.
   */
  protected val rcXUnsignedExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXUnsignedExtendedEnabled",
      LogicalAnd(
        LogicalAnd(NotEqual(BitSelection(44,2),ImmediateValue(3)),
                   Equal(BitSelection(46,1),ImmediateValue(1))),
        Equal(BitSelection(39, 1), ImmediateValue(0))),
       InstructionEncoding(1L << 46), Map(
        "dc" -> List((1 to 2, 40 to 41), (3 to 4, 44 to 45))
    ))

  /**
   * The load-argument variants choose between rc and dc with bit 29 instead of bit 44, and put no
   * condition on bits 42..43. Bit 29 = 0 gives the 32-bit rc at 39..43.
   */
  protected val rcNotExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcNotExtendedLoadArg",
      Equal(BitSelection(29,1), ImmediateValue(0)),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 4) -> (39 to 43))
    ))

  /**
   * Bit 29 = 1 with bit 39 = 1 is the signed dc load form, and both bits are written statically.
   */
  protected val rcSignedExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcSignedExtendedLoadArg",
      LogicalAnd(Equal(BitSelection(29,1), ImmediateValue(1)),
                 Equal(BitSelection(39, 1), ImmediateValue(1))),
      InstructionEncoding((1L << 39) | (1L << 29)), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /**
   * Bit 29 = 1 with bit 39 = 0 is the unsigned dc load form, so only bit 29 is written.
   */
  protected val rcUnsignedExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcUnsignedExtendedLoadArg",
      LogicalAnd(Equal(BitSelection(29,1), ImmediateValue(1)),
                 Equal(BitSelection(39, 1), ImmediateValue(0))),
      InstructionEncoding(1L << 29), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /**
   * Requires bit 28 = 1 together with a zero 4-bit field at 24. unsafeRegister below is the exact
   * negation of this checker by De Morgan, so a word matches exactly one of the two.
   */
  protected val safeRegister =
    InstructionBuilder.withoutReferenceVariable("safeRegister",
      LogicalAnd(Equal(BitSelection(28,1), ImmediateValue(1)),
                 Equal(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(1L << 28), Map())

  /**
   * The load/store pair tests bit 28 alone and splits words by it. The safe form writes the bit,
   * and the unsafe form leaves it 0.
   */
  protected val loadStoreSafeRegister =
    InstructionBuilder.withoutReferenceVariable("loadStoreSafeRegister",
      Equal(BitSelection(28,1), ImmediateValue(1)),
      InstructionEncoding(1L << 28), Map())

  protected val loadStoreUnsafeRegister =
    InstructionBuilder.withoutReferenceVariable("loadStoreUnsafeRegister",
      Equal(BitSelection(28,1), ImmediateValue(0)),
      InstructionEncoding(0), Map())

  /**
   * Matches when bit 28 = 0 or field 24..27 is nonzero. Its static encoding is 0, which satisfies
   * the first clause on its own.
   */
  protected val unsafeRegister =
    InstructionBuilder.withoutReferenceVariable("unsafeRegister",
      LogicalOr(NotEqual(BitSelection(28,1), ImmediateValue(1)),
        NotEqual(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(0), Map())

  /**
   * Binds rc at 39..43 with no bit 44 test, for instructions that have only a 32-bit destination.
   * rcDisabled below accepts the complementary words and writes 3 into 42..43.
   */
  protected val rcEnabled =
    InstructionBuilder.withoutReferenceVariable("rcEnabled",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map("rc" -> List((0 to 4) -> (39 to 43))))

  /**
   * Split-field counterpart of rcEnabled: rc bits 0..2 at 39..41 and 3..4 at 44..45, and the
   * checker rejects 3 in bits 44..45.
   */
  protected val rcXEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXEnabled",
      NotEqual(BitSelection(44,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map("rc" -> List((0 to 2, 39 to 41), (3 to 4, 44 to 45))))

  /**
   * No-destination form. It demands 3 in bits 42..43 and sets them, and binds no variable, so bits
   * 39..41 stay 0 unless another builder sets them.
   */
  protected val rcDisabled =
    InstructionBuilder.withoutReferenceVariable("rcDisabled",
      Equal(BitSelection(42, 2),ImmediateValue(3)),
      InstructionEncoding(3L << 42), Map())

  /**
   * Same checker as rcEnabled but binds nothing, so the destination bits have to be placed by
   * another builder.
   */
  protected val rcExists =
    InstructionBuilder.withoutReferenceVariable("rcExists",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  /**
   * Requires a destination and excludes the combination bit 29 = 1 with bit 39 = 1. Measured
   * against the load-argument builders above, that rules out only the signed dc load form.
   * rcSExists below mirrors this and rules out the unsigned one.
   */
  protected val rcUExists =
    InstructionBuilder.withoutReferenceVariable("rcUExists",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 LogicalOr(Equal(BitSelection(29,1),ImmediateValue(0)),
                           Equal(BitSelection(39, 1),ImmediateValue(0)))),
      InstructionEncoding(0L), Map())

  protected val rcSExists =
    InstructionBuilder.withoutReferenceVariable("rcSExists",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 LogicalOr(Equal(BitSelection(29,1),ImmediateValue(0)),
                           Equal(BitSelection(39, 1),ImmediateValue(1)))),
      InstructionEncoding(0L), Map())

  /**
   * OPCX no-destination form: 3 in bits 44..45, written statically.
   */
  protected val rcXDisabled =
    InstructionBuilder.withoutReferenceVariable("rcXDisabled",
      Equal(BitSelection(44, 2),ImmediateValue(3)),
      InstructionEncoding(3L << 44), Map())

  /**
   * Binds dc to all five bits 39..43 under an always-true checker. The extended builders above
   * instead keep bit 39 apart for the sign choice.
   */
  protected val dcArg =
    InstructionBuilder.withoutReferenceVariable("dcArg",
      True,
      InstructionEncoding(0L), Map(
        "dc" -> List((0 to 4) -> (39 to 43))
      ))

  /**
   * Same placement as dcArg, but rejects the no-destination code 3 in bits 42..43.
   */
  protected val dcEnabled =
    InstructionBuilder.withoutReferenceVariable("dcEnabled",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "dc" -> List((0 to 4) -> (39 to 43))
      ))

  /**
   * dcLoad requires 3 in the 2-bit field at 25 and writes it. notDcLoad accepts the other three
   * values and writes nothing.
   */
  protected val dcLoad =
    InstructionBuilder.withoutReferenceVariable("dcLoad",
      Equal(BitSelection(25,2),ImmediateValue(3)),
      InstructionEncoding(3L << 25), Map())

  protected val notDcLoad =
    InstructionBuilder.withoutReferenceVariable("notDcLoad",
      NotEqual(BitSelection(25,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  /**
   * Binds ra at 34..38 with no restriction on its value.
   */
  protected val raAllEnabled =
    InstructionBuilder.withoutReferenceVariable("raAllEnabled",
      True,
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  /**
   * ra bits 3..4 land on 37..38, so rejecting 3 there rejects register indexes 24..31. raDisabled
   * below takes exactly those words and writes the code.
   */
  protected val raEnabled =
    InstructionBuilder.withoutReferenceVariable("raEnabled",
      NotEqual(BitSelection(37, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  protected val raDisabled =
    InstructionBuilder.withoutReferenceVariable("raDisabled",
      Equal(BitSelection(37, 2), ImmediateValue(3)),
      InstructionEncoding(3L << 37), Map())

  /**
   * Uses the opposite test to raEnabled but still binds ra at 34..38 with static encoding 0. The
   * checker passes only when the bound value itself has its top two bits set, that is 24..31.
   */
  protected val raCstEnabled =
    InstructionBuilder.withoutReferenceVariable("raCstEnabled",
      Equal(BitSelection(37, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  /**
   * raRbArg binds the variable named rb to the ra position 34..38. rbRaArg below binds ra to rb's
   * split position. Both let an operand sit in the other register's field.
   */
  protected val raRbArg =
    InstructionBuilder.withoutReferenceVariable("raRbArg",
      NotEqual(BitSelection(37, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "rb" -> List((0 to 4) -> (34 to 38))
      ))

  protected val rbRaArg =
    InstructionBuilder.withoutReferenceVariable("rbRaArg",
      True,
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  /**
   * Rejects words whose ra field holds the index of RegisterIndex.ZERO, and binds ra there.
   * raIsZero, raIsOne and raIsId instead pin the field to a single register index and write that
   * index statically.
   */
  protected val raIsNotZeroEnabled =
    InstructionBuilder.withoutReferenceVariable("raIsNotZero",
      NotEqual(BitSelection(34, 5), ImmediateValue(RegisterIndex.ZERO.index)),
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  protected val raIsZero =
    InstructionBuilder.withoutReferenceVariable("raIsZero",
      Equal(BitSelection(34, 5), ImmediateValue(RegisterIndex.ZERO.index)),
      InstructionEncoding(RegisterIndex.ZERO.index.toLong << 34), Map())

  protected val raIsOne =
    InstructionBuilder.withoutReferenceVariable("raIsOne",
      Equal(BitSelection(34, 5), ImmediateValue(RegisterIndex.ONE.index)),
      InstructionEncoding(RegisterIndex.ONE.index.toLong << 34), Map())

  protected val raIsId =
    InstructionBuilder.withoutReferenceVariable("raIsId",
      Equal(BitSelection(34, 5), ImmediateValue(RegisterIndex.ID.index)),
      InstructionEncoding(RegisterIndex.ID.index.toLong << 34), Map())

  /**
   * The rb/db field's top bits sit at 32..33, and 3 there means no second register. rbExists also
   * requires bit 16 = 0, the rb choice.
   */
  protected val rbOrDbExists =
    InstructionBuilder.withoutReferenceVariable("rbOrDbExists",
      NotEqual(BitSelection(32, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  protected val rbExists =
    InstructionBuilder.withoutReferenceVariable("rbExists",
      LogicalAnd(NotEqual(BitSelection(32, 2), ImmediateValue(3)),
                 Equal(BitSelection(16, 1),ImmediateValue(0))),
      InstructionEncoding(0L), Map())

  /**
   * rb is split: bits 0..2 go to 17..19 and bits 3..4 to 32..33. Example: rb = 26, binary 11010,
   * puts 010 at 17..19 and 11 at 32..33. Since this checker is always true, that value is not
   * rejected here even though it equals the rbDisabled code.
   */
  protected val rbArg =
    InstructionBuilder.withoutReferenceVariable("rbArg",
      True,
      InstructionEncoding(0L), Map(
        "rb" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  /**
   * Bit 16 chooses between rb (0) and db (1) in the same split positions. Only the db form writes
   * bit 16 statically.
   */
  protected val rbOrDbIsRbArg =
    InstructionBuilder.withoutReferenceVariable("rbOrDbIsRbArg",
      Equal(BitSelection(16, 1), ImmediateValue(0)),
      InstructionEncoding(0L), Map(
        "rb" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  protected val rbOrDbIsDbArg =
    InstructionBuilder.withoutReferenceVariable("rbOrDbIsDbArg",
      Equal(BitSelection(16, 1), ImmediateValue(1)),
      InstructionEncoding(1L << 16), Map(
        "db" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  /**
   * rbEnabled and dbEnabled combine the existence test on 32..33 with the bit 16 choice, and bind
   * the matching variable.
   */
  protected val rbEnabled =
    InstructionBuilder.withoutReferenceVariable("rbEnabled",
      LogicalAnd(NotEqual(BitSelection(32, 2),ImmediateValue(3)),
                 Equal(BitSelection(16, 1), ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "rb" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  protected val dbEnabled =
    InstructionBuilder.withoutReferenceVariable("dbEnabled",
      LogicalAnd(NotEqual(BitSelection(32, 2),ImmediateValue(3)),
                 Equal(BitSelection(16, 1), ImmediateValue(1))),
      InstructionEncoding(1L << 16), Map(
        "db" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

  /**
   * No second register: 3 in bits 32..33, written statically.
   */
  protected val rbDisabled =
    InstructionBuilder.withoutReferenceVariable("rbDisabled",
      Equal(BitSelection(32, 2), ImmediateValue(3)),
      InstructionEncoding(3L << 32), Map())

  /**
   * The false builders take the condition code that the nz builders exclude. For example,
   * nzLogicalCondition rejects 0 in bits 24..27, and falseCondition4 accepts exactly that. They
   * bind no cc variable, and their static encoding of 0 already satisfies them.
   */
  protected val falseCondition =
    InstructionBuilder.withoutReferenceVariable("falseCondition",
      Equal(BitSelection(24, 4), ImmediateValue(0)),
      InstructionEncoding(0L), Map())

  protected val falseCondition4 =
    InstructionBuilder.withoutReferenceVariable("falseCondition4",
      Equal(BitSelection(24, 4), ImmediateValue(0)),
      InstructionEncoding(0L), Map())

  /**
   * Also requires bit 29 = 0. The shift families carry cc bit 4 in bit 29, so this is the all-zero
   * 5-bit code that nzShiftCondition and immNzShiftCondition exclude.
   */
  protected val falseConditionShift5 =
    InstructionBuilder.withoutReferenceVariable("falseConditionShift5",
      LogicalAnd(Equal(BitSelection(24, 4), ImmediateValue(0)),
                 Equal(BitSelection(29, 1), ImmediateValue(0))),
      InstructionEncoding(0L), Map())

  /**
   * falseCondition5 checks the 5-bit field 24..28 used by the add and sub families.
   * falseCondition6 adds bit 30, the sixth cc bit of the extended sub family.
   */
  protected val falseCondition5 =
    InstructionBuilder.withoutReferenceVariable("falseCondition5",
      Equal(BitSelection(24, 5), ImmediateValue(0)),
      InstructionEncoding(0L), Map())

  protected val falseCondition6 =
    InstructionBuilder.withoutReferenceVariable("falseCondition6",
      LogicalAnd(Equal(BitSelection(24, 5), ImmediateValue(0)),
                 Equal(BitSelection(30, 1), ImmediateValue(0))),
      InstructionEncoding(0L), Map())

  /**
   * For the 4-bit field at 24: values below 6 pass, values above 11 pass, and v & 14 == 8 adds 8
   * and 9. So 0..5, 8, 9 and 12..15 are accepted, and 6, 7, 10 and 11 are rejected.
   */
  protected val logicalCondition =
    InstructionBuilder.withoutReferenceVariable("logicalCondition",
      LogicalOr(LessThan(BitSelection(24, 4), ImmediateValue(6)),
                LogicalOr(GreaterThan(BitSelection(24, 4), ImmediateValue(11)),
                          Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14)), ImmediateValue(8)))),
      InstructionEncoding(0L), Map(
        "cc" -> List((0 to 3) -> (24 to 27))
      ))

  /**
   * Same set minus 0, which leaves 1..5, 8, 9 and 12..15. The 0 code belongs to falseCondition4.
   */
  protected val nzLogicalCondition =
    InstructionBuilder.withoutReferenceVariable("nzLogicalCondition",
      LogicalAnd(
        LogicalOr(LessThan(BitSelection(24, 4), ImmediateValue(6)),
          LogicalOr(GreaterThan(BitSelection(24, 4), ImmediateValue(11)),
            Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14)), ImmediateValue(8)))),
      NotEqual(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "cc" -> List((0 to 3) -> (24 to 27))
      ))

  /**
   * Has no v & 14 == 8 clause, so only 0..5 and 12..15 are accepted. nzBootCondition below drops 0
   * as well.
   */
  protected val bootCondition =
    InstructionBuilder.withoutReferenceVariable("bootCondition",
      LogicalOr(LessThan(BitSelection(24, 4), ImmediateValue(6)),
                GreaterThan(BitSelection(24, 4), ImmediateValue(11))),
      InstructionEncoding(0L), Map(
        "cc" -> List((0 to 3) -> (24 to 27))
      ))

  protected val nzBootCondition =
    InstructionBuilder.withoutReferenceVariable("nzBootCondition",
      LogicalAnd(
        LogicalOr(LessThan(BitSelection(24, 4), ImmediateValue(6)),
          GreaterThan(BitSelection(24, 4), ImmediateValue(11))),
      NotEqual(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "cc" -> List((0 to 3) -> (24 to 27))
      ))

  // **************************************************************
  //
  //            INSTRUCTION MODELING HELPER OBJECTS
  //
  // **************************************************************

  protected val logicalSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "logicalSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      Equal(BitSelection(25, 1), ImmediateValue(1L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * The checker is False, so no word matches. -?? and -??? use it with noCc for families without a
   * boolean form, and skip registering those variants.
   */
  protected val noCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "noCondition",
    checker = InstructionChecker.False,
    staticEncoding = InstructionEncoding(0L),
    variables = Map.empty
  )

  /**
   * Same accepted codes as logicalCondition: 0..5, 8, 9 and 12..15.
   */
  protected val countCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "countCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 4), ImmediateValue(6L)),
      LogicalOr(
        GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
        Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  protected val nzCountCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzCountCondition",
    checker = LogicalAnd(
      LogicalOr(
        LessThan(BitSelection(24, 4), ImmediateValue(6L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L)))),
      NotEqual(BitSelection(24, 4), ImmediateValue(0L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * Same checker as logicalSetCondition above: bit 25 set and bits 26 and 27 different. In the
   * 4-bit field at 24 that leaves 0110, 0111, 1010 and 1011, that is 6, 7, 10 and 11, exactly the
   * codes countCondition rejects. A cc value therefore fits either the branch form or the boolean
   * form, not both.
   */
  protected val countSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "countSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      Equal(BitSelection(25, 1), ImmediateValue(1L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * The 5-bit cc keeps its low four bits at 24..27 and bit 4 at 29. With bit 29 clear the codes
   * match logicalCondition. With bit 29 set only low values 8, 9, 14 and 15 pass. Example: cc = 30
   * (bit 4 set, low bits 14) passes, and cc = 28 (low bits 12) fails.
   */
  protected val immShiftCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "immShiftCondition",
    checker = LogicalOr(
      LogicalAnd(
        Equal(BitSelection(29, 1), ImmediateValue(0L)),
        LogicalOr(
          LessThan(BitSelection(24, 4), ImmediateValue(6L)),
          LogicalOr(
            GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
            Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
      LogicalAnd(
        Equal(BitSelection(29, 1), ImmediateValue(1L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 4), ImmediateValue(13L)),
          Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27), (4 to 4) -> (29 to 29)))
  )

  /**
   * The second clause excludes only cc = 0 (bit 29 clear and low bits zero), the code
   * falseConditionShift5 takes.
   */
  protected val immNzShiftCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "immNzShiftCondition",
    checker = LogicalAnd(
      LogicalOr(
        LogicalAnd(
          Equal(BitSelection(29, 1), ImmediateValue(0L)),
          LogicalOr(
            LessThan(BitSelection(24, 4), ImmediateValue(6L)),
            LogicalOr(
              GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
              Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
        LogicalAnd(
          Equal(BitSelection(29, 1), ImmediateValue(1L)),
          LogicalOr(
            GreaterThan(BitSelection(24, 4), ImmediateValue(13L)),
            Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
      LogicalOr(
        NotEqual(BitSelection(29, 1), ImmediateValue(0L)),
        NotEqual(BitSelection(24, 4), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27), (4 to 4) -> (29 to 29)))
  )

  /**
   * Like immShiftCondition, but with bit 29 set the low bits may be 8, 9 or 12..15, because the
   * threshold is 11 instead of 13.
   */
  protected val shiftCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "shiftCondition",
    checker = LogicalOr(
      LogicalAnd(
        Equal(BitSelection(29, 1), ImmediateValue(0L)),
        LogicalOr(
          LessThan(BitSelection(24, 4), ImmediateValue(6L)),
          LogicalOr(
            GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
            Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
      LogicalAnd(
        Equal(BitSelection(29, 1), ImmediateValue(1L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27), (4 to 4) -> (29 to 29)))
  )

  /**
   * Excludes only cc = 0 from shiftCondition's set.
   */
  protected val nzShiftCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzShiftCondition",
    checker = LogicalAnd(
      LogicalOr(
        LogicalAnd(
          Equal(BitSelection(29, 1), ImmediateValue(0L)),
          LogicalOr(
            LessThan(BitSelection(24, 4), ImmediateValue(6L)),
            LogicalOr(
              GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
              Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
        LogicalAnd(
          Equal(BitSelection(29, 1), ImmediateValue(1L)),
          LogicalOr(
            GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
            Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L))))),
      LogicalOr(
        NotEqual(BitSelection(29, 1), ImmediateValue(0L)),
        NotEqual(BitSelection(24, 4), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27), (4 to 4) -> (29 to 29)))
  )

  /**
   * Same set checker as logicalSetCondition. It binds only bits 24..27 and does not test bit 29.
   */
  protected val shiftSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "shiftSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      Equal(BitSelection(25, 1), ImmediateValue(1L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * Works on the 5-bit field 24..28. Values below 6 pass, values above 11 pass (up to 31), and v &
   * 30 == 8 adds 8 and 9. The rejected codes are 6, 7, 10 and 11.
   */
  protected val addCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "addCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 5), ImmediateValue(6L)),
      LogicalOr(
        GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
        Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  /**
   * Excludes 0 from addCondition's set. falseCondition5 takes 0.
   */
  protected val nzAddCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzAddCondition",
    checker = LogicalAnd(
      LogicalOr(
        LessThan(BitSelection(24, 5), ImmediateValue(6L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L)))),
      NotEqual(BitSelection(24, 5), ImmediateValue(0L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  /**
   * Set codes 6, 7, 10 and 11 of the 5-bit field: besides the bit 25/26/27 test, bit 28 must be 0.
   */
  protected val addSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "addSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      LogicalAnd(
        Equal(BitSelection(25, 1), ImmediateValue(1L)),
        Equal(BitSelection(28, 1), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  /**
   * Accepts the same codes as addCondition over the same 5-bit field.
   */
  protected val subCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "subCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 5), ImmediateValue(6L)),
      LogicalOr(
        GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
        Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  protected val nzSubCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzSubCondition",
    checker = LogicalAnd(
      LogicalOr(
        LessThan(BitSelection(24, 5), ImmediateValue(6L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L)))),
      NotEqual(BitSelection(24, 5), ImmediateValue(0L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  protected val subSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "subSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      LogicalAnd(
        Equal(BitSelection(25, 1), ImmediateValue(1L)),
        Equal(BitSelection(28, 1), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  /**
   * The cc grows to six bits, with bit 5 at bit 30. The branch form requires bit 30 = 0 and
   * otherwise accepts subCondition's codes.
   */
  protected val subBoolCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "subBoolCondition",
    checker = LogicalAnd(
      Equal(BitSelection(30, 1), ImmediateValue(0L)),
      LogicalOr(
        LessThan(BitSelection(24, 5), ImmediateValue(6L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L))))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28), (5 to 5) -> (30 to 30)))
  )

  /**
   * The first clause already requires bit 30 = 0, so the second reduces to bits 24..28 being
   * nonzero.
   */
  protected val nzSubBoolCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzSubBoolCondition",
    checker = LogicalAnd(
      LogicalAnd(
        Equal(BitSelection(30, 1), ImmediateValue(0L)),
        LogicalOr(
          LessThan(BitSelection(24, 5), ImmediateValue(6L)),
          LogicalOr(
            GreaterThan(BitSelection(24, 5), ImmediateValue(11L)),
            Equal(BitwiseAnd(BitSelection(24, 5), ImmediateValue(30L)), ImmediateValue(8L))))),
      LogicalOr(
        NotEqual(BitSelection(30, 1), ImmediateValue(0L)),
        NotEqual(BitSelection(24, 5), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28), (5 to 5) -> (30 to 30)))
  )

  /**
   * Accepts words with bit 30 set whose bits 24..28 are nonzero, or the 6, 7, 10 and 11 codes with
   * bit 30 clear. Example: cc = 32 (only bit 30) fails, cc = 33 passes, and cc = 7 passes through
   * the set clause.
   */
  protected val subBoolSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "subBoolSetCondition",
    checker = LogicalAnd(
      LogicalOr(
        Equal(BitSelection(30, 1), ImmediateValue(1L)),
        LogicalAnd(
          Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
          LogicalAnd(
            Equal(BitSelection(25, 1), ImmediateValue(1L)),
            Equal(BitSelection(28, 1), ImmediateValue(0L))))),
      LogicalOr(
        NotEqual(BitSelection(30, 1), ImmediateValue(1L)),
        NotEqual(BitSelection(24, 5), ImmediateValue(0L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28), (5 to 5) -> (30 to 30)))
  )

  /**
   * The checker reads only bits 24..27 while cc is bound across 24..28, so bit 28 of the value is
   * not constrained by this checker.
   */
  protected val mulCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "mulCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 4), ImmediateValue(6L)),
      LogicalOr(
        GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
        Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  protected val nzMulCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzMulCondition",
    checker = LogicalAnd(
      LogicalOr(
        LessThan(BitSelection(24, 4), ImmediateValue(6L)),
        LogicalOr(
          GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
          Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L)))),
      NotEqual(BitSelection(24, 5), ImmediateValue(0L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 4) -> (24 to 28)))
  )

  /**
   * Same accepted codes as mulCondition, but binds cc to four bits only.
   */
  protected val mulStepCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "mulCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 4), ImmediateValue(6L)),
      LogicalOr(
        GreaterThan(BitSelection(24, 4), ImmediateValue(11L)),
        Equal(BitwiseAnd(BitSelection(24, 4), ImmediateValue(14L)), ImmediateValue(8L)))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * Accepts 0, 1 and 12..15 of the 4-bit field. nzDivCondition below drops 0, which leaves 1 and
   * 12..15.
   */
  protected val divCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "divCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 4), ImmediateValue(2L)),
      GreaterThan(BitSelection(24, 4), ImmediateValue(11L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  protected val nzDivCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "nzDivCondition",
    checker = LogicalAnd(
      LogicalOr(
        LessThan(BitSelection(24, 4), ImmediateValue(2L)),
        GreaterThan(BitSelection(24, 4), ImmediateValue(11L))),
      NotEqual(BitSelection(24, 4), ImmediateValue(0L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * 2-bit cc at 24..25. Release takes 0 and acquire takes 1..3, so the two builders split the
   * field between them.
   */
  protected val releaseCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "releaseCondition",
    checker = Equal(BitSelection(24, 2), ImmediateValue(0L)),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 1) -> (24 to 25)))
  )

  protected val acquireCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "acquireCondition",
    checker = NotEqual(BitSelection(24, 2), ImmediateValue(0L)),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 1) -> (24 to 25)))
  )

  /**
   * Binds a one-bit endian variable at bit 27. The checker accepts every word.
   */
  protected val endianess: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "endianess",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variables = Map("endian" -> List((0 to 0) -> (27 to 27)))
  )

  /**
   * The relocation builders map a variable name to a relocation type that decides how the value is
   * packed, instead of listing bit positions, and their checker accepts every word. The jump
   * registration helpers append targetPc to an encoding for the pc operand.
   */
  protected val targetPc: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "targetPc",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("pc" -> PcRelocation)
  )

  protected val immediate5: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate5",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("shift" -> Imm5Relocation)
  )

  protected val immediate24Pc: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate24Pc",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm24PcRelocation)
  )

  protected val immediate27Pc: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate27Pc",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm27PcRelocation)
  )

  protected val immediate28PcOpcode8: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate28PcOpcode8",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm28PcOpCode8Relocation)
  )

  protected val immediate8Store: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate8Store",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm8StoreRelocation)
  )

  protected val immediate12Store: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate12Store",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm12StoreRelocation)
  )

  protected val immediate16Store: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate16Store",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm16StoreRelocation)
  )

  protected val immediate16Atomic: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate16Atomic",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm16AtomicRelocation)
  )

  protected val immediate17_24imm: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate17_24imm",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm17_24Relocation)
  )

  protected val immediate24: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate24",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm24Relocation)
  )

  /**
   * Carries the same relocation and variable name as immediate24 under a different builder name.
   * pcImmediate28 does the same for immediate28.
   */
  protected val pcImmediate24: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "pcImmediate24",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm24Relocation)
  )

  protected val immediate24imm: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate24imm",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm24Relocation)
  )

  protected val immediate24WithRb: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate24WithRb",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm24RbRelocation)
  )

  protected val immediate28: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate28",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm28Relocation)
  )

  protected val pcImmediate28: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "pcImmediate28",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("off" -> Imm28Relocation)
  )

  protected val immediate27imm: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate27imm",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm27Relocation)
  )

  protected val immediate28imm: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate28imm",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm28Relocation)
  )

  protected val immediate32: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate32",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm32Relocation)
  )

  protected val immediate32ZeroRb: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate32ZeroRb",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm32ZeroRbRelocation)
  )

  protected val immediate32DusRb: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate32DusRb",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("imm" -> Imm32DusRbRelocation)
  )

  protected val immediate8Dma: InstructionBuilder = InstructionBuilder.withReferenceVariables(
    name = "immediate8Dma",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variableEncoding = Map("immDma" -> Imm8DmaRelocation)
  )

  // **************************************************************
  //              INSTRUCTION MEMORY BEHAVIOR SHORTCUT
  // **************************************************************

  protected val mram: StandardMram.type = Behavior.StandardMram
  /**
   * Short aliases for the memory behavior objects, so declarations can name them briefly. mram
   * refers to Behavior.StandardMram.
   */
  protected val debug: DebugMram.type = Behavior.DebugMram
  protected val wram: Wram.type = Behavior.Wram
  protected val iram: Iram.type = Behavior.Iram

  // **************************************************************
  //              INSTRUCTION OPTION SHORTCUT
  // **************************************************************

  // Shared empty option list
  protected val NoOpt: List[InstructionOption] = List()

  // **************************************************************
  //                  INSTRUCTION LOOKUP TABLE
  // **************************************************************

  /** Mnemonics of all registered instructions */
  lazy val keys: Iterable[String] = instructions.keys

  /**
    * Stores the ExtendedInstructionSet instance, to not rebuild it every time
    */
  lazy val extended: ExtendedInstructionSet = {
    // Built once, on first access, from the registrations present at that moment.
    val sugars = SyntacticSugars.syntacticSugars
    val set: ExtendedInstructionSet = new ExtendedInstructionSet
    // Base instructions are copied in first, so under a shared keyword the syntactic sugars come
    // after them.
    set.instructions ++= instructions
    // The sugar map's keys are ignored. Each sugar is filed under its own syntax keyword, and a
    // new list is created when the keyword is unknown.
    for((_, ins) <- sugars) {
      for(i <- ins) {
        set.instructions += (
          i.syntax.keyword ->
            (set.instructions
              .getOrElse(i.syntax.keyword, List.empty[Instruction]) :+ i)
        )
      }
    }
    set
  }

  /**
   * Flattens every keyword's list into signature to instruction pairs wrapped as a Java map. If
   * two instructions share a signature, only one entry survives.
   */
  lazy val instructionPerSignatureForJava = (for {
    (key, list) ← instructions
    ins ← list
  } yield {
    (ins.syntax.signature, ins)
  }).asJava

  /**
   * Flattened and ordered by signature string, so the order does not depend on the map's iteration
   * order.
   */
  lazy val sortedInstructions: List[Instruction] = instructions.values.flatten.toList.sortBy(_.syntax.signature)

  /**
   * Instructions carrying the SyntacticSugar option are dropped before numbering, and ids are
   * positions in signature order. Example: signatures "a", "b" (sugar), "c" give a -> 0 and c ->
   * 1. If signatures repeat, toMap keeps the last index.
   */
  lazy val mapSignatureToId = sortedInstructions.filterNot(instruction ⇒ shouldBeIgnored(instruction.options))
    .map(_.syntax.signature).zipWithIndex.toMap

  /**
   * Inverts mapSignatureToId with boxed Integer keys for Java callers. Since the ids are distinct
   * positions, no entry is lost.
   */
  lazy val mapIdToSignatureForJava: java.util.Map[Integer, String] =
    mapSignatureToId.map(entry ⇒ (Integer.valueOf(entry._2), entry._1)).asJava

  /**
   * The operand types' symbols are operand names that match keys used in the relocation maps
   * above: 'off as in immediate24, 'imm as in immediate32, 'immDma and 'shift.
   */
  val s12 = new DataType.Immediate.S12('off)
  val s24 = new DataType.Immediate.S24('off)
  val s27 = new DataType.Immediate.S27('off)
  val s28 = new DataType.Immediate.S28('off)

  val u32 = new DataType.Immediate.U32('imm)

  val s24imm = new DataType.Immediate.S24('imm)
  val s27imm = new DataType.Immediate.S27('imm)
  val s28imm = new DataType.Immediate.S28('imm)

  val immDma = new DataType.Immediate.U8('immDma)

  val s8 = new DataType.Immediate.S8('imm)

  /**
   * -??? pairs these with immediate24Pc, immediate28PcOpcode8 and immediate27Pc. The immediate
   * classes used are S8, S11 and S12.
   */
  val s24Pc = new DataType.Immediate.S8('imm)
  val s27Pc = new DataType.Immediate.S11('imm)
  val s28Pc = new DataType.Immediate.S12('imm)

  val s16 = new DataType.Immediate.S16('imm)
  val s17 = new DataType.Immediate.S17('imm)
  val thr = new DataType.Immediate.U5('thr)

  val pc24 = new DataType.PcSpec.PC24('off)
  val pc28 = new DataType.PcSpec.PC28('off)

  val s11 = new DataType.Immediate.S11('s11)
  val shift = new DataType.Immediate.U5('shift)
  /**
   * ra and raWr differ only in the first constructor argument, true and false. raNz uses the R32NZ
   * type for the same 'ra name.
   */
  val ra = new DataType.WorkRegister.R32(true, 'ra)
  val raWr = new DataType.WorkRegister.R32(false, 'ra)
  val raNz = new DataType.WorkRegister.R32NZ(true, 'ra)
  val rb = new DataType.WorkRegister.R32(false, 'rb)
  val rc = new DataType.WorkRegister.R32(false, 'rc)

  val db = new DataType.WorkRegister.R64(false, 'db)
  val dc = new DataType.WorkRegister.R64(false, 'dc)

  val dbe = new DataType.WorkRegister.R32(false, 'dbe)
  val dbo = new DataType.WorkRegister.R32(false, 'dbo)
  val dce = new DataType.WorkRegister.R32(false, 'dce)
  val dco = new DataType.WorkRegister.R32(false, 'dco)

  /**
   * Names the same 'ra variable with type K32, which goes with raCstEnabled binding ra at bits
   * 34..38.
   */
  val raCst = new DataType.WorkRegister.K32('ra)
  val sa = new DataType.WorkRegister.SR32(true, 'sa)
  val sb = new DataType.WorkRegister.SR32(false, 'sb)
  val sc = new DataType.WorkRegister.SR32(false, 'sc)

  /**
   * The 'endian symbol matches the variable bound by the endianess builder.
   */
  val endian = new DataType.Endianess('endian)

  /**
   * Each subOpCode value constrains the 4-bit field starting at bit 28 through sub. For example,
   * subOpCode1011 requires bits 28..31 = 11 and contributes 11 << 28.
   */
  val subOpCode0000 = subOpCode('_0, '_0, '_0, '_0)
  val subOpCode0001 = subOpCode('_0, '_0, '_0, '_1)
  val subOpCode0010 = subOpCode('_0, '_0, '_1, '_0)
  val subOpCode0011 = subOpCode('_0, '_0, '_1, '_1)
  val subOpCode0100 = subOpCode('_0, '_1, '_0, '_0)
  val subOpCode0101 = subOpCode('_0, '_1, '_0, '_1)
  val subOpCode0110 = subOpCode('_0, '_1, '_1, '_0)
  val subOpCode0111 = subOpCode('_0, '_1, '_1, '_1)
  val subOpCode1000 = subOpCode('_1, '_0, '_0, '_0)
  val subOpCode1001 = subOpCode('_1, '_0, '_0, '_1)
  val subOpCode1010 = subOpCode('_1, '_0, '_1, '_0)
  val subOpCode1011 = subOpCode('_1, '_0, '_1, '_1)

  // Sub-opcode bit patterns, most significant bit first; "_X" marks a don't-care bit
  val subOpCode1100: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_0"))
  val subOpCode1101: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_1"))
  val subOpCode1110: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_0"))
  val subOpCode1111: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_1"))
  val subOpCode000x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_X"))
  val subOpCode001x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_X"))
  val subOpCode00xx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_X"), Symbol("_X"))
  val subOpCode01xx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_X"), Symbol("_X"))
  val subOpCode10xx: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_0"), Symbol("_X"), Symbol("_X"))
  val subOpCode010x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_X"))
  val subOpCode011x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_1"), Symbol("_X"))
  val subOpCode110x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_X"))
  val subOpCode11x1: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_X"), Symbol("_1"))
  /**
   * Trace for 1x0x: encoding is 8 and mask is 10, so the checker is (bits 28..31 & 10) == 8. Bit
   * 31 must be 1 and bit 29 must be 0, while bits 30 and 28 are free. The contribution is 8 << 28.
   */
  val subOpCode1x0x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_0"), Symbol("_X"))
  val subOpCode111x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_X"))
  val subOpCode1x1x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_1"), Symbol("_X"))
  val subOpCode1xxx: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_X"), Symbol("_X"))
  val subOpCode0xxx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_X"), Symbol("_X"), Symbol("_X"))
  val subOpCodexx0x: InstructionBuilder = subOpCode(Symbol("_X"), Symbol("_X"), Symbol("_0"), Symbol("_X"))
  val subOpCodexx10: InstructionBuilder = subOpCode(Symbol("_X"), Symbol("_X"), Symbol("_1"), Symbol("_0"))

  /**
   * subA values work the same way on the 4-bit field at bit 20, and their names carry the pattern,
   * for example "subA0110".
   */
  val subA0000: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_0"))
  val subA0001: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_1"))
  val subA0010: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_0"))
  val subA0011: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_1"))
  val subA0100: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_0"))
  val subA0101: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_1"))
  val subA0110: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_1"), Symbol("_0"))

  // Sub-instruction builders, one per bit pattern of the four selector bits.
  val subA0111: InstructionBuilder = subA('_0, '_1, '_1, '_1)
  val subA1000: InstructionBuilder = subA('_1, '_0, '_0, '_0)
  val subA1001: InstructionBuilder = subA('_1, '_0, '_0, '_1)
  val subA1010: InstructionBuilder = subA('_1, '_0, '_1, '_0)
  val subA1011: InstructionBuilder = subA('_1, '_0, '_1, '_1)
  val subA1100: InstructionBuilder = subA('_1, '_1, '_0, '_0)
  val subA1101: InstructionBuilder = subA('_1, '_1, '_0, '_1)
  val subA1110: InstructionBuilder = subA('_1, '_1, '_1, '_0)
  val subA1111: InstructionBuilder = subA('_1, '_1, '_1, '_1)
  val subA00xx: InstructionBuilder = subA('_0, '_0, '_X, '_X)
  /**
   * These pass '_x in lower case. sub matches only '_0 and '_1, so it counts as a free bit just
   * like '_X, and the builder name shows "x".
   */
  val subAx000: InstructionBuilder = subA('_x, '_0, '_0, '_0)
  val subAx001: InstructionBuilder = subA('_x, '_0, '_0, '_1)
  val subAx010: InstructionBuilder = subA('_x, '_0, '_1, '_0)
  val subAx011: InstructionBuilder = subA('_x, '_0, '_1, '_1)
  val subAx100: InstructionBuilder = subA('_x, '_1, '_0, '_0)
  val subAx101: InstructionBuilder = subA('_x, '_1, '_0, '_1)
  val subAx110: InstructionBuilder = subA('_x, '_1, '_1, '_0)
  val subAx111: InstructionBuilder = subA('_x, '_1, '_1, '_1)
  val subA01xx: InstructionBuilder = subA('_0, '_1, '_X, '_X)
  val subA11xx: InstructionBuilder = subA('_1, '_1, '_X, '_X)
  val subA1x00: InstructionBuilder = subA('_1, '_X, '_0, '_0)
  val subA1x01: InstructionBuilder = subA('_1, '_X, '_0, '_1)
  val subA1x10: InstructionBuilder = subA('_1, '_X, '_1, '_0)
  val subA1x11: InstructionBuilder = subA('_1, '_X, '_1, '_1)

  /**
   * subB values target the 4-bit field at bit 16.
   */
  val subB0000: InstructionBuilder = subB('_0, '_0, '_0, '_0)
  val subB0001: InstructionBuilder = subB('_0, '_0, '_0, '_1)
  val subB0010: InstructionBuilder = subB('_0, '_0, '_1, '_0)
  val subB0100: InstructionBuilder = subB('_0, '_1, '_0, '_0)
  val subB0101: InstructionBuilder = subB('_0, '_1, '_0, '_1)
  val subB0110: InstructionBuilder = subB('_0, '_1, '_1, '_0)
  val subB0111: InstructionBuilder = subB('_0, '_1, '_1, '_1)
  val subB1000: InstructionBuilder = subB('_1, '_0, '_0, '_0)
  val subB1010: InstructionBuilder = subB('_1, '_0, '_1, '_0)
  val subB1100: InstructionBuilder = subB('_1, '_1, '_0, '_0)
  val subB1101: InstructionBuilder = subB('_1, '_1, '_0, '_1)
  val subB1110: InstructionBuilder = subB('_1, '_1, '_1, '_0)
  val subB1111: InstructionBuilder = subB('_1, '_1, '_1, '_1)

  /**
   * Constant rc fields (bits 39..43) and sub-aux fields (bits 24..27), named like the subA ones.
   */
  val cstRc00000: InstructionBuilder = cstRc('_0, '_0, '_0, '_0, '_0)
  val cstRc00001: InstructionBuilder = cstRc('_0, '_0, '_0, '_0, '_1)
  val cstRc00010: InstructionBuilder = cstRc('_0, '_0, '_0, '_1, '_0)
  val cstRc00011: InstructionBuilder = cstRc('_0, '_0, '_0, '_1, '_1)
  val cstRc00100: InstructionBuilder = cstRc('_0, '_0, '_1, '_0, '_0)
  val cstRc00101: InstructionBuilder = cstRc('_0, '_0, '_1, '_0, '_1)
  val cstRc00110: InstructionBuilder = cstRc('_0, '_0, '_1, '_1, '_0)
  /**
   * subAux targets bits 24..27. Example x01x: encoding 2 and mask 6 give (bits 24..27 & 6) == 2,
   * so bit 25 = 1 and bit 26 = 0. The contribution is 2 << 24.
   */
  val subAuxx00x: InstructionBuilder = subAux('_X, '_0, '_0, '_X)
  val subAuxx01x: InstructionBuilder = subAux('_X, '_0, '_1, '_X)
  val subAuxx10x: InstructionBuilder = subAux('_X, '_1, '_0, '_X)
  val subAuxx11x: InstructionBuilder = subAux('_X, '_1, '_1, '_X)

  import java.lang.{ String => JString }
  import scala.collection.immutable.{List, Map}

  /**
   * The 'pc operand that the jump helpers append to a syntax's refData. targetPc packs it under
   * the key "pc".
   */
  val pc: PcSpec.PC16 = new PcSpec.PC16('pc)

  /**
   * Register argument passed to syntax builders for the no-destination variants.
   */
  val zero: ConstantRegister.ZeroRegister.type = ConstantRegister.ZeroRegister

  /**
   * lsb16 covers bits 0..15 with no shift. Here every bit is '_0 or '_1, so the mask is 0xFFFF and
   * the checker requires the low 16 bits to equal 2 exactly.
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

  val lsb16_0000000000000110: InstructionBuilder =
    lsb16(
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_0, '_0, '_0,
      '_0, '_1, '_1, '_0)

  /**
   * The by-name default is evaluated only when the keyword has no entry.
   */
  def getInstructionsCalledOrElse(keyword: JString, value: => List[Instruction]): List[Instruction] =
    instructions.getOrElse(keyword, value)

  /**
   * The keyword is the text before the first ':', or the whole signature if it has none. Returns
   * the first instruction under that keyword whose full signature is equal, or None.
   */
  def getInstructionSignedAs(signature: JString): Option[Instruction] = {
    val keyword = signature.split(":").head

    getInstructionsCalledOrElse(keyword, List.empty)
      .find(_.syntax.signature == signature)
  }

  /**
   * True when at least one option is SyntacticSugar. An empty option list makes forall true, so
   * such an instruction is kept.
   */
  private def shouldBeIgnored(annotations: List[InstructionOption]): Boolean = {
    import InstructionOption.SyntacticSugar

    annotations
      .forall {
        case SyntacticSugar => false
        case _ => true
      }
      .unary_!
  }

  private def opCode0To6(opCode: Long): InstructionBuilder = {
    // The builder name is "opCode" followed by the number, for example "opCode3". The static
    // encoding places the value at bit 44 with no masking, so values above 15 would spill past the
    // field.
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
      InstructionEncoding(opCode << 44),
      Map()
    )
  }

  // '_0 and '_1 are fixed bits, any other symbol is a bit left free by the mask
  private def sub(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol, shift: Int, suffix: String): InstructionBuilder = {
    // Gives the readable pattern that ends up in the builder name.
    def str(b: Symbol): JString =
      b match {
        case '_0 => "0"
        case '_1 => "1"
        case _ => "x"
      }

    // Concatenated from b3 down to b0, so the string reads most significant bit first.
    val string =
      str(b3) +
      str(b2) +
      str(b1) +
      str(b0)

    // Free bits encode as 0, so the static encoding never sets a free bit.
    def enc(b: Symbol): Long =
      b match {
        case '_0 => 0
        case '_1 => 1
        case _ => 0
      }

    // Example 0110: 0 | 1 << 1 | 1 << 2 | 0 << 3 = 6.
    val encoding: Long =
      enc(b0) |
      (enc(b1) << 1) |
      (enc(b2) << 2) |
      (enc(b3) << 3)

    // Fixed bits contribute 1 to the mask, so the checker compares only them.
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

    // Name is "sub" + suffix + pattern, for example "subA0110". The checker is (field & mask) ==
    // encoding, and the encoding is shifted to the field's start bit.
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
      InstructionEncoding(encoding << shift),
      Map()
    )
  }

  /**
   * 16-bit version of sub, applied to bits 0..15. The encoding is used unshifted because the field
   * starts at bit 0.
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
      InstructionEncoding(encoding),
      Map()
    )
  }

  /**
   * 5-bit version of sub on bits 39..43, the rc field. It pins the destination field to a constant
   * register index. Example 00101: encoding 5, mask 31, checker bits 39..43 == 5, and contribution
   * 5 << 39.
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
      InstructionEncoding(encoding << 39),
      Map()
    )
  }

  /**
   * Field start bits: subOpCode 28, subAux 24, subA 20 and subB 16, each four bits wide. subAux
   * shares bits 24..27 with the condition fields.
   */
  private def subOpCode(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 28, "OpCode")

  private def subAux(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 24, "Aux")

  private def subA(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 20, "A")

  private def subB(b3: Symbol, b2: Symbol, b1: Symbol, b0: Symbol): InstructionBuilder =
    sub(b3, b2, b1, b0, 16, "B")

  // Behavior
  import BehaviorFactory.{eval, ifThen, jump, set}

  /**
   * Registers one instruction from a syntax, encoding and behavior list. The register half of the
   * behavior pair is ignored, and the given evaluator and options go straight to register.
   */
  def ->(
    syntax: Syntax,
    encoding: Encoding,
    behavior: (List[Behavior.BehaviorItem], Option[DataType.Register]),
    docsection: JString,
    jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator,
    options: List[InstructionOption]
  ): Unit = {
    import Behavior._

    // Plain operations pass through. An xset item has no meaning without a condition family, so it
    // raises IllegalArgumentException.
    def getOperationOrThrow(item: BehaviorItem): AsmBehaviorDag.Operation =
      item match {
        case AnOperation(operation) => operation
        case AnXset(_, _, _) => throw new IllegalArgumentException("unexpected xset in '->' definition")
      }

    register(
      syntax,
      encoding,
      behavior._1 match {
        // An empty behavior list registers OpNop, and a non-empty one becomes a Sequence in list
        // order.
        case Nil => AsmBehaviorDag.OpNop
        case nonEmptyList => AsmBehaviorDag.Sequence(nonEmptyList.map(getOperationOrThrow))
      },
      docsection,
      jumpOrCallInstanceEvaluator,
      options
    )
  }

  /**
   * Unwraps an xset whose operand is an operation, handing its updated flags and operation to
   * lambda. Operand and lambda operands throw. -??? rewrites lambda operands into operation
   * operands before calling the helpers that use this.
   */
  private def getOperationOrElse(item: Behavior.BehaviorItem, lambda: (List[AsmBehaviorDag.OperandStatusFlag], AsmBehaviorDag.Operation) => AsmBehaviorDag.Operation): AsmBehaviorDag.Operation =
    item match {
      case Behavior.AnOperation(operation) => operation
      case Behavior.AnXset(_, updatedFlags, operation) =>
        operation match {
          case _: Behavior.AnXSetOperandOperand => throw new IllegalArgumentException("unexpected operand for 'xset' in '-??' behavior!")
          case Behavior.AnXSetOperationOperand(x) => lambda(updatedFlags, x)
          case _: Behavior.AnXSetLambdaOperand => throw new IllegalArgumentException("unexpected lambda expression for 'xset' in '-??' behavior!")
        }
    }

  /**
   * Destination plus conditional jump. The pc operand and targetPc encoder are appended, and the
   * evaluator is ConditionalJumpEvaluator, which makes generateOptions add Jump.
   */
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
        // pc goes after the operands the syntax builder produced.
        val baseSyntax = syntaxExtension(syntaxBuilder(destinationRegister, ccSyntax))

        baseSyntax.copy(
          refData = baseSyntax.refData.:+(pc)
        )
      },
      {
        // targetPc goes last among the encoders, matching pc's place in the syntax.
        val baseEncoding = encodingBuilder(destinationEncoding, ccEncoding)

        baseEncoding.copy(
          encoders = baseEncoding.encoders.:+(targetPc)
        )
      },
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation, { operation =>
            (
              set(destinationRegister, resultExtension(operation)) andThen
                ifThen(
                  condition = ccSyntax,
                  operand = operation,
                  thenDo = jump(pc)
                )
            ) andThen
              // Runs after the store and the conditional jump, so flags are saved from the same
              // operation result that eval bound.
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          })
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator,
      options
    )
  }

  /**
   * Boolean form: no pc or jump. The destination receives the extended 1 when the condition holds
   * on the result and the extended 0 otherwise.
   */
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
          eval(operation, { operation =>
            // Both branches pass through resultExtension, so the .s and .u variants extend the
            // constant the same way as a computed result.
            BehaviorFactory.ifThenElse(
              condition = ccSyntax,
              operand = operation,
              thenDo = set(destinationRegister, resultExtension(1)),
              otherwise = set(destinationRegister, resultExtension(0))
            ) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          })
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }

  /**
   * Plain form: stores the extended result and saves flags, with no condition evaluated. The
   * condition category is still passed to syntaxBuilder.
   */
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
        val baseSyntax = syntaxExtension(syntaxBuilder(destinationRegister, ccSyntax))

        // diff removes one occurrence of the false category from refData, so it does not appear as
        // an operand. With false, it stays in the syntax.
        if (canRemoveFalseCcInSyntax)
          baseSyntax.copy(
            refData = baseSyntax.refData.diff(List(ccSyntax))
          )
        else
          baseSyntax
      },
      encodingBuilder(destinationEncoding, ccEncoding),
      AsmBehaviorDag.Sequence(behaviorItems
        .map(getOperationOrElse(_, (flags: List[AsmBehaviorDag.OperandStatusFlag], operation: AsmBehaviorDag.Operation) =>
          eval(operation, { operation =>
            set(destinationRegister, resultExtension(operation)) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          })
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.FalseEvaluator,
      options
    )
  }

  /**
   * Jump form without a destination. The syntax is built with the zero register, and the result is
   * used only by the condition test.
   */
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
        // pc is appended after the operands built for the zero register.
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
          eval(operation, { operation =>
            ifThen(
              condition = ccSyntax,
              operand = operation,
              thenDo = jump(pc)
            ) andThen
              AsmBehaviorDag.OpSaveStatusFlagsAfter(flags, operation)
          })
        ))
      ),
      docsection,
      InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator,
      options
    )
  }

  /**
   * Boolean form without a destination. Nothing is stored or jumped to; each item only saves its
   * status flags after its operation.
   */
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

    // No eval wrapper is needed because no result is consumed, and the operation itself is passed
    // to OpSaveStatusFlagsAfter.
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

  /**
   * Plain form without a destination. The behavior is the same as the boolean one, only flag
   * saving, but the false category can be dropped from the syntax.
   */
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
        val baseSyntax = syntaxBuilder(zero, ccSyntax)

        if (canRemoveFalseCcInSyntax)
          baseSyntax.copy(
            refData = baseSyntax.refData.diff(List(ccSyntax))
          )
        else
          baseSyntax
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

  /**
   * Appends ".s" or ".u" to the keyword, for example "foo" becomes "foo.s". These variants
   * register under a different keyword from the rc form.
   */
  private def syntaxSignedExtend(syntax: Syntax): Syntax =
    syntax.copy(s"${syntax.keyword}.s")

  private def syntaxUnsignedExtend(syntax: Syntax): Syntax =
    syntax.copy(s"${syntax.keyword}.u")

  /**
   * Delegates to sext and uext from the imported behavior factory, always with 8 as the first
   * argument.
   */
  private def behaviorSignedExtend(operand: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    sext(8, operand)

  private def behaviorUnsignedExtend(operand: AsmBehaviorDag.Operand): AsmBehaviorDag.Operand =
    uext(8, operand)

  /**
   * Condition syntaxes and encodings of a condition family:
   * (jump syntax, boolean syntax, jump encoding, boolean encoding, false condition encoding)
   */
  private def extractConditionSyntaxAndEncodings(condition: ConditionId): (ConditionCategory, ConditionCategory, InstructionBuilder, InstructionBuilder, InstructionBuilder) = {
    // Returns (branch category, boolean category, branch builder, boolean builder, false builder).
    // For example, Add gives nzAddCc with nzAddCondition for branches, addSetCc with
    // addSetCondition for the boolean form, and falseCondition5 for the plain form.
    condition match {
      case ConditionId.Log => (nzLogCc, logSetCc, nzLogicalCondition, logicalSetCondition, falseCondition4)
      case ConditionId.Add => (nzAddCc, addSetCc, nzAddCondition, addSetCondition, falseCondition5)
      case ConditionId.Sub => (nzSubCc, subSetCc, nzSubCondition, subSetCondition, falseCondition5)
      case ConditionId.ExtSub => (nzSubBoolCc, subBoolSetCc, nzSubBoolCondition, subBoolSetCondition, falseCondition6)
      case ConditionId.Shift => (nzShiftCc, shiftSetCc, nzShiftCondition, shiftSetCondition, falseConditionShift5)
      case ConditionId.ImmShift => (immNzShiftCc, shiftSetCc, immNzShiftCondition, shiftSetCondition, falseConditionShift5)
      case ConditionId.Count => (nzCountCc, countSetCc, nzCountCondition, countSetCondition, falseCondition4)
      case ConditionId.Mul => (nzMulCc, logSetCc, nzMulCondition, logicalSetCondition, falseCondition4)
      // Div and Time return noCc and noCondition for the boolean slot, which makes -?? and -???
      // skip the boolean variants.
      case ConditionId.Div => (nzDivCc, noCc, nzDivCondition, noCondition, falseCondition4)
      // Time branches use the trueCc category, while their encoded condition is checked by
      // nzBootCondition.
      case ConditionId.Time => (trueCc, noCc, nzBootCondition, noCondition, falseCondition4)
    }
  }

  /**
   * Destination register variants (register, behavior extension, syntax extension, encoding)
   * and the encoding used when there is no destination.
   */
  private def extractInstructionVariants(opcode: OpcodeHint, sign: SignHint): (List[(Register, AsmBehaviorDag.Operand => AsmBehaviorDag.Operand, Syntax => Syntax, InstructionBuilder)], InstructionBuilder) = {
    // Tuples of (destination register, result extension, syntax extension, destination encoding).
    val destinationVariants = mutable.MutableList.empty[(Register, AsmBehaviorDag.Operand => AsmBehaviorDag.Operand, Syntax => Syntax, InstructionBuilder)]
    // OPCX uses the split field builders, with the 64-bit choice at bit 46 and none at 44..45.
    // OPC8 uses the contiguous 39..43 field, with the 64-bit choice at bit 44 and none at 42..43.
    val (simpleRegisterEncoding, signedExtendedRegisterEncoding, unsignedExtendedRegisterEncoding, noDestinationEncoding) = opcode match {
      case OpcodeHint.OPCX => (rcXNotExtendedEnabled, rcXSignedExtendedEnabled, rcXUnsignedExtendedEnabled, rcXDisabled)
      case OpcodeHint.OPC8 => (rcNotExtendedEnabled, rcSignedExtendedEnabled, rcUnsignedExtendedEnabled, rcDisabled)
    }
    // The 32-bit rc variant comes first and is present for every sign hint, with identity
    // extensions.
    destinationVariants += ((rc, (x: AsmBehaviorDag.Operand) => identity(x), (x: Syntax) => identity(x), simpleRegisterEncoding))
    // Both adds signed then unsigned dc variants, for three destination variants in total. Signed
    // or Unsigned add one, for two.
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

  /**
   * Expands one declaration into branch, boolean and plain forms for each destination variant plus
   * the no-destination form. With SignHint.Both and a family that has a boolean form, this
   * registers 3 + 1 + 3 + 1 + 3 + 1 = 12 instructions; Div and Time give 8.
   */
  def -??(opcode: OpcodeHint, condition: ConditionId, sign: SignHint = SignHint.Both)
         (syntax: (Register, ConditionCategory) => Syntax,
          encoding: (InstructionBuilder, InstructionBuilder) => Encoding,
          behavior: (List[Behavior.BehaviorItem], Option[Register]),
          docsection: String,
          options: List[InstructionOption] = Nil): Unit = {
    // An xset register is required. Without one, IllegalArgumentException is raised before
    // anything is registered.
    behavior._2 match {
      case None => throw new IllegalArgumentException("no xset defined in '-??' behavior!")
      case Some(_) =>
        val behaviorItems = behavior._1
        // Always true here, so the plain forms drop falseCc from their syntax. -??? sets this per
        // operand hint instead.
        val canRemoveFalseCcInSyntax = true
        val (ccSyntax, ccBoolSyntax, ccEncoding, ccBoolEncoding, falseCcEncoding) = extractConditionSyntaxAndEncodings(condition)
        val (destinationVariants, noDestinationEncoding) = extractInstructionVariants(opcode, sign)

        // Branch forms are registered first, so under a shared keyword they come before the
        // boolean and plain forms.
        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              ccSyntax, ccEncoding, syntax, encoding, behaviorItems, docsection, options)
        }
        // The no-destination branch form takes its destination encoding from rcDisabled or
        // rcXDisabled.
        registerInstructionWithJumpAndNoDestination(noDestinationEncoding, ccSyntax, ccEncoding, syntax,
          encoding, behaviorItems, docsection, options)

        // Boolean forms are registered only for families whose boolean category is not noCc.
        if (ccBoolSyntax != noCc) {
          destinationVariants.foreach {
            case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
              registerInstructionWithBoolAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
                ccBoolSyntax, ccBoolEncoding, syntax, encoding, behaviorItems, docsection, options)
          }
          registerInstructionWithBoolAndNoDestination(noDestinationEncoding, ccBoolSyntax, ccBoolEncoding, syntax,
            encoding, behaviorItems, docsection, options)
        }

        // Plain forms use falseCc with the family's false builder, which takes the one condition
        // code the nz branch builder excluded.
        destinationVariants.foreach {
          case (reg, behaviorExtension, syntaxExtension, regEncoding) =>
            registerInstructionWithNoJumpAndDestination(reg, behaviorExtension, syntaxExtension, regEncoding,
              falseCc, falseCcEncoding, syntax, encoding, behaviorItems, canRemoveFalseCcInSyntax, docsection, options)
        }
        registerInstructionWithNoJumpAndNoDestination(noDestinationEncoding, falseCc, falseCcEncoding, syntax,
          encoding, behaviorItems, canRemoveFalseCcInSyntax, docsection, options)
    }
  }

  /**
   * Same expansion as -??, but with a second operand that is either rb or an immediate. The
   * immediate's type and relocation depend on the form and on whether there is a destination.
   */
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
        // Binds the chosen second-operand type into a syntax builder that -?? style helpers can
        // call with only (register, category).
        val preciseSyntax = (dataType: DataType) =>
          (r: Register, cc: ConditionCategory) => syntax(r, dataType, cc)
        // the second operand encoding, if any, is appended to the base encoders
        val preciseEncoding = (op2: Option[InstructionBuilder]) =>
          (dest: InstructionBuilder, cc: InstructionBuilder) => {
            // Option ++ adds no encoder for the rb case (None) and one relocation builder for
            // immediates.
            val base = encoding(dest, cc)
            base.copy(base.encoders ++ op2)
          }
        // lambda xset operands are applied to the second operand
        val preciseBehavior = (op2: AsmBehaviorDag.Operand) =>
          // Applies each lambda xset operand to the second operand and rewraps the result as an
          // operation operand. Without this, getOperationOrElse would reject the lambda form.
          behaviorItems.map {
            case xset @ AnXset(_, _, lambdaOperand: Behavior.AnXSetLambdaOperand) =>
              xset.copy(operand = new Behavior.AnXSetOperationOperand(
                new AsmBehaviorDag.Sequence(List[AsmBehaviorDag.Operand](lambdaOperand.lambda(op2)))))
            case item => item
          }

        val (ccSyntax, ccBoolSyntax, ccEncoding, ccBoolEncoding, falseCcEncoding) = extractConditionSyntaxAndEncodings(condition)
        val (destinationVariants, noDestinationEncoding) = extractInstructionVariants(opcode, sign)

        // Register case shared by all four form choices: type rb, no extra encoder, and rb as the
        // behavior operand.
        val op2RegisterPackage: (DataType, Option[InstructionBuilder], AsmBehaviorDag.OperandTerminal) =
          (rb, None, registerToOperandRegister(rb))

        // Immediates for no-destination forms: branches use s27Pc/immediate27Pc (OPCX) or
        // s28Pc/immediate28PcOpcode8 (OPC8), and boolean and plain forms use s27imm or s28imm.
        val (extendedImmediateSyntax, extendedImmediateEncoding, extendedImmediateSetSyntax, extendedImmediateSetEncoding) = opcode match {
          case OpcodeHint.OPCX => (s27Pc, immediate27Pc, s27imm, immediate27imm)
          case OpcodeHint.OPC8 => (s28Pc, immediate28PcOpcode8, s28imm, immediate28imm)
        }

        // Immediate forms keep falseCc in their syntax, while register forms drop it as -?? does.
        val canRemoveFalseCcInSyntax = opHint match {
          case OperandHint.Imm => false
          case OperandHint.Reg => true
        }

        // Branch with destination: immediates use s24Pc and immediate24Pc.
        val (op2WithDestinationSyntax, op2WithDestinationEncoding, op2WithDestinationBehavior) = opHint match {
          case OperandHint.Imm => (s24Pc, Some(immediate24Pc), immediate2OperandImmediate(s24Pc))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Branch without destination: immediates use the extended types chosen above.
        val (op2WithoutDestinationSyntax, op2WithoutDestinationEncoding, op2WithoutDestinationBehavior) = opHint match {
          case OperandHint.Imm => (extendedImmediateSyntax, Some(extendedImmediateEncoding), immediate2OperandImmediate(extendedImmediateSyntax))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Boolean and plain forms with destination: immediates use s24imm and immediate24imm.
        val (op2WithDestinationNoJumpSyntax, op2WithDestinationNoJumpEncoding, op2WithDestinationNoJumpBehavior) = opHint match {
          case OperandHint.Imm => (s24imm, Some(immediate24imm), immediate2OperandImmediate(s24imm))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Boolean and plain forms without destination: immediates use s27imm or s28imm.
        val (op2WithoutDestinationNoJumpSyntax, op2WithoutDestinationNoJumpEncoding, op2WithoutDestinationNoJumpBehavior) = opHint match {
          case OperandHint.Imm => (extendedImmediateSetSyntax, Some(extendedImmediateSetEncoding), immediate2OperandImmediate(extendedImmediateSetSyntax))
          case OperandHint.Reg => op2RegisterPackage
        }

        // Registration order and counts match -??, with preciseBehavior applied per form so each
        // form gets its own second operand in the xset.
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

  /**
   * Options are expanded from the evaluator before the Instruction is built. The instruction is
   * appended to its keyword's list, and a new list is started when the keyword is absent.
   * Duplicates are not checked.
   */
  def register(syntax: Syntax, encoding: Encoding, behavior: AsmBehaviorDag.Statement, docsection: String,
               jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator, options: List[InstructionOption]): Unit = {
    val expandedOptions = generateOptions(jumpOrCallInstanceEvaluator, options)
    // Reassigning the key replaces the previous list with a copy that has the new instruction at
    // its end.
    instructions += syntax.keyword -> (instructions.getOrElse(syntax.keyword, List.empty) :+
      new Instruction(syntax, encoding, behavior, docsection, jumpOrCallInstanceEvaluator, expandedOptions))
  }

  /**
   * Prints one summary line per instruction to standard output, in the map's iteration order.
   */
  def summarize(): Unit = {
    instructions.foreach(i => i._2.foreach(instruction => println(instruction.toSummary)))
  }

  /**
   * Collects the errors reported by every registered instruction. An empty list means none were
   * reported.
   */
  override def assertIsValid(): List[InstructionDefinitionError] = {
    instructions.flatMap(eachInstruction => eachInstruction._2.flatMap(_.assertIsValid)).toList
  }

  /**
   * FalseEvaluator adds nothing. TrueEvaluator and ConditionalJumpEvaluator add Jump, and
   * JumpAsCallEvaluator adds Call.
   */
  private def generateOptions(jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator,
                              options: List[InstructionOption]): List[InstructionOption] = {
    val list = jumpOrCallInstanceEvaluator match {
      case InstructionOptionRuntimeEvaluator.FalseEvaluator => List.empty
      case InstructionOptionRuntimeEvaluator.TrueEvaluator => List(InstructionOption.Jump)
      case InstructionOptionRuntimeEvaluator.ConditionalJumpEvaluator => List(InstructionOption.Jump)
      case InstructionOptionRuntimeEvaluator.JumpAsCallEvaluator => List(InstructionOption.Call)
    }
    // Added options go after the caller's, for example List(SyntacticSugar) with
    // ConditionalJumpEvaluator becomes List(SyntacticSugar, Jump).
    options ++ list
  }

}
