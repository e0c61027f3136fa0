package com.ralvinix.docs

import java.io.{InputStream, PrintStream}

import com.ralvinix.docs.TextStyles.{AltPieceOfCode, PieceOfCode, Subtitle}

import scala.io.Source

/**
 * Writes the preliminary text, then the document as reStructuredText: a section per paragraph,
 * adorned by its depth, a rubric per subtitle and a literal or code block per piece of code.
 */
case class ProduceSphinxDocument(doc: DocStructure, output: PrintStream = System.out, preliminaryText: Option[InputStream] = None) {
  private val adornments = "=-~^\"'`.:+*#"

  def toPrintInto(printStream: PrintStream): ProduceSphinxDocument = copy(output = printStream)

  def withPreliminaryTextFromFile(stream: InputStream): ProduceSphinxDocument = copy(preliminaryText = Some(stream))

  /**
   * Every line written is prefixed with the given indentation.
   */
  def render(indentation: String): Unit = {
    preliminaryText.foreach(stream => Source.fromInputStream(stream, "UTF-8").getLines().foreach(line => output.println(indentation + line)))
    doc.paragraphs.foreach(write(indentation, _, 0))
  }

  private def write(indentation: String, paragraph: Paragraph, depth: Int): Unit = {
    def block(header: String, lines: List[String]): Unit = {
      output.println(indentation + header)
      output.println()
      lines.foreach(line => output.println(indentation + "   " + line))
      output.println()
    }

    output.println()
    output.println(indentation + paragraph.title)
    output.println(indentation + adornments.charAt(depth).toString * paragraph.title.length)
    output.println()
    paragraph.content.foreach {
      case Text(Subtitle, lines) => lines.foreach(line => { output.println(indentation + ".. rubric:: " + line); output.println() })
      case Text(PieceOfCode(language), lines) => block(language.fold("::")(".. code-block:: " + _), lines)
      case Text(AltPieceOfCode, lines) => block(".. code-block:: c", lines)
      case subParagraph: Paragraph => write(indentation, subParagraph, depth + 1)
    }
  }
}
