package com.ralvinix.docs

/**
 * A document: its top-level paragraphs, in the order they were added.
 */
case class DocStructure(paragraphs: List[Paragraph] = Nil) {
  def withParagraph(paragraph: Paragraph): DocStructure = copy(paragraphs = paragraphs :+ paragraph)
}

sealed trait DocElement

/**
 * A titled section; its texts and sub-paragraphs keep the order in which they were added.
 */
case class Paragraph(title: String, content: List[DocElement] = Nil) extends DocElement {
  def withParagraph(paragraph: Paragraph): Paragraph = copy(content = content :+ paragraph)
  def withText(text: Text): Paragraph = copy(content = content :+ text)
}

case class Text(style: TextStyles.TextStyle, lines: List[String]) extends DocElement

object TextStyles {
  sealed trait TextStyle
  case object Subtitle extends TextStyle
  /** Code in the given language, or plain literal text with None. */
  case class PieceOfCode(language: Option[String]) extends TextStyle
  /** C code, such as a built-in call. */
  case object AltPieceOfCode extends TextStyle
}
