package com.ralvinix.docs

import java.io.PrintStream

import com.ralvinix.docs.TextStyles.{AltPieceOfCode, PieceOfCode, Subtitle}

/**
 * Writes a document as plain text: each paragraph is indented by its depth and its title
 * underlined, with '=' at the top level and '-' below it.
 */
object ProduceBasicTextDocument {
  def apply(doc: DocStructure, output: PrintStream): Unit =
    doc.paragraphs.foreach(write(output, _, 0))

  private def write(output: PrintStream, paragraph: Paragraph, depth: Int): Unit = {
    val indentation = "  " * depth
    output.println()
    output.println(indentation + paragraph.title)
    output.println(indentation + (if (depth == 0) "=" else "-") * paragraph.title.length)
    paragraph.content.foreach {
      case Text(Subtitle, lines) => lines.foreach(line => output.println(indentation + line + ":"))
      case Text(PieceOfCode(_), lines) => lines.foreach(line => output.println(indentation + "    " + line))
      case Text(AltPieceOfCode, lines) => lines.foreach(line => output.println(indentation + "    > " + line))
      case subParagraph: Paragraph => write(output, subParagraph, depth + 1)
    }
  }
}
