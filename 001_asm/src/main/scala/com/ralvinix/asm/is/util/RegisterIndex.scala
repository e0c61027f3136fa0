/*
 * Defines the assembler's register set as immutable RegisterIndex values: eight read-only constant
 * registers, 24 writable r registers, 24 s registers that reuse the same encoding bits but are
 * flagged safe, and twelve 64-bit d registers on even indices. Each d register pairs two r
 * registers. The even/odd lookups and the private DxHalf values express the same pairing, with
 * ".h" naming the even half and ".l" the odd one. Everything is gathered into a name-keyed map,
 * returned by getRegisterMap, so text such as "s3" or "d4.l" resolves to a register. The object's
 * vals initialize top to bottom, so the map must stay below every value it references.
 */
package com.ralvinix.asm.is.util

/**
  * Utility class to refer to a register
  * @param name The name of the register
  * @param index The bits used to encode it in an instruction
  * @param isReadOnly true if the register value can not be modified, else false
  * @param isSafe true if the register can be used in non-experienced context,
  *               else false
  * @param lengthInBits how many bits are contained in the register
  */
case class RegisterIndex(
  name: String,
  index: Int,
  isReadOnly: Boolean,
  isSafe: Boolean,
  lengthInBits: Int
) {

  /**
   * Printing a register gives only its name, e.g. "r5", which lets it be interpolated straight
   * into assembly text.
   */
  override def toString: String = name
  val isWritable: Boolean = !isReadOnly
}

object RegisterIndex {
  val READ_ONLY: Boolean = true
  val WRITE_ONLY: Boolean = false
  /**
   * READ_WRITE is false, so passing it as isReadOnly makes isWritable true.
   */
  val READ_WRITE: Boolean = !READ_ONLY
  val SAFE: Boolean = true
  val UNSAFE: Boolean = !SAFE

  val ZERO_ : String = "zero"
  val ONE_ : String = "one"
  val LNEG_ : String = "lneg"
  val MNEG_ : String = "mneg"
  val ID_ : String = "id"
  val ID2_ : String = "id2"
  val ID4_ : String = "id4"
  val ID8_ : String = "id8"

  /**
   * Constant registers are all 32-bit, read-only and marked unsafe.
   */
  private[this] def aReadOnlyRegister(name: String, index: Int): RegisterIndex =
    RegisterIndex(name, index, READ_ONLY, UNSAFE, 32)

  /**
   * The constants take the top encodings, 24 through 31, just above the last r/s index, 23.
   */
  val ZERO: RegisterIndex = aReadOnlyRegister(ZERO_, 24)
  val ONE: RegisterIndex = aReadOnlyRegister(ONE_, 25)
  val LNEG: RegisterIndex = aReadOnlyRegister(LNEG_, 26)
  val MNEG: RegisterIndex = aReadOnlyRegister(MNEG_, 27)
  val ID: RegisterIndex = aReadOnlyRegister(ID_, 28)
  val ID2: RegisterIndex = aReadOnlyRegister(ID2_, 29)
  val ID4: RegisterIndex = aReadOnlyRegister(ID4_, 30)
  val ID8: RegisterIndex = aReadOnlyRegister(ID8_, 31)

  /**
   * The name is derived from the index, so rX(7) yields name "r7", index 7, writable, unsafe, 32
   * bits.
   */
  private[this] def rX(index: Int): RegisterIndex = RegisterIndex(s"r${index}", index, READ_WRITE, UNSAFE, 32)
  val R0: RegisterIndex  = rX(0)
  val R1: RegisterIndex  = rX(1)
  val R2: RegisterIndex  = rX(2)
  val R3: RegisterIndex  = rX(3)
  val R4: RegisterIndex  = rX(4)
  val R5: RegisterIndex  = rX(5)
  val R6: RegisterIndex  = rX(6)
  val R7: RegisterIndex  = rX(7)
  val R8: RegisterIndex  = rX(8)
  val R9: RegisterIndex  = rX(9)
  val R10: RegisterIndex = rX(10)
  val R11: RegisterIndex = rX(11)
  val R12: RegisterIndex = rX(12)
  val R13: RegisterIndex = rX(13)
  val R14: RegisterIndex = rX(14)
  val R15: RegisterIndex = rX(15)
  val R16: RegisterIndex = rX(16)
  val R17: RegisterIndex = rX(17)
  val R18: RegisterIndex = rX(18)
  val R19: RegisterIndex = rX(19)
  val R20: RegisterIndex = rX(20)
  val R21: RegisterIndex = rX(21)
  val R22: RegisterIndex = rX(22)
  val R23: RegisterIndex = rX(23)

  /**
   * S registers carry the same index bits as R registers; only the name and isSafe differ.
   * Case-class equality compares every field, so S0 and R0 are never equal.
   */
  private[this] def sX(index: Int): RegisterIndex = RegisterIndex(s"s${index}", index, READ_WRITE, SAFE, 32)
  val S0: RegisterIndex  = sX(0)
  val S1: RegisterIndex  = sX(1)
  val S2: RegisterIndex  = sX(2)
  val S3: RegisterIndex  = sX(3)
  val S4: RegisterIndex  = sX(4)
  val S5: RegisterIndex  = sX(5)
  val S6: RegisterIndex  = sX(6)
  val S7: RegisterIndex  = sX(7)
  val S8: RegisterIndex  = sX(8)
  val S9: RegisterIndex  = sX(9)
  val S10: RegisterIndex = sX(10)
  val S11: RegisterIndex = sX(11)
  val S12: RegisterIndex = sX(12)
  val S13: RegisterIndex = sX(13)
  val S14: RegisterIndex = sX(14)
  val S15: RegisterIndex = sX(15)
  val S16: RegisterIndex = sX(16)
  val S17: RegisterIndex = sX(17)
  val S18: RegisterIndex = sX(18)
  val S19: RegisterIndex = sX(19)
  val S20: RegisterIndex = sX(20)
  val S21: RegisterIndex = sX(21)
  val S22: RegisterIndex = sX(22)
  val S23: RegisterIndex = sX(23)

  /**
   * D registers exist only for even indices and are 64 bits wide; D4 shares encoding 4 with R4 and
   * S4.
   */
  private[this] def dX(index: Int): RegisterIndex = RegisterIndex(s"d${index}", index, READ_WRITE, UNSAFE, 64)
  val D0: RegisterIndex  = dX(0)
  val D2: RegisterIndex  = dX(2)
  val D4: RegisterIndex  = dX(4)
  val D6: RegisterIndex  = dX(6)
  val D8: RegisterIndex  = dX(8)
  val D10: RegisterIndex = dX(10)
  val D12: RegisterIndex = dX(12)
  val D14: RegisterIndex = dX(14)
  val D16: RegisterIndex = dX(16)
  val D18: RegisterIndex = dX(18)
  val D20: RegisterIndex = dX(20)
  val D22: RegisterIndex = dX(22)

  /**
   * Builds a fresh value with no range check. For 0 to 23 it equals the matching R constant by
   * case-class equality, but any other int still produces a register such as "r40".
   */
  @inline final def workRegisterIndexNumber(index: Int): RegisterIndex = rX(index)

  final def getRxRegisterEvenPartOf(index: RegisterIndex): RegisterIndex = {
    // The uppercase names are stable identifiers, so each case is an equality test. Any register
    // with the same fields as a D constant matches it.
    index match {
      case D0  => R0
      case D2  => R2
      case D4  => R4
      case D6  => R6
      case D8  => R8
      case D10 => R10
      case D12 => R12
      case D14 => R14
      case D16 => R16
      case D18 => R18
      case D20 => R20
      case D22 => R22
      // Anything that is not a D register, including R and S registers, falls back to ZERO rather
      // than failing.
      case _   => ZERO
    }
  }

  /**
   * The odd half is always the next r register after the even one: D6 gives R7, while
   * getRxRegisterEvenPartOf(D6) gives R6.
   */
  final def getRxRegisterOddPartOf(index: RegisterIndex): RegisterIndex = {
    index match {
      case D0  => R1
      case D2  => R3
      case D4  => R5
      case D6  => R7
      case D8  => R9
      case D10 => R11
      case D12 => R13
      case D14 => R15
      case D16 => R17
      case D18 => R19
      case D20 => R21
      case D22 => R23
      case _   => ZERO
    }
  }

  /**
   * The "h" half of each pair maps to the even r register and the "l" half to the odd one,
   * matching the two lookup methods above.
   */
  private val D0H: DxHalf  = new DxHalf(0, DxHalfPart.h, R0)
  private val D0L: DxHalf  = new DxHalf(0, DxHalfPart.l, R1)
  private val D2H: DxHalf  = new DxHalf(2, DxHalfPart.h, R2)
  private val D2L: DxHalf  = new DxHalf(2, DxHalfPart.l, R3)
  private val D4H: DxHalf  = new DxHalf(4, DxHalfPart.h, R4)
  private val D4L: DxHalf  = new DxHalf(4, DxHalfPart.l, R5)
  private val D6H: DxHalf  = new DxHalf(6, DxHalfPart.h, R6)
  private val D6L: DxHalf  = new DxHalf(6, DxHalfPart.l, R7)
  private val D8H: DxHalf  = new DxHalf(8, DxHalfPart.h, R8)
  private val D8L: DxHalf  = new DxHalf(8, DxHalfPart.l, R9)
  private val D10H: DxHalf = new DxHalf(10, DxHalfPart.h, R10)
  private val D10L: DxHalf = new DxHalf(10, DxHalfPart.l, R11)
  private val D12H: DxHalf = new DxHalf(12, DxHalfPart.h, R12)
  private val D12L: DxHalf = new DxHalf(12, DxHalfPart.l, R13)
  private val D14H: DxHalf = new DxHalf(14, DxHalfPart.h, R14)
  private val D14L: DxHalf = new DxHalf(14, DxHalfPart.l, R15)
  private val D16H: DxHalf = new DxHalf(16, DxHalfPart.h, R16)
  private val D16L: DxHalf = new DxHalf(16, DxHalfPart.l, R17)
  private val D18H: DxHalf = new DxHalf(18, DxHalfPart.h, R18)
  private val D18L: DxHalf = new DxHalf(18, DxHalfPart.l, R19)
  private val D20H: DxHalf = new DxHalf(20, DxHalfPart.h, R20)
  private val D20L: DxHalf = new DxHalf(20, DxHalfPart.l, R21)
  private val D22H: DxHalf = new DxHalf(22, DxHalfPart.h, R22)
  private val D22L: DxHalf = new DxHalf(22, DxHalfPart.l, R23)

  /**
   * Holds 92 entries with distinct keys. A duplicate key would silently replace the earlier entry.
   */
  private val registerMap = {
    // The half-register keys map to plain r registers, not to DxHalf values, so looking up "d0.l"
    // returns R1, whose name is "r1".
    Map(
      ZERO.name -> ZERO,
      ONE.name -> ONE,
      LNEG.name -> LNEG,
      MNEG.name -> MNEG,
      ID.name -> ID,
      ID2.name -> ID2,
      ID4.name -> ID4,
      ID8.name -> ID8,
      R0.name -> R0,
      R1.name -> R1,
      R2.name -> R2,
      R3.name -> R3,
      R4.name -> R4,
      R5.name -> R5,
      R6.name -> R6,
      R7.name -> R7,
      R8.name -> R8,
      R9.name -> R9,
      R10.name -> R10,
      R11.name -> R11,
      R12.name -> R12,
      R13.name -> R13,
      R14.name -> R14,
      R15.name -> R15,
      R16.name -> R16,
      R17.name -> R17,
      R18.name -> R18,
      R19.name -> R19,
      R20.name -> R20,
      R21.name -> R21,
      R22.name -> R22,
      R23.name -> R23,
      S0.name -> S0,
      S1.name -> S1,
      S2.name -> S2,
      S3.name -> S3,
      S4.name -> S4,
      S5.name -> S5,
      S6.name -> S6,
      S7.name -> S7,
      S8.name -> S8,
      S9.name -> S9,
      S10.name -> S10,
      S11.name -> S11,
      S12.name -> S12,
      S13.name -> S13,
      S14.name -> S14,
      S15.name -> S15,
      S16.name -> S16,
      S17.name -> S17,
      S18.name -> S18,
      S19.name -> S19,
      S20.name -> S20,
      S21.name -> S21,
      S22.name -> S22,
      S23.name -> S23,
      D0.name -> D0,
      D2.name -> D2,
      D4.name -> D4,
      D6.name -> D6,
      D8.name -> D8,
      D10.name -> D10,
      D12.name -> D12,
      D14.name -> D14,
      D16.name -> D16,
      D18.name -> D18,
      D20.name -> D20,
      D22.name -> D22,
      D0L.name -> D0L.rx,
      D0H.name -> D0H.rx,
      D2H.name -> D2H.rx,
      D2L.name -> D2L.rx,
      D4H.name -> D4H.rx,
      D4L.name -> D4L.rx,
      D6H.name -> D6H.rx,
      D6L.name -> D6L.rx,
      D8H.name -> D8H.rx,
      D8L.name -> D8L.rx,
      D10H.name -> D10H.rx,
      D10L.name -> D10L.rx,
      D12H.name -> D12H.rx,
      D12L.name -> D12L.rx,
      D14H.name -> D14H.rx,
      D14L.name -> D14L.rx,
      D16H.name -> D16H.rx,
      D16L.name -> D16L.rx,
      D18H.name -> D18H.rx,
      D18L.name -> D18L.rx,
      D20H.name -> D20H.rx,
      D20L.name -> D20L.rx,
      D22H.name -> D22H.rx,
      D22L.name -> D22L.rx
    )
  }

  /**
   * The map is an immutable Scala Map built once. Unknown names yield None from get and an
   * exception from apply.
   */
  def getRegisterMap = { registerMap }

  private sealed trait DxHalfPart {
    def name: Char
  }
  /**
   * Used only to build map keys and pick the matching r register; dx and part form the key, e.g.
   * dx 10 and part l give "d10.l".
   */
  private case class DxHalf(dx: Int, part: DxHalfPart, rx: RegisterIndex) {
    def name: String = s"d${dx}.${part.name}"
  }
  /**
   * The two case objects are the only halves; their single-character names end each half-register
   * key.
   */
  private object DxHalfPart {
    case object l extends DxHalfPart {
      override def name: Char = 'l'
    }
    case object h extends DxHalfPart {
      override def name: Char = 'h'
    }
  }
}
