/*
 * Builds a documentation paragraph for one instruction and the syntactic sugars attached to it.
 * apply adds subtitled sections in a fixed order: the syntax summary, behavior lines translated
 * from the behavior DAG, a built-in call form, and then one code block per sugar. For each sugar,
 * the instruction's refData is walked in step with the sugar's arguments. Arguments left open are
 * added to a SyntaxFactory to form the sugar's own syntax, while bound ones are collected as "name
 * = value" lines. Each step passes on the Paragraph that withText returns.
 */
package com.ralvinix.asm.asmdoc

import com.ralvinix.asm.behavior.AsmBehaviorDag.Statement
import com.ralvinix.asm.is.util.SyntacticSugarBase.ArgumentInstance
import com.ralvinix.asm.is.util.Syntax.SyntaxFactory
import com.ralvinix.asm.is.util.{DataType, Instruction, SyntacticSugar, Syntax}
import com.ralvinix.docs.{Paragraph, Text => TextDoc}
import com.ralvinix.docs.TextStyles.{AltPieceOfCode, PieceOfCode, Subtitle}

protected case class InstructionParagraphGenerator(group: InstructionWithSyntacticSugars){

  /**
   * The "syntactic sugars" subtitle is only added when the group has at least one sugar, so an
   * instruction without sugars ends after its built-in section.
   */
  def apply(): Paragraph = {
    val behavior = extractInstructionBriefFromBehavior(group.instruction.behavior)
    val builtin = extractInstructionBuiltInFromMeta(group.instruction.syntax.builtInSignature, group.instruction.syntax)
    val paragraph = new Paragraph(group.instruction.syntax.signature)
      .withText(new TextDoc(Subtitle, List("mnemonic")))
      .withText(new TextDoc(PieceOfCode(None), List(group.instruction.syntax.toSummary)))
      .withText(new TextDoc(Subtitle, List("behavior")))
      .withText(new TextDoc(PieceOfCode(None), behavior))
      .withText(new TextDoc(Subtitle, List("built-in syntax")))
      .withText(new TextDoc(AltPieceOfCode, List(builtin)))
    if(group.syntacticSugars.isEmpty) {
      paragraph
    } else {
      extractSyntacticSugarsInformation(paragraph.withText(new TextDoc(Subtitle, List("syntactic sugars"))), group.syntacticSugars, group.instruction)
    }
  }


  /**
   * Each translated line gets a "- " prefix and has every "__" removed, so "a__b" becomes "- ab".
   */
  private def extractInstructionBriefFromBehavior(behavior: Statement): List[String] =
    AsmBehaviorDagToText2
      .translate(behavior)
      .map("- " + _.replaceAll("__", ""))

  private def extractInstructionBuiltInFromMeta(builtInSignature: String, asm: Syntax): String = {
    // With refData names rc and ra and built-in signature k this gives "__builtin_k(rc, ra) ;",
    // with a space before the semicolon.
    val argList = asm.refData.map(_.symbol.name).mkString("(", ", ", ") ")
    s"__builtin_$builtInSignature$argList;"
  }

  /**
   * Recurses head first, so the sugar blocks appear in the same order as the list; Nil returns the
   * paragraph unchanged.
   */
  private def extractSyntacticSugarsInformation(paragraph: Paragraph, syntacticSugars: List[SyntacticSugar], instruction: Instruction): Paragraph = {
    syntacticSugars match {
      case Nil => paragraph
      case head :: tail => extractSyntacticSugarsInformation(extractSyntacticSugarInformation(paragraph, head, instruction), tail, instruction)
    }
  }

  private def extractSyntacticSugarInformation(paragraph: Paragraph, syntacticSugar: SyntacticSugar, instruction: Instruction): Paragraph = {
    // The syntax factory is started from the sugar's keyword, and the fixed-variable map starts
    // empty.
    val (syntax, fixedVariables) = extractSyntaxAndFixedVariables(syntacticSugar.keyword, instruction.syntax.refData, syntacticSugar.args.toList, Map.empty, SyntaxFactory < syntacticSugar.keyword)
    // One code block per sugar: the summary line comes first, then one indented line per fixed
    // parameter (for example "  - ra = zero"), in the Map's iteration order.
    paragraph.withText(new TextDoc(PieceOfCode(None), List(syntax.toSummary) ++ fixedVariables.map{ case (name, value) => s"  - $name = $value"}.toList))
  }

  @scala.annotation.tailrec
  private def extractSyntaxAndFixedVariables(keyword: String, refData: List[DataType], args: List[ArgumentInstance], fixedVariables: Map[String, String], syntaxFactory: SyntaxFactory): (Syntax, Map[String, String]) = {
    // The syntax is built only when refData and args run out together, meaning every instruction
    // operand was matched to exactly one sugar argument.
    if(refData.isEmpty && args.isEmpty){
      (syntaxFactory.>>, fixedVariables)
    } else {
      (refData, args) match {
        // More arguments than operands, or fewer, is reported with the sugar's keyword.
        case (Nil, _) | (_, Nil) => throw new RuntimeException(s"BUG! in syntactic sugar $keyword: argument number does not match")
        case (headData :: tailData, headArg :: tailArg) =>
          import ArgumentInstance._
          import DataType.WorkRegister.{R32, SR32}
          headArg match {
            // An open argument keeps the operand as a parameter of the sugar's syntax, and nothing
            // is recorded as fixed.
            case Variable => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables, syntaxFactory + headData)
            case UnsafeReg => headData match {
              // an unsafe "s..." register is documented as the matching "r..." register
              case sr: SR32 =>
                // With symbol "s5" this gives "r5". canBeReadOnly is copied from the original
                // register.
                val safe = new R32(sr.canBeReadOnly, Symbol("r" + sr.symbol.name.substring(1)))
                extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables, syntaxFactory + safe)
              // UnsafeReg is only accepted for SR32 operands. Any other operand type throws an
              // exception with no message.
              case _ => throw new RuntimeException()
            }
            // An immediate binds the operand to its value. The operand is left out of the syntax
            // and listed as fixed instead.
            case imm: ImmediateInstance => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> imm.value.toString), syntaxFactory)
            case ArgumentInstance.RegisterInstance.Zero => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> "zero"), syntaxFactory)
            case ArgumentInstance.RegisterInstance.Lneg => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> "lneg"), syntaxFactory)
            // Endianness values are written with a "!" prefix, as "!little" or "!big".
            case ArgumentInstance.EndianessInstance.Little => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> "!little"), syntaxFactory)
            case ArgumentInstance.EndianessInstance.Big => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> "!big"), syntaxFactory)
            case ConditionInstance(condition) => extractSyntaxAndFixedVariables(keyword, tailData, tailArg, fixedVariables + (headData.symbol.name -> condition.toString), syntaxFactory)
          }

      }
    }
  }

}
