/*
 * Describes how a value is scattered into an instruction encoding. Each relocation kind lists
 * pairs of bit ranges: the first names bits of the value, and the second names the opcode bit
 * positions that receive them. The kinds are case objects of a sealed trait, so a match over them
 * can be checked for completeness. AsmRelocation ties one kind to a symbol name, an addend and an
 * offset.
 */
package com.ralvinix.asm.is.util

import com.ralvinix.asm.is.util.AsmRelocation.AsmRelocationType

object AsmRelocation {
  /**
   * Ranges use inclusive 'to', so a pair like (0 to 3, 20 to 23) moves four bits: value bit 0 goes
   * to opcode bit 20, and so on up to bit 3 going to bit 23. In every kind here, both ranges of a
   * pair have the same length.
   */
  sealed trait AsmRelocationType
  {
    /**
     *
     * @return a list ranges of bit in order specifying :
     *         - the bit of the value to be relocated
     *         - where this bit should be placed in the opcode
     */
    def bitRanges(): List[(Range, Range)]
  }

  object AsmRelocationType {

    case object SimpleDataRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 31, 0 to 31))
    }

    case object PcRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 15, 0 to 15))
    }

    case object Imm5Relocation extends AsmRelocationType {
      /**
       * Five value bits are split across two fields: bits 0 to 3 go to opcode bits 20 to 23, and
       * bit 4 goes alone to bit 28.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 4, 28 to 28))
    }

    case object Imm8DmaRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 7, 24 to 31))
    }

    case object Imm24PcRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19))
    }

    case object Imm27PcRelocation extends AsmRelocationType {
      /**
       * Same as Imm24PcRelocation plus value bits 8 to 10 into opcode bits 39 to 41.
       * Imm28PcOpCode8Relocation below adds value bit 11 at opcode bit 44.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 10, 39 to 41))
    }

    case object Imm28PcOpCode8Relocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 10, 39 to 41), (11 to 11, 44 to 44))
    }

    case object Imm8StoreRelocation extends AsmRelocationType {
      /**
       * The nibbles swap places. Value bits 0 to 3 go to opcode bits 16 to 19, while bits 4 to 7
       * go to the low opcode bits 0 to 3.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 16 to 19), (4 to 7, 0 to 3))
    }

    case object Imm12StoreRelocation extends AsmRelocationType {
      /**
       * Value bits 8 to 11 land in reverse order (8 to 15, 9 to 14, 10 to 13, 11 to 12). For
       * example, a value of 0x100 sets only bit 8, which sets opcode bit 15.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 6, 39 to 41), (7 to 7, 24 to 24),
        (8 to 8, 15 to 15), (9 to 9, 14 to 14), (10 to 10, 13 to 13), (11 to 11, 12 to 12))
    }

    case object Imm16StoreRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 16 to 19), (4 to 15, 0 to 11))
    }

    case object Imm16AtomicRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 12, 26 to 30), (13 to 15, 39 to 41))
    }

    case object Imm17_24Relocation extends AsmRelocationType {
      /**
       * Value bits 12 to 16 fill opcode bits 0 to 4, and then value bit 16 is copied again into
       * each of opcode bits 5 to 11. One value bit therefore sets eight opcode bits, 4 through 11.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 16, 0 to 4),(16 to 16, 5 to 5),(16 to 16, 6 to 6),(16 to 16, 7 to 7),
        (16 to 16, 8 to 8),(16 to 16, 9 to 9),(16 to 16, 10 to 10),(16 to 16, 11 to 11))
    }

    case object Imm24Relocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11))
    }

    case object Imm24RbRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 6, 39 to 41), (7 to 7, 24 to 24), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11))
    }

    case object Imm27Relocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11), (24 to 26, 39 to 41))
    }

    case object Imm28Relocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11), (24 to 26, 39 to 41), (27 to 27, 44 to 44))
    }

    case object Imm32Relocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 7, 16 to 19), (8 to 8, 15 to 15), (9 to 9, 14 to 14),
        (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11), (24 to 31, 24 to 31))
    }

    case object Imm32ZeroRbRelocation extends AsmRelocationType {
      /**
       * Compared with Imm32Relocation, value bits 4 to 6 go to opcode bits 34 to 36 and bit 7 goes
       * to bit 39. Imm32DusRbRelocation differs from this kind only in sending bit 7 to opcode bit
       * 44.
       */
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 6, 34 to 36), (7 to 7, 39 to 39),
        (8 to 8, 15 to 15), (9 to 9, 14 to 14), (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11), (24 to 31, 24 to 31))
    }

    case object Imm32DusRbRelocation extends AsmRelocationType {
      override def bitRanges(): List[(Range, Range)] = List((0 to 3, 20 to 23), (4 to 6, 34 to 36), (7 to 7, 44 to 44),
        (8 to 8, 15 to 15), (9 to 9, 14 to 14), (10 to 10, 13 to 13), (11 to 11, 12 to 12), (12 to 23, 0 to 11), (24 to 31, 24 to 31))
    }

  }
}

/**
 * Pairs a relocation kind with the symbol whose value it uses, a signed addend and an offset. As a
 * case class, two relocations are equal exactly when all four fields are equal.
 */
case class AsmRelocation(symbolName: String, addend: Int, offset: Int, relocationType: AsmRelocationType)
