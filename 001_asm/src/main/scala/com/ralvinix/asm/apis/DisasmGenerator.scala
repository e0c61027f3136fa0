/*
 * Generates instruction-decoder source text from the instruction set. The encoder lists of all
 * instructions are folded into one shared decision tree, and a language-specific writer turns each
 * node into a condition, field extractions, a matched-instruction action or a fallback. The tree
 * is built once, lazily, level by level over encoder positions, so instructions whose encoders
 * carry equal checkers share branches. Every entry point passes one writer to writeDecoder, which
 * emits the header, the root's fields, the tree and then the footer, in that order. Writers keep a
 * mutable indentation counter that their condition, instruction and error-handler callbacks raise
 * and lower in balance.
 */
package com.ralvinix.asm.apis

import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.asm.is.SyntacticSugars
import com.ralvinix.asm.is.util.AsmConditionClass
import com.ralvinix.asm.is.util.DataType
import com.ralvinix.asm.is.util.Instruction
import com.ralvinix.asm.is.util.InstructionChecker
import com.ralvinix.asm.is.util.RegisterIndex

import java.io.PrintStream
import scala.collection.mutable

object DisasmGenerator {

  /**
   * Built on first use from the sorted instruction list and then reused by every entry point; the
   * writers only read it.
   */
  private lazy val decodingTree: Node = buildDecodingTree(InstructionSet.sortedInstructions)

  /**
   * One decision-tree node. name and instruction come from the instruction whose encoder created
   * the node, and checker is the condition tested on entry. variables maps each field name to
   * (encoder name, list of (bits in the field, bits in the instruction)) pairs. children are kept
   * in creation order, which is also the order in which their conditions are written.
   */
  case class Node(
      name: String,
      checker: InstructionChecker,
      variables: mutable.Map[String, (String, List[(Range, Range)])],
      children: mutable.MutableList[Node],
      instruction: Option[Instruction]
  )

  /**
   * Sentinel appended after each group of siblings during writing. writeDecoder recognises a node
   * by its False checker, so this node is never given children or an instruction.
   */
  private val errorHandlerNode = Node("__error", InstructionChecker.False, mutable.Map.empty, mutable.MutableList.empty, None)
  
  /**
   * Runs the generator with the writer that prints a sketch of the tree to standard output and
   * needs no stream.
   */
  def forTest(): Unit = {
    writeDecoder(LanguageSpecificWriter.DummyWriter)
  }

  def forTheFunctionalSimulator(printer: PrintStream): Unit = {
    writeDecoder(LanguageSpecificWriter.CWriter(printer))
  }

  def forTheTraceDecoder(printer: PrintStream): Unit = {
    writeDecoder(LanguageSpecificWriter.SimpleCWriter(printer))
  }

  def forTheJavaWorld(printer: PrintStream): Unit = {
    writeDecoder(LanguageSpecificWriter.JavaWriter(printer))
  }

  def forLlvm(printer: PrintStream): Unit = {
    writeDecoder(LanguageSpecificWriter.CppWriter(printer))
  }

  /**
   * Callbacks driven by writeDecoder. CONTEXT is whatever a writer carries from a node down to its
   * descendants: writeVariables receives the parent's context and returns the context handed to
   * the children and to writeInstruction. Writers that need nothing use Unit.
   */
  sealed trait LanguageSpecificWriter[CONTEXT] {

    def emptyContext: CONTEXT

    def writeHeader(): Unit

    def writeFooter(): Unit

    /**
     * Called after the last child of each inner node and once more after the last top-level node,
     * so it must close whatever the matching writeCondition opened.
     */
    def writeErrorHandler(): Unit

    /**
     * Opens a block for one node; each call is later balanced by writeInstruction for a leaf or
     * writeErrorHandler for an inner node.
     */
    def writeCondition(name: String, checker: InstructionChecker): Unit

    def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], context: CONTEXT): CONTEXT

    def writeInstruction(instruction: Instruction, context: CONTEXT): Unit

    /**
     * Renders a checker as a fully parenthesised infix expression over a variable named
     * instruction. For example, Equal(BitSelection(34, 5), ImmediateValue(3)) becomes
     * "(((instruction >> 34) & 0x1fL))==(0x3L)", where the mask is (1 << 5) - 1 = 0x1f.
     */
    def conditionExpression(checker: InstructionChecker): String = {
      val stringBuilder = new StringBuilder()

      // Works through an explicit list of pending checkers and tokens instead of recursing into
      // operands, so deep checker trees do not grow the call stack; leaves are written straight
      // into the builder.
      @scala.annotation.tailrec
      def rec(toBeWritten: List[InstructionChecker]): String = {
        import InstructionChecker._

        toBeWritten match {
          case Nil => stringBuilder.toString
          case head :: tail =>
            val additions = head match {
              case Token(value) =>
                stringBuilder.append(value)
                Nil
              case ImmediateValue(value) =>
                stringBuilder.append("0x").append(java.lang.Long.toHexString(value)).append("L")
                Nil
              case BitSelection(first, length) =>
                stringBuilder.append(s"((instruction >> $first) & 0x${java.lang.Long.toHexString((1L << length) - 1L)}L)")
                Nil
              // Binary nodes write nothing here; they expand into their punctuation and operands,
              // which are placed ahead of the remaining work so the left operand is finished
              // before the operator appears.
              case BitwiseAnd(first, second) => Token("(") :: first :: Token(")") :: Token("&") :: Token("(") :: second :: Token(")") :: Nil
              case BitwiseOr(first, second) => Token("(") :: first :: Token(")") :: Token("|") :: Token("(") :: second :: Token(")") :: Nil
              case BitwiseXor(first, second) => Token("(") :: first :: Token(")") :: Token("^") :: Token("(") :: second :: Token(")") :: Nil
              case LogicalAnd(first, second) => Token("(") :: first :: Token(")") :: Token("&&") :: Token("(") :: second :: Token(")") :: Nil
              case LogicalOr(first, second) => Token("(") :: first :: Token(")") :: Token("||") :: Token("(") :: second :: Token(")") :: Nil
              case Equal(first, second) => Token("(") :: first :: Token(")") :: Token("==") :: Token("(") :: second :: Token(")") :: Nil
              case NotEqual(first, second) => Token("(") :: first :: Token(")") :: Token("!=") :: Token("(") :: second :: Token(")") :: Nil
              case LessThan(first, second) => Token("(") :: first :: Token(")") :: Token("<") :: Token("(") :: second :: Token(")") :: Nil
              case GreaterThan(first, second) => Token("(") :: first :: Token(")") :: Token(">") :: Token("(") :: second :: Token(")") :: Nil
              case True =>
                stringBuilder.append("true")
                Nil
              case False =>
                stringBuilder.append("false")
                Nil
            }
            // Prepending keeps left-to-right order: everything an expansion produces is written
            // before anything that was already queued after it.
            rec(additions ::: tail)
        }
      }

      rec(List(checker))
    }
  }

  object LanguageSpecificWriter {

    /**
     * C decoder. Indentation starts at one tab because the header opens the function body. Each
     * matched leaf returns its handler, so an inner node whose children all fail just closes its
     * brace and lets the following siblings be tried; only the footer reports a decode failure.
     */
    case class CWriter(printer: PrintStream) extends LanguageSpecificWriter[Unit] {
      private var indentation = 1
      private def tab: String = "\t" * indentation

      override def emptyContext: Unit = ()

      override def writeHeader(): Unit = {
        printer.print(
          s"""/*
           | * Copyright (c) 2014-2019 - Example Systems
           | */
           |
           |#include "dpuinstruction_decoder.h"
           |#include "simulator_log.h"
           |#include "work_register.h"
           |
           |static inline dpustatus_t report_decoder_error(dpuinstruction_handler_t *handler, dpuinstruction_desc_t *descriptor) {
           |	*handler = _handler_nop_;
           |	descriptor->name = ERR_INSTRUCTION;
           |	return SUCCESS;
           |}
           |
           |static inline dpustatus_t report_decoder_success(dpuinstruction_handler_t result, dpuinstruction_handler_t *handler) {
           |	*handler = result;
           |	return SUCCESS;
           |}
           |
           |dpustatus_t dpuinstruction_decoder_fetch_encoding(dpuinstruction_t instruction, dpuinstruction_desc_t *descriptor, dpuinstruction_handler_t *handler) {
           |$tab// We are initializing ra here because some instructions may not set ra themselves.
           |$tab// But we "need" ra initialized because we are going to compute some source flags (initialize_source_flags), even
           |$tab// if we do not need these flags, for simplicity sake.
           |${tab}descriptor->ra = ZERO_REGISTER_INDEX;
           |${tab}descriptor->instruction = instruction;
           |""".stripMargin)
      }

      override def writeFooter(): Unit = {
        val t = "\t"
        printer.print(
          s"""
             |${t}log_error("failed to decode instruction: 0x%012lx", instruction);
             |${t}return report_decoder_error(handler, descriptor);
             |}
             |""".stripMargin)
      }

      /**
       * At the top level the counter drops from 1 to 0 and no brace is printed, because the footer
       * closes the function body instead.
       */
      override def writeErrorHandler(): Unit = {
        indentation -= 1
        if (indentation != 0) {
          printer.println(s"$tab}")
        }
      }

      override def writeCondition(name: String, checker: InstructionChecker): Unit = {
        printer.println(s"$tab" + s"if (${conditionExpression(checker)}) {")
        indentation += 1
      }

      /**
       * Each field becomes one assignment to descriptor->name that ORs its pieces together. The
       * encoder name is not used, and the statements come out in the map's iteration order.
       */
      override def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], unused: Unit): Unit = {
        variables.foreach { case (name, (encoderName, positions)) =>
          printer.println(positions.map { case (rangeFrom, rangeTo) =>
            // Pairs are (bits in the variable, bits in the instruction). With (0 to 4, 34 to 38)
            // the mask is 31 and the output is "(((instruction >> 34) & 31) << 0)".
            val mask = (1L << rangeFrom.length) - 1
            val shiftFrom = rangeFrom.start
            val shiftTo = rangeTo.start
            s"(((instruction >> $shiftTo) & $mask) << $shiftFrom)"
          }.mkString(s"$tab" + s"descriptor->$name = ", " | ", ";"))
        }
      }

      override def writeInstruction(instruction: Instruction, unused: Unit): Unit = {
        // Colons and dots in the signature become underscores so the signature can form part of
        // the C identifiers instruction_... and _handler_....
        val signature = instruction.syntax.signature.replace(":", "_").replace(".", "_")
        printer.println(s"${tab}descriptor->name = instruction_$signature;")
        printer.println(s"$tab" + s"return report_decoder_success(_handler_$signature, handler);")
        // Lowering the counter before printing puts the closing brace at the level of its matching
        // if.
        indentation -= 1
        printer.println(s"$tab}")
      }
    }

    /**
     * Same layout as CWriter, but leaves only store the instruction name and emit no return. After
     * a match, the conditions that follow in the function are still evaluated, and the footer only
     * closes the function.
     */
    case class SimpleCWriter(printer: PrintStream) extends LanguageSpecificWriter[Unit] {
      private var indentation = 1
      private def tab: String = "\t" * indentation

      override def emptyContext: Unit = ()

      override def writeHeader(): Unit = {
        printer.print(
          s"""/*
           | * Copyright (c) 2014-2019 - Example Systems
           | */
           |
           |#include "dpuinstruction_desc.h"
           |
           |void dpuinstruction_decode(dpuinstruction_t instruction, dpuinstruction_desc_t *descriptor) {
           |${tab}descriptor->instruction = instruction;
           |""".stripMargin)
      }

      override def writeFooter(): Unit = {
        printer.print(
          s"""}""")
      }

      override def writeErrorHandler(): Unit = {
        indentation -= 1
        if (indentation != 0) {
          printer.println(s"$tab}")
        }
      }

      override def writeCondition(name: String, checker: InstructionChecker): Unit = {
        printer.println(s"$tab" + s"if (${conditionExpression(checker)}) {")
        indentation += 1
      }

      override def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], unused: Unit): Unit = {
        variables.foreach { case (name, (encoderName, positions)) =>
          printer.println(positions.map { case (rangeFrom, rangeTo) =>
            val mask = (1L << rangeFrom.length) - 1
            val shiftFrom = rangeFrom.start
            val shiftTo = rangeTo.start
            s"(((instruction >> $shiftTo) & $mask) << $shiftFrom)"
          }.mkString(s"$tab" + s"descriptor->$name = ", " | ", ";"))
        }
      }

      override def writeInstruction(instruction: Instruction, unused: Unit): Unit = {
        val signature = instruction.syntax.signature.replace(":", "_").replace(".", "_")
        printer.println(s"${tab}descriptor->name = instruction_$signature;")
        indentation -= 1
        printer.println(s"$tab}")
      }
    }

    /**
     * LLVM decoder. Conditions test Insn instead of instruction, and fields are not extracted at
     * each node but collected in a Context passed down the branch. Each leaf emits operand decode
     * calls built from that context. An inner node whose children all fail returns Fail, so no
     * later sibling is tried.
     */
    case class CppWriter(printer: PrintStream) extends LanguageSpecificWriter[CppWriter.Context] {
      private var indentation = 1
      private def tab: String = "\t" * indentation

      override def emptyContext: CppWriter.Context = CppWriter.Context.empty

      override def writeHeader(): Unit = {
        printer.print(
          s"""//===-- DPUInstructionDecoder.cpp - Disassembler for DPU -------------------===//
           |//
           |//                     The LLVM Compiler Infrastructure
           |//
           |// This file is distributed under the University of Illinois Open Source
           |// License. See LICENSE.TXT for details.
           |//
           |//===----------------------------------------------------------------------===//
           |//
           |// This file implements the DPUInstructionDecoder class.
           |// Automatically generated by DPU disasm, please do not modify!
           |//
           |//===----------------------------------------------------------------------===//
           |
           |#include "DPUInstructionDecoder.h"
           |
           |using namespace llvm;
           |
           |#define GET_INSTRINFO_ENUM
           |#include "DPUGenInstrInfo.inc"
           |#define GET_REGINFO_ENUM
           |#include "DPUGenRegisterInfo.inc"
           |
           |MCDisassembler::DecodeStatus DPUInstructionDecoder::getInstruction(MCInst &MI, uint64_t &Insn, DPUOperandDecoder &DAsm, bool useSugar) const {
           |    MI.clear();
           |""".stripMargin)
      }

      override def writeFooter(): Unit = {
        val t = "\t"
        printer.print(
          s"""
             |${t}return MCDisassembler::Fail;
             |}
             |""".stripMargin)
      }

      /**
       * Unlike the C writers, the fallback returns Fail inside the parent's block. At the top
       * level the return is printed with no indentation and no brace.
       */
      override def writeErrorHandler(): Unit = {
        indentation -= 1
        printer.println(s"${tab}return MCDisassembler::Fail;")
        if (indentation != 0) {
          printer.println(s"$tab}")
        }
      }

      override def writeCondition(name: String, checker: InstructionChecker): Unit = {
        // The replace renames every occurrence of "instruction" in the rendered expression,
        // including any inside Token text.
        printer.println(s"$tab" + s"if (${conditionExpression(checker).replace("instruction", "Insn")}) {")
        indentation += 1
      }

      /**
       * Prints nothing. The node's fields are merged over the inherited ones and travel down to
       * writeInstruction.
       */
      override def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], context: CppWriter.Context): CppWriter.Context = {
        context.withVariables(variables)
      }

      /**
       * Sugars are ordered by the length of their syntax refData, ascending, so each sugar block
       * is tested before the next longer one and before the plain decode.
       */
      override def writeInstruction(instruction: Instruction, context: CppWriter.Context): Unit = {
        // Syntactic sugars are tried first, the plain instruction comes last
        SyntacticSugars.forInstruction(instruction)
          .sortBy(_.syntax.refData.length)
          .foreach(writeSugars)

        // The plain decode closes the leaf block opened by writeCondition; each sugar block has
        // already closed its own.
        writeDecodeOperandAndReturn(instruction, context)

        def writeDecodeOperandAndReturn(instruction: Instruction, context: CppWriter.Context): Unit = {
          // Emits the DAsm call for one operand. rangeListOf is a def, so the zero register and
          // the false condition never consult the context. Any other operand with no field of the
          // same name stops generation with a RuntimeException.
          def emitCodeToRegisterOperandOrThrow(operand: DataType, context: CppWriter.Context): Unit = {
            val operandName = DataType.asSimplifiedAsmString(operand, sxIsRx = true)._2
            val decodeFunctionName =
              // matches takes a whole-string pattern, so this holds only when the name is exactly
              // "off", and then only for the two listed signatures, which decode through
              // Decode_pc.
              if (operandName.matches("off") && (instruction.syntax.llvmSignature == "CALLri" || instruction.syntax.llvmSignature == "JUMPi")) {
                "DAsm.Decode_pc"
              } else {
                s"DAsm.Decode_$operandName"
              }

            def rangeListOf: List[(Range, Range)] =
              context.variables.get(operandName) match {
                case Some((_, rangeList)) => rangeList
                case None => throw new RuntimeException(s"BUG! no variable found for operand '$operand'")
              }
            def createOperation: String = createOperationToBuildVariableFromRanges(rangeListOf)

            operand match {
              case DataType.ConstantRegister.ZeroRegister =>
                printer.println(s"$tab" + s"$decodeFunctionName(MI, ${RegisterIndex.ZERO.index});")
              case DataType.ConditionCategory(ccClass) =>
                if (ccClass == AsmConditionClass.FalseCondition) {
                  printer.println(s"$tab" + "DAsm.Decode_false_cc(MI);")
                } else {
                  printer.println(s"$tab" + s"$decodeFunctionName(MI, ConditionClass::${ccClass.asLlvmIdentifier}, $createOperation);")
                }
              case imm: DataType.Immediate =>
                val rangeList = rangeListOf
                val operation = createOperationToBuildVariableFromRanges(rangeList)
                if (imm.isSigned) {
                  // The extra argument is the field's total width, the sum of the field-side range
                  // lengths. For example, pieces (0 to 7, 20 to 27) and (8 to 11, 40 to 43) give 8
                  // + 4 = 12.
                  printer.println(s"$tab" + s"$decodeFunctionName(MI, $operation, ${rangeList.foldLeft(0)((a, b) => a + b._1.length)} );")
                } else {
                  printer.println(s"$tab" + s"$decodeFunctionName(MI, $operation);")
                }
              case _ =>
                printer.println(s"$tab" + s"$decodeFunctionName(MI, $createOperation);")
            }
          }

          // Outputs are decoded before inputs, so operands are added to MI in that order after the
          // opcode is set.
          printer.println(s"${tab}MI.setOpcode(DPU::" + instruction.syntax.llvmSignature + ");")
          (instruction.syntax.getListOfOutputRefData ++ instruction.syntax.getListOfInputRefData)
            .foreach(emitCodeToRegisterOperandOrThrow(_, context))
          printer.println(s"${tab}return MCDisassembler::Success;")
          // Closes the block opened by writeCondition or by writeSugarCondition.
          indentation -= 1
          printer.println(s"$tab}")
        }

        // A sugar gets its own block, guarded by useSugar and the sugar encoder's checker, inside
        // the leaf's block. Its context is built afresh from all the sugar's encoders rather than
        // inherited from the branch.
        def writeSugars(instruction: Instruction): Unit = {
          def writeSugarCondition(checker: InstructionChecker): Unit = {
            printer.println(s"$tab" + s"if (useSugar && (${conditionExpression(checker).replace("instruction", "Insn")})) {")
            indentation += 1
          }

          // get throws NoSuchElementException when the sugar has no encoder named syntacticSugar.
          val encoder = instruction.encoding.encoders.find(_.name == "syntacticSugar").get
          writeSugarCondition(encoder.checker)
          // Keys are field names; when two encoders declare the same field, the later encoder's
          // entry wins.
          val variables = mutable.Map(instruction.encoding.encoders.flatMap(e => e.variables.mapValues(v => (e.name, v))):_*)
          val context = CppWriter.Context.empty.withVariables(variables)
          writeDecodeOperandAndReturn(instruction, context)
        }
      }

      /**
       * ORs the masked, shifted pieces of one field out of Insn into a single expression, in the
       * same form as the C writers; an empty list gives an empty string.
       */
      private def createOperationToBuildVariableFromRanges(positions: List[(Range, Range)]): String = {
        positions.map { case (from, to) =>
            val mask = (1L << from.length) - 1
            val shiftFrom = from.start
            val shiftTo = to.start
          s"(((Insn >> $shiftTo) & $mask) << $shiftFrom)"
        }.mkString("", " | ", "")
      }
    }

    object CppWriter {
      /**
       * Immutable set of fields visible along one branch. withVariables returns a new Context in
       * which the given entries replace inherited entries of the same name, so sibling branches
       * never see each other's fields.
       */
      class Context(val variables: Map[String, (String, List[(Range, Range)])]) {
        def withVariables(newVariables: mutable.Map[String, (String, List[(Range, Range)])]): Context =
          new Context(variables ++ newVariables)

        /**
         * Lists only the field names, which is what the missing-field exception prints.
         */
        override def toString: String = variables.keys.mkString("{", ",", "}")
      }

      object Context {
        def empty: Context = new Context(Map.empty)
      }
    }

    /**
     * Java decoder. Conditions and field extractions become calls to static helpers that are
     * generated in the footer, and nodes form if/else chains. Indentation starts at two tabs for
     * the method body. Each callback ends its output with the prefix the next one continues from,
     * either a tab or "else ".
     */
    case class JavaWriter(printer: PrintStream) extends LanguageSpecificWriter[Unit] {
      private var indentation = 2
      private def tab: String = "\t" * indentation

      /**
       * Helpers collected while the tree is written and emitted after the decode method. Each name
       * maps to the piece list or checker that its helper implements.
       */
      private val functions: mutable.Map[String, List[(Range, Range)]] = mutable.Map.empty
      private val predicates: mutable.Map[String, InstructionChecker] = mutable.Map.empty

      /**
       * The base name, or the base numbered from 1 when another checker or other bits already
       * hold it, so that each helper keeps its own.
       */
      private def helperName[T](helpers: mutable.Map[String, T], base: String, value: T): String =
        // Tries base, base1, base2 and so on, taking the first name that is free or already holds
        // an equal value. For example, with isFoo holding checker A, checker A reuses isFoo while
        // checker B gets isFoo1.
        Iterator.from(0).map(i => if (i == 0) base else s"$base$i").find(helpers.get(_).forall(_ == value)).get

      override def emptyContext: Unit = ()

      override def writeHeader(): Unit = {
        printer.print(
          s"""/*
           | * Copyright (c) 2014-2019 - Example Systems
           | */
           |
        |package com.ralvinix.disasm;
           |
        |import com.ralvinix.asm.is.util.Instruction;
           |
        |import java.util.HashMap;
           |import java.util.Map;
           |
        |public class InstructionDecoder {
           |	private InstructionDecoder() {}
           |
        |	public static InstructionDescriptor decode(long instruction, Map<String, Instruction> instructions) {
           |		Map<String, Long> variables = new HashMap<>();
           |		String instructionName = null;
           |
        |		""".stripMargin)
      }

      override def writeFooter(): Unit = {
        printer.println(
          s"\t\treturn new InstructionDescriptor(instructions.get(instructionName), variables);${System.lineSeparator}\t}${System.lineSeparator}")

        // One void helper per distinct piece list; it stores the assembled value under the name
        // the caller passes in.
        functions.foreach { case (name, positions) =>
          printer.println(s"	static void $name(Map<String, Long> variables, String name, long instruction) {")
          printer.println(positions.map { case (rangeFrom, rangeTo) =>
            val mask = (1L << rangeFrom.length) - 1
            val shiftFrom = rangeFrom.start
            val shiftTo = rangeTo.start
            val masked = if (shiftTo == 0) {
              s"(instruction & ${mask}L)"
            } else {
              s"((instruction >> $shiftTo) & ${mask}L)"
            }
            // Zero shifts are omitted: (0 to 4, 34 to 38) gives "((instruction >> 34) & 31L)".
            if (shiftFrom == 0) masked else s"($masked << $shiftFrom)"
          }.mkString("		variables.put(name, ", " | ", ");"))
          printer.println(s"\t}${System.lineSeparator}")
        }

        // One boolean helper per distinct checker, returning the rendered expression, so the
        // conditions inside decode stay short.
        predicates.foreach { case (name, checker) =>
          printer.println(s"	static boolean $name(long instruction) {")
          printer.println(s"\t\treturn ${conditionExpression(checker)};${System.lineSeparator}")
          printer.println(s"\t}${System.lineSeparator}")
        }

        printer.println(s"${System.lineSeparator}}")
      }

      /**
       * Printed right after an "else ", this ends the chain at this level with a block that
       * returns null. Unless back at the method's top level (indentation 1), it then closes the
       * parent's block and chains on to the parent's next sibling.
       */
      override def writeErrorHandler(): Unit = {
        indentation += 1
        printer.println("{")
        printer.println(s"$tab" + "return null;")
        indentation -= 1
        printer.println(s"$tab" + "}")
        indentation -= 1
        if (indentation != 1) {
          printer.print(s"$tab" + "} else ")
        }
      }

      /**
       * Prints no indentation itself, because the previous output already ended with a tab or
       * "else ". The predicate is named "is" plus the capitalised node name.
       */
      override def writeCondition(name: String, checker: InstructionChecker): Unit = {
        val predicateName = helperName(predicates, s"is${name.capitalize}", checker)
        predicates(predicateName) = checker
        printer.println(s"if ($predicateName(instruction)) {")
        indentation += 1
        printer.print(tab)
      }

      override def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], unused: Unit): Unit = {
        variables.foreach { case (name, (encoderName, positions)) =>
          val functionName = helperName(functions, encoderName, positions)
          functions(functionName) = positions
          // The encoder name, numbered when taken, is used as the helper method name, and the
          // variable name as the map key.
          printer.println(s"$functionName(variables, " + "\"" + name + "\"" + ", instruction);")
          printer.print(tab)
        }
      }

      /**
       * Sets the name only. The footer's single return looks up the Instruction by this signature
       * and pairs it with the collected variables.
       */
      override def writeInstruction(instruction: Instruction, unused: Unit): Unit = {
        val signature = instruction.syntax.signature
        printer.println("instructionName = " + "\"" + signature + "\";")
        indentation -= 1
        // Closing with "} else " lets the next sibling or the error handler continue the same
        // chain.
        printer.print(s"$tab} else ")
      }
    }

    /**
     * Prints a readable sketch of the tree with println. As a single object, it keeps its
     * indentation counter across runs.
     */
    case object DummyWriter extends LanguageSpecificWriter[Unit] {
      private var indentation = 0
      private def tab: String = "\t" * indentation

      override def emptyContext: Unit = ()

      override def writeHeader(): Unit = ()

      override def writeFooter(): Unit = ()

      /**
       * Prints "error" one level deeper, then steps back and starts an "else " so the parent's
       * next sibling continues the chain.
       */
      override def writeErrorHandler(): Unit = {
        println()
        println(s"${tab}\terror")
        if (indentation != 0) {
          indentation -= 1
          print(s"${tab}else ")
        }
      }

      override def writeCondition(name: String, checker: InstructionChecker): Unit = {
        println(s"if ${conditionExpression(checker)}")
        indentation += 1
        print(tab)
      }

      override def writeVariables(variables: mutable.Map[String, (String, List[(Range, Range)])], unused: Unit): Unit = {
        variables.foreach { case (name, (encoderName, positions)) =>
          print(s"$name = ")
          println(positions.map { case (rangeFrom, rangeTo) =>
            val mask = (1L << rangeFrom.length) - 1
            val shiftFrom = rangeFrom.start
            val shiftTo = rangeTo.start
            s"(((instruction >> $shiftTo) & $mask) << $shiftFrom)"
          }.mkString(" | "))
          print(tab)
        }
      }

      override def writeInstruction(instruction: Instruction, unused: Unit): Unit = {
        println(instruction.syntax.keyword)
        if (indentation != 0) {
          indentation -= 1
          print(s"$tab" + "else ")
        }
      }
    }
  }

  /**
   * Work item pairing a node with the context returned by its parent's writeVariables.
   */
  class WriteTreeItem[CONTEXT](val node: Node, val context: CONTEXT)

  private def writeDecoder[CONTEXT](languageSpecificWriter: LanguageSpecificWriter[CONTEXT]): Unit = {

    languageSpecificWriter.writeHeader()
    
    // The root's condition is never written, only the variables that True checkers merged into
    // it. Its children, followed by an error handler, form the top-level chain.
    val rootContext: CONTEXT = languageSpecificWriter.writeVariables(decodingTree.variables, languageSpecificWriter.emptyContext)
    val topLevelItems: mutable.MutableList[WriteTreeItem[CONTEXT]] =
      (decodingTree.children :+ errorHandlerNode).map(new WriteTreeItem(_, rootContext))
    
    @scala.annotation.tailrec
    def writeTree(toBeWritten: mutable.MutableList[WriteTreeItem[CONTEXT]]): Unit = {
      
      if (toBeWritten.nonEmpty) {
        val firstItem: WriteTreeItem[CONTEXT] = toBeWritten.head
    
        import firstItem.{context => currentContext, node => currentNode}
    
        // Recognised by the checker alone: errorHandlerNode, or any tree node whose checker is
        // False.
        val addedItems: Seq[WriteTreeItem[CONTEXT]] = if (currentNode.checker == InstructionChecker.False) {
          languageSpecificWriter.writeErrorHandler()
          Nil
        } else {
          languageSpecificWriter.writeCondition(currentNode.name, currentNode.checker)
          val nextContext: CONTEXT = languageSpecificWriter.writeVariables(currentNode.variables, currentContext)
          if (currentNode.children.isEmpty) {
            // A leaf holds the instruction that created it; only the root and errorHandlerNode are
            // built with None, and neither reaches this branch.
            val instruction = currentNode.instruction.get
            languageSpecificWriter.writeInstruction(instruction, nextContext)
            Nil
          } else {
            (currentNode.children :+ errorHandlerNode).map(new WriteTreeItem(_, nextContext))
          }
        }
        // Putting the new items in front of the rest keeps the walk depth-first.
        writeTree(addedItems ++: toBeWritten.tail)
      }
    }
    
    writeTree(topLevelItems)

    languageSpecificWriter.writeFooter()
  }

  /**
   * Adds one encoder position per pass, across all instructions, starting from the root, until a
   * pass finds no instruction with that many encoders; this takes one pass more than the longest
   * encoder list. currentNodePerInstruction records how far each instruction's branch has reached.
   */
  private def buildDecodingTree(instructions: List[Instruction]): Node = {
    val root = Node("__root", InstructionChecker.False, mutable.Map.empty, mutable.MutableList.empty, None)
    val currentNodePerInstruction = mutable.Map.empty[Instruction, Node]
    var level = 0
    while (buildLevelOfDecodingTree(instructions, level, root, currentNodePerInstruction)) {
      level += 1
    }
    root
  }

  /**
   * Returns whether any instruction still had an encoder at this level. Instructions are visited
   * in list order, so the first instruction that needs a branch sets the child's position, name,
   * variables and instruction.
   */
  private def buildLevelOfDecodingTree(
      instructions: List[Instruction],
      level: Int,
      root: Node,
      currentNodePerInstruction: mutable.Map[Instruction, Node]
 ): Boolean = {
    var changeMade = false
    instructions.foreach { instruction =>
      if (instruction.encoding.encoders.length > level) {
        changeMade = true
        val name = instruction.encoding.encoders(level).name
        val optionalVariable: Map[String, (String, List[(Range, Range)])] = name match {
          // For these three encoders an "ra" field is added, taking instruction bits 34 to 38 into
          // field bits 0 to 4. Because it is merged last, it replaces any "ra" the encoder
          // declares.
          case "raIsZero" | "raIsOne" | "raIsId" => Map("ra" -> (name, List((0 to 4, 34 to 38))))
          case _ => Map()
        }
        val checker = instruction.encoding.encoders(level).checker
        // Each field's pieces are tagged with the encoder name, which the Java writer uses to name
        // its helpers.
        val variables = mutable.Map(instruction.encoding.encoders(level).variables.toSeq.map(e => (e._1, (name, e._2))):_*) ++ optionalVariable
        // Instructions not yet placed start from the root.
        val node = currentNodePerInstruction.getOrElse(instruction, root)
        checker match {
          // A True checker adds no branch. Its fields are merged into the node reached so far,
          // which other instructions may share, replacing entries with the same name.
          case InstructionChecker.True =>
            node.variables ++= variables
          case checker =>
            // Equal checkers share a child, so two instructions with equal level-0 checkers reach
            // one node and split only at the first level where their checkers differ. A reused
            // child keeps the variables it was created with.
            val childNode = node.children.find(_.checker == checker) match {
              case Some(child) =>
                child
              case None =>
                val child = Node(name, checker, variables, mutable.MutableList.empty, Some(instruction))
                node.children += child
                child
            }
            // The instruction's next encoder will hang under this child.
            currentNodePerInstruction += (instruction -> childNode)
        }
      }
    }
    changeMade
  }
}
