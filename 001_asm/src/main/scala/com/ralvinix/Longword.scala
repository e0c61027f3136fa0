package com.ralvinix

/**
 * A 32-bit word, as held by the behaviour constants. toString gives its hex digits, with no prefix.
 */
final case class Longword(toInteger: Int) {
  override def toString: String = Integer.toHexString(toInteger)
}

object Longword {
  def fromInteger(value: Int): Longword = Longword(value)
}
