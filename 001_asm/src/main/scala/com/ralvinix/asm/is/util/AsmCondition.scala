/*
 * Defines the set of condition mnemonics as an enumeratum enum, with text parsing through
 * fromString. Each case object overrides toString with its short mnemonic, and enumeratum's
 * entryName defaults to toString, so that mnemonic is both how a condition prints and the key used
 * to look it up. The values list is built by the library at compile time from the case objects
 * declared below, so adding a condition only takes a new case object inside the companion.
 */
package com.ralvinix.asm.is.util
import enumeratum._

/**
 * Sealed so that every condition is declared in this file, which lets findValues see every case
 * and lets pattern matches on AsmCondition be checked for exhaustiveness.
 */
sealed trait AsmCondition extends EnumEntry

object AsmCondition extends Enum[AsmCondition] {

  /**
   * The toString value here is the parse key as well as the printed form, so changing it changes
   * which text fromString accepts, for example renaming "false" would make fromString("false")
   * return None.
   */
  case object False extends AsmCondition {
    override val toString = "false"
  }
  case object True extends AsmCondition {
    override val toString = "true"
  }
  case object Zero extends AsmCondition {
    override val toString = "z"
  }
  case object NotZero extends AsmCondition {
    override val toString = "nz"
  }
  case object ExtendedZero extends AsmCondition {
    override val toString = "xz"
  }
  case object ExtendedNotZero extends AsmCondition {
    override val toString = "xnz"
  }
  case object SourceZero extends AsmCondition {
    override val toString = "sz"
  }
  case object SourceNotZero extends AsmCondition {
    override val toString = "snz"
  }
  case object PositiveOrNull extends AsmCondition {
    override val toString = "pl"
  }
  case object Negative extends AsmCondition {
    override val toString = "mi"
  }
  case object SourcePositiveOrNull extends AsmCondition {
    override val toString = "spl"
  }
  case object SourceNegative extends AsmCondition {
    override val toString = "smi"
  }
  case object SourceEven extends AsmCondition {
    override val toString = "se"
  }
  case object SourceOdd extends AsmCondition {
    override val toString = "so"
  }
  case object Overflow extends AsmCondition {
    override val toString = "ov"
  }
  case object NotOverflow extends AsmCondition {
    override val toString = "nov"
  }
  case object Carry extends AsmCondition {
    override val toString = "c"
  }
  case object NotCarry extends AsmCondition {
    override val toString = "nc"
  }
  /**
   * Each numbered carry variant carries its own distinct mnemonic, such as "nc5" versus plain "nc"
   * for NotCarry, because lookup by name is a map keyed on these strings and two entries sharing
   * one string would collide.
   */
  case object NotCarry5 extends AsmCondition {
    override val toString = "nc5"
  }
  case object NotCarry6 extends AsmCondition {
    override val toString = "nc6"
  }
  case object NotCarry7 extends AsmCondition {
    override val toString = "nc7"
  }
  case object NotCarry8 extends AsmCondition {
    override val toString = "nc8"
  }
  case object NotCarry9 extends AsmCondition {
    override val toString = "nc9"
  }
  case object NotCarry10 extends AsmCondition {
    override val toString = "nc10"
  }
  case object NotCarry11 extends AsmCondition {
    override val toString = "nc11"
  }
  case object NotCarry12 extends AsmCondition {
    override val toString = "nc12"
  }
  case object NotCarry13 extends AsmCondition {
    override val toString = "nc13"
  }
  case object NotCarry14 extends AsmCondition {
    override val toString = "nc14"
  }
  case object Maximum extends AsmCondition {
    override val toString = "max"
  }
  case object NotMaximum extends AsmCondition {
    override val toString = "nmax"
  }
  case object Shift32 extends AsmCondition {
    override val toString = "sh32"
  }
  case object NotShift32 extends AsmCondition {
    override val toString = "nsh32"
  }
  case object LessThanUnsigned extends AsmCondition {
    override val toString = "ltu"
  }
  case object GreaterOrEqualUnsigned extends AsmCondition {
    override val toString = "geu"
  }
  case object LessOrEqualUnsigned extends AsmCondition {
    override val toString = "leu"
  }
  case object GreaterThanUnsigned extends AsmCondition {
    override val toString = "gtu"
  }
  case object LessThanSigned extends AsmCondition {
    override val toString = "lts"
  }
  case object GreaterOrEqualSigned extends AsmCondition {
    override val toString = "ges"
  }
  case object LessOrEqualSigned extends AsmCondition {
    override val toString = "les"
  }
  case object GreaterThanSigned extends AsmCondition {
    override val toString = "gts"
  }
  case object ExtendedLessOrEqualUnsigned extends AsmCondition {
    override val toString = "xleu"
  }
  case object ExtendedGreaterThanUnsigned extends AsmCondition {
    override val toString = "xgtu"
  }
  case object ExtendedLessOrEqualSigned extends AsmCondition {
    override val toString = "xles"
  }
  case object ExtendedGreaterThanSigned extends AsmCondition {
    override val toString = "xgts"
  }
  case object Equal extends AsmCondition {
    override val toString = "eq"
  }
  case object NotEqual extends AsmCondition {
    override val toString = "neq"
  }
  case object Small extends AsmCondition {
    override val toString = "small"
  }
  case object Large extends AsmCondition {
    override val toString = "large"
  }
  case object Even extends AsmCondition {
    override val toString = "e"
  }
  case object Odd extends AsmCondition {
    override val toString = "o"
  }

  /**
   * findValues is an enumeratum macro that gathers the case objects declared in this object in
   * declaration order, so the order of values follows the order of the declarations above.
   */
  override def values: scala.collection.immutable.IndexedSeq[AsmCondition] = findValues

  /**
   * Lookup is an exact, case-sensitive match on the mnemonic rather than the object name:
   * fromString("nz") gives Some(NotZero), while fromString("NotZero") or fromString("NZ") gives
   * None.
   */
  def fromString(text: String): Option[AsmCondition] = withNameOption(text)
}
