/*
 * Maps command-line target names to generator calls, runs the one chosen and returns an exit
 * status, which main turns into a process exit only when it is nonzero. Two tables split the
 * targets. A file target gets a PrintStream opened on the named file and the File itself, which
 * only builtins reads, for its name. A standard-output target takes no file and returns its own
 * status. Any other argument shape prints the keys of both tables, sorted, and returns 1.
 */
package com.ralvinix.asm.apis

import java.io.{File, PrintStream}

import com.ralvinix.asm.is.InstructionSet

/**
 * Starts one generator: `<target> <output file>`, or `<target>` alone for the targets that write
 * to standard output.
 */
object Main {

  private val fileTargets: Map[String, (PrintStream, File) => Unit] = Map(
    "decoder-simulator" -> ((output, _) => DisasmGenerator.forTheFunctionalSimulator(output)),
    "decoder-trace" -> ((output, _) => DisasmGenerator.forTheTraceDecoder(output)),
    "decoder-java" -> ((output, _) => DisasmGenerator.forTheJavaWorld(output)),
    "decoder-llvm" -> ((output, _) => DisasmGenerator.forLlvm(output)),
    "builtins" -> ((output, file) => BuiltInGenerator.generateBuiltIns(output, file.getName)),
    "encoder" -> ((output, _) => EncoderGenerator.generate(output)),
    "conditions" -> ((output, _) => SimulatorConditionsGenerator.generate(output)),
    "conditions-doc" -> ((output, _) => SimulatorConditionsGenerator.generateDocumentationTable(output)),
    "handlers" -> ((output, _) => SimulatorHandlersGenerator.generate(output)),
    "handler-prototypes" -> ((output, _) => SimulatorHandlersGenerator.generatePrototypes(output)),
    "instruction-names" -> ((output, _) => DpuInstructionInfoGenerator.generate(output))
  )

  private val standardOutputTargets: Map[String, () => Int] = Map(
    "decoder-tree" -> (() => { DisasmGenerator.forTest(); 0 }),
    "summary" -> (() => { InstructionSet.summarize(); 0 }),
    "check" -> (() => {
      // Each error is printed on its own line, and any error at all makes the status 1.
      val errors = InstructionSet.assertIsValid()
      errors.foreach(println)
      if (errors.isEmpty) 0 else 1
    })
  )

  /**
   * Runs the target the arguments name and returns the exit status.
   */
  def run(args: Array[String]): Int = args match {
    // The guard sends a standard-output target given a file, such as "summary out.txt", to the
    // usage case.
    case Array(target, fileName) if fileTargets.contains(target) =>
      val output = new PrintStream(fileName)
      // The stream is closed even when the generator throws; the exception still propagates, so 0
      // is returned only after a normal run.
      try fileTargets(target)(output, new File(fileName)) finally output.close()
      0
    case Array(target) if standardOutputTargets.contains(target) =>
      standardOutputTargets(target)()
    case _ =>
      println("usage: <target> <output file>, target one of " + fileTargets.keys.toList.sorted.mkString(", "))
      println("       <target>, target one of " + standardOutputTargets.keys.toList.sorted.mkString(", "))
      1
  }

  def main(args: Array[String]): Unit = {
    val status = run(args)
    // A zero status returns normally instead of calling sys.exit, so run can also be driven
    // in-process.
    if (status != 0) sys.exit(status)
  }
}
