/*
 * Holds an instruction's bits in a Long, merges field encodings by bitwise OR, and prints them as
 * 48 binary digits.
 */
package com.ralvinix.asm.is.util

final case class InstructionEncoding(value: Long) extends AnyVal {
  def |(other: InstructionEncoding): InstructionEncoding = InstructionEncoding(this.value | other.value)

  /**
   * Left-pads with zeros to exactly 48 digits, so value 5 becomes 45 zeros followed by 101.
   */
  def toTbit48: String = {
    val minimalString = java.lang.Long.toBinaryString(value)

    // Any negative value gives 64 digits and throws here.
    if (minimalString.length > 48) throw new RuntimeException("BUG!!! encoding result is not 48 bits")

    ("0" * (48 - minimalString.length)) + minimalString
  }
}
