/*
 * Builds the table of assembler shorthand forms: each `->` call, run in order when the object is
 * first initialised, pairs a short mnemonic with a target written as opcode:signature, followed by
 * one argument per signature slot. Slots given as `variable` are left open, while fixed values
 * such as Zero, 0, -1, FalseCc or Little are pinned in that slot for the expansion. The imported
 * implicit lets plain Int literals stand as arguments. Many mnemonics appear more than once, one
 * entry per operand shape, differing only in which slots are pinned.
 */
package com.ralvinix.asm.is

import com.ralvinix.asm.is.util.SyntacticSugarBase

object SyntacticSugars extends SyntacticSugarBase {
  import SyntacticSugarBase.ArgumentInstance.RegisterInstance.Zero
  import SyntacticSugarBase.ArgumentInstance.RegisterInstance.Lneg
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.FalseCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.ZeroCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.NotZeroCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.LtuCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.GtuCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.LeuCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.GeuCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.LtsCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.GtsCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.LesCc
  import SyntacticSugarBase.ArgumentInstance.ConditionInstance.GesCc
  import SyntacticSugarBase.ArgumentInstance.EndianessInstance.Little
  import SyntacticSugarBase.ArgumentInstanceImplicits.int2ImmediateInstance

  // Each letter after the colon lines up with one argument in order, so "fault:i" takes the single
  // immediate 0; the same count holds in every entry below, e.g. "mul_step:rrrici" with six
  // arguments.
  ->("bkp", "fault:i", 0)
  // The r, r, i slots are variable, Zero, variable: pinning the first source to Zero means or
  // combines the immediate with zero, and x or 0 is x.
  ->("move", "or:rri", variable, Zero, variable)
  ->("move.u", "and.u:rki", variable, Lneg, variable)
  ->("move.s", "and.s:rki", variable, Lneg, variable)
  // Four-slot or form whose immediate is pinned to 0 and whose trailing f slot is pinned to
  // FalseCc, leaving only the two registers open.
  ->("move", "or:rrif", variable, variable, 0, FalseCc)
  ->("move.u", "or.u:rrif", variable, variable, 0, FalseCc)
  // Of the paired rrici forms, one pins the first source to Zero, leaving an immediate open; the
  // other pins the immediate to 0, leaving a register open; condition and target stay open in
  // both.
  ->("move.u", "or.u:rrici", variable, Zero, variable, variable, variable)
  ->("move.u", "or.u:rrici", variable, variable, 0, variable, variable)
  ->("move.s", "or.s:rrif", variable, variable, 0, FalseCc)
  ->("move.s", "or.s:rrici", variable, variable, 0, variable, variable)
  ->("move.s", "or.s:rrici", variable, Zero, variable, variable, variable)
  ->("move", "or:rrici", variable, variable, 0, variable, variable)
  ->("move", "or:rrici", variable, Zero, variable, variable, variable)
  // All three call:zri forms pin the first slot to Zero; they differ as register plus open
  // immediate, Zero plus immediate, or register plus immediate 0.
  ->("jump", "call:zri", Zero, variable, variable)
  ->("jump", "call:zri", Zero, Zero, variable)
  ->("jump", "call:zri", Zero, variable, 0)
  // Two call:rri forms: open register with immediate 0, or Zero with an open immediate.
  ->("call", "call:rri", variable, variable, 0)
  ->("call", "call:rri", variable, Zero, variable)
  // Conditional jumps are built from sub with the destination pinned to Zero and the condition
  // slot pinned per mnemonic; a minus b is zero only when a equals b, e.g. 7 and 7 give 0. Each
  // mnemonic has a zrici row comparing with an immediate and a zrrci row comparing with a
  // register.
  ->("jeq", "sub:zrici", Zero, variable, variable, ZeroCc, variable)
  ->("jeq", "sub:zrrci", Zero, variable, variable, ZeroCc, variable)
  ->("jneq", "sub:zrici", Zero, variable, variable, NotZeroCc, variable)
  ->("jneq", "sub:zrrci", Zero, variable, variable, NotZeroCc, variable)
  // The immediate is pinned to 0, so the register is compared with zero.
  ->("jz", "sub:zrici", Zero, variable, 0, ZeroCc, variable)
  ->("jnz", "sub:zrici", Zero, variable, 0, NotZeroCc, variable)
  ->("jltu", "sub:zrici", Zero, variable, variable, LtuCc, variable)
  ->("jltu", "sub:zrrci", Zero, variable, variable, LtuCc, variable)
  ->("jgtu", "sub:zrici", Zero, variable, variable, GtuCc, variable)
  ->("jgtu", "sub:zrrci", Zero, variable, variable, GtuCc, variable)
  ->("jleu", "sub:zrici", Zero, variable, variable, LeuCc, variable)
  ->("jleu", "sub:zrrci", Zero, variable, variable, LeuCc, variable)
  ->("jgeu", "sub:zrici", Zero, variable, variable, GeuCc, variable)
  ->("jgeu", "sub:zrrci", Zero, variable, variable, GeuCc, variable)
  ->("jlts", "sub:zrici", Zero, variable, variable, LtsCc, variable)
  ->("jlts", "sub:zrrci", Zero, variable, variable, LtsCc, variable)
  ->("jgts", "sub:zrici", Zero, variable, variable, GtsCc, variable)
  ->("jgts", "sub:zrrci", Zero, variable, variable, GtsCc, variable)
  ->("jles", "sub:zrici", Zero, variable, variable, LesCc, variable)
  ->("jles", "sub:zrrci", Zero, variable, variable, LesCc, variable)
  ->("jges", "sub:zrici", Zero, variable, variable, GesCc, variable)
  ->("jges", "sub:zrrci", Zero, variable, variable, GesCc, variable)
  // The i slot between the two registers is pinned to 0, so the subtraction takes 0 as its first
  // source operand; the rirci row adds open condition and target slots.
  ->("neg", "sub:rir", variable, 0, variable)
  ->("neg", "sub:rirci", variable, 0, variable, variable, variable)
  // In two's complement -1 has every bit set, so xor with it flips all bits, e.g. 0b0101 becomes
  // ...1010; the zrici row pins the destination to Zero.
  ->("not", "xor:rri", variable, variable, -1)
  ->("not", "xor:rrici", variable, variable, -1, variable, variable)
  ->("not", "xor:zrici", Zero, variable, -1, variable, variable)

  // Every load pins the leading e slot to Little; the three remaining slots stay open.
  ->("lbu", "lbu:erri", Little, variable, variable, variable)
  ->("lbu.u", "lbu.u:erri", Little, variable, variable, variable)
  ->("lbs", "lbs:erri", Little, variable, variable, variable)
  ->("lbs.s", "lbs.s:erri", Little, variable, variable, variable)
  ->("lhu", "lhu:erri", Little, variable, variable, variable)
  ->("lhu.u", "lhu.u:erri", Little, variable, variable, variable)
  ->("lhs", "lhs:erri", Little, variable, variable, variable)
  ->("lhs.s", "lhs.s:erri", Little, variable, variable, variable)
  ->("lw", "lw:erri", Little, variable, variable, variable)
  ->("lw.u", "lw.u:erri", Little, variable, variable, variable)
  ->("lw.s", "lw.s:erri", Little, variable, variable, variable)
  ->("ld", "ld:erri", Little, variable, variable, variable)
  // These short forms map to the base opcode with an ersi signature, whose s slot is filled with
  // `unsafe` rather than `variable`.
  ->("lbus", "lbu:ersi", Little, variable, unsafe, variable)
  ->("lbss", "lbs:ersi", Little, variable, unsafe, variable)
  ->("lhus", "lhu:ersi", Little, variable, unsafe, variable)
  ->("lhss", "lhs:ersi", Little, variable, unsafe, variable)
  ->("lws", "lw:ersi", Little, variable, unsafe, variable)
  ->("lds", "ld:ersi", Little, variable, unsafe, variable)
  // Each store has an erir and an erii entry, so the last operand may be a register or an
  // immediate.
  ->("sb", "sb:erir", Little, variable, variable, variable)
  ->("sh", "sh:erir", Little, variable, variable, variable)
  ->("sw", "sw:erir", Little, variable, variable, variable)
  ->("sd", "sd:erir", Little, variable, variable, variable)
  ->("sb", "sb:erii", Little, variable, variable, variable)
  ->("sh", "sh:erii", Little, variable, variable, variable)
  ->("sw", "sw:erii", Little, variable, variable, variable)
  ->("sd", "sd:erii", Little, variable, variable, variable)
  ->("sbs", "sb:esir", Little, unsafe, variable, variable)
  ->("shs", "sh:esir", Little, unsafe, variable, variable)
  ->("sws", "sw:esir", Little, unsafe, variable, variable)
  ->("sds", "sd:esir", Little, unsafe, variable, variable)
  ->("sbs", "sb:esii", Little, unsafe, variable, variable)
  ->("shs", "sh:esii", Little, unsafe, variable, variable)
  ->("sws", "sw:esii", Little, unsafe, variable, variable)
  ->("sds", "sd:esii", Little, unsafe, variable, variable)
  ->("sb_id", "sb_id:erii", Little, variable, variable, variable)
  ->("sh_id", "sh_id:erii", Little, variable, variable, variable)
  ->("sw_id", "sw_id:erii", Little, variable, variable, variable)
  ->("sd_id", "sd_id:erii", Little, variable, variable, variable)
  // Same sb_id family with the final immediate pinned to 0.
  ->("sb_id", "sb_id:erii", Little, variable, variable, 0)
  ->("sh_id", "sh_id:erii", Little, variable, variable, 0)
  ->("sw_id", "sw_id:erii", Little, variable, variable, 0)
  ->("sd_id", "sd_id:erii", Little, variable, variable, 0)
  // stop, resume and boot pin the condition slot to FalseCc and the trailing immediate to 0.
  ->("stop", "stop:ci", FalseCc, 0)
  ->("resume", "resume:rici", variable, variable, FalseCc, 0)
  ->("boot", "boot:rici", variable, variable, FalseCc, 0)
  // These logic forms keep all three operands open and pin only the f slot to FalseCc.
  ->("hash", "hash:rrif", variable, variable, variable, FalseCc)
  ->("nxor", "nxor:rrif", variable, variable, variable, FalseCc)
  ->("orn", "orn:rrif", variable, variable, variable, FalseCc)
  ->("nor", "nor:rrif", variable, variable, variable, FalseCc)
  ->("andn", "andn:rrif", variable, variable, variable, FalseCc)
  ->("nand", "nand:rrif", variable, variable, variable, FalseCc)
  ->("mul_step", "mul_step:rrrici", variable, variable, variable, variable, FalseCc, 0)
  ->("swapd", "swapd:rrci", variable, variable, FalseCc, 0)
  ->("movd", "movd:rrci", variable, variable, FalseCc, 0)
  ->("div_step", "div_step:rrrici", variable, variable, variable, variable, FalseCc, 0)
  // Every s slot gets `unsafe`; adds and subs each have an ssi and an sss entry, differing in
  // whether the last slot is an open immediate or another s slot.
  ->("adds", "add:ssi", unsafe, unsafe, variable)
  ->("adds", "add:sss", unsafe, unsafe, unsafe)
  ->("subs", "sub:sss", unsafe, unsafe, unsafe)
  ->("subs", "sub:ssi", unsafe, unsafe, variable)
  // The first slot is pinned to Zero, leaving one open register.
  ->("time_cfg", "time_cfg:zr", Zero, variable)
}
