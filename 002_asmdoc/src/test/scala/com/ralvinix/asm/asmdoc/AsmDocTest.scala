/*
 * Runs the documentation program for each format and checks the sections written for lbu:erri,
 * then checks AsmBehaviorDagToText2's text for a few behaviours and its rule for parentheses.
 */
package com.ralvinix.asm.asmdoc

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.ralvinix.asm.behavior.AsmBehaviorDag._
import com.ralvinix.asm.is.InstructionSet
import org.junit.Assert._
import org.junit.Test

class AsmDocTest {

  /** Runs the program for a format; returns what it wrote into its file and on standard output. */
  private def document(format: String): (String, String) = {
    // The file's extension is the format, though Main takes the format only from the first
    // argument.
    val file = File.createTempFile("asmdoc", "." + format)
    file.deleteOnExit()
    val standardOutput = new ByteArrayOutputStream()
    // Standard output is captured too, since an unknown format is reported there.
    Console.withOut(new PrintStream(standardOutput, true, "UTF-8"))(Main.main(Array(format, file.getPath)))
    (new String(Files.readAllBytes(file.toPath), UTF_8), standardOutput.toString("UTF-8"))
  }

  @Test def textDocumentHoldsAnInstructionSection(): Unit = {
    val (text, _) = document("txt")
    // Every title is preceded by an empty line, and a top-level title is underlined with '='.
    assertTrue(text.startsWith("\nArithmetic\n==========\n"))
    // Six spaces is "  " times depth 3, and the underline is '-' below the top level. Subtitles
    // end with ':', code lines gain four more spaces, and built-in lines gain "    > ".
    assertTrue(text.contains(
      """      lbu:erri
        |      --------
        |      mnemonic:
        |          lbu endian:e rc:wr32 ra:r32 off:s24
        |      behavior:
        |          - let @a = (ra + off)
        |          - rc = (Load 1 byte from WRAM at address @a with endianness endian):U32
        |      built-in syntax:
        |          > __builtin_lbu_erri(endian, rc, ra, off) ;
        |      syntactic sugars:
        |          lbu rc:wr32 ra:r32 off:s24
        |            - endian = !little
        |""".stripMargin))
  }

  @Test def sphinxDocumentHoldsThePreliminaryTextThenAnInstructionSection(): Unit = {
    val (text, _) = document("rst")
    // Section titles are only underlined, never overlined, so this opening heading comes from the
    // preliminary text written before the sections.
    assertTrue(text.startsWith("###############\nInstruction set\n###############\n"))
    assertTrue(text.contains("\nArithmetic\n==========\n"))
    // Adornment index 3 is '^', so lbu:erri sits at depth 3. A piece of code with no language
    // becomes a "::" literal block indented three spaces.
    assertTrue(text.contains(
      """lbu:erri
        |^^^^^^^^
        |
        |.. rubric:: mnemonic
        |
        |::
        |
        |   lbu endian:e rc:wr32 ra:r32 off:s24
        |
        |""".stripMargin))
    assertTrue(text.contains(
      """.. code-block:: c
        |
        |   __builtin_lbu_erri(endian, rc, ra, off) ;
        |""".stripMargin))
  }

  @Test def anUnknownFormatIsReported(): Unit = {
    val (text, standardOutput) = document("pdf")
    // The file is opened before the format is checked, so an unknown format leaves it empty while
    // the message goes to standard output.
    assertEquals("", text)
    assertTrue(standardOutput.contains("unknown document format 'pdf'"))
  }

  @Test def behaviourAsText(): Unit =
    assertEquals(List(
      "cc = __rb__[0:4]",
      "x = if (__const_cc_zero__ cc) then",
      "\t-1",
      "else ",
      "\t__ra__ >> (32 - __rb__[0:4]) padded with ones",
      "__rc__ = __x__",
      "__ZF__ <- __x__"), AsmBehaviorDagToText2.translate(InstructionSet.getInstructionSignedAs("lsl1x:rrr").get.behavior))

  @Test def behaviourThatSavesNoFlagAsText(): Unit =
    assertEquals(List("__ZF__ <- __ra__ << __shift__", "__rb__ + (__ra__ << __shift__[0:4])"),
      AsmBehaviorDagToText2.translate(InstructionSet.getInstructionSignedAs("lsl_add:zrri").get.behavior))

  @Test def onlyParenthesesAroundTheWholeLineAreDropped(): Unit = {
    // Each operation is wrapped in a Closure. A closure alone on a line loses its parentheses, but
    // closures nested in a larger expression keep them.
    def operation(operator: DyadicOperator, x: String, y: String) = Closure(DyadicOperation(operator, OperandRegister(x), OperandRegister(y)))
    assertEquals(List("__ra__ + __rb__"), AsmBehaviorDagToText2.translate(operation(OpAdd, "ra", "rb")))
    assertEquals(List("(__ra__ + __rb__) + (__rc__ - __rd__)"),
      AsmBehaviorDagToText2.translate(DyadicOperation(OpAdd, operation(OpAdd, "ra", "rb"), operation(OpSub, "rc", "rd"))))
  }
}
