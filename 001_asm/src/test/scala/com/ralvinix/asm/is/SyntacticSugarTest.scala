/*
 * Checks that a sugar's fixed operands become a trailing checker on its encoding and add the
 * SyntacticSugar option. Also checks that a sugar whose argument count does not match its target
 * instruction throws while it is being declared.
 */
package com.ralvinix.asm.is

import com.ralvinix.asm.is.util.InstructionChecker._
import com.ralvinix.asm.is.util.SyntacticSugarBase.ArgumentInstance.RegisterInstance.Zero
import com.ralvinix.asm.is.util.{InstructionOption, SyntacticSugarBase}
import org.junit.Assert._
import org.junit.Test

class SyntacticSugarTest {

  @Test def fixedOperandsAreFoldedIntoTheSyntacticSugarChecker(): Unit = {
    val move = InstructionSet.extended.instructions("move").find(_.syntax.signature == "move:ri").get
    assertEquals(List("opCode0", "rcEnabled", "immediate32", "syntacticSugar"), move.encoding.encoders.map(_.name))
    // ra, fixed to the zero register (24), sits in bits 34..38
    assertEquals(Equal(BitwiseAnd(BitSelection(0, 48), ImmediateValue(31L << 34)), ImmediateValue(24L << 34)), move.encoding.encoders.last.checker)
    assertTrue(move.options.contains(InstructionOption.SyntacticSugar))
  }

  @Test def aWrongArgumentCountThrows(): Unit =
    try {
      new SyntacticSugarBase {
        // Only two arguments are given for the three operands of or:rri, so the anonymous class's
        // constructor throws.
        ->("move", "or:rri", variable, Zero)
      }
      fail()
    } catch {
      case e: RuntimeException => assertEquals("BUG! in syntactic sugar move: argument number does not match", e.getMessage)
    }
}
