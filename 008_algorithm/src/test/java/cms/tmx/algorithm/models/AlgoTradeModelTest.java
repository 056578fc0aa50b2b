/*
 * Submits a TWAP buy through AlgoTradeModel.submit and checks both what comes back and what went
 * out. The fixture is set up to answer the entrust request with the order id ALGO-1, which submit
 * must return. A subscriber on the message notification topic catches the outgoing
 * AlgoBaseOrderEntrust request. Its account, security, side, quantity and the window packed inside
 * it are then compared with the AlgoParam that was given. The two account services must be in the
 * context before the model is made, because the model's account map takes them.
 */
package cms.tmx.algorithm.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.core.MEventService;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;

import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An algorithm order as the TWAP dialog hands it to the part's trade model, sent through the
 * gateway stand-in to the algorithm service (method 041).
 */
class AlgoTradeModelTest {
	@TempDir
	Path dir;

	private ManageFixture fx;

	/**
	 * fx is still null when the fixture's constructor failed, so the fixture is stopped only if it
	 * was made.
	 */
	@AfterEach
	void stop() {
		if (fx != null) {
			fx.stop();
		}
	}

	@Test
	void aTwapBuyReachesTheAlgorithmServiceWithItsWindowAndReturnsTheOrderId() throws Throwable {
		fx = new ManageFixture(dir, "answer.proto.quant.AlgoBaseOrderEntrustResp.algo_sys_order_id=ALGO-1");
		// the account services that the model's account map takes, as ManageAddon publishes them
		fx.ctxt.set(ISecAccountService.class, fx.make(SecAccountMngServiceImpl.class));
		fx.ctxt.set(IFundAccountService.class, fx.make(FundAccountMngServiceImpl.class));
		// Holds only entrust requests, picked out of every notification by the type of its
		// saved_object; a capacity of 8 is enough for one order.
		BlockingQueue<Object> sent = new ArrayBlockingQueue<>(8);
		fx.ctxt.get(MEventService.class).subscribe(MxTopic.MESSAGE_NOTIFICATION, e -> {
			if (e.get("saved_object") instanceof PAlgorithmTrade.AlgoBaseOrderEntrust) {
				sent.add(e.get("saved_object"));
			}
		});

		AlgoParam algo = new AlgoParam();
		algo.setAlgorithm(new Algorithm(5, "TWAP"));
		algo.setFundAccId("F0001");
		algo.setSecAccId("A0001");
		algo.setMarket("XSHG");
		algo.setType("STOCK");
		algo.setCode("600000");
		algo.setName("浦发银行");
		algo.setBuy(true);
		algo.setCount(10000);
		algo.setStartHour(9);
		algo.setStartMinute(30);
		algo.setEndHour(14);
		algo.setEndMinute(59);
		algo.setSlice(30);

		// The model is made by the fixture, so it sees the account services set above.
		assertEquals("ALGO-1", fx.make(AlgoTradeModel.class).submit(algo));

		// Waits up to 5 s for the request on the event thread; on a timeout poll returns null and
		// the next line fails with a NullPointerException rather than an assertion.
		PAlgorithmTrade.AlgoBaseOrderEntrust req = (PAlgorithmTrade.AlgoBaseOrderEntrust) sent.poll(5, TimeUnit.SECONDS);
		assertEquals("F0001", req.getExtAccntId());
		assertEquals("600000", req.getInstrument().getSecurityId());
		assertEquals(PAlgorithmTrade.Side.SIDE_BUY, req.getSide());
		assertEquals(10000, req.getOrderQty());
		// The TWAP window travels in the request's Any field and is unpacked as WapAlgoParam;
		// start hour 9, end minute 59 and 30 slices match the AlgoParam set above.
		PAlgorithmTrade.WapAlgoParam wap = req.getObject().unpack(PAlgorithmTrade.WapAlgoParam.class);
		assertEquals(9, wap.getStartHour());
		assertEquals(59, wap.getEndMinute());
		assertEquals(30, wap.getTimeSliceCount());
	}
}
