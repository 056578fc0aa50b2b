/*
 * Runs the dictionary and rights add-ons against a local gateway fixture whose record book is
 * seeded before it starts, then checks the menu, search list and rights loaded for post POST0001.
 * The setup adds a disabled module F99999 assigned to role R0001. Each test may keep further
 * modules in the book before calling startRights. The book stays editable afterwards, so a later
 * menu load sees changed records. Two tests read private fields by reflection to observe results
 * the services do not return.
 */
package cms.tmx.rights.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.UapFixture;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxTopic;
import cms.tmx.define.imp.DefineAddon;
import cms.tmx.entity.FuncModule;
import cms.tmx.rights.IRightService;
import cms.tmx.rights.IUiRightService;
import cms.tmx.rights.RightAddon;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.uap.UapBook;

/**
 * The menu of the signed-in user, as the rights service of RightAddon loads it: the function
 * modules of the roles of the user's post, from the gateway stand-in's seed, and one more module of
 * the role that is disabled.
 */
class RightServiceImplTest {
	/**
	 * A new directory for each test holds the fixture's files.
	 */
	@TempDir
	Path dir;
	private UapFixture uap;
	private UapBook book;

	@BeforeEach
	void start() throws Exception {
		book = new UapBook();
		// Status 0 marks this module disabled, so it must never reach the enabled menu.
		book.keep(PRbac.FuncModule.newBuilder().setModuleId("F99999").setParentId("F20000").setModuleName("停用")
				.setIdentifier("cms.tmx.disabled").setStatus(0).build());
		// Assigning it to R0001 makes the role return it, so only its status can keep it out of
		// the menu.
		book.keep(PRbac.AssignFuncModulesToRoleReq.newBuilder().setRoleId("R0001").addFuncModuleId("F99999").build());
		// The fixture is built after the book is filled, so these records are part of what it
		// serves.
		uap = new UapFixture(dir, book);
	}

	@AfterEach
	void stop() {
		uap.stop();
	}

	/**
	 * The dictionary and rights add-ons, started as the workbench starts them; the workbench services come
	 * from the host, which these tests do not start.
	 */
	private void startRights() throws Exception {
		// The workbench services are set to null so that injecting the add-ons finds a value for
		// each key instead of failing on a missing one.
		uap.ctxt.set(EPartService.class, null);
		uap.ctxt.set(EModelService.class, null);
		uap.ctxt.set(MApplication.class, null);
		ContextInjectionFactory.make(DefineAddon.class, uap.ctxt);
		IDictMap dict = uap.ctxt.get(IDictMap.class);
		// Polls up to 100 times at 50 ms, about five seconds, and stops early once the identifier
		// entry exists. RightAddon is made after the loop in either case.
		for (int i = 0; i < 100 && dict.get("identifier") == null; i++) {
			Thread.sleep(50); // the dictionary loads in the background
		}
		ContextInjectionFactory.make(RightAddon.class, uap.ctxt);
	}

	@Test
	void menusLoadWithAControlOfADisabledModule() throws Throwable {
		// an enabled control module of the role under the disabled module
		book.keep(PRbac.FuncModule.newBuilder().setModuleId("F99998").setParentId("F99999").setModuleName("停用控件")
				.setIdentifier("cms.tmx.manage.part.AccountMngPart").setControlId("disabledControl").setStatus(1).build());
		book.keep(PRbac.AssignFuncModulesToRoleReq.newBuilder().setRoleId("R0001").addFuncModuleId("F99998").build());
		startRights();
		// The post decides whose roles the menu query loads.
		uap.ctxt.get(IBaseApi.class).setPostId("POST0001");
		MEvent menus = new MEvent();
		// The event carries the outcome back: isOK and getDesc report whether the menu load
		// succeeded.
		uap.ctxt.get(MEventService.class).sendEvent(MxTopic.QUERY_MENUS, menus);
		// the enabled control under the disabled module neither stops the sign-in nor reaches the search
		assertTrue(menus.isOK(), menus.getDesc());
		// the search list goes to the core event of the rights service (a singleton, possibly of an earlier test)
		java.lang.reflect.Field core = RightServiceImpl.class.getDeclaredField("eCore");
		// eCore is private, so it is made accessible to read the event holding the search list.
		core.setAccessible(true);
		// user_func_list holds the search entries built from the loaded modules;
		// queryAccountControl comes from the seed and shows the list was filled.
		String search = ((MEvent) core.get(uap.ctxt.get(IRightService.class))).getStr("user_func_list");
		assertTrue(search.contains("queryAccountControl"));
		assertFalse(search.contains("停用控件"));
	}

	@Test
	void aSecondLoadDropsARightTakenAway() throws Throwable {
		// a control right of the role, taken away before the next sign-in in the same session
		book.keep(PRbac.FuncModule.newBuilder().setModuleId("F99997").setParentId("F024018").setModuleName("撤销控件")
				.setIdentifier("cms.tmx.manage.part.RoleMngPart").setControlId("revokedControl").setStatus(1).build());
		book.keep(PRbac.AssignFuncModulesToRoleReq.newBuilder().setRoleId("R0001").addFuncModuleId("F99997").build());
		startRights();
		uap.ctxt.get(IBaseApi.class).setPostId("POST0001");
		// The set is taken once, before any load, and checked after both loads. The second load
		// must therefore change this same set instance and not swap in a new one.
		java.lang.reflect.Field rights = UiRightServiceImpl.class.getDeclaredField("rightList");
		rights.setAccessible(true);
		java.util.Set<?> granted = (java.util.Set<?>) rights.get(uap.ctxt.get(IUiRightService.class));
		MEvent menus = new MEvent();
		uap.ctxt.get(MEventService.class).sendEvent(MxTopic.QUERY_MENUS, menus);
		assertTrue(menus.isOK(), menus.getDesc());
		assertTrue(granted.contains("revokedControl"));
		// The record is removed and then kept again with status 0, so the book holds a single
		// F99997, now disabled.
		book.list(PRbac.FuncModule.getDescriptor().getFullName())
				.removeIf(m -> "F99997".equals(((PRbac.FuncModule) m).getModuleId()));
		book.keep(PRbac.FuncModule.newBuilder().setModuleId("F99997").setParentId("F024018").setModuleName("撤销控件")
				.setIdentifier("cms.tmx.manage.part.RoleMngPart").setControlId("revokedControl").setStatus(0).build());
		// Each load gets a new event, so the second OK check cannot pass on the first load's
		// result.
		menus = new MEvent();
		uap.ctxt.get(MEventService.class).sendEvent(MxTopic.QUERY_MENUS, menus);
		assertTrue(menus.isOK(), menus.getDesc());
		// the second load's rights replace the first's: the taken right is gone, the others stay
		assertFalse(granted.contains("revokedControl"));
		// A right from the seed survives the reload, so the set is refilled and not just emptied.
		assertTrue(granted.contains("saveAccountBasic"));
	}

	@Test
	void enabledModulesOfTheUsersPost() throws Throwable {
		startRights();
		IRightService rights = uap.ctxt.get(IRightService.class);
		List<FuncModule> menu = rights.getEnableFuncListByUserPost("POST0001");
		// every module of the role that the seed enables, and none that it disables
		long enabled;
		// Counts the enabled modules straight from the seed resource, taking each line that names
		// the FuncModule type with status 1 as one enabled record. The setup's extra module has
		// status 0, so it is not counted, and the sizes must match exactly.
		try (java.io.InputStream in = getClass().getResourceAsStream("/uap-seed.txt")) {
			enabled = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).lines()
					.filter(l -> l.contains("PRbac$FuncModule") && l.contains("status: 1")).count();
		}
		assertEquals(enabled, menu.size());
		List<String> identifiers = menu.stream().map(f -> f.getIdentifier().getRaw()).collect(Collectors.toList());
		assertFalse(identifiers.contains("cms.tmx.disabled"));
		// 债券成交 is in the menu
		assertTrue(identifiers.contains("cms.tmx.bond.part.deal"));
		// the role's control modules grant the rights the screens check (UiRightServiceImpl reads their control ids)
		List<String> controls = menu.stream().filter(f -> f.getControlId() != null).map(f -> f.getControlId().getRaw())
				.collect(Collectors.toList());
		assertTrue(controls.containsAll(List.of("saveAccountBasic", "addUserControl", "savePostBasic",
				"cms.tmx.condition.part.query_cancel", "cms.tmx.file.order.part.monitorFilePart_entrust")));
	}
}
