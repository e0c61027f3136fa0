package com.ralvinix.asm.is

import com.ralvinix.asm.is.util.InstructionSetBase

/**
 * Singleton with no members of its own; everything comes from InstructionSetBase.
 */
object InstructionSet extends InstructionSetBase {
}
