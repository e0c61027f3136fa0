/*
 * Turns instruction groups into a nested Paragraph tree. Each top-level group becomes one
 * paragraph, kept in the input order. Inside a paragraph, instructions come first, and the sorted
 * subgroups follow, recursively. Instructions are nested by mnemonic, then by full keyword, then
 * ordered by signature. Each one is rendered by InstructionParagraphGenerator.
 */
package com.ralvinix.asm.asmdoc

import com.ralvinix.docs.{DocStructure, Paragraph}

protected final case class DocStructureBuilder(groups: List[InstructionGroup]) {

  def apply(): DocStructure = groups.foldLeft(DocStructure()) {
    (doc, eachGroup) => generateDocForGroup(eachGroup.name, eachGroup.subGroups, eachGroup.instructions, doc)
  }

  private def generateDocForGroup(groupName: String, subGroups: List[InstructionGroup], instructions: List[InstructionWithSyntacticSugars], docStructure: DocStructure): DocStructure = {
    val newParagraph = Paragraph(groupName)
    // Instructions are added before subgroups, so they appear ahead of the subgroup headings.
    val newParagraphWithGroupsAndInstructions = addNewGroupsToParagraph(addNewInstructionsToParagraph(newParagraph, instructions), subGroups);
    docStructure.withParagraph(newParagraphWithGroupsAndInstructions)
  }

  private def addNewGroupsToParagraph(paragraph: Paragraph, subGroups: List[InstructionGroup]): Paragraph = {
    // Subgroups use the implicit ordering of InstructionGroup, unlike the top level, which keeps
    // the list order.
    subGroups.sorted.foldLeft(paragraph) {
      (acc,eachSubGroup) => {
        val newParagraph = Paragraph(eachSubGroup.name)
        acc.withParagraph(addNewGroupsToParagraph(addNewInstructionsToParagraph(newParagraph, eachSubGroup.instructions), eachSubGroup.subGroups))
      }
    }
  }

  private def addNewInstructionsToParagraph(paragraph: Paragraph, instructions: List[InstructionWithSyntacticSugars]): Paragraph = {

    def groupInstructionWithSameMnemonic(paragraph: Paragraph, instructions: List[InstructionWithSyntacticSugars], keyword: String) = {
      val instructionsGroupedAndSorted = instructions.groupBy(_.instruction.syntax.keyword).toList.sortBy(a => a._1)

      def groupInstructionWithSameSyntaxSignature(paragraph: Paragraph, instructions: List[InstructionWithSyntacticSugars], keyword: String) = {
        val newParagraph = instructions.sortBy(_.instruction.syntax.signature).foldLeft(Paragraph(keyword)) {
          (paragraph, instruction) => paragraph.withParagraph(generateInstructionParagraph(instruction))
        }

        paragraph.withParagraph(newParagraph)
      }

      // With keywords "ld.b" and "ld.w" under mnemonic "ld", this gives heading "LD" with
      // sub-paragraphs "ld.b" and "ld.w". A lone keyword instead gets a paragraph titled by the
      // uppercased mnemonic.
      if (instructionsGroupedAndSorted.size > 1) {
        // several different keywords share this same mnemonic

        val newParagraph = instructionsGroupedAndSorted.foldLeft(Paragraph(keyword.toUpperCase)) {
          case (paragraph, (keyword, instructionsList)) => groupInstructionWithSameSyntaxSignature(paragraph, instructionsList, keyword)
        }

        paragraph.withParagraph(newParagraph)
      } else {
        // head cannot fail, because groupBy only yields non-empty groups.
        groupInstructionWithSameSyntaxSignature(paragraph, instructionsGroupedAndSorted.head._2, keyword.toUpperCase)
      }
    }

    def mnemonicOf(instructionWithSyntacticSugars: InstructionWithSyntacticSugars) = {
      // Takes everything before the first dot or underscore ("mov_r" gives "mov"). The pattern can
      // match empty, so get never throws.
      val regexLookForDotOrUnderscore = "^[^._]*".r
      regexLookForDotOrUnderscore.findFirstIn(instructionWithSyntacticSugars.instruction.syntax.keyword).get
    }

    instructions
      .groupBy(mnemonicOf)
      .toList
      .sortBy(_._1)
      .foldLeft(paragraph)(
        { case (paragraph, (keyword, instructions)) => groupInstructionWithSameMnemonic (paragraph, instructions, keyword) }
      )
  }

  private def generateInstructionParagraph(instruction: InstructionWithSyntacticSugars): Paragraph = {
    // A progress trace on stdout, separate from the document output.
    println(">> " + instruction.instruction.syntax.signature)

    InstructionParagraphGenerator(instruction)()
  }
}
