package cms.tmx.entity.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.define.IDictMap;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.HedgeStatus;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfoDetails;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxNode;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SBF hedge task rows, filled from the tasks the server sends. */
class XswapHedgeTaskTest {

	@BeforeAll
	static void dictionary() {
		Map<String, Map<String, String>> dict = Map.of("status_hedge", Map.of("1", "运行中"),
				"side", Map.of("49", "买入", "50", "卖出"));
		MxNode.setDictMap(new IDictMap() {
			public Map<String, String> get(String name) {
				return dict.get(name);
			}

			public String get(String name, String key) {
				return dict.get(name).get(key);
			}

			public String get(String name, int key) {
				return get(name, String.valueOf(key));
			}

			public void loadDictMap(Class<?> c, String name) {
			}
		});
	}

	@Test
	void sbfTaskWithoutExecPriceFillsBothHedgeLegs() {
		HedgeTaskInfoDetails details = new HedgeTaskInfoDetails(HedgeTaskInfoDetails.SBF);
		details.setExecQty(2);
		details.setBond1(instrument("B1"));
		details.setBond1HedgeOrdSide(Side.SIDE_BUY);
		details.setBond1HedgePrice(101.5);
		details.setBond2(instrument("B2"));
		details.setBond2HedgeOrdSide(Side.SIDE_SELL);
		HedgeTaskInfo info = new HedgeTaskInfo();
		info.setTaskId("H1");
		info.setHedgeStatus(HedgeStatus.HEDGE_STATUS_RUNNING);
		info.setInstrument(instrument("F1"));
		info.setDetails(details);
		XswapHedgeTask task = new XswapHedgeTask();
		task.update(info);
		assertEquals(0.0, task.getExecPrice());
		assertEquals("B1", task.getHedgeCode1());
		assertEquals(101.5, task.getHedgePrice1());
		assertEquals("B2", task.getHedgeCode2());
		assertEquals("卖出", task.getHedgeOrdSide2().getValue());
	}

	private static Instrument instrument(String id) {
		Instrument i = new Instrument();
		i.setSecurityId(id);
		return i;
	}
}
