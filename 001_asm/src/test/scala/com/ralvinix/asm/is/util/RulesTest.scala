/*
 * Checks condition encoding lookup, the runtime evaluators that classify an instruction as a jump
 * or a call from its decoded variables, and the text formats of immediates and registers.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util.DataType.{Immediate, WorkRegister}
import com.ralvinix.asm.is.util.InstructionOptionRuntimeEvaluator._
import org.junit.Assert._
import org.junit.Test

class RulesTest {

  @Test def theLowestCodeOfAConditionWins(): Unit = {
    // Zero and its alias Equal stand at 0x6 and 0x22 in this class
    assertEquals(0x6, AsmConditionClass.ExtSubSetCondition.encodings(AsmCondition.Zero))
    assertEquals(0x6, AsmConditionClass.ExtSubSetCondition.encodings(AsmCondition.Equal))
  }

  @Test def runtimeEvaluators(): Unit = {
    // A missing cc or a cc of 0 gives None, and cc 3 gives Jump. For JumpAsCallEvaluator, rc 23
    // gives Call, while another rc or no rc gives Jump.
    assertEquals(None, ConditionalJumpEvaluator.evaluate(Map()))
    assertEquals(None, ConditionalJumpEvaluator.evaluate(Map("cc" -> 0L)))
    assertEquals(Some(InstructionOption.Jump), ConditionalJumpEvaluator.evaluate(Map("cc" -> 3L)))
    assertEquals(Some(InstructionOption.Call), JumpAsCallEvaluator.evaluate(Map("rc" -> 23L)))
    assertEquals(Some(InstructionOption.Jump), JumpAsCallEvaluator.evaluate(Map("rc" -> 5L)))
    assertEquals(Some(InstructionOption.Jump), JumpAsCallEvaluator.evaluate(Map()))
    assertEquals(Some(InstructionOption.Jump), TrueEvaluator.evaluate(Map()))
    assertEquals(None, FalseEvaluator.evaluate(Map("cc" -> 3L)))
  }

  @Test def formatOfImmediatesAndRegisters(): Unit = {
    // Signed 8-bit: 0xF0 is 240, read as 240 - 256 = -16, while 0x70 stays 112. S32 turns
    // 0xFFFFFFFF into -1, and unsigned values print in hex.
    assertEquals("-16", Immediate.S8('imm).format(0xF0))
    assertEquals("112", Immediate.S8('imm).format(0x70))
    assertEquals("-1", Immediate.S32('imm).format(0xFFFFFFFFL))
    assertEquals("0xf0", Immediate.U8('imm).format(0xF0))
    assertEquals("r5", WorkRegister.R32(canBeReadOnly = true, 'ra).format(5))
    // Index 24 prints as "zero" only when canBeReadOnly is true; otherwise it prints "???".
    assertEquals("zero", WorkRegister.R32(canBeReadOnly = true, 'ra).format(24))
    assertEquals("???", WorkRegister.R32(canBeReadOnly = false, 'rc).format(24))
    assertEquals("d4", WorkRegister.R64(canBeReadOnly = false, 'dc).format(4))
    assertEquals("s3", WorkRegister.SR32(canBeReadOnly = true, 'sa).format(3))
  }
}
