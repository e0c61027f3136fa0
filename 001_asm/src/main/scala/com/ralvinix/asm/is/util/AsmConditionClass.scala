/*
 * Defines the condition-code classes of an instruction set as an enumeratum enumeration, where
 * each class maps numeric condition codes to the AsmCondition values they decode to. Encoding goes
 * the other way through the lazily built encodings map, and available collects every condition a
 * class can express. Many classes are derived from another one, either by adding code 0 for False
 * or by adding extra or shifted codes, so an edit to a base table carries into the classes built
 * from it. asLlvmIdentifier turns each identifier into a second spelling by string rewriting.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util.AsmCondition._
import enumeratum.{Enum, EnumEntry}

/**
 * Each entry supplies an identifier and a decoding table; encodings and available are derived from
 * that table and cached per object on first use.
 */
sealed trait AsmConditionClass extends EnumEntry {
  def identifier: String

  /**
   * Capitalizes the first letter, then replaces every "_cc" wherever it occurs, so "add_nz_cc"
   * becomes "Add_nzCC" and "const_cc_zero" becomes "ConstCC_zero".
   */
  def asLlvmIdentifier: String = identifier.capitalize.replaceAll("_cc", "CC")

  /**
   * Keys are condition codes, and one code may decode to several synonymous conditions, as 0x2
   * does to both Zero and Equal in SubNzCondition; entries that implement this as a def build a
   * new map on every call.
   */
  def decoding: Map[Int, List[AsmCondition]]

  // Codes are visited from highest to lowest, so the lowest code wins for a condition
  lazy val encodings: Map[AsmCondition, Int] =
    // Every condition in a code's list maps back to that code. In ExtSubSetCondition, Zero appears
    // at 0x22 and at 0x6; 0x22 is added first and 0x6 then overwrites it, giving Zero -> 0x6.
    decoding.toList.sortBy(-_._1).flatMap(e => e._2.map((_, e._1))).toMap
  /**
   * A condition absent from this set has no key in encodings either, so encodings(c) for it throws
   * NoSuchElementException.
   */
  lazy val available: Set[AsmCondition] = decoding.values.flatten.toSet
}

object AsmConditionClass extends Enum[AsmConditionClass] {

  /**
   * The list is written by hand, so a new case object must also be added here, or enumeratum
   * lookups such as withName and indexOf will not find it.
   */
  override def values: scala.collection.immutable.IndexedSeq[AsmConditionClass] =
    scala.collection.immutable.IndexedSeq(
      AddCondition,
      AddNzCondition,
      SubCondition,
      SubNzCondition,
      SubSetCondition,
      ExtSubSetCondition,
      LogCondition,
      LogNzCondition,
      LogSetCondition,
      BootCondition,
      DivCondition,
      DivNzCondition,
      MulCondition,
      MulNzCondition,
      ImmShiftCondition,
      ShiftCondition,
      ShiftNzCondition,
      ImmShiftNzCondition,
      CountCondition,
      CountNzCondition,
      ReleaseCondition,
      AcquireCondition,
      IsNullCondition,
      IsPositiveOrNullCondition,
      IsGreaterOrEqualThanUnsignedCondition,
      FalseCondition,
      TrueFalseCondition,
      TrueCondition,
      NoCondition
    )

  /**
   * AddNzCondition's table plus code 0 for False; + on an immutable Map returns a new map and
   * leaves AddNzCondition's table as it was.
   */
  case object AddCondition extends AsmConditionClass {
    override def identifier: String = "add_cc"
    override val decoding: Map[Int, List[AsmCondition]] = AddNzCondition.decoding + (0 -> List(False))
  }

  /**
   * Carry is 0x14 and NotCarry 0x15 here, the reverse of SubNzCondition, so a condition's code
   * must always be taken from the class in use.
   */
  case object AddNzCondition extends AsmConditionClass {
    override def identifier: String = "add_nz_cc"
    override val decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0x8 -> List(PositiveOrNull),
      0x9 -> List(Negative),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative),
      0x12 -> List(Overflow),
      0x13 -> List(NotOverflow),
      0x14 -> List(Carry),
      0x15 -> List(NotCarry),
      0x16 -> List(NotCarry5),
      0x17 -> List(NotCarry6),
      0x18 -> List(NotCarry7),
      0x19 -> List(NotCarry8),
      0x1A -> List(NotCarry9),
      0x1B -> List(NotCarry10),
      0x1C -> List(NotCarry11),
      0x1D -> List(NotCarry12),
      0x1E -> List(NotCarry13),
      0x1F -> List(NotCarry14)
    )
  }

  case object SubCondition extends AsmConditionClass {
    override def identifier: String = "sub_cc"
    /**
     * SubNzCondition's table plus code 0 for False.
     */
    override val decoding: Map[Int, List[AsmCondition]] = SubNzCondition.decoding + (0 -> List(False))
  }

  /**
   * Carry shares 0x15 with GreaterOrEqualUnsigned, and NotCarry shares 0x14 with LessThanUnsigned,
   * so both names in each pair encode to the same code.
   */
  case object SubNzCondition extends AsmConditionClass {
    override def identifier: String = "sub_nz_cc"
    override val decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero, Equal),
      0x3 -> List(NotZero, NotEqual),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0x8 -> List(PositiveOrNull),
      0x9 -> List(Negative),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative),
      0x12 -> List(Overflow),
      0x13 -> List(NotOverflow),
      0x14 -> List(LessThanUnsigned, NotCarry),
      0x15 -> List(GreaterOrEqualUnsigned, Carry),
      0x16 -> List(LessThanSigned),
      0x17 -> List(GreaterOrEqualSigned),
      0x18 -> List(LessOrEqualSigned),
      0x19 -> List(GreaterThanSigned),
      0x1A -> List(LessOrEqualUnsigned),
      0x1B -> List(GreaterThanUnsigned),
      0x1C -> List(ExtendedLessOrEqualSigned),
      0x1D -> List(ExtendedGreaterThanSigned),
      0x1E -> List(ExtendedLessOrEqualUnsigned),
      0x1F -> List(ExtendedGreaterThanUnsigned)
    )
  }

  /**
   * Only four codes, none below 0x6, so True and False are not available in this class.
   */
  case object SubSetCondition extends AsmConditionClass {
    override def identifier: String = "sub_set_cc"
    override val decoding: Map[Int, List[AsmCondition]] = Map(
      0x6 -> List(Zero, Equal),
      0x7 -> List(NotZero, NotEqual),
      0xA -> List(ExtendedZero),
      0xB -> List(ExtendedNotZero)
    )
  }

  case object ExtSubSetCondition extends AsmConditionClass {
    override def identifier: String = "ext_sub_set_cc"

    /**
     * SubSetCondition's four low codes merged with SubNzCondition's codes shifted up by 0x20 (0x1
     * True becomes 0x21, 0x1F becomes 0x3F). The key sets do not overlap, so ++ replaces nothing.
     * Because the lowest code wins, Zero, Equal, NotZero, NotEqual, ExtendedZero and
     * ExtendedNotZero encode to 0x6, 0x6, 0x7, 0x7, 0xA and 0xB, while True encodes to 0x21.
     */
    override def decoding: Map[Int, List[AsmCondition]] = SubSetCondition.decoding ++ Map(
      0x21 -> List(True),
      0x22 -> List(Zero, Equal),
      0x23 -> List(NotZero, NotEqual),
      0x24 -> List(ExtendedZero),
      0x25 -> List(ExtendedNotZero),
      0x28 -> List(PositiveOrNull),
      0x29 -> List(Negative),
      0x2C -> List(SourceZero),
      0x2D -> List(SourceNotZero),
      0x2E -> List(SourcePositiveOrNull),
      0x2F -> List(SourceNegative),
      0x32 -> List(Overflow),
      0x33 -> List(NotOverflow),
      0x34 -> List(LessThanUnsigned, NotCarry),
      0x35 -> List(GreaterOrEqualUnsigned, Carry),
      0x36 -> List(LessThanSigned),
      0x37 -> List(GreaterOrEqualSigned),
      0x38 -> List(LessOrEqualSigned),
      0x39 -> List(GreaterThanSigned),
      0x3A -> List(LessOrEqualUnsigned),
      0x3B -> List(GreaterThanUnsigned),
      0x3C -> List(ExtendedLessOrEqualSigned),
      0x3D -> List(ExtendedGreaterThanSigned),
      0x3E -> List(ExtendedLessOrEqualUnsigned),
      0x3F -> List(ExtendedGreaterThanUnsigned)
    )
  }

  case object LogCondition extends AsmConditionClass {
    override def identifier: String = "log_cc"
    /**
     * LogNzCondition's table plus code 0 for False.
     */
    override val decoding: Map[Int, List[AsmCondition]] = LogNzCondition.decoding + (0 -> List(False))
  }

  /**
   * Stops at 0xF, so there are no overflow, carry or ordered comparisons in the logical classes.
   */
  case object LogNzCondition extends AsmConditionClass {
    override def identifier: String = "log_nz_cc"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0x8 -> List(PositiveOrNull),
      0x9 -> List(Negative),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative)
    )
  }

  /**
   * The same codes as SubSetCondition but without Equal and NotEqual, so those two are missing
   * from available.
   */
  case object LogSetCondition extends AsmConditionClass {
    override def identifier: String = "log_set_cc"
    override val decoding: Map[Int, List[AsmCondition]] = Map(
      0x6 -> List(Zero),
      0x7 -> List(NotZero),
      0xA -> List(ExtendedZero),
      0xB -> List(ExtendedNotZero)
    )
  }

  case object BootCondition extends AsmConditionClass {
    override def identifier: String = "boot_cc"
    /**
     * Written out in full rather than derived. It includes False at 0 but has no 0x8 or 0x9
     * entries.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(False),
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative)
    )
  }

  case object DivCondition extends AsmConditionClass {
    override def identifier: String = "div_cc"
    override val decoding: Map[Int, List[AsmCondition]] = DivNzCondition.decoding + (0 -> List(False))
  }

  case object DivNzCondition extends AsmConditionClass {
    override def identifier: String = "div_nz_cc"
    /**
     * Apart from True, only the source-operand tests from 0xC to 0xF are present.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative)
    )
  }

  case object MulCondition extends AsmConditionClass {
    override def identifier: String = "mul_cc"
    override val decoding: Map[Int, List[AsmCondition]] = MulNzCondition.decoding + (0 -> List(False))
  }

  case object MulNzCondition extends AsmConditionClass {
    override def identifier: String = "mul_nz_cc"
    /**
     * Adds Small and Large at 0x1E and 0x1F to the common codes up to 0xF, and leaves out 0x8 and
     * 0x9.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative),
      0x1E -> List(Small),
      0x1F -> List(Large)
    )
  }

  case object ImmShiftCondition extends AsmConditionClass {
    override def identifier: String = "imm_shift_cc"
    /**
     * Built from ImmShiftNzCondition rather than ShiftNzCondition, so it gains False but has
     * neither Shift32 nor NotShift32.
     */
    override val decoding: Map[Int, List[AsmCondition]] = ImmShiftNzCondition.decoding + (0 -> List(False))
  }

  case object ShiftCondition extends AsmConditionClass {
    override def identifier: String = "shift_cc"
    override val decoding: Map[Int, List[AsmCondition]] = ShiftNzCondition.decoding + (0 -> List(False))
  }

  case object ShiftNzCondition extends AsmConditionClass {
    override def identifier: String = "shift_nz_cc"

    /**
     * ImmShiftNzCondition's table with 0x1C and 0x1D added. Neither code is used there, so nothing
     * is replaced.
     */
    override val decoding: Map[Int, List[AsmCondition]] = ImmShiftNzCondition.decoding +
      (0x1C -> List(NotShift32)) +
      (0x1D -> List(Shift32))
  }

  case object ImmShiftNzCondition extends AsmConditionClass {
    override def identifier: String = "imm_shift_nz_cc"

    /**
     * Codes 0x18/0x19 test the parity of the result and 0x1E/0x1F the parity of the source, where
     * the add and sub classes place carry and comparison tests.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0x8 -> List(PositiveOrNull),
      0x9 -> List(Negative),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative),
      0x18 -> List(Even),
      0x19 -> List(Odd),
      0x1E -> List(SourceEven),
      0x1F -> List(SourceOdd))
  }

  case object CountCondition extends AsmConditionClass {
    override def identifier: String = "count_cc"
    override val decoding: Map[Int, List[AsmCondition]] = CountNzCondition.decoding + (0 -> List(False))
  }

  case object CountNzCondition extends AsmConditionClass {
    override def identifier: String = "count_nz_cc"

    /**
     * Codes 0x8 and 0x9 decode to Maximum and NotMaximum here, instead of the sign tests that
     * other classes put there.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero),
      0x4 -> List(ExtendedZero),
      0x5 -> List(ExtendedNotZero),
      0x8 -> List(Maximum),
      0x9 -> List(NotMaximum),
      0xC -> List(SourceZero),
      0xD -> List(SourceNotZero),
      0xE -> List(SourcePositiveOrNull),
      0xF -> List(SourceNegative)
    )
  }

  case object ReleaseCondition extends AsmConditionClass {
    override def identifier: String = "release_cc"

    /**
     * Its single code 0 decodes to NotZero rather than False.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(NotZero)
    )
  }

  case object AcquireCondition extends AsmConditionClass {
    override def identifier: String = "acquire_cc"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True),
      0x2 -> List(Zero),
      0x3 -> List(NotZero)
    )
  }

  case object IsNullCondition extends AsmConditionClass {
    /**
     * Each const_cc class has only code 0, so its one condition always encodes to 0.
     */
    override def identifier: String = "const_cc_zero"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(Zero)
    )
  }

  case object IsPositiveOrNullCondition extends AsmConditionClass {
    override def identifier: String = "const_cc_ge0"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(PositiveOrNull)
    )
  }

  case object IsGreaterOrEqualThanUnsignedCondition extends AsmConditionClass {
    override def identifier: String = "const_cc_geu"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(GreaterOrEqualUnsigned)
    )
  }

  case object FalseCondition extends AsmConditionClass {
    override def identifier: String = "false_cc"
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(False)
    )
  }

  case object TrueFalseCondition extends AsmConditionClass {
    override def identifier: String = "true_false_cc"

    /**
     * The only class with just False at 0 and True at 1; FalseCondition and TrueCondition each
     * hold one of these codes.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x0 -> List(False),
      0x1 -> List(True)
    )
  }

  case object TrueCondition extends AsmConditionClass {
    override def identifier: String = "true_cc"

    override def decoding: Map[Int, List[AsmCondition]] = Map(
      0x1 -> List(True)
    )
  }

  case object NoCondition extends AsmConditionClass {
    override def identifier: String = "no_cc"

    /**
     * With an empty table, encodings and available are both empty, so no condition can be encoded
     * under this class.
     */
    override def decoding: Map[Int, List[AsmCondition]] = Map.empty
  }

}
