/*
 * Writes the documentation in the named format into the named file, which is closed even on
 * failure; any other arguments print usage and exit 1.
 */
package com.ralvinix.asm.asmdoc

import java.io.PrintStream

/**
 * Writes the instruction set documentation: `<txt|rst> <output file>`.
 */
object Main {
  def main(args: Array[String]): Unit = args match {
    case Array(format, fileName) =>
      val output = new PrintStream(fileName)
      try AsmDocGenerator(output).generateDoc(format) finally output.close()
    case _ =>
      println("usage: <txt|rst> <output file>")
      sys.exit(1)
  }
}
