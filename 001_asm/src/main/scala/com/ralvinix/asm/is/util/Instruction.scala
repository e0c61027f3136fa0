/*
 * Holds one instruction's definition (syntax, encoding, behavior statement, doc section, jump/call
 * evaluator and options) and builds a tab-indented summary and a validity check from those parts.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.behavior.AsmBehaviorDag
import com.ralvinix.asm.is.util.InstructionDefinitionError.InvalidInstruction

/** An instruction definition */
case class Instruction(
    syntax: Syntax,
    encoding: Encoding,
    behavior: AsmBehaviorDag.Statement,
    docsection: String,
    jumpOrCallInstanceEvaluator: InstructionOptionRuntimeEvaluator,
    options: List[InstructionOption]
) extends HasValidationAssertion
    with HasSummary {

  override def toSummary: String =
    s"\t${syntax.toSummary}\n\t${encoding.toSummary}\n\t$behavior\n"

  /** assert if the declaration is valid
    */
  override def assertIsValid: List[InstructionDefinitionError] = {
    val encodingErrors = encoding.assertIsValid
    // Only encoding errors decide validity. When there are any, the keyword's InvalidInstruction
    // goes at the head of the list; otherwise the result is Nil, because syntax and behavior are
    // not checked here.
    if (encodingErrors.nonEmpty) InvalidInstruction(syntax.keyword) +: encodingErrors
    else Nil
  }
}
