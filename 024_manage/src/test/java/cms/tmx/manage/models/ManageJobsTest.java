/*
 * Exercises the management services end to end against one ManageFixture, built before all tests
 * and stopped after them, so every test shares one gateway and its records. Tests keep apart by
 * using their own party ids, such as PJ01, or their own account ids; those that read party D0001,
 * user admin or its accounts depend on the fixture's seed. Each test adds through a service, reads
 * back through the same or another service, and compares with names, which maps a list to strings
 * in order. The clearing tests give ClearingModel their own IClearingApi.
 */
package cms.tmx.manage.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.clearing.IClearingApi;
import cms.tmx.api.clearing.impl.ClearingApiImpl;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountGroup;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.Blacklist;
import cms.tmx.entity.ClearingStep;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.Product;
import cms.tmx.entity.Role;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.entity.factory.AccountStepAttributeFactory;
import cms.tmx.entity.factory.AssetGrpFactory;
import cms.tmx.entity.factory.FuncFactory;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.factory.PostFactory;
import cms.tmx.entity.factory.ProductFactory;
import cms.tmx.entity.factory.RoleFactory;
import cms.tmx.entity.factory.UserFactory;
import cms.tmx.manage.ManageFixture;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each management screen's job as its dialog submits it (the services the dialogs call), then the
 * screen's query: what was added is listed, from the gateway stand-in's records.
 */
class ManageJobsTest {
	@TempDir
	static Path dir;
	static ManageFixture fx;

	@BeforeAll
	static void start() throws Exception {
		// One fixture for all tests; its gateway keeps every test's records, which is why each
		// test uses its own party id.
		fx = new ManageFixture(dir);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	@Test
	void partyAddedUnderAParentIsItsChild() throws Throwable {
		PartyMngServiceImpl parties = fx.make(PartyMngServiceImpl.class);
		Party party = fx.make(PartyFactory.class).create();
		// PJ01 is used only by this test, so its child list must hold exactly the new party.
		party.setParentId("PJ01");
		party.setFullName("East Branch");
		party.setName("east");
		String id = parties.addParty(party);

		assertFalse(id.isEmpty());
		assertEquals("East Branch", parties.getParty(id).getFullName());
		assertEquals(Collections.singletonList("east"), names(parties.getPartyList("PJ01"), Party::getName));
	}

	@Test
	void postAndRoleAddedToAPartyAreListedForIt() throws Throwable {
		PostMngServiceImpl posts = fx.make(PostMngServiceImpl.class);
		Post post = fx.make(PostFactory.class).create();
		post.setPartyId("PJ02");
		post.setName("dealer");
		String postId = posts.addPost(post);
		assertEquals(Collections.singletonList("dealer"), names(posts.getPostList("PJ02", true), Post::getName));
		assertEquals("dealer", posts.getPostDetail(postId).getName());

		RoleMngServiceImpl roles = fx.make(RoleMngServiceImpl.class);
		Role role = fx.make(RoleFactory.class).create();
		role.setPartyId("PJ02");
		role.setName("checker");
		role.getRoleType().setRaw("1");
		String roleId = roles.addRole(role);
		assertEquals(Collections.singletonList("checker"), names(roles.getRoleListByParty("PJ02"), Role::getName));
		assertEquals("checker", roles.getRoleDetail(roleId).getName());
	}

	@Test
	void userAddedToAPartyIsListedWithItsName() throws Throwable {
		UserMngServiceImpl users = fx.make(UserMngServiceImpl.class);
		User user = fx.make(UserFactory.class).create();
		user.setName("zhang");
		user.setPwd("secret1");
		String id = users.addUser(user);
		// Party first, then user, the order assignUserToParty takes them in.
		users.assignUserToParty("PJ03", id);

		List<String> ids = users.getUserIds("PJ03");
		assertEquals(Collections.singletonList(id), ids);
		assertEquals(Collections.singletonList("zhang"), names(users.getUserList(ids), User::getName));
		// getUserName reads the property that addUser and getUserList already set, so no fetch
		// happens here.
		assertEquals("zhang", users.getUserName(id).get());
		// A null user fails before any server call, and getMessage carries the text given to the
		// MException.
		assertEquals("请选择用户", assertThrows(MException.class, () -> users.enableUser(true, null)).getMessage());
	}

	@Test
	void productAddedToAPartyIsListedForIt() throws Throwable {
		ProductMngServiceImpl products = fx.make(ProductMngServiceImpl.class);
		Product product = fx.make(ProductFactory.class).create();
		product.setPartyId("PJ04");
		product.setName("fund one");
		product.setShares("1000");
		String id = products.addProduct(product);

		assertEquals(Collections.singletonList("fund one"), names(products.getProducts("PJ04"), Product::getName));
		assertEquals("fund one", products.getProductDetail(id).getName());
	}

	@Test
	void blacklistEntryIsListedUntilDeleted() throws Throwable {
		BlacklistMngServiceImpl blacklist = fx.make(BlacklistMngServiceImpl.class);
		Blacklist entry = fx.make(Blacklist.class);
		entry.setIp("10.1.2.3");
		entry.setSource("desk");
		// The integers passed to add, query and delete are used as given; the test only checks
		// that the IP appears and then disappears.
		blacklist.addBlacklist(entry, 1);
		assertEquals(Collections.singletonList("10.1.2.3"), names(blacklist.queryBlacklistList(6), Blacklist::getIp));

		blacklist.delBlacklist(entry, 3);
		assertTrue(blacklist.queryBlacklistList(6).isEmpty());
	}

	@Test
	void accountAndAccountGroupAddedToAPartyAreListedForIt() throws Throwable {
		AccountMngServiceImpl accounts = fx.make(AccountMngServiceImpl.class);
		Account account = fx.make(AccountFactory.class).create();
		account.setPartyId("PJ05");
		account.setName("main");
		account.setInvestorId("880001");
		account.setCarryCode(1);
		String id = accounts.addAccount(account);
		// The single id compared is the one addAccount returned, and PJ05 holds no other account.
		List<Account> listed = accounts.getAccountListByParty("PJ05", PCommon.AssignType.ALL,
				PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE);
		assertEquals(Collections.singletonList(id), names(listed, Account::getId));
		assertEquals("880001", listed.get(0).getInvestorId());

		AccountGrpMngServiceImpl groups = fx.make(AccountGrpMngServiceImpl.class);
		AccountGroup group = fx.make(AccountGroup.class);
		group.setName("hedge");
		group.setPartyId("PJ05");
		groups.addAccountGrp(group);
		assertEquals(Collections.singletonList("hedge"), names(groups.getAccountGrpListByParty("PJ05"), AccountGroup::getName));
	}

	@Test
	void fundAccountAddedToAnAccountIsListedForIt() throws Throwable {
		FundAccountMngServiceImpl funds = fx.make(FundAccountMngServiceImpl.class);
		Account account = fx.make(AccountFactory.class).create();
		account.setId("A0801");
		account.setInvestorId("880002");
		account.setCurCode("CNY");
		account.setPwd("123456");
		// The same exchange list is used again as the query filter below.
		account.getSecExc().add("XSHG");
		funds.addFundAccount(account);

		List<FundAccount> listed = funds.queryFundAccountList("A0801", account.getSecExc());
		// The external id is the investor id and the currency joined by an underscore: 880002 and
		// CNY give 880002_CNY.
		assertEquals(Collections.singletonList("880002_CNY"), names(listed, FundAccount::getExtAccntId));
		// Another account id lists nothing, so the query filters by account.
		assertTrue(funds.queryFundAccountList("A0802", account.getSecExc()).isEmpty());
	}

	@Test
	void assetGroupAndFunctionModuleAreListedAfterAdding() throws Throwable {
		AssetGrpMngServiceImpl assets = fx.make(AssetGrpMngServiceImpl.class);
		AssetGrp grp = fx.make(AssetGrpFactory.class).create();
		grp.setName("bonds");
		grp.setPartyId("PJ06");
		grp.getType().setRaw("1");
		String id = assets.addAssetGrp(grp);
		assertEquals(Collections.singletonList("bonds"), names(assets.getAssetGrpsByPartyId("PJ06", true), AssetGrp::getName));
		assertEquals("bonds", assets.getAssetGrpById(id).getName());

		FuncMngServiceImpl funcs = fx.make(FuncMngServiceImpl.class);
		FuncModule func = fx.make(FuncFactory.class).create();
		assertEquals("", funcs.addFunc(func), "a module without an id is not sent");
		func.setId("F099001");
		func.setParentId("F099000");
		func.setName("custom");
		// The same module object, now with an id, a parent and a name, is added for real.
		funcs.addFunc(func);
		// The LIST option queried with the new id returns just that module.
		assertEquals(Collections.singletonList("custom"),
				names(funcs.getFuncDetails(PRbac.GetFuncModulesReq.Option.LIST, "F099001"), FuncModule::getName));
	}

	@Test
	void workflowAssignedToAnAccountIsReadBackForIt() throws Throwable {
		WorkFlowMngServiceImpl flows = fx.make(WorkFlowMngServiceImpl.class);
		WorkFlowDescriptor flow = new WorkFlowDescriptor();
		flow.setId(7);
		assertEquals("", flows.assignAccntToFlow(flow), "a flow without steps is not sent");
		AccntStepAttribute step = fx.make(AccountStepAttributeFactory.class).create();
		step.setStepId(3);
		// as the workflow tab's choices set them
		step.getOffFlag().setRaw("2");
		step.getTarget().setRaw("1");
		step.getInstructType().setRaw("1");
		step.getSameLevelAction().setRaw("2");
		flow.getSteps().add(step);
		assertEquals("", flows.assignAccntToFlow(flow), "nor one without an account or portfolio");
		flow.setAccntId("A0901");
		// Only with a step and an account id is an id returned, and it must match the
		// workflowAttrId read back.
		String id = flows.assignAccntToFlow(flow);

		WorkFlowDescriptor read = flows.getFlowAssignInfoViaAccntId("A0901", 1);
		assertEquals(id, read.getWorkflowAttrId());
		assertEquals(7, read.getId());
		// The step read back keeps the step id 3 set above.
		assertEquals(3, read.getSteps().get(0).getStepId());
	}

	/**
	 * 账户管理: two accounts added, one renamed, the other stopped (停用, the status its screen reads to
	 * offer 启用) and enabled again; the list shows each change.
	 */
	@Test
	void accountsEditedAndStoppedAreListedSo() throws Throwable {
		AccountMngServiceImpl accounts = fx.make(AccountMngServiceImpl.class);
		// Investor ids are "88" plus the name, for example 88one, so the two stay distinct.
		for (String name : new String[] { "one", "two" }) {
			Account account = fx.make(AccountFactory.class).create();
			account.setPartyId("PJ10");
			account.setName(name);
			account.setInvestorId("88" + name);
			accounts.addAccount(account);
		}
		List<Account> listed = accounts.getAccountListByParty("PJ10", PCommon.AssignType.ALL,
				PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE);
		// Relies on the list coming back in insertion order, with one at index 0 and two at index
		// 1, which the name assertion below confirms.
		listed.get(0).setName("first");
		accounts.updateAccount(listed.get(0));
		// Stopped by id; on a fresh read its status value is 停用 while the renamed account stays
		// 活动.
		accounts.enableAccount(false, listed.get(1).getId());

		listed = accounts.getAccountListByParty("PJ10", PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE);
		assertEquals(List.of("first", "two"), names(listed, Account::getName));
		assertEquals("活动", listed.get(0).getStatus().getValue());
		assertEquals("停用", listed.get(1).getStatus().getValue());

		// Enabling again brings the status value back to 活动 on a fresh read.
		accounts.enableAccount(true, listed.get(1).getId());
		listed = accounts.getAccountListByParty("PJ10", PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE);
		assertEquals("活动", listed.get(1).getStatus().getValue());
	}

	/** 用户管理: the seeded user is listed for its party; two users added, one renamed, one stopped. */
	@Test
	void usersEditedAndStoppedAreListedSo() throws Throwable {
		UserMngServiceImpl users = fx.make(UserMngServiceImpl.class);
		// Depends on the seed: party D0001 holds only admin.
		assertEquals(List.of("admin"), names(users.getUserList(users.getUserIds("D0001")), User::getName));
		for (String name : new String[] { "li", "wang" }) {
			User user = fx.make(UserFactory.class).create();
			user.setName(name);
			user.setPwd("secret1");
			// The id returned by addUser goes straight into assignUserToParty.
			users.assignUserToParty("PJ11", users.addUser(user));
		}
		List<User> listed = users.getUserList(users.getUserIds("PJ11"));
		listed.get(0).setName("lee");
		users.updateUser(listed.get(0));
		// enableUser(false) sends status 3, which reads as 停用 through getValue after a fresh
		// fetch.
		users.enableUser(false, listed.get(1));

		listed = users.getUserList(users.getUserIds("PJ11"));
		assertEquals(List.of("lee", "wang"), names(listed, User::getName));
		assertEquals("停用", listed.get(1).getStatus().getValue());
	}

	/** 岗位管理: two posts added, one renamed, the other stopped. */
	@Test
	void postsEditedAndStoppedAreListedSo() throws Throwable {
		PostMngServiceImpl posts = fx.make(PostMngServiceImpl.class);
		for (String name : new String[] { "trader", "checker" }) {
			Post post = fx.make(PostFactory.class).create();
			post.setPartyId("PJ12");
			post.setName(name);
			posts.addPost(post);
		}
		List<Post> listed = posts.getPostList("PJ12", true);
		listed.get(0).setName("dealer");
		posts.updatePost(listed.get(0));
		posts.enablePost(listed.get(1), false);

		listed = posts.getPostList("PJ12", true);
		assertEquals(List.of("dealer", "checker"), names(listed, Post::getName));
		// Only the stopped post has raw status 3; the renamed one keeps a different status.
		assertNotEquals("3", listed.get(0).getStatus().getRaw());
		assertEquals("3", listed.get(1).getStatus().getRaw());
	}

	/** 账户组管理: two groups added, one renamed, the other deleted. */
	@Test
	void accountGroupsEditedAndDeletedAreListedSo() throws Throwable {
		AccountGrpMngServiceImpl groups = fx.make(AccountGrpMngServiceImpl.class);
		List<String> ids = new ArrayList<>();
		for (String name : new String[] { "hedge", "arbitrage" }) {
			AccountGroup group = fx.make(AccountGroup.class);
			group.setName(name);
			group.setPartyId("PJ13");
			// The ids are kept for the delete below.
			ids.add(groups.addAccountGrp(group));
		}
		AccountGroup first = groups.getAccountGrpListByParty("PJ13").get(0);
		first.setName("hedging");
		groups.updateAccountGrp(first);
		// Deleting by the second id leaves only the renamed group.
		groups.deleteAccountGrp(ids.get(1));

		assertEquals(List.of("hedging"), names(groups.getAccountGrpListByParty("PJ13"), AccountGroup::getName));
	}

	/**
	 * 账户组管理 → 新增 with two of the user's party's accounts (as its dialog saves: the group, then its
	 * accounts), then → 修改 without one: the list shows the group's count and party, the dialog its accounts.
	 */
	@Test
	void accountGroupCountsItsAccountsAndNamesItsParty() throws Throwable {
		AccountGrpMngServiceImpl groups = fx.make(AccountGrpMngServiceImpl.class);
		List<Account> accounts = fx.make(AccountMngServiceImpl.class).getAccountListByParty("D0001", PCommon.AssignType.ALL,
				PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE);
		// Keeps only A0005 and A0007 from D0001's seeded accounts, in the list's order.
		accounts.removeIf(a -> !List.of("A0005", "A0007").contains(a.getId()));
		AccountGroup group = fx.make(AccountGroup.class);
		group.setName("pair");
		group.setPartyId("D0001");
		String id = groups.addAccountGrp(group);
		groups.AssignAccountsToGroup(id, group.getGrpType().getRaw(), accounts, PCommon.Operation.OP_ADD);

		AccountGroup listed = groups.getAccountGrpListByParty("D0001").get(0);
		// Count 2 after two accounts were added, and the party name is that of D0001, 总部.
		assertEquals(List.of("pair", "2", "总部"), List.of(listed.getName(), String.valueOf(listed.getCount()), listed.getPartyName()));
		assertEquals(List.of("A0005", "A0007"), names(groups.GetAccountGroupDetails(id), Account::getId));

		// subList(1, 2) is just A0007, so OP_DELETE removes one account and the count drops to 1.
		groups.AssignAccountsToGroup(id, group.getGrpType().getRaw(), accounts.subList(1, 2), PCommon.Operation.OP_DELETE);
		assertEquals(1, groups.getAccountGrpListByParty("D0001").get(0).getCount());
	}

	/** 功能模块管理 and 机构管理 as they open: the function tree under its root, the user's party with its status. */
	@Test
	void functionTreeAndPartyDetailsOpen() throws Throwable {
		// FuncTreeModel reads IFuncService from the context, so a FuncMngServiceImpl is put there
		// first; it stays there for later tests because the fixture is shared.
		fx.ctxt.set(cms.tmx.manage.IFuncService.class, fx.make(FuncMngServiceImpl.class));
		FuncTreeModel tree = fx.make(FuncTreeModel.class);
		assertEquals(FuncTreeModel.ROOT_ID, tree.getRoot().getValue().getId());
		assertTrue(tree.getRoot().getChildren().stream().anyMatch(t -> t.getValue().getName().equals("系统管理")));

		// The OpUser is built by hand here instead of coming from IBaseApi.
		Party party = fx.make(PartyMngServiceImpl.class).getPartyDetails(PBase.OpUser.newBuilder().setUserId("10000000001").setPartyId("D0001").build());
		assertEquals("HQ", party.getName());
		assertEquals("1", party.getStatus().getRaw());
		// the signed-in user's party, as the party list shows it with its status
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		assertEquals("1", fx.make(PartyMngServiceImpl.class).getUserParty().getStatus().getRaw());
	}

	/** 功能模块管理 → 刷新: the tree then read is the refreshed one, its modules under its root. */
	@Test
	void functionTreeReadAfterARefreshIsTheRefreshedOne() throws Throwable {
		fx.ctxt.set(cms.tmx.manage.IFuncService.class, fx.make(FuncMngServiceImpl.class));
		FuncTreeModel tree = fx.make(FuncTreeModel.class);
		// A first read before refresh, so refresh is checked against a tree that has already been
		// built.
		tree.getRoot();
		javafx.scene.control.TreeItem<FuncModule> root = tree.refresh();
		// The very same object: refresh returns the root that getRoot hands out.
		assertTrue(root == tree.getRoot());
		assertFalse(root.getChildren().isEmpty());
		// Every child's parent is that root, so no item is left under another root.
		assertTrue(root.getChildren().stream().allMatch(t -> t.getParent() == root));
	}

	/** A clearing step runs only after its front step has run (status 2). */
	@Test
	void clearingStepWaitsForItsFrontStep() throws Throwable {
		List<String> runs = new ArrayList<>();
		// A one-element array so the anonymous api can read a status the test changes later.
		String[] status = { "1" };
		fx.ctxt.set(IClearingApi.class, new IClearingApi() {
			// Two step rows follow a head row; only the first row's last field changes, through
			// status[0], and the second row has "1" in its third field.
			public String clearQueryStepInfo() {
				return "{\"DATA\":[[\"head\"],[\"settle\",\"1\",\"\",\"1\",\"\",\"\",\"" + status[0]
						+ "\"],[\"report\",\"2\",\"1\",\"1\",\"\",\"\",\"1\"]]}";
			}

			public String clearRunStep(String id) {
				runs.add(id);
				return "{}";
			}

			public String clearQueryLog(int logNum) {
				return "{}";
			}

			public String clearQuerySysStatus() {
				return "{}";
			}
		});
		ClearingModel clearing = fx.make(ClearingModel.class);
		clearing.queryStepList();
		// Index 1 is the report row.
		ClearingStep report = clearing.getStepList().get(1);
		assertEquals("前置步骤未执行", assertThrows(MException.class, () -> clearing.startRun(report)).getMessage());
		// The refused run never reached clearRunStep.
		assertTrue(runs.isEmpty());

		// The model sees the new status only after queryStepList is called again.
		status[0] = "2";
		clearing.queryStepList();
		clearing.startRun(clearing.getStepList().get(1));
		// The run is requested with the step's id, 2.
		assertEquals(Collections.singletonList("2"), runs);
	}

	/**
	 * 清算 as it opens (status, steps and log, the screen's poll) against the clearing service:
	 * today's trading day and the seeded steps, waiting; a step run is listed done and logged.
	 */
	@Test
	void clearingListsTheTradingDayAndTheStepsAndRunsAStep() throws Throwable {
		// the model is a singleton: this one of its own, on the clearing service's API
		IEclipseContext c = fx.ctxt.createChild();
		c.set(IClearingApi.class, fx.make(ClearingApiImpl.class));
		// Built with new and injected from the child context, so the IClearingApi that another
		// test set in ctxt does not reach it.
		ClearingModel clearing = new ClearingModel();
		ContextInjectionFactory.inject(clearing, c);
		clearing.queryStatus();
		clearing.queryStepList();
		clearing.queryLog();
		// Today's date in yyyyMMdd form.
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), clearing.getStatus().getCurTradingDay());
		assertEquals(List.of("数据准备", "持仓清算", "资金清算", "日终报表"), names(clearing.getStepList(), ClearingStep::getStepName));
		// The log is empty before any step runs.
		assertEquals("", clearing.getLog());

		// After running the first step, a fresh read shows status 2 for it and 1 for the next, and
		// the log holds its completion line.
		clearing.startRun(clearing.getStepList().get(0));
		clearing.queryStepList();
		clearing.queryLog();
		assertEquals("2", clearing.getStepList().get(0).getCurrStatus().getRaw());
		assertEquals("1", clearing.getStepList().get(1).getCurrStatus().getRaw());
		assertTrue(clearing.getLog().contains("数据准备 执行完成"), clearing.getLog());
	}

	/** 修改密码: the old password is checked, and the next sign-in takes the new one (not the old). */
	@Test
	void aChangedPasswordIsTheOneTheNextSignInTakes() throws Throwable {
		IUserApi users = fx.ctxt.get(IUserApi.class);
		// The seeded user's id, read from the book under the key "user".
		String user = fx.book.get("user");
		assertThrows(MException.class, () -> users.VerifyUserPassword(user, "wrong"));
		// A wrong password throws rather than returning false.
		assertTrue(users.VerifyUserPassword(user, "admin123"));

		// resetPwd sets the new password without needing the old one.
		fx.make(UserMngServiceImpl.class).resetPwd(user, "Admin#2026");
		assertEquals(user, users.userLogin("admin", "Admin#2026").getStr("userId"));
		// This leaves admin's password changed for every later test in this class, since the
		// fixture is shared.
		assertThrows(MException.class, () -> users.userLogin("admin", "admin123"));
	}

	static <T> List<String> names(List<T> list, Function<T, String> f) {
		// Keeps the list's order, so the assertions also check order.
		return list.stream().map(f).collect(Collectors.toList());
	}
}
