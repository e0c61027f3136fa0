package com.ralvinix.asm.is

import com.ralvinix.asm.is.util.InstructionSetBase

/**
 * The base instruction set together with its syntactic sugars, as built by InstructionSet.extended.
 */
class ExtendedInstructionSet extends InstructionSetBase
