/*
 * Describes the operand types an assembler instruction can take. Each DataType gives a symbol, the
 * width of its encoded field, a display format for an encoded value and a short summary tag.
 * Immediates print unsigned values as hex and signed values as sign-extended decimals. Register
 * types print codes 0 to 23 as numbered work registers and 24 to 31 as named constant registers.
 * Condition categories translate through their AsmConditionClass tables. asSimplifiedAsmString
 * turns any type into a prefix and name pair.
 */
package com.ralvinix.asm.is.util

/**
 * Constraints for values in assembler instructions. Each DataType defines its
 * name (a [[scala.Symbol]]), the number of bits it occupies when encoded,
 * how to format an encoded value for display, and some basic type traits (described below).
 */
trait DataType extends HasSummary {
  /** Symbol that identifies this `DataType` */
  def symbol: Symbol

  /**
   * number of bits occupied by a value of this type in an encoded instruction word.
   */
  def encodingBitLength: Int

  /**
   * Formats an encoded argument value for display
   *
   */
  def format(value: Long): String

  /**
   * Joins the symbol name and the summary with a colon, so U8 with symbol 'imm gives "imm:u8".
   * ConstantRegister has an empty summary, so it yields only its name, such as "zero".
   */
  def toSummary: String = {
    val s = friendlyTypeSummary
    if (s.isEmpty)
      symbol.name
    else
      symbol.name + ":" + s
  }

  def friendlyTypeSummary: String

  /**
   * Register overrides this to true, so every work and constant register type reports true.
   */
  def appliesToRegisters: Boolean = false
}

object DataType {

  /**
   * A sealed, closed set of ten condition identifiers.
   */
  sealed trait ConditionId

  object ConditionId {
    case object Log extends ConditionId

    case object Add extends ConditionId

    case object Sub extends ConditionId

    case object ExtSub extends ConditionId

    case object Shift extends ConditionId

    case object ImmShift extends ConditionId

    case object Count extends ConditionId

    case object Mul extends ConditionId

    case object Div extends ConditionId

    case object Time extends ConditionId

  }

  /**
   * The symbol comes from the class identifier, and the value is stored in an 8-bit field.
   */
  case class ConditionCategory(ccClass: AsmConditionClass) extends DataType
  {
    val symbol = Symbol(ccClass.identifier)

    val encodingBitLength = 8

    val friendlyTypeSummary = "cc"

    /**
     * Looks up the decoded value and shows the first condition listed for it. A missing code or an
     * empty list gives "???".
     */
    override def format(value: Long): String = {
      ccClass.decoding.get(value.toInt).flatMap {
        _.headOption
      }.map {
        _.toString
      }.getOrElse("???")
    }
    /**
     * A condition that is not in the class's encodings is encoded as 0.
     */
    def encode( condition: AsmCondition): Int = {
      ccClass.encodings.getOrElse(condition, 0)
    }
  }

  /**
   * The hint traits below are sealed, so pattern matches on them can be checked for completeness.
   */
  sealed trait OpcodeHint
  object OpcodeHint {
    case object OPCX extends OpcodeHint
    case object OPC8 extends OpcodeHint
  }

  sealed trait OperandHint
  object OperandHint {
    case object Imm extends OperandHint
    case object Reg extends OperandHint
  }

  sealed trait SignHint
  object SignHint {
    case object Signed extends SignHint

    case object Unsigned extends SignHint

    case object Both extends SignHint
  }

  /**
   * A single bit where 0 shows as "!little" and any other value shows as "!big".
   */
  final case class Endianess(symbol: Symbol) extends DataType {
    def friendlyTypeSummary = "e"

    def encodingBitLength = 1

    override def format(value: Long): String = value match {
      case 0 => "!little"
      case _ => "!big"
    }

  }

  trait Immediate extends DataType {
    def isSigned: Boolean

    /**
     * Always the negation of isSigned, so an immediate is exactly one of signed or unsigned.
     */
    def isUnsigned: Boolean = !isSigned

    def friendlyTypeSummary =
      (if (isSigned) "s" else "u") + this.encodingBitLength

    /**
     * Unsigned values print in hex with no padding, so 255 gives "0xff".
     */
    def format(value: Long) = {
      if (isUnsigned) "0x" + value.toHexString
      else {
        // Only bit 0 of the shifted value, the field's top bit, is tested, so bits above the
        // field are ignored.
        val signBit = value >>> (this.encodingBitLength - 1)
        // For S8 with value 0xFF, signBit is 1, so the value is extended and prints "-1". A value
        // of 0x7F has bit 7 clear and prints "127".
        val v =
          if ((signBit & 1) == 1) signExtendToInt(value, this.encodingBitLength)
          else value.toInt
        s"$v"
      }
    }

    private def signExtendToInt(v: Long, fromLen: Int): Int = {
      // Sets every bit from fromLen up to 31. For fromLen 8 the pad is 0xFFFFFF00. For fromLen 32
      // the shift is by 0, so the pad is 0, and toInt alone makes the value negative.
      val pad = ((1 << (32 - fromLen)) - 1) << fromLen
      (v | pad).toInt
    }
  }

  object Immediate {

    /**
     * The class name fixes only the width. isSigned defaults to match the S or U prefix, but a
     * caller may override it.
     */
    final case class U5(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 5
    }

    final case class U7(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 7
    }

    final case class S8(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 8
    }

    final case class U8(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 8
    }

    final case class S11(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 11
    }

    final case class U11(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 11
    }

    final case class S12(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 12
    }

    final case class U12(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 12
    }

    final case class S16(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 16
    }

    final case class U16(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 16
    }

    final case class S17(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 17
    }

    // TODO:  do we need U17?

    final case class S24(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 24
    }

    final case class U24(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 24
    }

    final case class S27(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 27
    }

    final case class U27(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 27
    }

    final case class S28(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 28
    }

    final case class U28(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 28
    }

    final case class S32(symbol: Symbol, isSigned: Boolean = true) extends Immediate {
      def encodingBitLength = 32
    }

    final case class U32(symbol: Symbol, isSigned: Boolean = false) extends Immediate {
      def encodingBitLength = 32
    }

  }

  /**
   * Constant registers take the same 5-bit field as work registers. Their empty summary makes
   * toSummary print just the name.
   */
  trait ConstantRegister extends Register {
    def encodingBitLength = 5

    def format(value: Long) = formatConstantRegister(value)

    def friendlyTypeSummary = ""
  }

  object ConstantRegister {

    /**
     * Each symbol name here matches the string that formatConstantRegister gives for one of the
     * codes 24 to 31.
     */
    final case object ZeroRegister extends ConstantRegister {
      def symbol = 'zero
    }

    final case object OneRegister extends ConstantRegister {
      def symbol = 'one
    }

    final case object LNegRegister extends ConstantRegister {
      def symbol = 'lneg
    }

    final case object MNegRegister extends ConstantRegister {
      def symbol = 'mneg
    }

    final case object IdRegister extends ConstantRegister {
      def symbol = 'id
    }

    final case object Id2Register extends ConstantRegister {
      def symbol = 'id2
    }

    final case object Id4Register extends ConstantRegister {
      def symbol = 'id4
    }

    final case object Id8Register extends ConstantRegister {
      def symbol = 'id8
    }

  }

  trait WorkRegister extends Register {
    def canBeReadOnly: Boolean

    def mustBeReadOnly: Boolean

    def registerBitLength: Int

    def isSafe: Boolean = false

    /**
     * By default only a read-only-capable operand may be the zero register. R32NZ overrides this
     * to false.
     */
    def canBeZero: Boolean = canBeReadOnly

    def encodingBitLength = 5

    /**
     * R32 with canBeReadOnly set gives "r32", and R64 without it gives "wr64".
     */
    def friendlyTypeSummary =
      (if (canBeReadOnly) "r" else "wr") + this.registerBitLength

    /**
     * A 64-bit type takes the "d" prefix even when isSafe is set. Code 5 prints as "d5" for R64,
     * "s5" for SR32 and "r5" for R32. Codes 24 to 31 print as constants only when canBeReadOnly
     * holds. Anything else, including negative values, prints "???".
     */
    override def format(value: Long): String = {
      if (value >= 0 && value < 24) {
        val prefix = if (registerBitLength == 64) "d" else if (isSafe) "s" else "r"
        s"${prefix}$value"
      } else if (canBeReadOnly) {
        formatConstantRegister(value)
      } else {
        "???"
      }
    }
  }

  object WorkRegister {

    final case class R32(canBeReadOnly: Boolean, symbol: Symbol) extends WorkRegister {
      def registerBitLength = 32

      def mustBeReadOnly = false
    }

    final case class SR32(canBeReadOnly: Boolean, symbol: Symbol) extends WorkRegister {
      def registerBitLength = 32

      override def isSafe: Boolean = true

      def mustBeReadOnly = false
    }

    final case class R64(canBeReadOnly: Boolean, symbol: Symbol) extends WorkRegister {
      def registerBitLength = 64

      def mustBeReadOnly = false
    }

    /**
     * Because canBeReadOnly still drives format, constant names can still be shown even though
     * canBeZero is false.
     */
    final case class R32NZ(canBeReadOnly: Boolean, symbol: Symbol) extends WorkRegister {
      def registerBitLength = 32

      def mustBeReadOnly: Boolean = false

      override def canBeZero: Boolean = false
    }

    /** A 32-bit register operand that is always read-only. */
    final case class K32(symbol: Symbol) extends WorkRegister {
      def registerBitLength = 32

      /**
       * Fixing this to true also makes canBeZero true and lets format show constant names.
       */
      def canBeReadOnly = true

      def mustBeReadOnly = true
    }

  }

  /**
   * A marker for program-counter operands. Each variant sets a width and prints its value in hex.
   */
  trait PcSpec extends DataType

  object PcSpec {

    final case class PC16(symbol: Symbol) extends PcSpec {
      def encodingBitLength = 16

      def friendlyTypeSummary: String = "pc16"

      override def format(value: Long): String = "0x" + value.toHexString

    }

    final case class PC24(symbol: Symbol) extends PcSpec {
      def encodingBitLength = 24

      def friendlyTypeSummary: String = "pc24"

      override def format(value: Long): String = "0x" + value.toHexString
    }

    final case class PC28(symbol: Symbol) extends PcSpec {
      def encodingBitLength = 28

      def friendlyTypeSummary: String = "pc28"

      override def format(value: Long): String = "0x" + value.toHexString
    }

  }

  trait Register extends DataType {
    override def appliesToRegisters = true

    /**
     * Maps the eight codes above the work-register range to the constant register names. Any other
     * code gives "???".
     */
    def formatConstantRegister(value: Long): String = value match {
      case 24 => "zero"
      case 25 => "one"
      case 26 => "lneg"
      case 27 => "mneg"
      case 28 => "id"
      case 29 => "id2"
      case 30 => "id4"
      case 31 => "id8"
      case _ => "???"
    }

  }

  /**
   * Every case returns "$" as the prefix. The guarded WorkRegister case must stay before the plain
   * one, or safe registers would never be renamed.
   */
  def asSimplifiedAsmString(dataType: DataType, sxIsRx: Boolean): (String, String) = dataType match {
    case cr: ConstantRegister =>
      ("$", cr.symbol.name)

    // Drops the first character of the name, so a symbol named s1 becomes r1.
    case wr: WorkRegister if sxIsRx && wr.isSafe =>
      // safe register names are rendered in their r form
      ("$", "r" + wr.symbol.name.substring(1))

    case wr: WorkRegister =>
      ("$", wr.symbol.name)

    // Every condition category prints as "cc", whatever its class identifier.
    case cc: ConditionCategory =>
      ("$", "cc")

    // Catches immediates, endianness and PC types by their symbol name.
    case dt: DataType =>
      ("$", dt.symbol.name)
  }
}
