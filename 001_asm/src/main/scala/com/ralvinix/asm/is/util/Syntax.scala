/*
 * Describes one instruction form as a keyword plus an ordered operand list. It derives signature
 * strings by mapping each operand kind to one letter, and splits the operands into input and
 * output lists. SyntaxFactory builds a Syntax step by step: `SyntaxFactory < "kw"` starts with no
 * operands, each `+` appends one, and `>>` yields the Syntax.
 */
package com.ralvinix.asm.is.util

case class Syntax(keyword: String, refData: List[DataType]) extends HasSummary {
  import DataType._

  val signature: String = keyword + ":" + refDataSignature

  /**
   * For example, keyword "add.s" with operands R32, R32, Immediate gives signature "add.s:rri",
   * llvmSignature "ADD_Srri" and builtInSignature "add_s_rri".
   */
  val llvmSignature: String = keyword.replaceAllLiterally(".", "_").toUpperCase + refDataSignature
  val builtInSignature: String = keyword.replace(":", "_").replaceAllLiterally(".", "_") + "_" + refDataSignature

  // One letter per operand kind
  private def refDataSignature: String = {
    // Case order matters. For example, FalseCondition must be matched before the general
    // ConditionCategory case. Any operand kind not matched here raises a MatchError while the
    // Syntax is constructed, because the signatures are strict vals.
    refData.map {
      case _: WorkRegister.R32   => "r"
      case _: WorkRegister.R64   => "r"
      case _: WorkRegister.SR32  => "s"
      case _: WorkRegister.K32   => "k"
      case _: WorkRegister.R32NZ => "r"
      case register: ConstantRegister =>
        register match {
          // Only ZeroRegister gets its own letter; every other constant register shares "r" with
          // work registers.
          case ConstantRegister.ZeroRegister => "z"
          case _                             => "r"
        }
      case _: Endianess                                        => "e"
      case ConditionCategory(AsmConditionClass.FalseCondition) => "f"
      case ConditionCategory(_)                                => "c"
      case _: PcSpec                                           => "i"
      case _: Immediate                                        => "i"
    }.mkString
  }

  override def toSummary: String = {
    // Each operand summary is preceded by one space. With no operands the result is just the
    // keyword.
    keyword + refData.foldLeft(StringBuilder.newBuilder) { (builder, eachData) =>
      builder.append(' ').append(eachData.toSummary)
    }.toString
  }

  def getListOfInputRefData: List[DataType] = {
    refData.filter(arg => {
      !couldBeOutputArg(arg)
    })
  }

  def getListOfOutputRefData: List[DataType] = {
    refData.filter(arg => {
      couldBeOutputArg(arg)
    })
  }

  def getListOfNonConstantRefData: List[DataType] = {
    // Keeps the original operand order.
    refData.filterNot(isConstantRegArg)
  }

  /**
   * Direction is decided by the operand's symbol name alone, so the input and output lists always
   * split refData between them in its original order.
   */
  private def couldBeOutputArg(arg: DataType): Boolean = {
    arg.symbol.name match {
      case "rc" | "dc" | "dce" | "dco" | "sc" | "sdc" => true
      case _                                           => false
    }
  }

  private def isConstantRegArg(arg: DataType): Boolean = {
    arg match {
      case _: ConstantRegister => true
      case _                   => false
    }
  }

}

object Syntax {

  case class SyntaxFactory(keyword: String, refData: List[DataType]) {
    def +(data: DataType): SyntaxFactory = {
      // copy leaves this factory unchanged, and the order of `+` calls becomes the operand order.
      copy(refData = refData :+ data)
    }
    def >> : Syntax = Syntax(keyword, refData)
  }

  object SyntaxFactory {
    def <(keyword: String): SyntaxFactory = SyntaxFactory(keyword, Nil)
  }

}
