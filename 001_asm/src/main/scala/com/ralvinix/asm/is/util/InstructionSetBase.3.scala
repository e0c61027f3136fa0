package com.ralvinix.asm.is.util

import scala.collection.JavaConverters._

abstract class InstructionSetBase extends HasValidationAssertion {
  val instructions = scala.collection.mutable.Map[String, List[Instruction]]()

  /**
   * Lazy, so built once on first read; instructions added to the map after that never appear here.
   * Instructions sharing a signature collapse to one entry.
   */
  lazy val instructionPerSignatureForJava = (for {
    (key, list) ← instructions
    ins ← list
  } yield {
    (ins.syntax.signature, ins)
  }).asJava

  /**
   * Sorting by signature makes the order, and so the ids below, independent of the hash map's
   * iteration order.
   */
  lazy val sortedInstructions: List[Instruction] = instructions.values.flatten.toList.sortBy(_.syntax.signature)

  /**
   * Ids are positions among non-ignored instructions only, e.g. signatures a, b, c with b ignored
   * give a→0, c→1. A repeated signature keeps its last index, leaving a gap.
   */
  lazy val mapSignatureToId = sortedInstructions.filterNot(instruction ⇒ shouldBeIgnored(instruction.options))
    .map(_.syntax.signature).zipWithIndex.toMap

  /**
   * Inverse of mapSignatureToId, with keys boxed for Java callers.
   */
  lazy val mapIdToSignatureForJava: java.util.Map[Integer, String] =
    mapSignatureToId.map(entry ⇒ (Integer.valueOf(entry._2), entry._1)).asJava

  val s12 = new DataType.Immediate.S12('off)
  val s24 = new DataType.Immediate.S24('off)
  val s27 = new DataType.Immediate.S27('off)
  val s28 = new DataType.Immediate.S28('off)

  val u32 = new DataType.Immediate.U32('imm)

  val s24imm = new DataType.Immediate.S24('imm)
  val s27imm = new DataType.Immediate.S27('imm)
  val s28imm = new DataType.Immediate.S28('imm)

  val immDma = new DataType.Immediate.U8('immDma)

  val s8 = new DataType.Immediate.S8('imm)

  val s24Pc = new DataType.Immediate.S8('imm)
  val s27Pc = new DataType.Immediate.S11('imm)
  val s28Pc = new DataType.Immediate.S12('imm)

  val s16 = new DataType.Immediate.S16('imm)
  val s17 = new DataType.Immediate.S17('imm)
  val thr = new DataType.Immediate.U5('thr)

  val pc = new DataType.PcSpec.PC16('pc)
  val pc24 = new DataType.PcSpec.PC24('off)
  val pc28 = new DataType.PcSpec.PC28('off)

  val s11 = new DataType.Immediate.S11('s11)
  val shift = new DataType.Immediate.U5('shift)
  val ra = new DataType.WorkRegister.R32(true, 'ra)
  val raWr = new DataType.WorkRegister.R32(false, 'ra)
  val raNz = new DataType.WorkRegister.R32NZ(true, 'ra)
  val rb = new DataType.WorkRegister.R32(false, 'rb)
  val rc = new DataType.WorkRegister.R32(false, 'rc)

  val db = new DataType.WorkRegister.R64(false, 'db)
  val dc = new DataType.WorkRegister.R64(false, 'dc)

  val dbe = new DataType.WorkRegister.R32(false, 'dbe)
  val dbo = new DataType.WorkRegister.R32(false, 'dbo)
  val dce = new DataType.WorkRegister.R32(false, 'dce)
  val dco = new DataType.WorkRegister.R32(false, 'dco)

  val raCst = new DataType.WorkRegister.K32('ra)
  val sa = new DataType.WorkRegister.SR32(true, 'sa)
  val sb = new DataType.WorkRegister.SR32(false, 'sb)
  val sc = new DataType.WorkRegister.SR32(false, 'sc)

  val endian = new DataType.Endianess('endian)

  /**
   * Symbol order matches the digits in each name.
   */
  val subOpCode0000 = subOpCode('_0, '_0, '_0, '_0)
  val subOpCode0001 = subOpCode('_0, '_0, '_0, '_1)
  val subOpCode0010 = subOpCode('_0, '_0, '_1, '_0)
  val subOpCode0011 = subOpCode('_0, '_0, '_1, '_1)
  val subOpCode0100 = subOpCode('_0, '_1, '_0, '_0)
  val subOpCode0101 = subOpCode('_0, '_1, '_0, '_1)
  val subOpCode0110 = subOpCode('_0, '_1, '_1, '_0)
  val subOpCode0111 = subOpCode('_0, '_1, '_1, '_1)
  val subOpCode1000 = subOpCode('_1, '_0, '_0, '_0)
  val subOpCode1001 = subOpCode('_1, '_0, '_0, '_1)
  val subOpCode1010 = subOpCode('_1, '_0, '_1, '_0)
  val subOpCode1011 = subOpCode('_1, '_0, '_1, '_1)

}
