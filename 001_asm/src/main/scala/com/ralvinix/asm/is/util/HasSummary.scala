/*
 * Lets a type supply a compact string describing itself through toSummary.
 */
package com.ralvinix.asm.is.util

trait HasSummary {
  def toSummary: String
}
