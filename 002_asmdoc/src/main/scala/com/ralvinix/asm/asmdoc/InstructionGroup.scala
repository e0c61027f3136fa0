/*
 * Builds an immutable tree of named instruction groups from a flat collection of instructions,
 * pairing each instruction with the syntactic sugars looked up by its syntax signature. The
 * builder folds over the instructions and turns each one's doc section into a path of group names.
 * It then walks that path through the groups built so far, reusing a group whose name matches at
 * each level and appending new groups for the rest of the path. Every change goes through
 * case-class copy, so each step returns new groups instead of mutating old ones.
 */
package com.ralvinix.asm.asmdoc

import com.ralvinix.asm.is.util.{Instruction, SyntacticSugar}

case class InstructionWithSyntacticSugars(instruction: Instruction, syntacticSugars: List[SyntacticSugar])

case class InstructionGroup(
                             name: String,
                             subGroups: List[InstructionGroup] = List[InstructionGroup](),
                             instructions: List[InstructionWithSyntacticSugars] = List[InstructionWithSyntacticSugars]()
                           ) extends Ordered[InstructionGroup] {

  def withInstruction(instruction: InstructionWithSyntacticSugars): InstructionGroup = {
    // Appending keeps instructions in the order they were added.
    copy(instructions = instructions :+ instruction)
  }

  def withNewSubGroupCalled(name: String): InstructionGroup = {
    copy(subGroups = subGroups :+ InstructionGroup(name))
  }

  private def withNewSubGroup(newGroup: InstructionGroup): InstructionGroup = {
    copy(subGroups = subGroups :+ newGroup)
  }

  def overrideSubGroups(newSubGroups: List[InstructionGroup]): InstructionGroup = {
    copy(subGroups = newSubGroups)
  }

  def withInstructionWithinGroupsCalled(groups: List[String], instruction: InstructionWithSyntacticSugars): InstructionGroup = {
    // Always creates fresh sub-groups for the whole path and never merges with an existing
    // sub-group of the same name; merging by name is done only by the builder below.
    recurseAddGroupsAndInstruction(groups, instruction, this)
  }

  // Builds the chain of nested sub-groups named by `groups`, putting the instruction into the innermost one
  private def recurseAddGroupsAndInstruction(groups: List[String], instruction: InstructionWithSyntacticSugars, underConstruction: InstructionGroup): InstructionGroup = {
    if(groups.isEmpty) {
      underConstruction.withInstruction(instruction)
    } else {
      // For groups List("A", "B") this builds A holding B holding the instruction, then attaches A
      // to the group under construction.
      val newSubGroup = InstructionGroup(groups.head).withInstructionWithinGroupsCalled(groups.tail, instruction)
      underConstruction.withNewSubGroup(newSubGroup)
    }
  }

  /**
   * Ordering uses only the name, by String's lexicographic compare, so groups with equal names
   * compare as 0.
   */
  def compare(that: InstructionGroup): Int = this.name compare that.name

}

object InstructionGroup {
  case class InstructionGroupBuilder() {
    def createMappingOf(instructions: Iterable[Instruction], syntacticSugars: Map[String, List[SyntacticSugar]]): List[InstructionGroup] =
      instructions.foldLeft(List[InstructionGroup]()) { (underConstruction, eachInstruction) =>
        // An instruction whose signature has no entry gets an empty sugar list.
        val syntacticSugarsForInstruction = syntacticSugars.getOrElse(eachInstruction.syntax.signature, List[SyntacticSugar]())
        val groupNames = extractInstructionGroupNamesFrom(eachInstruction)
        addGroupsAndInstructionTo(underConstruction, groupNames, InstructionWithSyntacticSugars(eachInstruction, syntacticSugarsForInstruction))
      }

    private def extractInstructionGroupNamesFrom(instruction: Instruction): List[String] = {
      // Instructions without a doc section all land in one top-level group.
      if(instruction.docsection.isEmpty) {
        return List("Miscellaneous")
      }
      extractGroupNamesFromDocGroupAnnotationText(instruction.docsection)
    }

    // A doc section is a "/"-separated path of group names
    private def extractGroupNamesFromDocGroupAnnotationText(text: String): List[String] = {
      val groups = text.split("/")
      groups.map((eachName) => {
        // Example: "Arithmetic / Add-ons" splits into "Arithmetic " and " Add-ons", loses the "-",
        // and trims to "Arithmetic" and "Addons".
        val nameWithoutIllegalCharacters = eachName.replaceAll("[^a-zA-Z0-9_, <>]", "")
        nameWithoutIllegalCharacters.trim
      }).toList
    }

    private def addGroupsAndInstructionTo(
                                           groups: List[InstructionGroup],
                                           groupNames: List[String],
                                           instruction: InstructionWithSyntacticSugars
                                         ): List[InstructionGroup] = {
      // Calling head requires the name list to hold at least one name.
      recurseAddGroupsAndInstructionsTo(groups, groupNames.head, groupNames.tail, instruction)
    }

    private def recurseAddGroupsAndInstructionsTo(
                                                   groups: List[InstructionGroup],
                                                   groupName: String,
                                                   nextGroupNames: List[String],
                                                   instruction: InstructionWithSyntacticSugars
                                                 ): List[InstructionGroup] = {
      // A matching group is replaced in place at its own index, so group order stays stable. On
      // the last name the instruction goes into that group; otherwise the search continues into
      // its sub-groups. With no match, a new chain for the remaining names is appended at the end.
      findAGroupCalled(groupName, groups) match {
        case Some(group) =>
          if (nextGroupNames.isEmpty) {
            val index = groups.indexOf(group)
            groups.updated(index, group.withInstruction(instruction))
          } else {
            val index = groups.indexOf(group)
            val updatedSubGroups = recurseAddGroupsAndInstructionsTo(group.subGroups, nextGroupNames.head, nextGroupNames.tail, instruction)
            groups.updated(index, group.overrideSubGroups(updatedSubGroups))
          }
        case None =>
          groups :+ InstructionGroup(groupName).withInstructionWithinGroupsCalled(nextGroupNames, instruction)
      }
    }

    private def findAGroupCalled(name: String, groups: List[InstructionGroup]): Option[InstructionGroup] = {
      // Names must match exactly, and the first match wins.
      groups.collectFirst { case group if group.name == name => group }
    }
  }
}
