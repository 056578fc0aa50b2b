package cms.tmx.entity.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cms.tmx.datatype.proto.strategy.PMarketMaking;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.IDictMap;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The serializable strategy copies the library screens export and import. */
class StrategySerializeTest {

	@BeforeAll
	static void dictionary() {
		Map<String, Map<String, String>> dict = Map.of("status_strategy", Map.of("2", "停止"),
				"future_strategy_type", Map.of("9", "单边"));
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
	void futureCopyIsFilledFromContextSettings() {
		PStrategy.ContextSettings settings = PStrategy.ContextSettings.newBuilder().setContextId("c1")
				.setName(ByteString.copyFromUtf8("卖出")).setCtxStateValue(2).setStrategyTypeValue(10)
				.setDetails(Any.pack(PMarketMaking.MarketMakingContextSettings.newBuilder()
						.setSecurity(PMarketMaking.SecuritySettings.newBuilder().setBidQty(3)).build()))
				.build();
		FutureStrategySerialize copy = new FutureStrategySerialize();
		copy.update((Object) settings);
		assertEquals("c1", copy.getContextId());
		assertEquals("卖出", copy.getName());
		assertEquals("2", copy.getStatus());
		assertEquals("9", copy.getTacticsType());
		assertFalse(copy.isBuy());
		assertEquals(3, copy.getBidQty());
	}
}
