package com.ralvinix.asm.is.util

/**
 * These vals are evaluated in this constructor before any subclass body runs, so a subA or subB
 * that reads subclass fields sees them still uninitialised.
 */
abstract class InstructionSetBase extends HasValidationAssertion {
  // Sub-instruction builders, one per bit pattern of the four selector bits.
  val subA0111: InstructionBuilder = subA('_0, '_1, '_1, '_1)
  /**
   * Each name suffix spells the four arguments in order, so a new pattern must keep its name and
   * arguments in step.
   */
  val subA1000: InstructionBuilder = subA('_1, '_0, '_0, '_0)
  val subA1001: InstructionBuilder = subA('_1, '_0, '_0, '_1)
  val subA1010: InstructionBuilder = subA('_1, '_0, '_1, '_0)
  val subA1011: InstructionBuilder = subA('_1, '_0, '_1, '_1)
  val subA1100: InstructionBuilder = subA('_1, '_1, '_0, '_0)
  val subA1101: InstructionBuilder = subA('_1, '_1, '_0, '_1)
  val subA1110: InstructionBuilder = subA('_1, '_1, '_1, '_0)
  val subA1111: InstructionBuilder = subA('_1, '_1, '_1, '_1)
  val subA00xx: InstructionBuilder = subA('_0, '_0, '_X, '_X)
  val subAx000: InstructionBuilder = subA('_x, '_0, '_0, '_0)
  val subAx001: InstructionBuilder = subA('_x, '_0, '_0, '_1)
  val subAx010: InstructionBuilder = subA('_x, '_0, '_1, '_0)
  val subAx011: InstructionBuilder = subA('_x, '_0, '_1, '_1)
  val subAx100: InstructionBuilder = subA('_x, '_1, '_0, '_0)
  val subAx101: InstructionBuilder = subA('_x, '_1, '_0, '_1)
  val subAx110: InstructionBuilder = subA('_x, '_1, '_1, '_0)
  val subAx111: InstructionBuilder = subA('_x, '_1, '_1, '_1)
  val subA01xx: InstructionBuilder = subA('_0, '_1, '_X, '_X)
  val subA11xx: InstructionBuilder = subA('_1, '_1, '_X, '_X)
  val subA1x00: InstructionBuilder = subA('_1, '_X, '_0, '_0)
  val subA1x01: InstructionBuilder = subA('_1, '_X, '_0, '_1)
  val subA1x10: InstructionBuilder = subA('_1, '_X, '_1, '_0)
  val subA1x11: InstructionBuilder = subA('_1, '_X, '_1, '_1)

  /**
   * subB builders follow the same suffix-to-argument naming as the subA ones.
   */
  val subB0000: InstructionBuilder = subB('_0, '_0, '_0, '_0)
  val subB0001: InstructionBuilder = subB('_0, '_0, '_0, '_1)
  val subB0010: InstructionBuilder = subB('_0, '_0, '_1, '_0)
}
