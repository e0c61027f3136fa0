package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.{ExtendedInstructionSet, SyntacticSugars}
import com.ralvinix.asm.is.util.AsmRelocation.AsmRelocationType._
import com.ralvinix.asm.is.util.Behavior._
import com.ralvinix.asm.is.util.InstructionChecker._

import scala.collection.mutable

/**
  * Base methods and fields required while building an InstructionSet object.
  * Contains helper objects to factorize the declaration of instructions in the
  * InstructionSet.
  */
abstract private[is] class InstructionSetBase extends HasValidationAssertion {

  /** Define a map between instruction mnemonic and instruction objects. */
  private[is] val instructions: mutable.Map[String, List[Instruction]] = mutable.Map()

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
   * The checker is the constant False rather than the True used by unconstrained builders, and no
   * variable is mapped.
   */
  protected val noCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "noCondition",
    checker = InstructionChecker.False,
    staticEncoding = InstructionEncoding(0L),
    variables = Map.empty
  )

  /**
   * Nibble test over bits 24..27: below 6, above 11, or (v & 14) == 8, which holds for 8 and 9.
   * Accepted codes are 0..5, 8, 9 and 12..15.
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

  /**
   * Same range as countCondition with 0 removed: 1..5, 8, 9 and 12..15.
   */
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
   * Requires bit 25 set and bits 26, 27 different. In the nibble 24..27 this gives exactly 6, 7,
   * 10 and 11, the four codes the count check excludes. logicalSetCondition and shiftSetCondition
   * use the same predicate.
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
   * cc is five bits wide. Bits 0..3 go to encoding bits 24..27 and bit 4 goes to bit 29. With bit
   * 29 clear the low nibble follows countCondition. With it set, only nibbles 8, 9, 14 and 15
   * pass, i.e. cc 24, 25, 30 and 31.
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
   * The final clause rejects only the all-zero code (bit 29 clear and low nibble 0). Every other
   * code accepted by immShiftCondition still passes.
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
   * Differs from immShiftCondition only when bit 29 is set. The bound here is 11 instead of 13, so
   * nibbles 8, 9 and 12..15 pass (cc 24, 25 and 28..31).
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
   * As with immNzShiftCondition, the final clause removes only cc = 0 from what shiftCondition
   * accepts.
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

  protected val shiftSetCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "shiftSetCondition",
    checker = LogicalAnd(
      Equal(BitwiseXor(BitSelection(26, 1), BitSelection(27, 1)), ImmediateValue(1L)),
      Equal(BitSelection(25, 1), ImmediateValue(1L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * Reads the five contiguous bits 24..28 as one value. (v & 30) == 8 holds only for 8 and 9, so
   * the accepted codes are 0..5, 8, 9 and 12..31. Only 6, 7, 10 and 11 are excluded. subCondition
   * uses the identical predicate.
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
   * Same five-bit range as addCondition with 0 removed. nzSubCondition is identical.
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
   * Same set test as countSetCondition, plus bit 28 clear. Of the five-bit codes only 6, 7, 10 and
   * 11 pass, the complement of addCondition within 0..15. subSetCondition is identical.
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
   * cc has six bits here, with bit 5 at encoding bit 30. This checker requires bit 30 clear, so
   * the accepted codes equal those of subCondition.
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
   * Bit 30 must be clear, so the second clause reduces to the low five bits being non-zero.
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
   * Two forms share this builder. With cc bit 5 (encoding bit 30) set, any non-zero low five bits
   * pass. With it clear, only the set codes 6, 7, 10 and 11 with bit 28 clear pass. Example: cc =
   * 32 (bit 5 alone) fails the second clause and is rejected.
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
   * The range test reads only bits 24..27, while cc maps five bits onto 24..28. Bit 28 is not
   * constrained by this checker.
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

  /**
   * The non-zero test reads five bits but the range test reads four. Example: cc = 16 passes,
   * because its nibble 0 is in range and the five-bit value is non-zero.
   */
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
   * Same checker as mulCondition, but cc is only four bits wide, mapped to 24..27.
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
   * Accepts 0, 1 and 12..15. Unlike the count checks there is no 8/9 clause.
   */
  protected val divCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "divCondition",
    checker = LogicalOr(
      LessThan(BitSelection(24, 4), ImmediateValue(2L)),
      GreaterThan(BitSelection(24, 4), ImmediateValue(11L))),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 3) -> (24 to 27)))
  )

  /**
   * Same as divCondition without 0: 1 and 12..15.
   */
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
   * Two-bit cc at bits 24..25. Only 0 passes; acquireCondition accepts exactly the other three
   * values.
   */
  protected val releaseCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "releaseCondition",
    checker = Equal(BitSelection(24, 2), ImmediateValue(0L)),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 1) -> (24 to 25)))
  )

  /**
   * Accepts cc 1, 2 and 3, the complement of releaseCondition.
   */
  protected val acquireCondition: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "acquireCondition",
    checker = NotEqual(BitSelection(24, 2), ImmediateValue(0L)),
    staticEncoding = InstructionEncoding(0L),
    variables = Map("cc" -> List((0 to 1) -> (24 to 25)))
  )

  /**
   * One-bit endian operand placed at encoding bit 27. Both values pass because the checker is
   * True.
   */
  protected val endianess: InstructionBuilder = InstructionBuilder.withoutReferenceVariable(
    name = "endianess",
    checker = True,
    staticEncoding = InstructionEncoding(0L),
    variables = Map("endian" -> List((0 to 0) -> (27 to 27)))
  )

  /**
   * For reference-variable builders, each map key is an operand name bound to the relocation kind
   * that fills its bits. No checker constraint applies.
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
   * Same operand name and relocation as immediate24; only the builder name differs.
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

  /**
   * Same operand name and relocation as immediate28; only the builder name differs.
   */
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
   * These shortcuts only alias the Behavior objects so instruction declarations can refer to them
   * briefly.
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
    // Built once, on first access. Instructions registered into this map after that point are not
    // reflected in the cached set.
    val sugars = SyntacticSugars.syntacticSugars
    val set: ExtendedInstructionSet = new ExtendedInstructionSet
    // Base entries are copied in first. Sugars are then appended behind them, so for a shared
    // keyword the base instructions stay at the front of the list.
    set.instructions ++= instructions
    // The outer key is ignored. Each sugar is filed under its own syntax keyword, which may differ
    // from the key it was grouped under.
    for((_, ins) <- sugars) {
      for(i <- ins) {
        // getOrElse starts a new list for keywords that have no base instruction, and :+ keeps
        // earlier entries for keywords that do. Duplicates are not filtered out.
        set.instructions += (
          i.syntax.keyword ->
            (set.instructions
              .getOrElse(i.syntax.keyword, List.empty[Instruction]) :+ i)
        )
      }
    }
    set
  }

}
