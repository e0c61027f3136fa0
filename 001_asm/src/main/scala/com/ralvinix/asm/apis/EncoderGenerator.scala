/*
 * Writes a C header of preprocessor macros that build instruction words of the extended
 * instruction set as dpuinstruction_t values. generate emits, in fixed order, the include-guard
 * opening, register index defines, condition-code defines, an AT_PC pass-through macro, one
 * encoder macro per instruction, and the guard close. The header and footer calls must stay first
 * and last so the guard wraps every define, and all output goes only to the given PrintStream.
 */
package com.ralvinix.asm.apis

import java.io.PrintStream

import com.ralvinix.asm.is.InstructionSet
import com.ralvinix.asm.is.util._

object EncoderGenerator {

	private val instructionSet = InstructionSet.extended

	def generate(printer: PrintStream): Unit = {
		printHeader(printer)
		printRegisterInfo(printer)
		printConditionInfo(printer)
		printPcInfo(printer)
		generateInstructionEncoders(printer)
		printFooter(printer)
	}

	private def printHeader(printer: PrintStream): Unit = {
		printer.println("/* Copyright 2020 Example Vendor. All rights reserved.")
		printer.println(" * Use of this source code is governed by a BSD-style license that can be")
		printer.println(" * found in the LICENSE file.")
		printer.println(" */")
		printer.println()
		printer.println("#ifndef __DPU_INSTRUCTION_ENCODER_H")
		printer.println("#define __DPU_INSTRUCTION_ENCODER_H")
		printer.println()
	}

	private def printFooter(printer: PrintStream): Unit = {
		printer.println()
		printer.println("#endif // __DPU_INSTRUCTION_ENCODER_H")
	}

	private def printRegisterInfo(printer: PrintStream): Unit = {
		// Register names containing a dot are skipped, and the rest are sorted by name so repeated
		// runs print identical output.
		RegisterIndex.getRegisterMap.filterKeys(name => ! name.contains('.')).toList
			.sortBy(_._1)
			.foreach { case (regName, regIndex) =>
				printer.println(s"#define REG_${regName.toUpperCase()} (${regIndex.index})")
			}
		printer.println()
	}

	private def printConditionInfo(printer: PrintStream): Unit = {
		AsmConditionClass.values.sortBy { clazz => clazz.identifier }.foreach { eachClass =>
			// Token pasting makes, for a class with identifier "foo", FOO(x) expand to FOO_x,
			// which picks one of the per-condition defines printed just below.
			printer.println(s"#define ${eachClass.identifier.toUpperCase}(x) ${eachClass.identifier.toUpperCase}_ ## x")
			eachClass.encodings.toList.sortBy(_._1.toString).foreach { case (cc, encoding) =>
				printer.println(s"#define ${eachClass.identifier.toUpperCase}_${cc.toString.toUpperCase} ($encoding)")
			}
			printer.println()
		}
	}

	private def printPcInfo(printer: PrintStream): Unit = {
		printer.println("#define AT_PC(x) (x)")
		printer.println()
	}

	private def generateInstructionEncoders(printer: PrintStream): Unit = {
		instructionSet.sortedInstructions.foreach { instruction =>
			generateInstructionEncoder(printer, instruction)
		}
	}

	private def generateInstructionEncoder(printer: PrintStream, instruction: Instruction): Unit = {
		// Macro parameters come from the syntax's symbols: false_cc and zero are dropped, any name
		// ending in _cc becomes cc, and sa, sb and sc become ra, rb and rc.
		val argStrings = instruction.syntax.refData.map {
			_.symbol.name
		}.filterNot {
			case "false_cc" | "zero" => true
			case _ => false
		}.map { n =>
			if(n.endsWith("_cc"))
				"cc"
			else
				n match {
					case "sa" => "ra"
					case "sb" => "rb"
					case "sc" => "rc"
					case _ => n
				}
		}

		val staticValue = instruction.encoding.staticEncodingValue
		// Each variable bit range is extracted from the argument and shifted to its place in the instruction word
		val encodingParts = instruction.encoding.encoders.foldLeft(List[String](), List[String]()) { case ((args, encodingStrings), encoder) =>
			val newArgs = encoder.variables.keys.toList
			val newEncodingStrings = encoder.variables.flatMap { case (name, encodings) =>
				encodings.map { case (from, to) =>
					// For a source range of length 5 starting at 2 and a target starting at 20,
					// the mask is 0x1f and the term is (((((dpuinstruction_t) ra) >> 2) & 0x1f) <<
					// 20).
					val mask = s"0x${((1L << from.length) - 1).toHexString}"
					s"(((((dpuinstruction_t) $name) >> ${from.start}) & $mask) << ${to.start})"
				}
			}
			(args ++ newArgs, encodingStrings ++ newEncodingStrings)
		}._2

		val arguments = argStrings.mkString(", ")
		// The static bits lead as a long hex literal and are OR-ed with every variable term, e.g.
		// static value 0x1234 gives "0x1234l | ...".
		val encoding = (("0x" + staticValue.toHexString + "l") +: encodingParts).mkString(" | ")
		printer.println(s"#define ${instruction.syntax.llvmSignature}($arguments) ((dpuinstruction_t) ($encoding))")
	}

}
