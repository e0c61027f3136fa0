package com.ralvinix.asm.is.util

/**
 * Every val below is built while this constructor runs, so it exists before any subclass field is
 * initialized.
 */
abstract class InstructionSetBase extends HasValidationAssertion {

  // Sub-opcode bit patterns, most significant bit first; "_X" marks a don't-care bit
  val subOpCode1100: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_0"))
  val subOpCode1101: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_1"))
  val subOpCode1110: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_0"))
  val subOpCode1111: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_1"))
  val subOpCode000x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_X"))
  val subOpCode001x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_X"))
  /**
   * Patterns overlap: this one matches 0000 to 0011, the same codes as subOpCode000x and
   * subOpCode001x together.
   */
  val subOpCode00xx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_0"), Symbol("_X"), Symbol("_X"))
  val subOpCode01xx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_X"), Symbol("_X"))
  val subOpCode10xx: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_0"), Symbol("_X"), Symbol("_X"))
  val subOpCode010x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_X"))
  val subOpCode011x: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_1"), Symbol("_1"), Symbol("_X"))
  val subOpCode110x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_0"), Symbol("_X"))
  val subOpCode11x1: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_X"), Symbol("_1"))
  /**
   * Each "_X" doubles the matches, so k don't-care bits cover 2^k codes; here 1000, 1001, 1100 and
   * 1101.
   */
  val subOpCode1x0x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_0"), Symbol("_X"))
  val subOpCode111x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_1"), Symbol("_1"), Symbol("_X"))
  val subOpCode1x1x: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_1"), Symbol("_X"))
  val subOpCode1xxx: InstructionBuilder = subOpCode(Symbol("_1"), Symbol("_X"), Symbol("_X"), Symbol("_X"))
  val subOpCode0xxx: InstructionBuilder = subOpCode(Symbol("_0"), Symbol("_X"), Symbol("_X"), Symbol("_X"))
  val subOpCodexx0x: InstructionBuilder = subOpCode(Symbol("_X"), Symbol("_X"), Symbol("_0"), Symbol("_X"))
  /**
   * Don't-care bits may lead: this matches 0010, 0110, 1010 and 1110.
   */
  val subOpCodexx10: InstructionBuilder = subOpCode(Symbol("_X"), Symbol("_X"), Symbol("_1"), Symbol("_0"))

  /**
   * Every sub-A pattern fixes all four bits, with no don't-care; the name's digits spell its
   * symbols in order.
   */
  val subA0000: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_0"))
  val subA0001: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_0"), Symbol("_1"))
  val subA0010: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_0"))
  val subA0011: InstructionBuilder = subA(Symbol("_0"), Symbol("_0"), Symbol("_1"), Symbol("_1"))
  val subA0100: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_0"))
  val subA0101: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_0"), Symbol("_1"))
  val subA0110: InstructionBuilder = subA(Symbol("_0"), Symbol("_1"), Symbol("_1"), Symbol("_0"))
}
