/*
 * Drives the block trade model on a started workbench and checks each step through a query. It
 * picks a seeded account from the active accounts and sends a block instruction through
 * submitAdvice. It reads that instruction back from the instruction query, approves it, then
 * submits two orders and reads them through the block order model's full query. instruct takes the
 * first row a fresh query returns as the instruction just given. Models are built by
 * ContextInjectionFactory on the workbench context, some inside fx, and the workbench is stopped
 * in the finally block whatever the assertions do.
 */
package cms.tmx.block.views;

import static cms.tmx.instructions.WorkbenchFixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.block.models.BlockTradeModel;
import cms.tmx.entity.BlockTradeParam;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.block.BlockOrderModel;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;

/**
 * The block trade screens in the started program against the shipped seed (needs a display, e.g.
 * xvfb-run): the seeded account A0005 is offered to the block instruction screen with its signed
 * risk agreement, and a block instruction of a seeded Shanghai bond on it waits for approval until
 * it is approved; a block order placed on the account (大宗交易下单) is then listed by 大宗委托, named
 * after its bond.
 */
class SeededBlockTradeTest {
	/** The block instruction as 大宗交易指令 gives it (指令买入), as the instruction query lists it. */
	static Instruction instruct(BlockTradeModel model, BlockTradeParam param, InstructionMng query) throws Throwable {
		param.setAction("大宗交易下达指令");
		// submitAdvice runs inside fx, and the lambda returns null only to fit the step's value
		// type.
		fx(() -> {
			model.submitAdvice(param);
			return null;
		});
		// Takes row 0 of a fresh query as the instruction just given, so earlier instructions in
		// the list must not come before it.
		return query.query().get(0);
	}

	@Test
	void theSeededAccountsBlockInstructionIsApproved() throws Throwable {
		WorkbenchFixture wb = new WorkbenchFixture();
		try {
			// The model is made inside fx so its injection runs where fx dispatches; the
			// instruction query further down is made directly.
			BlockTradeModel model = fx(() -> ContextInjectionFactory.make(BlockTradeModel.class, wb.ctx));
			// The active accounts for "1" are searched by external id, and orElseThrow fails the
			// test if the seeded account is not offered.
			CcsFundAccount acc = model.getActiveAccMap("1").stream().filter(a -> a.getExtAccntId().equals("880005_CNY"))
					.findFirst().orElseThrow();
			assertEquals(1, acc.getRiskAgreement()); // the screens' order controls are enabled for it

			// The last argument of BlockTradeJobsTest.param is "1" for this instruction and "0"
			// for the two orders below.
			BlockTradeParam param = BlockTradeJobsTest.param(acc, "A000000005_CNY", "019666", "21国债18", 101.25, "1");
			InstructionMng query = ContextInjectionFactory.make(InstructionMng.class, wb.ctx);
			Instruction waiting = instruct(model, param, query);
			assertEquals("019666", waiting.getTrdCtrRptAdvice().getSecId());
			assertEquals("5", waiting.getStatus().getRaw()); // in approval at WF0005's second step

			// Approves the instruction read back from the query, then queries again to see the
			// changed status.
			model.approve(waiting);
			assertEquals("2", query.query().get(0).getStatus().getRaw()); // approved: awaiting its order

			BlockTradeParam order = BlockTradeJobsTest.param(acc, "A000000005_CNY", "019666", "21国债18", 101.25, "0");
			// Only this order sets a party id; the second order below sets none, and its row
			// carries a trader instead.
			order.setPartyId("20001"); // the counterparty's trading unit
			model.submit(order);
			BlockOrderModel orders = fx(() -> ContextInjectionFactory.make(BlockOrderModel.class, wb.ctx));
			// fullQuery fills getList, which is read straight after.
			orders.fullQuery();
			BlockOrder listed = orders.getList().get(0);
			// All six fields are joined with spaces into one string, so a mismatch shows every
			// value at once.
			assertEquals("019666 49 101.25 100 20001 6", listed.getSecId() + " " + listed.getSide().getRaw() + " " + listed.getPrice()
					+ " " + listed.getOrderQty() + " " + listed.getOppositeTradingUnit() + " " + listed.getStatus().getRaw()); // 6: 未匹配
			assertEquals("21国债18", listed.getSecName()); // named after its bond, as 大宗委托 shows it

			// a fixed-income order (固收交易下单) names the counterparty's trader, not its trading unit
			model.submit(BlockTradeJobsTest.param(acc, "A000000005_CNY", "019666", "21国债18", 101.5, "0"));
			// Queried again so the second order is listed; it is told apart from the first by its
			// price of 101.5 instead of by position.
			orders.fullQuery();
			assertEquals("T01", orders.getList().stream().filter(o -> o.getPrice() == 101.5).findFirst().orElseThrow().getOppositeTrader());
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the workbench running.
			wb.stop();
		}
	}
}
