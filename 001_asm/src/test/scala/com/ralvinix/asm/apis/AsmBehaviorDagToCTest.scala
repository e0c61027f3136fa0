/*
 * Checks the C statements translated from the behaviour of lsl1x:rrr: reading rb, a branch on its
 * low bits with a constant condition, the shift call, and the replay statement that must come
 * last.
 */
package com.ralvinix.asm.apis

import com.ralvinix.asm.is.InstructionSet
import org.junit.Assert._
import org.junit.Test

class AsmBehaviorDagToCTest {

  @Test def aConditionalBehaviourWithConstants(): Unit = {
    val behavior = InstructionSet.getInstructionSignedAs("lsl1x:rrr").get.behavior
    val code = AsmBehaviorDagToC.translate(behavior, Map()).cStatements.map(_.trim)
    assertTrue(code.contains("get_reg_rb(&v0) /* LCOV_EXCL_BR_LINE */ ;"))
    val expected = List(
      "get_bits(v0, 0, 4, &v1);",
      "if (evaluate_condition(const_cc_zero, v1)) {",
      "set_operand_32(&v2, 0xffffffff);",
      "} else {")
    // The four expected lines must be consecutive, so the slice starts where the first of them is
    // found and takes four lines.
    assertEquals(expected, code.slice(code.indexOf(expected.head), code.indexOf(expected.head) + 4))
    assertTrue(code.contains("set_operand_32(&v4, 0x20);"))
    assertTrue(code.contains("lsr(v3, v7, v8, &v9);"))
    assertEquals("next_instruction_may_replay_32();", code.last)
  }
}
