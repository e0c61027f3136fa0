package com.ralvinix.asm.apis

import java.io.PrintStream

import com.ralvinix.asm.is.util.InstructionOption

object DpuInstructionInfoGenerator {
  def generate(output: PrintStream): Unit = {
    output.println(generateInstructionHeader)
    generateInstructionBody(output)
    output.println(generateInstructionFooter)
  }

  private def generateInstructionHeader: String = {
"""/*
 * Copyright (c) 2014-2019 - ExampleCorp
 */

#ifndef __DPUINSTRUCTION_NAME_H
#define __DPUINSTRUCTION_NAME_H
"""
  }

  private def generateInstructionFooter: String = {
"""#endif /* __DPUINSTRUCTION_NAME_H */"""
  }

  private def generateInstructionBody(output: PrintStream): Unit = {
    import com.ralvinix.asm.is.InstructionSet._

    // Colons and dots become underscores to form C identifiers; the enum values follow this sorted
    // order.
    val instructionNames = sortedInstructions
      .filterNot(ins => shouldBeIgnored(ins.options))
      .map(_.syntax.signature.replace(":", "_").replace(".", "_"))

    output.println("typedef enum {")
    for(i<-instructionNames)
      output.println(s"\tinstruction_$i,")
    // Placed after the last instruction, so it equals the number of instructions listed.
    output.println("\tNB_INSTRUCTIONS,")
    output.println("\tERR_INSTRUCTION = -1")
    output.println("} dpuinstruction_name_t;\n")
  }

  /**
   * Syntactic-sugar instructions get no enum entry.
   */
  private def shouldBeIgnored(annotations: List[InstructionOption]) = annotations exists {
    case InstructionOption.SyntacticSugar => true
    case _: InstructionOption => false
  }
}
