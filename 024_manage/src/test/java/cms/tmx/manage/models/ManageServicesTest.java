/*
 * Exercises the management service implementations directly, each built through the fixture's
 * context so its injected dependencies resolve as they do in the screens. Every test makes its own
 * fixture on a fresh temporary directory. Extra constructor arguments give the fixture records,
 * each written as a message class name followed by its fields in text form, and the services then
 * read those records back. The assertions check how the services shape the records: grouping by
 * broker or counter, joining post names, resolving users and filtering by id. The fixture is
 * stopped after each test.
 */
package cms.tmx.manage.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.entity.Broker;
import cms.tmx.entity.Post;
import cms.tmx.entity.Role;
import cms.tmx.entity.TradeCounter;
import cms.tmx.manage.ManageFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management services against the gateway stand-in, made in the context as ManageAddon
 * publishes them.
 */
class ManageServicesTest {
	@TempDir
	Path dir;
	private ManageFixture fx;

	@AfterEach
	void stop() {
		// The null check covers a test whose fixture constructor threw before the field was
		// assigned.
		if (fx != null) {
			fx.stop();
		}
	}

	@Test
	void addedBrokerIsListedAndFoundByCode() throws Throwable {
		fx = new ManageFixture(dir);
		BrokerMngServiceImpl brokers = fx.make(BrokerMngServiceImpl.class);
		Broker broker = fx.make(Broker.class);
		broker.setCode("B01");
		broker.setName("north");
		broker.setFullName("North Securities");
		broker.setTypes(Arrays.asList("1", "2"));
		brokers.addBroker(broker);

		List<Broker> list = brokers.queryBrokerList();
		assertEquals(1, list.size());
		assertEquals("North Securities", list.get(0).getFullName());
		assertEquals(Arrays.asList("1", "2"), list.get(0).getTypes());
		// getBroker finds by code what the earlier list query returned, so it is called after
		// queryBrokerList; an unknown code gives null rather than throwing.
		assertEquals("north", brokers.getBroker("B01").getName());
		assertNull(brokers.getBroker("B02"));
	}

	@Test
	void tradeCountersAreGroupedByBrokerAndCounter() throws Throwable {
		String tc = "cms.tmx.datatype.proto.trade.PMiscService$TradeCounter ";
		fx = new ManageFixture(dir, tc + "broker_id: \"B1\" counter_id: \"C1\" counter_name: \"one\"",
				tc + "broker_id: \"B1\" counter_id: \"C2\" counter_name: \"two\"",
				tc + "broker_id: \"B2\" counter_id: \"C1\" counter_name: \"three\"");
		TradeCounterServiceImpl counters = fx.make(TradeCounterServiceImpl.class);

		assertEquals(6, counters.getTradeCounterList().size()); // the three and the seed's counters of brokers 99999 and 77777
		// getBroker yields one entry per broker id in first-seen order, so B1 appears once
		// although it has two counters.
		assertEquals(Arrays.asList("99999", "77777", "B1", "B2"), ids(counters.getBroker(), TradeCounter::getBrokerId));
		assertEquals(Arrays.asList("one", "two"), ids(counters.getTradeCounterList("B1"), TradeCounter::getCounterName));
		// getTradeCounterIdList matches on counter id across brokers: C1 exists under both B1 and
		// B2.
		assertEquals(Arrays.asList("one", "three"), ids(counters.getTradeCounterIdList("C1"), TradeCounter::getCounterName));
		assertTrue(counters.getTradeCounterList("B9").isEmpty());
	}

	@Test
	void rolesOfAPartyCarryTheirPostNames() throws Throwable {
		fx = new ManageFixture(dir, "cms.tmx.datatype.proto.hierarchy.PRbac$RoleWithPost role { role_id: \"R1\" "
				+ "role_name: \"trader\" party_id: \"P1\" } post { post_name: \"desk A\" } post { post_name: \"desk B\" }",
				"cms.tmx.datatype.proto.hierarchy.PRbac$RoleWithPost role { role_id: \"R2\" role_name: \"viewer\" party_id: \"P1\" }");
		RoleMngServiceImpl roles = fx.make(RoleMngServiceImpl.class);

		List<Role> list = roles.getRoleListByParty("P1");
		assertEquals(Arrays.asList("trader", "viewer"), ids(list, Role::getName));
		// Post names are joined with a bare comma in record order; a role with no posts gets an
		// empty string, not null.
		assertEquals("desk A,desk B", list.get(0).getPostName());
		assertEquals("", list.get(1).getPostName());
		assertTrue(roles.getRoleListByParty("").isEmpty());
	}

	@Test
	void postsOfAPartyNameTheirUsers() throws Throwable {
		String pw = "cms.tmx.datatype.proto.hierarchy.PPost$PostWithUser ";
		fx = new ManageFixture(dir, pw + "post { post_id: \"S1\" post_name: \"desk\" party_id: \"D0009\" } user { user_id: \"10000000001\" }",
				pw + "post { post_id: \"S2\" post_name: \"back office\" party_id: \"D0009\" }");
		PostMngServiceImpl posts = fx.make(PostMngServiceImpl.class);

		List<Post> list = posts.getPostList("D0009", true);
		assertEquals(Arrays.asList("desk", "back office"), ids(list, Post::getName));
		// The record gives only the user id 10000000001, yet the post reports admin, so the
		// service resolves user ids to names; a post without a user gets an empty string.
		assertEquals("admin", list.get(0).getAuthUser());
		assertEquals("", list.get(1).getAuthUser());
		assertTrue(posts.getPostList("", true).isEmpty());
	}

	@Test
	void userPreferenceIsTheFirstOfItsPanelTypeAndOnlyForItsUser() throws Throwable {
		fx = new ManageFixture(dir);
		// Files.write does not create parent directories, so the conf folder must already exist
		// under the fixture directory.
		Files.write(dir.resolve("conf/set_conf.txt"), ("[{\"funcPanelType\":\"trade\",\"userId\":\"u1\",\"menuId\":\"m1\"},"
				+ "{\"funcPanelType\":\"trade\",\"userId\":\"u1\",\"menuId\":\"m2\"},"
				+ "{\"funcPanelType\":\"quote\",\"userId\":\"u2\",\"menuId\":\"m3\"}]").getBytes(StandardCharsets.UTF_8));
		// The user id is set before the service is made, and the preference lookup keeps only
		// entries of that user.
		fx.ctxt.get(IBaseApi.class).setUserId("u1");
		UserPreferServiceImpl prefs = fx.make(UserPreferServiceImpl.class);

		assertEquals("m1", prefs.getUserPre("trade").get("menuId"));
		// A panel type present only for another user still yields a map, with an empty menuId,
		// whereas an unknown or empty panel type yields null.
		assertEquals("", prefs.getUserPre("quote").get("menuId"));
		assertNull(prefs.getUserPre("news"));
		assertNull(prefs.getUserPre(""));
	}

	private static <T> List<String> ids(List<T> list, java.util.function.Function<T, String> f) {
		return list.stream().map(f).collect(Collectors.toList());
	}
}
