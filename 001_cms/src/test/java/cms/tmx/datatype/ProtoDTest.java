/*
 * Checks that the instruction schema under message builds on the single copy of
 * proto/base/instruction.proto kept in the proto package: its file dependency is that exact
 * descriptor object, and its status fields use the kept enums. A second test builds a full
 * Instruction with nested transfer info and an Any-packed order advice, sends it inside an
 * InstructionReport and reads each part back.
 */
package cms.tmx.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.google.protobuf.Any;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PInstruction.ActionStatus;
import cms.tmx.datatype.proto.PInstruction.InstructionStatus;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;

/** The instruction schema (proto/core/instruction.proto) on top of the kept proto/base/instruction.proto. */
class ProtoDTest {

	@Test
	void keptInstructionEnumsAreTheOnesTheSchemaUses() {
		// The kept class is the only copy of proto/base/instruction.proto: the new file links to its descriptor.
		assertSame(cms.tmx.datatype.proto.PInstruction.getDescriptor(), PInstruction.getDescriptor().getDependencies().stream()
				.filter(d -> d.getName().equals("proto/base/instruction.proto")).findFirst().get());
		// The Instruction's status field must use the kept InstructionStatus enum object itself.
		assertSame(InstructionStatus.getDescriptor(),
				PInstruction.Instruction.getDescriptor().findFieldByName("status").getEnumType());
		// The management Action's status field resolves to the kept ActionStatus across a third
		// file.
		assertSame(ActionStatus.getDescriptor(),
				PInstructionManagement.Action.getDescriptor().findFieldByName("status").getEnumType());
	}

	@Test
	void instructionRoundTripsWithItsAdvice() throws Exception {
		// forNumber(2) returns null if FixedPriceLimit has no value 2, and a generated setter
		// throws NullPointerException on null, so building the advice also pins that number.
		PInstruction.SingleOrderAdvice advice = PInstruction.SingleOrderAdvice.newBuilder().setSecurityId("600000")
				.setMarket("XSHG").setSide(49).setPrice(10.5).setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(2))
				.addAccntSecInfo(PInstruction.AccntSecInfo.newBuilder().setAccntId("a1").setOrderQty(300)).build();
		// 1L << 40 is 1,099,511,627,776, beyond the int range, so the entry id checks that a
		// 64-bit field keeps its high bits.
		PInstruction.Instruction ins = PInstruction.Instruction.newBuilder().setInstructionId("i1").setType(2)
				.setStatus(InstructionStatus.INST_STATUS_EXECUTING).setActionStatus(ActionStatus.kNoExecuteOrder)
				.setEntryId(1L << 40).addAuthorizer("u1").setEstimatedOrderAmount(3150)
				.setTransferInfo(PInstruction.TransferInfo.newBuilder().setEntryId(7)
						.addActionInfo(PInstruction.ActionInfo.newBuilder().setActionId(5).setActionName("exec")))
				.setDetails(Any.pack(advice)).build();

		PInstructionManagement.InstructionReport report = PInstructionManagement.InstructionReport.parseFrom(
				PInstructionManagement.InstructionReport.newBuilder().addInstruction(ins).build().toByteArray());

		PInstruction.Instruction back = report.getInstruction(0);
		assertEquals(ins, back);
		// getStatusValue gives the wire number of INST_STATUS_EXECUTING, pinned here at 8.
		assertEquals(8, back.getStatusValue());
		assertEquals(1L << 40, back.getEntryId());
		assertEquals(5, back.getTransferInfo().getActionInfo(0).getActionId());
		PInstruction.SingleOrderAdvice unpacked = back.getDetails().unpack(PInstruction.SingleOrderAdvice.class);
		// Reads back the number 2 that was set through forNumber.
		assertEquals(2, unpacked.getFixedPriceLimitValue());
		assertEquals(300, unpacked.getAccntSecInfo(0).getOrderQty());
	}
}
