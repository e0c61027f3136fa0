/*
 * Checks exact encoded words for an instruction, a sugar and a bare 32-bit variable, and that
 * toTbit48 gives 48 binary digits and rejects a value above 48 bits.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.InstructionSet
import org.junit.Assert._
import org.junit.Test

class EncodingTest {

  @Test def anInstructionAndASugarEncodeToTheirExactWords(): Unit = {
    val lbu = InstructionSet.getInstructionSignedAs("lbu:erri").get
    assertEquals(0x410C08652123L, lbu.encoding.encode(Map("endian" -> 1L, "rc" -> 2L, "ra" -> 3L, "off" -> 0x123456L)))
    val move = InstructionSet.extended.instructions("move").find(_.syntax.signature == "move:ri").get
    assertEquals(0xE012876345L, move.encoding.encode(Map("rc" -> 1L, "imm" -> 0x12345678L)))
  }

  @Test def aVariableOf32Bits(): Unit = {
    val word = InstructionBuilder.withoutReferenceVariable("word", InstructionChecker.True, InstructionEncoding(0L), Map("imm" -> List((0 to 31, 8 to 39))))
    // The 32-bit value moves up 8 bits: 0x87654321 << 8 = 0x8765432100.
    assertEquals(0x8765432100L, Encoding(List(word)).encode(Map("imm" -> 0x87654321L)))
  }

  @Test def toTbit48(): Unit = {
    // 3 is written as 46 zeros followed by "11", padded to 48 digits.
    assertEquals("0" * 46 + "11", InstructionEncoding(3L).toTbit48)
    try {
      InstructionEncoding(1L << 48).toTbit48
      fail()
    } catch {
      case _: RuntimeException =>
    }
  }
}
