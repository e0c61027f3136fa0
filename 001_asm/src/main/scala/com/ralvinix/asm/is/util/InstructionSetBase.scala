package com.ralvinix.asm.is.util

import  scala.collection.mutable
import  com.ralvinix.asm.is.util.DataType._
import  com.ralvinix.asm.is.util.InstructionChecker._
import  com.ralvinix.asm.is.util.AsmConditionClass._

abstract private[is] class InstructionSetBase extends HasValidationAssertion {

  /**
   * Each name maps to a list, so one name can hold several instruction entries.
   */
  private[is] val instructions = mutable.Map[String, List[Instruction]]()

  protected val zero   = DataType.ConstantRegister.ZeroRegister
  protected val id     = DataType.ConstantRegister.IdRegister

  /* -------------------- Condition categories -------------------- */
  protected val addCc         = DataType.ConditionCategory(AsmConditionClass.AddCondition)
  protected val nzAddCc       = DataType.ConditionCategory(AsmConditionClass.AddNzCondition)
  /**
   * addSetCc, shiftSetCc and countSetCc all use LogSetCondition. subBoolCc and nzSubBoolCc reuse
   * the Sub and SubNz classes, so each pair shares one condition class.
   */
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
  protected val noCc          = DataType.ConditionCategory(AsmConditionClass.NoCondition)

  /* -------------------- OpCodes -------------------- */
  protected val opCode0  = opCode0To6(0)
  protected val opCode1  = opCode0To6(1)
  protected val opCode2  = opCode0To6(2)
  protected val opCode3  = opCode0To6(3)
  protected val opCode4  = opCode0To6(4)
  protected val opCode5  = opCode0To6(5)
  protected val opCode6  = opCode0To6(6)

  /**
   * opCode0Or1, opCode2Or3 and opCode4Or5 read bits 45-47 as a 3-bit value. They also require bits
   * 42-43 not equal to 3, which keeps them apart from opCodeXOrY. The encodings match the tested
   * values: 1L << 46 equals 2L << 45.
   */
  protected val opCode0Or1   = InstructionBuilder.withoutReferenceVariable("opCode0Or1",
    LogicalAnd(Equal(BitSelection(45,3),ImmediateValue(0)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(0L), Map())

  protected val opCode2Or3   = InstructionBuilder.withoutReferenceVariable("opCode2Or3",
    LogicalAnd(Equal(BitSelection(45, 3), ImmediateValue(1)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(1L << 45), Map())

  protected val opCode4Or5   = InstructionBuilder.withoutReferenceVariable("opCode4Or5",
    LogicalAnd(Equal(BitSelection(45, 3), ImmediateValue(2)),
               NotEqual(BitSelection(42,2),ImmediateValue(3))), InstructionEncoding(1L << 46), Map())

  /**
   * Testing four bits at 44 also forces bit 47 clear; 7L << 44 sets bits 44-46.
   */
  protected val opCode7      = InstructionBuilder.withoutReferenceVariable("opCode7",
    Equal(BitSelection(44, 4), ImmediateValue(7)), InstructionEncoding(7L << 44), Map())

  protected val opCode8      = InstructionBuilder.withoutReferenceVariable("opCode8",
    Equal(BitSelection(44, 4), ImmediateValue(8)), InstructionEncoding(8L << 44), Map())

  /**
   * Three bits at 45 equal to 4 means only bit 47 is set among 45-47, and 1L << 47 is 4L << 45.
   * Every opCode8 word (bits 44-47 = 1000) also matches this test.
   */
  protected val opCode8Or9   = InstructionBuilder.withoutReferenceVariable("opCode8Or9",
    Equal(BitSelection(45, 3), ImmediateValue(4)), InstructionEncoding(1L << 47), Map())

  /**
   * Bit 47 clear and bits 44-46 not equal to 7 leave out opCode7 (bits 44-47 = 0111), so the two
   * never match the same word. Bits 42-43 == 3 is the pattern rcDisabled tests, so these words
   * carry no rc field.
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
   * Operand maps pair operand bits with word bits in order, so rc bits 0-4 go to 39-43. Bits 42-43
   * hold rc's top two bits, so rc values 24-31 (0b11xxx) would read as rcDisabled. Bit 44 clear
   * keeps this apart from the extended forms.
   */
  protected val rcNotExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcNotExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(42,2),ImmediateValue(3)),
                 Equal(BitSelection(44,1),ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 4) -> (39 to 43))
    ))

  /**
   * Extended forms store only dc bits 1-4, in 40-43, and dc bit 0 is not encoded. Bit 39, which
   * holds rc bit 0 in the plain form, is a flag here: set in this variant, clear in
   * rcUnsignedExtendedEnabled.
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
   * The X layout splits rc, with bits 0-2 at 39-41 and bits 3-4 at 44-45, and uses bit 46 as the
   * extension flag. For example, rc = 13 (0b01101) puts 101 in 39-41 and 01 in 44-45. Values 24-31
   * would set 44-45 to 3, the rcXDisabled pattern.
   */
  protected val rcXNotExtendedEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXNotExtendedEnabled",
      LogicalAnd(NotEqual(BitSelection(44,2),ImmediateValue(3)),
        Equal(BitSelection(46,1),ImmediateValue(0))),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 2, 39 to 41), (3 to 4, 44 to 45))
      ))

  /**
   * Same dc split as the X rc layout, minus dc bit 0. Bit 46 set selects the extended form, and
   * bit 39 tells this variant from the unsigned one.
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
   * Load forms mark the extended dc form with bit 29 instead of bit 44. Bit 39 then separates the
   * signed and unsigned variants.
   */
  protected val rcNotExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcNotExtendedLoadArg",
      Equal(BitSelection(29,1), ImmediateValue(0)),
      InstructionEncoding(0L), Map(
        "rc" -> List((0 to 4) -> (39 to 43))
    ))

  protected val rcSignedExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcSignedExtendedLoadArg",
      LogicalAnd(Equal(BitSelection(29,1), ImmediateValue(1)),
                 Equal(BitSelection(39, 1), ImmediateValue(1))),
      InstructionEncoding((1L << 39) | (1L << 29)), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  protected val rcUnsignedExtendedLoadArg =
    InstructionBuilder.withoutReferenceVariable("rcUnsignedExtendedLoadArg",
      LogicalAnd(Equal(BitSelection(29,1), ImmediateValue(1)),
                 Equal(BitSelection(39, 1), ImmediateValue(0))),
      InstructionEncoding(1L << 29), Map(
        "dc" -> List((1 to 4) -> (40 to 43))
    ))

  /**
   * Requires bit 28 set together with bits 24-27 all zero.
   */
  protected val safeRegister =
    InstructionBuilder.withoutReferenceVariable("safeRegister",
      LogicalAnd(Equal(BitSelection(28,1), ImmediateValue(1)),
                 Equal(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(1L << 28), Map())

  protected val loadStoreSafeRegister =
    InstructionBuilder.withoutReferenceVariable("loadStoreSafeRegister",
      Equal(BitSelection(28,1), ImmediateValue(1)),
      InstructionEncoding(1L << 28), Map())

  protected val loadStoreUnsafeRegister =
    InstructionBuilder.withoutReferenceVariable("loadStoreUnsafeRegister",
      Equal(BitSelection(28,1), ImmediateValue(0)),
      InstructionEncoding(0), Map())

  /**
   * This is the exact negation of safeRegister by De Morgan, so for any word exactly one of the
   * two matches. Its encoding of 0 leaves bit 28 clear, which satisfies the test.
   */
  protected val unsafeRegister =
    InstructionBuilder.withoutReferenceVariable("unsafeRegister",
      LogicalOr(NotEqual(BitSelection(28,1), ImmediateValue(1)),
        NotEqual(BitSelection(24, 4), ImmediateValue(0))),
      InstructionEncoding(0), Map())

  protected val rcEnabled =
    InstructionBuilder.withoutReferenceVariable("rcEnabled",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map("rc" -> List((0 to 4) -> (39 to 43))))

  protected val rcXEnabled =
    InstructionBuilder.withoutReferenceVariable("rcXEnabled",
      NotEqual(BitSelection(44,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map("rc" -> List((0 to 2, 39 to 41), (3 to 4, 44 to 45))))

  /**
   * This 3L << 42 pattern is the one opCodeXOrY claims, and the one the rc-enabled forms avoid.
   */
  protected val rcDisabled =
    InstructionBuilder.withoutReferenceVariable("rcDisabled",
      Equal(BitSelection(42, 2),ImmediateValue(3)),
      InstructionEncoding(3L << 42), Map())

  protected val rcExists =
    InstructionBuilder.withoutReferenceVariable("rcExists",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  /**
   * Matches when rc is present and the word is either a non-extended load form (bit 29 clear) or
   * has bit 39 clear. rcSExists is the same test with bit 39 set.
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

  protected val rcXDisabled =
    InstructionBuilder.withoutReferenceVariable("rcXDisabled",
      Equal(BitSelection(44, 2),ImmediateValue(3)),
      InstructionEncoding(3L << 44), Map())

  /**
   * With a True condition, dc always occupies 39-43 and has no disabled pattern.
   */
  protected val dcArg =
    InstructionBuilder.withoutReferenceVariable("dcArg",
      True,
      InstructionEncoding(0L), Map(
        "dc" -> List((0 to 4) -> (39 to 43))
      ))

  protected val dcEnabled =
    InstructionBuilder.withoutReferenceVariable("dcEnabled",
      NotEqual(BitSelection(42,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "dc" -> List((0 to 4) -> (39 to 43))
      ))

  /**
   * dcLoad and notDcLoad split on bits 25-26 == 3. The encoding 3L << 25 sets both bits so the
   * word passes its own test.
   */
  protected val dcLoad =
    InstructionBuilder.withoutReferenceVariable("dcLoad",
      Equal(BitSelection(25,2),ImmediateValue(3)),
      InstructionEncoding(3L << 25), Map())

  protected val notDcLoad =
    InstructionBuilder.withoutReferenceVariable("notDcLoad",
      NotEqual(BitSelection(25,2),ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  protected val raAllEnabled =
    InstructionBuilder.withoutReferenceVariable("raAllEnabled",
      True,
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  /**
   * ra's top two bits sit at 37-38, so values 24-31 are excluded here and covered by raCstEnabled
   * instead. raIsZero (24), raIsOne (25) and raIsId (28) all fall in that range; for example, 24L
   * << 34 sets bits 37-38.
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

  protected val raCstEnabled =
    InstructionBuilder.withoutReferenceVariable("raCstEnabled",
      Equal(BitSelection(37, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  /**
   * Places the rb operand in the field used for ra (34-38). rbRaArg does the reverse and places ra
   * in rb's split field.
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

  protected val raIsNotZeroEnabled =
    InstructionBuilder.withoutReferenceVariable("raIsNotZero",
      NotEqual(BitSelection(34, 5), ImmediateValue(24)),
      InstructionEncoding(0L), Map(
        "ra" -> List((0 to 4) -> (34 to 38))
      ))

  protected val raIsZero =
    InstructionBuilder.withoutReferenceVariable("raIsZero",
      Equal(BitSelection(34, 5), ImmediateValue(24)),
      InstructionEncoding(24L << 34), Map())

  protected val raIsOne =
    InstructionBuilder.withoutReferenceVariable("raIsOne",
      Equal(BitSelection(34, 5), ImmediateValue(25)),
      InstructionEncoding(25L << 34), Map())

  protected val raIsId =
    InstructionBuilder.withoutReferenceVariable("raIsId",
      Equal(BitSelection(34, 5), ImmediateValue(28)),
      InstructionEncoding(28L << 34), Map())

  protected val rbOrDbExists =
    InstructionBuilder.withoutReferenceVariable("rbOrDbExists",
      NotEqual(BitSelection(32, 2), ImmediateValue(3)),
      InstructionEncoding(0L), Map())

  /**
   * Runs the same test as rbEnabled but maps no operand, so it only checks that rb is present.
   */
  protected val rbExists =
    InstructionBuilder.withoutReferenceVariable("rbExists",
      LogicalAnd(NotEqual(BitSelection(32, 2), ImmediateValue(3)),
                 Equal(BitSelection(16, 1),ImmediateValue(0))),
      InstructionEncoding(0L), Map())

  /**
   * rb is split, with bits 0-2 at 17-19 and bits 3-4 at 32-33. Bits 32-33 == 3 is the rbDisabled
   * pattern, so the enabled forms cannot carry rb values 24-31. Bit 16 chooses rb (0) or db (1)
   * for the same field.
   */
  protected val rbArg =
    InstructionBuilder.withoutReferenceVariable("rbArg",
      True,
      InstructionEncoding(0L), Map(
        "rb" -> List((0 to 2, 17 to 19), (3 to 4, 32 to 33))
      ))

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

  protected val rbDisabled =
    InstructionBuilder.withoutReferenceVariable("rbDisabled",
      Equal(BitSelection(32, 2), ImmediateValue(3)),
      InstructionEncoding(3L << 32), Map())

  /**
   * These checkers test 4 bits at 24, and falseCondition5 widens that to 5 bits (24-28). The
   * Shift5 and 6 variants also require bit 29 or bit 30 clear. All of them encode 0, so they add
   * no bits to a word.
   */
  protected val falseCondition =
    InstructionBuilder.withoutReferenceVariable("falseCondition",
      Equal(BitSelection(24, 4), ImmediateValue(0)),
      InstructionEncoding(0L), Map())

  protected val falseCondition4 =
    InstructionBuilder.withoutReferenceVariable("falseCondition4",
      Equal(BitSelection(24, 4), ImmediateValue(0)),
      InstructionEncoding(0L), Map())

  protected val falseConditionShift5 =
    InstructionBuilder.withoutReferenceVariable("falseConditionShift5",
      LogicalAnd(Equal(BitSelection(24, 4), ImmediateValue(0)),
                 Equal(BitSelection(29, 1), ImmediateValue(0))),
      InstructionEncoding(0L), Map())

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
   * Accepts cc values 0-5 and 12-15, plus 8 and 9 through (cc & 14) == 8. It rejects 6, 7, 10 and
   * 11. For example, 9 & 14 = 8 passes, while 10 & 14 = 10 fails.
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
   * Accepts the same set as logicalCondition except 0.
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
   * Accepts only 0-5 and 12-15, rejecting 6-11. nzBootCondition also rejects 0.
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



}
