/*
 * Describes how to build one named instruction from a checker, a fixed encoding and, for each
 * named variable, a list of paired bit ranges plus an optional relocation type. The two companion
 * factories fill these fields in different ways.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util.AsmRelocation.AsmRelocationType

case class InstructionBuilder(
    name: String,
    checker: InstructionChecker,
    staticEncoding: InstructionEncoding,
    variables: Map[String, List[(Range, Range)]],
    variableEncoding: Map[String, AsmRelocationType]
)

object InstructionBuilder {
  def withReferenceVariables(
      name: String,
      checker: InstructionChecker,
      staticEncoding: InstructionEncoding,
      variableEncoding: Map[String, AsmRelocationType]
  ): InstructionBuilder =
    // Each variable's range pairs come from its relocation type's bitRanges, so both maps have the
    // same keys.
    InstructionBuilder(
      name,
      checker,
      staticEncoding,
      variableEncoding.mapValues(_.bitRanges()),
      variableEncoding
    )

  def withoutReferenceVariable(
      name: String,
      checker: InstructionChecker,
      staticEncoding: InstructionEncoding,
      variables: Map[String, List[(Range, Range)]]
  ): InstructionBuilder =
    // The relocation map is empty, so these variables carry only their given bit ranges.
    InstructionBuilder(name, checker, staticEncoding, variables, Map.empty)
}
