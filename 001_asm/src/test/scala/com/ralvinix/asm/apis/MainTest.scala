/*
 * Runs Main.run in-process for every target and looks for one known fragment of its output. File
 * targets write into temporary files that are deleted when the JVM exits. Standard-output targets
 * are captured by redirecting Console.out into a buffer. The Java writer is also driven directly,
 * and bad argument shapes must return 1 and print the usage.
 */
package com.ralvinix.asm.apis

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

/**
 * Each target, run as the program runs it, writes what its generator writes for a known
 * instruction (lbu:erri) or sugar.
 */
class MainTest {

  /**
   * The status is asserted as 0 before the file is read, so a failing target fails the test before
   * its content is checked.
   */
  private def generatedInto(target: String, file: File): String = {
    file.deleteOnExit()
    assertEquals(0, Main.run(Array(target, file.getPath)))
    new String(Files.readAllBytes(file.toPath), UTF_8)
  }

  private def generated(target: String): String = generatedInto(target, File.createTempFile(target, ".out"))

  private def printed(args: String*): (Int, String) = {
    val buffer = new ByteArrayOutputStream()
    // Console.withOut redirects the println calls Main makes, only while run executes.
    val status = Console.withOut(new PrintStream(buffer, true, "UTF-8"))(Main.run(args.toArray))
    (status, buffer.toString("UTF-8"))
  }

  @Test def decoderForTheSimulator(): Unit =
    assertTrue(generated("decoder-simulator").contains("return report_decoder_success(_handler_lbu_erri, handler);"))

  @Test def decoderForTraces(): Unit =
    assertTrue(generated("decoder-trace").contains("descriptor->name = instruction_lbu_erri;"))

  @Test def decoderInJava(): Unit = {
    val text = generated("decoder-java")
    assertTrue(text.contains("instructionName = \"lbu:erri\";"))
    // and.s:rki and the OPC8 extended forms test bit 39 under one encoder name, only the latter bit 44
    assertTrue(text.contains("static boolean isRcSignedExtendedEnabled(long instruction) {\n\t\treturn ((((instruction >> 42) & 0x3L))!=(0x3L))&&((((instruction >> 39) & 0x1L))==(0x1L));"))
    assertTrue(text.contains("static boolean isRcSignedExtendedEnabled1(long instruction) {\n\t\treturn (((((instruction >> 42) & 0x3L))!=(0x3L))&&((((instruction >> 44) & 0x1L))==(0x1L)))"))
  }

  @Test def javaDecoderHelpersKeepTheBitsOfEachVariable(): Unit = {
    val buffer = new ByteArrayOutputStream()
    val writer = DisasmGenerator.LanguageSpecificWriter.JavaWriter(new PrintStream(buffer, true, "UTF-8"))
    // Variable a spans bits 0..3, so it is masked with 15 and not shifted. Variable b's 32 bits
    // sit at 8..39, so it is shifted right by 8 and masked with 4294967295, which is 2^32 - 1.
    writer.writeVariables(mutable.Map("a" -> ("pair", List((0 to 3, 0 to 3))), "b" -> ("pair", List((0 to 31, 8 to 39)))), ())
    writer.writeFooter()
    val text = buffer.toString("UTF-8")
    assertTrue(text.contains("\t\tvariables.put(name, (instruction & 15L));"))
    assertTrue(text.contains("\t\tvariables.put(name, ((instruction >> 8) & 4294967295L));"))
  }

  @Test def decoderForLlvm(): Unit =
    assertTrue(generated("decoder-llvm").contains("MI.setOpcode(DPU::LBUerri);"))

  @Test def builtInsAreGuardedByTheFileName(): Unit = {
    val file = File.createTempFile("builtins", ".h")
    val text = generatedInto("builtins", file)
    // The guard macro is the file name with dots turned into underscores and upper-cased; for
    // example builtins42.h gives BUILTINS42_H.
    assertTrue(text.contains("#ifndef " + file.getName.replace('.', '_').toUpperCase))
    assertTrue(text.contains("#define __builtin_lbu_erri(endian, rc, ra, off) __asm__(\"lbu \"endian\", %[rc_wr32], %[ra_r32], \"off\"\""))
    assertTrue(text.contains("__asm__(\"lsr %[zero], %[ra_r32], %[rb_wr32]\"::[zero] \"r\" (zero), [ra_r32] \"r\" (ra), [rb_wr32] \"r\" (rb):)"))
  }

  @Test def encoderOfAnInstructionAndOfASugar(): Unit = {
    val text = generated("encoder")
    assertTrue(text.contains("#define LBUerri(endian, rc, ra, off) ((dpuinstruction_t) (0x400000000000l | "))
    // The sugar lbu:rri, with endian fixed, starts from the same base word as lbu:erri.
    assertTrue(text.contains("#define LBUrri(rc, ra, off) ((dpuinstruction_t) (0x400000000000l | "))
  }

  @Test def conditions(): Unit = {
    val text = generated("conditions")
    assertTrue(text.contains("static inline unique_condition_code_e _get_add_cc(dpucontext_t dpucontext, uint32_t condition_code) {"))
    assertTrue(text.contains("\t\tcase 20: return c_cc;"))
  }

  @Test def conditionsDocumentation(): Unit =
    assertTrue(generated("conditions-doc").contains("| ``boot_cc``            | ``false nz smi snz spl sz true xnz xz z`` "))

  @Test def handlers(): Unit = {
    val text = generated("handlers")
    // The handler is cut out as the text from its own signature up to the lbu_ersi handler, so the
    // check needs ersi to follow erri in the output.
    val handler = text.substring(text.indexOf("dpustatus_t _handler_lbu_erri("), text.indexOf("dpustatus_t _handler_lbu_ersi("))
    assertTrue(handler.contains("load_8(v2, v3, &v4);\n  uext_8_32(v4, &v5);\n  set_reg_rc(v5)"))
  }

  @Test def handlerPrototypes(): Unit =
    assertTrue(generated("handler-prototypes").contains("dpustatus_t _handler_lbu_erri(dpucontext_t dpucontext,  const dpuinstruction_desc_t *descriptor);"))

  @Test def instructionNamesLeaveOutTheSugars(): Unit = {
    val text = generated("instruction-names")
    assertTrue(text.contains("\tinstruction_lbu_erri,\n"))
    // The encoder target writes the sugar, as checked above, but the instruction-names target
    // leaves it out.
    assertFalse(text.contains("instruction_lbu_rri,"))
  }

  @Test def decoderTree(): Unit = {
    val (status, text) = printed("decoder-tree")
    assertEquals(0, status)
    // Lines are trimmed, so the check holds at any indentation in the printed tree.
    assertTrue(text.linesIterator.map(_.trim).contains("lbu.u"))
  }

  @Test def summary(): Unit = {
    val (status, text) = printed("summary")
    assertEquals(0, status)
    assertTrue(text.contains("\tlbu endian:e rc:wr32 ra:r32 off:s24\n"))
  }

  @Test def checkFindsNoError(): Unit =
    // A valid instruction set prints nothing and returns 0.
    assertEquals((0, ""), printed("check"))

  @Test def anUnknownOrMissingTargetPrintsTheUsage(): Unit = {
    // The three cases are an unknown target, a standard-output target given a file, and no
    // arguments.
    for (args <- List(Seq("bogus", "file"), Seq("summary", "file"), Seq())) {
      val (status, text) = printed(args: _*)
      assertEquals(1, status)
      assertTrue(text.startsWith("usage: <target> <output file>"))
    }
  }
}
