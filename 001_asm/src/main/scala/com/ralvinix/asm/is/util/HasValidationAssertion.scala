/*
 * Types report their definition problems as a list of InstructionDefinitionError values.
 */
package com.ralvinix.asm.is.util

trait HasValidationAssertion {
  def assertIsValid: List[InstructionDefinitionError]
}
