/*
 * Packs instruction fields into one Long word. Each InstructionBuilder contributes its static bits
 * plus argument bits copied from source to target bit ranges, and the results are OR-ed together.
 * EncodingFactory collects builders in order through + and yields the Encoding with >>.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util

case class Encoding(encoders: List[InstructionBuilder]) extends util.HasValidationAssertion with HasSummary {
  override def assertIsValid: List[InstructionDefinitionError] = {
    List.empty
  }

  override def toSummary: String =
    s"""${encoders.map(_.name).mkString("(", ", ", ")")}"""

  /**
   * Ignores variables and ORs every builder's fixed bits together, giving 0 when there are no
   * builders.
   */
  def staticEncodingValue: Long =
    encoders.foldLeft(0L)(
      (res, encoder) => res | encoder.staticEncoding.value
    )

  def encode(args: Map[String, Long]): Long =
    encoders.foldLeft(0L)(
      (instruction: Long, encoder: InstructionBuilder) => instruction | encode(encoder, args)
    )

  import scala.collection.JavaConverters._

  def encode(args: java.util.Map[String, Long]): Long =
    encode(args.asScala.toMap)

  private def encode(builder: InstructionBuilder, args: Map[String, Long]): Long = {
    builder.variables.foldLeft(builder.staticEncoding.value)(
      (instruction: Long, variable: (String, List[(Range, Range)])) => {
        val variableName: String = variable._1
        val variablePositions: List[(Range, Range)] = variable._2
        // Throws if the variable is missing from args, and uses only the low 32 bits of its value.
        val variableValue: Long = args(variableName).longValue() & 0xffffffffL
        variablePositions.foldLeft(instruction)(
          (underConstruction, positions) => {
            val rangeFrom: Range = positions._1
            val rangeTo: Range = positions._2
            val mask = (1L << rangeFrom.length) - 1

            val shiftFrom = rangeFrom.start
            val shiftTo = rangeTo.start
            // For value 0x2A, source range 0 until 4 and target start 8, mask 0xF gives 0xA, which
            // shifts to 0xA00. Bits already set are kept, never cleared.
            underConstruction | (((variableValue >> shiftFrom) & mask) << shiftTo)
          }
        )
      }
    )
  }
}

/**
  * Companion object
  */
object Encoding {

  case class EncodingFactory(builders: List[InstructionBuilder]) {
    def +(builder: InstructionBuilder): EncodingFactory =
      EncodingFactory(builders :+ builder)

    def >> : Encoding = Encoding(builders)
  }

  object EncodingFactory {
    def <<(): EncodingFactory = EncodingFactory(List.empty)
  }

}
