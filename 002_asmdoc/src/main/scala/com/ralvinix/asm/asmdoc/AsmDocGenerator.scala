/*
 * Builds the assembler's instruction reference and writes it to the given PrintStream. It takes
 * the instruction set in sorted order and drops instructions marked hidden. It groups the rest
 * together with their syntactic-sugar info and turns the groups into a DocStructure through
 * DocStructureBuilder. It then renders that structure as plain text ("txt") or Sphinx
 * reStructuredText ("rst").
 */
package com.ralvinix.asm.asmdoc

import com.ralvinix.asm.is.util.{Instruction, InstructionOption}
import com.ralvinix.asm.is.{InstructionSet, SyntacticSugars}
import com.ralvinix.docs.{DocStructure, ProduceBasicTextDocument, ProduceSphinxDocument}

import java.io.PrintStream

case class AsmDocGenerator(output: PrintStream) {

  def generateDoc(ofType: String): Unit = {
    val everyDocumentedInstruction = InstructionSet.sortedInstructions
      .filterNot(asmInstructionNeedsNoDocumentation)

    val groups = new InstructionGroup.InstructionGroupBuilder().createMappingOf(everyDocumentedInstruction, SyntacticSugars.getInfo)

    val docStructure = DocStructureBuilder(groups)()

    produceDocumentOfType(ofType, docStructure)
  }

  private def asmInstructionNeedsNoDocumentation(metaInstruction: Instruction): Boolean =
    metaInstruction.options contains InstructionOption.Hidden

  private def produceDocumentOfType(ofType: String, doc: DocStructure): Unit = ofType match {
    case "txt" =>
      ProduceBasicTextDocument(
        doc,
        output
      )

    case "rst" =>
      // Resolved relative to this class's package; the rst output is prefixed with this file's
      // text.
      val preliminaryFileInputStream = this.getClass.getResourceAsStream("asmdoc_preliminary.rst")
      ProduceSphinxDocument(doc)
        .toPrintInto(output)
        .withPreliminaryTextFromFile(preliminaryFileInputStream)
        .render("")

    // The error goes to the console, not to output, so an unknown format leaves output empty.
    case _ => println(s"unknown document format '$ofType'")
  }
}
