package cms.tmx.manage.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.hierarchy.PRbac;
import cms.tmx.datatype.proto.misc.PMisc;
import cms.tmx.define.IDictMap;
import cms.tmx.entity.Broker;
import cms.tmx.entity.CcsCommission;
import cms.tmx.entity.FuncModule;
import cms.tmx.entity.MsgSetting;
import cms.tmx.entity.Party;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.PwdExpiredCtrl;
import cms.tmx.entity.SecClassify;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.UserControl;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.ManageFixture;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.BrokerMngServiceImpl;
import cms.tmx.manage.models.FuncMngServiceImpl;
import cms.tmx.manage.models.MsgSettingMngServiceImpl;
import cms.tmx.manage.models.PartyMngModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The management dialogs as their screens open them: required fields, then the submit. */
class ManageDialogsTest {
	@TempDir
	static Path dir;
	static ManageFixture fx;
	static DialogFactory df;

	@BeforeAll
	static void start() throws Exception {
		FxTest.start();
		fx = new ManageFixture(dir);
		fx.ctxt.set("base.path", dir.toString());
		fx.ctxt.set(MObjFactory.class, fx.make(MObjFactory.class));
		fx.ctxt.set(Stage.class, FxTest.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane()));
			return stage;
		}));
		fx.ctxt.set(Scene.class, FxTest.onFx(() -> new Scene(new StackPane())));
		df = fx.make(DialogFactory.class);
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	@Test
	void brokerDialogHoldsBackEmptyRequiredFieldsThenAddsTheBroker() throws Throwable {
		AddBrokerDialog obj = fx.ctxt.get(MObjFactory.class).create(AddBrokerDialog.class);
		MxDialog dlg = FxTest.onFx(() -> df.create(obj, "添加经纪商"));
		Node nameErr = dlg.getDialogPane().lookup("#lbNameErr");

		assertFalse(FxTest.onFx(obj::valid));
		assertEquals(1, nameErr.getOpacity());
		FxTest.onFx(() -> {
			obj.getTxtName().setText("south");
			((TextField) dlg.getDialogPane().lookup("#txtFullName")).setText("南方期货");
			obj.getTxtCode().setText("8001");
			return null;
		});
		assertFalse(FxTest.onFx(obj::valid), "no business type checked");
		assertEquals(0, nameErr.getOpacity());
		assertEquals(0, dlg.getDialogPane().lookup("#lbFullErr").getOpacity());
		assertEquals(1, dlg.getDialogPane().lookup("#lbTypeErr").getOpacity());

		FxTest.onFx(() -> {
			((CheckComboBox<?>) dlg.getDialogPane().lookup("#ckCmbType")).getCheckModel().check(0);
			return null;
		});
		assertTrue(FxTest.onFx(obj::valid));
		assertTrue(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		BrokerMngServiceImpl brokers = fx.make(BrokerMngServiceImpl.class);
		brokers.queryBrokerList();
		assertEquals("南方期货", brokers.getBroker("8001").getFullName());
		assertEquals(Collections.singletonList("Futures"), brokers.getBroker("8001").getTypes());
	}

	/**
	 * 消息设置 → 新增, twice: the tip type offers its thirteen subtypes; without one the setting is held
	 * back and the dialog names it; with one each setting is added, and both are listed.
	 */
	@Test
	void messageSettingsAreAddedWithTheirSubtypesAndListed() throws Throwable {
		for (int sub : new int[] { 2, 3 }) {
			MsgSettingDialog obj = fx.ctxt.get(MObjFactory.class).create(MsgSettingDialog.class);
			MxDialog dlg = FxTest.onFx(() -> df.create(obj, "新增消息提示"));
			@SuppressWarnings("unchecked")
			ComboBox<MxNode> type = (ComboBox<MxNode>) dlg.getDialogPane().lookup("#cmbType");
			@SuppressWarnings("unchecked")
			ComboBox<MxNode> subType = (ComboBox<MxNode>) dlg.getDialogPane().lookup("#cmbSubType");
			FxTest.onFx(() -> {
				type.getSelectionModel().select(0);
				return null;
			});
			assertEquals(13, subType.getItems().size());
			assertFalse(FxTest.onFx(() -> obj.isOK(ButtonType.OK)), "no subtype chosen");
			assertShown("请选择提示子类型", dlg.getDialogPane(), "#lbSubTypeErr");
			FxTest.onFx(() -> {
				subType.getSelectionModel().select(sub);
				((TextArea) dlg.getDialogPane().lookup("#txaContent")).setText("委托已报");
				return null;
			});
			assertTrue(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		}
		List<MsgSetting> listed = fx.make(MsgSettingMngServiceImpl.class).getMsgSetting();
		assertEquals(List.of("委托状态", "成交回报"), listed.stream().map(m -> m.getSubType().getValue()).collect(Collectors.toList()));
		assertNotEquals(listed.get(0), listed.get(1), "each its own id, as the screen's list tells rows apart");
	}

	/**
	 * 机构管理 → 新增 under the user's party, then → 设置 on the seeded party: an empty name is named; a
	 * party without a certificate type needs no code, a chosen type needs its code; the added party
	 * is listed under its parent, the edited one with its new name and certificate.
	 */
	@Test
	void partyIsAddedAndEditedWithItsCertificate() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		PartyMngServiceImpl parties = fx.make(PartyMngServiceImpl.class);
		fx.make(PartyMngModel.class).setParentParty(parties.getParty("D0001"));
		AddPartyBasic add = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(AddPartyBasic.class));
		assertFalse(FxTest.onFx(add::saveBasic));
		assertShown("请输入机构全称", add.content, "#lbFullNameErr");
		FxTest.onFx(() -> text(add.content, "#txtFullName", "华东分部", "#txtName", "East"));
		assertTrue(FxTest.onFx(add::saveBasic), "no certificate type, no code");
		assertEquals(List.of("East"), parties.getPartyList("D0001").stream().map(Party::getName).collect(Collectors.toList()));

		// as 设置 opens it: a copy of the listed party
		Party hq = fx.make(PartyFactory.class).create();
		hq.update(parties.getParty("D0001"));
		fx.make(PartyMngModel.class).setCommonParty(hq);
		UpdatePartyBasic edit = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(UpdatePartyBasic.class));
		@SuppressWarnings("unchecked")
		ComboBox<MxNode> idType = (ComboBox<MxNode>) edit.content.lookup("#cmbIDType");
		FxTest.onFx(() -> text(edit.content, "#txtFullName", "总部一"));
		assertTrue(FxTest.onFx(edit::saveBasic), "the seeded party has no certificate type");
		FxTest.onFx(() -> {
			idType.getSelectionModel().select(0);
			return null;
		});
		assertFalse(FxTest.onFx(edit::saveBasic), "a certificate type without its code");
		assertShown("请输入证件号码", edit.content, "#lbCodeErr");
		FxTest.onFx(() -> {
			text(edit.content, "#txtID", "91310000A1");
			idType.getSelectionModel().select(1);
			return null;
		});
		assertTrue(FxTest.onFx(edit::saveBasic));
		Party read = parties.getParty("D0001");
		assertEquals(List.of("总部一", "组织机构代码证", "91310000A1"), List.of(read.getFullName(), read.getCreditType().getValue(), read.getCode()));
	}

	/** 资产组管理 → 新增, saved, then renamed and saved again: the group is stored with its new name. */
	@Test
	void assetGroupRenamedAfterItsFirstSaveIsStoredWithTheNewName() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		fx.make(AssetGrpMngModel.class).setParentParty(fx.make(PartyMngServiceImpl.class).getParty("D0001"));
		AddAssetGrpBasic add = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(AddAssetGrpBasic.class));
		FxTest.onFx(() -> {
			((ComboBox<?>) add.content.lookup("#cmbType")).getSelectionModel().select(0);
			return text(add.content, "#txtName", "first");
		});
		assertTrue(FxTest.onFx(add::saveBasic));
		FxTest.onFx(() -> text(add.content, "#txtName", "second"));
		assertTrue(FxTest.onFx(add::saveBasic));
		assertEquals("second", fx.make(AssetGrpMngServiceImpl.class).getAssetGrpById(add.getAssetGrp().getId()).getName());
	}

	/** 角色管理 → 新增 on the seeded party: the role is saved as a private role and listed for the party. */
	@Test
	void roleIsAddedFromItsDialogAndListed() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		PartyMngServiceImpl parties = fx.make(PartyMngServiceImpl.class);
		fx.make(RoleMngModel.class).setParentParty(parties.getParty("D0001"));
		AddRoleBasic add = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(AddRoleBasic.class));
		FxTest.onFx(() -> text(add.content, "#txtName", "checker"));
		assertTrue(FxTest.onFx(add::saveBasic));
		assertEquals(List.of("0"), fx.make(RoleMngServiceImpl.class).getRoleListByParty("D0001").stream()
				.filter(r -> r.getName().equals("checker")).map(r -> r.getRoleType().getRaw()).collect(Collectors.toList()));
	}

	/**
	 * 组合管理 → 新增 on the seeded party: an ordinary portfolio (外部资产 not ticked) is saved with its name and listed for the party;
	 * each listed portfolio, the seeded ones too, names its party (所属机构) as the party's record does; all of them sort as
	 * 组合管理 sorts its rows (Portfolio.compareTo: by the number after the id's letter).
	 */
	@Test
	void ordinaryPortfolioIsAddedFromItsDialogAndListed() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		fx.make(PortfolioMngModel.class).setParentParty(fx.make(PartyMngServiceImpl.class).getParty("D0001"));
		AddPortfolioBasic add = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(AddPortfolioBasic.class));
		FxTest.onFx(() -> text(add.content, "#txtName", "组合五"));
		assertTrue(FxTest.onFx(add::saveBasic));
		assertTrue(fx.make(PortfolioMngServiceImpl.class).getPortfoliosByParty("D0001").stream().anyMatch(p -> "组合五".equals(p.getName())));
		assertEquals(List.of(fx.make(PartyMngServiceImpl.class).getParty("D0001").getFullName()), fx.make(PortfolioMngServiceImpl.class)
				.getPortfoliosByParty("D0001").stream().map(p -> p.getPartyName()).distinct().collect(Collectors.toList()));
		List<Portfolio> rows = new ArrayList<>(fx.make(PortfolioMngServiceImpl.class).getPortfoliosByParty("D0001"));
		Collections.sort(rows, (o1, o2) -> o1.compareTo(o2)); // as PortfolioMngPart.query
		assertTrue(rows.stream().allMatch(p -> p.getId().matches("P\\d+")), () -> rows.stream().map(Portfolio::getId).toList().toString());
	}

	/**
	 * 功能模块管理 → 新增 on the tree's root, then on the new module: an empty name is named; the
	 * first-level module (with its type) and the second-level one (with its screen) are listed.
	 */
	@Test
	void firstAndSecondLevelModulesAreAddedAndListed() throws Throwable {
		AddFuncDialog first = fx.ctxt.get(MObjFactory.class).create(AddFuncDialog.class);
		first.getFuncAdd().setParentId("F00000");
		MxDialog dlg = FxTest.onFx(() -> df.create(first, "新增功能模块"));
		FxTest.onFx(() -> text(dlg.getDialogPane(), "#txtId", "900001"));
		assertFalse(FxTest.onFx(first::saveBasic));
		assertShown("请输入模块名称", dlg.getDialogPane(), "#lbNameErr");
		FxTest.onFx(() -> {
			((ComboBox<?>) dlg.getDialogPane().lookup("#cmbType")).getSelectionModel().select(4);
			return text(dlg.getDialogPane(), "#txtName", "报表");
		});
		assertTrue(FxTest.onFx(first::saveBasic));

		AddFuncTwoDialog second = fx.ctxt.get(MObjFactory.class).create(AddFuncTwoDialog.class);
		second.getFuncAdd().setParentId("900001");
		MxDialog dlg2 = FxTest.onFx(() -> df.create(second, "新增功能模块"));
		FxTest.onFx(() -> {
			((ComboBox<?>) dlg2.getDialogPane().lookup("#cmbIdentify")).getSelectionModel().select(0);
			return text(dlg2.getDialogPane(), "#txtId", "900101", "#txtName", "日报");
		});
		assertTrue(FxTest.onFx(second::saveBasic));

		FuncMngServiceImpl funcs = fx.make(FuncMngServiceImpl.class);
		FuncModule one = funcs.getFuncDetails(PRbac.GetFuncModulesReq.Option.LIST, "900001").get(0);
		FuncModule two = funcs.getFuncDetails(PRbac.GetFuncModulesReq.Option.LIST, "900101").get(0);
		assertEquals(List.of("报表", "F00000", "5"), List.of(one.getName(), one.getParentId(), one.getModuleType().getRaw()));
		assertEquals(List.of("日报", "900001", "cms.tmx.instructions.part.regular.instruct.query"),
				List.of(two.getName(), two.getParentId(), two.getIdentifier().getRaw()));
	}

	/**
	 * 功能模块管理 → 设置 on the control addAccountGrpControl (its screen's dictionary of controls given), a module
	 * with the interface 100001: the interface picker closed (Esc) before its list has loaded leaves the interface
	 * shown and kept.
	 */
	@Test
	void controlModuleKeepsItsInterfacesWhenThePickerIsClosed() throws Throwable {
		IDictMap dict = fx.ctxt.get(IDictMap.class);
		MxNode.setDictMap(new IDictMap() {
			public Map<String, String> get(String name) {
				return "cms.tmx.manage.part.AccountGrpMngPart".equals(name) ? Map.of("addAccountGrpControl", "新增") : dict.get(name);
			}

			public String get(String name, String key) {
				return dict.get(name, key);
			}

			public String get(String name, int key) {
				return dict.get(name, key);
			}

			public void loadDictMap(Class<?> c, String name) {
			}
		});
		IEclipseContext child = fx.ctxt.createChild();
		ExecutorService held = Executors.newSingleThreadExecutor();
		CountDownLatch go = new CountDownLatch(1);
		held.execute(() -> {
			try {
				go.await(); // the picker's list loads only after it is closed
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		child.set(ExecutorService.class, held);
		child.activate();
		try {
			MObjFactory of = fx.ctxt.get(MObjFactory.class);
			FuncModule control = of.create(FuncModule.class);
			control.update(fx.make(FuncMngServiceImpl.class).getFuncDetails(PRbac.GetFuncModulesReq.Option.LIST, "F90001").get(0));
			control.setInterfaceList(FXCollections.observableArrayList("100001"));
			UpdateFuncThreeDialog edit = of.create(UpdateFuncThreeDialog.class);
			edit.setFunc(control);
			MxDialog dlg = FxTest.onFx(() -> df.create(edit, "修改功能模块"));
			TextField txtPri = (TextField) dlg.getDialogPane().lookup("#txtPri");
			Platform.runLater(((Button) dlg.getDialogPane().lookup("#btnSet"))::fire); // the picker waits for the user
			Window picker = null;
			for (int i = 0; i < 100 && picker == null; i++) {
				Thread.sleep(100);
				picker = FxTest.onFx(() -> Window.getWindows().stream()
						.filter(w -> w.isShowing() && w.getScene().lookup("#tableInterface") != null).findFirst().orElse(null));
			}
			Node table = picker.getScene().lookup("#tableInterface");
			FxTest.onFx(() -> {
				Event.fireEvent(table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
				return null;
			});
			Window closed = picker;
			assertTrue(FxTest.await(() -> !closed.isShowing(), 10000));
			assertEquals("[100001]", FxTest.onFx(txtPri::getText));
			assertEquals(List.of("100001"), control.getInterfaceList());
		} finally {
			go.countDown();
			held.shutdown();
			child.deactivate();
			MxNode.setDictMap(dict);
		}
	}

	/**
	 * 账户管理 → 设置 → 佣金 of the seeded A-share account A0005: the system spot classes are offered,
	 * and a commission added is listed for the account with its type.
	 */
	@Test
	void commissionAddedOnAnAccountIsListed() throws Throwable {
		AccountMngServiceImpl accounts = fx.make(AccountMngServiceImpl.class);
		fx.ctxt.set(IAccountService.class, accounts);
		fx.ctxt.set(IUiRightService.class, (IUiRightService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IUiRightService.class }, (p, m, a) -> m.getReturnType() == boolean.class ? true : null));
		fx.make(AccountMngModel.class).setCommonAccount(accounts.getAccountListByParty("D0001", PCommon.AssignType.ALL,
				PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE).stream().filter(a -> a.getId().equals("A0005")).findFirst().get());
		AddCcsCommissionTabContent tab = FxTest.onFx(() -> fx.ctxt.get(MObjFactory.class).create(AddCcsCommissionTabContent.class));
		@SuppressWarnings("unchecked")
		ComboBox<SecClassify> type = (ComboBox<SecClassify>) tab.content.lookup("#cmbType");
		assertTrue(FxTest.await(() -> type.getValue() != null, 10000));
		assertEquals(List.of("A股", "基金", "债券"), type.getItems().stream().map(SecClassify::getSecClassifyName).collect(Collectors.toList()));
		FxTest.onFx(() -> {
			text(tab.content, "#txtBuyCommissionRate", "0.0003", "#txtSellCommissionRate", "0.0003", "#txtMinCommission", "5",
					"#txtTransferFeeRate", "0.0001", "#txtMinTransferFee", "1", "#txtBuyStampTaxRate", "0", "#txtSellStampTaxRate", "0.001");
			((Button) tab.content.lookup("#btnAdd")).fire();
			return null;
		});
		@SuppressWarnings("unchecked")
		List<CcsCommission> rows = ((TableView<CcsCommission>) tab.content.lookup("#tableCommission")).getItems();
		assertEquals(List.of("880005 1 CNY 3.0E-4"), rows.stream().map(c -> c.getExt_accnt_id() + " " + c.getType() + " " + c.getCurrency()
				+ " " + c.getBuy_commission_rate()).collect(Collectors.toList()));
	}

	/**
	 * 岗位管理 → 设置 → 关联投组 of the user's post: a linked portfolio unticked (by the space key, as fire
	 * does) and saved stays unticked when a later unsaved untick is discarded on choosing a party again.
	 */
	@Test
	void postPortfolioSavedStaysUntickedWhenLaterEditsAreDiscarded() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setPartyId("D0001");
		fx.ctxt.set(IUiRightService.class, (IUiRightService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IUiRightService.class }, (p, m, a) -> m.getReturnType() == boolean.class ? true : null));
		fx.make(PostMngModel.class).setCommonPost(fx.make(PostMngServiceImpl.class).getPostDetail("POST0001"));
		IEclipseContext child = fx.ctxt.createChild();
		child.set(MxAlert.class, new MxAlert() {
			@Override
			public boolean alert(AlertType type, String info, String title) {
				return true; // 确定: the unsaved ticks are dropped
			}
		});
		PostRelatePortfolioTabContent tab = FxTest.onFx(() -> ContextInjectionFactory.make(PostRelatePortfolioTabContent.class, child));
		@SuppressWarnings("unchecked")
		TableView<Portfolio> table = (TableView<Portfolio>) tab.content.lookup("#tablePortfolio");
		assertTrue(FxTest.await(() -> table.getItems().stream().anyMatch(p -> "P0002".equals(p.getId())), 10000));
		assertEquals(List.of("P0002:true", "P0003:true"), FxTest.onFx(() -> ticks(table)));
		Stage window = FxTest.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(tab.content, 1200, 800));
			stage.show();
			return stage;
		});
		FxTest.onFx(() -> {
			tick(table, "P0002");
			tab.save();
			tick(table, "P0003");
			// a click on the tree asks to drop the unsaved change of P0003
			((TreeView<?>) tab.content.lookup("#treeParty")).getOnMouseClicked().handle(null);
			return null;
		});
		assertEquals(List.of("P0002:false", "P0003:true"), FxTest.onFx(() -> ticks(table)));
		FxTest.onFx(() -> {
			window.close();
			return null;
		});
	}

	/** Whether the rows of P0002 and P0003 are ticked, as "id:ticked". */
	private static List<String> ticks(TableView<Portfolio> table) {
		return table.getItems().stream().filter(p -> p.getId().matches("P000[23]")).map(p -> p.getId() + ":" + p.isSelected())
				.collect(Collectors.toList());
	}

	/** Toggles the check box of the table's row of the given id, as a mouse click does: the box fires, then its click handler runs. */
	private static void tick(TableView<Portfolio> table, String id) {
		table.applyCss();
		table.layout();
		for (Node row : table.lookupAll(".table-row-cell")) {
			if (((TableRow<?>) row).getItem() instanceof Portfolio && id.equals(((Portfolio) ((TableRow<?>) row).getItem()).getId())) {
				CheckBox box = (CheckBox) row.lookup(".check-box");
				box.fire();
				box.getOnMouseClicked().handle(null);
				return;
			}
		}
		throw new AssertionError("no row " + id);
	}

	/** Sets the text of each text control named (id, text, id, text ...) under the root. */
	private static Void text(Parent root, String... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((javafx.scene.control.TextInputControl) root.lookup(idsAndTexts[i])).setText(idsAndTexts[i + 1]);
		}
		return null;
	}

	/** The error label shows the message: its text, visible. */
	private static void assertShown(String message, Parent root, String id) {
		Label label = (Label) root.lookup(id);
		assertEquals(List.of(message, 1.0), List.of(label.getText(), label.getOpacity()));
	}

	/**
	 * 意见反馈 → 查询 as the dialog opens it: its first query runs on the executor, and the opinion
	 * found is shown in the first slot, set on the JavaFX thread.
	 */
	@Test
	void feedbackQueryFillsItsSlotOnTheFxThread() throws Throwable {
		fx.book.keep(PMisc.Opinion.newBuilder().setCreateDate("2026-12-16").setContent("速度慢").setResponse("已优化").build());
		IEclipseContext child = fx.ctxt.createChild();
		child.set(IUserService.class, fx.make(UserMngServiceImpl.class));
		ExecutorService held = Executors.newSingleThreadExecutor();
		CountDownLatch go = new CountDownLatch(1);
		held.execute(() -> {
			try {
				go.await(); // the query waits until the test watches the slot
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		child.set(ExecutorService.class, held);
		FeedBackQueryBasic query = FxTest.onFx(() -> ContextInjectionFactory.make(FeedBackQueryBasic.class, child));
		TextArea ask = (TextArea) query.content.lookup("#textAskOne");
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		ask.textProperty().addListener((ob, old, now) -> onFx.add(Platform.isFxApplicationThread()));
		go.countDown();
		assertTrue(FxTest.await(() -> !onFx.isEmpty(), 10000));
		held.shutdown();
		assertEquals(List.of(true), onFx);
		assertEquals("2026-12-16\n速度慢", FxTest.onFx(ask::getText));
	}

	/** 个人账户管理's 账户控制 tab: an IP added, then 保存 failing at the server: the edit is still flagged unsaved. */
	@Test
	void accountControlSaveThatFailsLeavesTheEditUnsaved() throws Throwable {
		IEclipseContext child = fx.ctxt.createChild();
		child.set(UserMngServiceImpl.class, new UserMngServiceImpl() {
			@Override
			public void updateUserControl(List<UserControl> controls, String userId, boolean mac, boolean ip, PwdExpiredCtrl pwd)
					throws MException {
				throw new MException(1, "保存失败");
			}
		});
		PersonalAccountControlTab tab = FxTest.onFx(() -> ContextInjectionFactory.make(PersonalAccountControlTab.class, child));
		tab.setPersonalAccount(new PersonalAccount());
		FxTest.onFx(() -> {
			text(tab.content, "#txtIp", "10.0.0.1");
			((Button) tab.content.lookup("#btnAddIp")).fire();
			return tab.saveUserControl();
		});
		assertTrue(tab.isSave());
	}

	/** 经纪商管理 as it opens: its first query runs on the executor, and the table's rows are set on the JavaFX thread. */
	@Test
	void brokerTableIsFilledOnTheFxThread() throws Throwable {
		CountDownLatch go = new CountDownLatch(1);
		Broker broker = new Broker();
		broker.setId("B0001");
		broker.setCode("8001");
		broker.setName("south");
		broker.setFullName("南方期货");
		IEclipseContext child = partContext();
		child.set(BrokerMngServiceImpl.class, new BrokerMngServiceImpl() {
			@Override
			public ObservableList<Broker> queryBrokerList() {
				await(go);
				return FXCollections.observableArrayList(broker);
			}
		});
		assertEquals(List.of(true), rowsFilledOnFx(ContextInjectionFactory.make(BrokerMngPart.class, child), "#tableBroker", go));
	}

	/** 交易柜台管理 as it opens: its first load runs on the executor, and the seeded counters are set in the table on the JavaFX thread. */
	@Test
	void tradeCounterTableIsFilledOnTheFxThread() throws Throwable {
		CountDownLatch go = new CountDownLatch(1);
		IEclipseContext child = partContext();
		TradeCounterServiceImpl counters = new TradeCounterServiceImpl() {
			@Override
			public ObservableList<TradeCounter> getTradeCounterList() throws MException {
				await(go);
				return super.getTradeCounterList();
			}
		};
		ContextInjectionFactory.inject(counters, fx.ctxt);
		child.set(TradeCounterServiceImpl.class, counters);
		assertEquals(List.of(true), rowsFilledOnFx(ContextInjectionFactory.make(TradeCounterMngPart.class, child), "#tableCounter", go));
	}

	/** A context for a screen as the workbench makes it: all rights granted, the part service's calls ignored, a scheduler. */
	private static IEclipseContext partContext() {
		IEclipseContext child = fx.ctxt.createChild();
		child.set(IUiRightService.class, (IUiRightService) Proxy.newProxyInstance(ManageDialogsTest.class.getClassLoader(),
				new Class<?>[] { IUiRightService.class }, (p, m, a) -> m.getReturnType() == boolean.class ? true : null));
		child.set(EPartService.class, (EPartService) Proxy.newProxyInstance(ManageDialogsTest.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (p, m, a) -> null));
		child.set(ScheduledExecutorService.class, Executors.newSingleThreadScheduledExecutor());
		return child;
	}

	/** Whether the changes of the screen's table rows, once its first query is let go, came on the JavaFX thread (each answer once). */
	@SuppressWarnings("unchecked")
	private static List<Boolean> rowsFilledOnFx(MxPart part, String table, CountDownLatch go) throws Throwable {
		assertTrue(FxTest.await(() -> part.getContent() != null, 10000));
		ObservableList<Object> rows = ((TableView<Object>) part.getContent().lookup(table)).getItems();
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		rows.addListener((Observable o) -> onFx.add(Platform.isFxApplicationThread()));
		go.countDown();
		assertTrue(FxTest.await(() -> !rows.isEmpty(), 10000));
		return onFx.stream().distinct().collect(Collectors.toList());
	}

	private static void await(CountDownLatch go) {
		try {
			go.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void unlockDialogNamesAnEmptyOrWrongPassword() throws Throwable {
		TradeUnlockedDialog obj = fx.ctxt.get(MObjFactory.class).create(TradeUnlockedDialog.class);
		obj.setUserId("admin");
		obj.setPasswd("pw1");
		MxDialog dlg = FxTest.onFx(() -> df.create(obj, "系统解锁"));
		Label err = (Label) dlg.getDialogPane().lookup("#lbPwdErr");
		assertTrue(obj.txtPassword instanceof PasswordField, "the password is not shown");

		assertFalse(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		assertEquals("密码不能为空", err.getText());
		FxTest.onFx(() -> {
			obj.txtPassword.setText("pw2");
			return null;
		});
		assertFalse(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		assertEquals("密码错误", err.getText());
		FxTest.onFx(() -> {
			obj.txtPassword.setText("pw1");
			return null;
		});
		assertTrue(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
	}

	@Test
	void unlockDialogTakesAPasswordWithAHyphen() throws Throwable {
		TradeUnlockedDialog obj = fx.ctxt.get(MObjFactory.class).create(TradeUnlockedDialog.class);
		obj.setUserId("admin");
		obj.setPasswd("pw-1");
		FxTest.onFx(() -> df.create(obj, "系统解锁"));
		FxTest.onFx(() -> {
			obj.txtPassword.setText("pw-1");
			return null;
		});
		assertTrue(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
	}

	/** 修改密码 with a wrong old password and a valid new one: the old password is marked, the password stays. */
	@Test
	void passwordIsNotChangedWithAWrongOldPassword() throws Throwable {
		fx.ctxt.get(IBaseApi.class).setUserId("10000000001");
		UpdatePwdDialog obj = fx.ctxt.get(MObjFactory.class).create(UpdatePwdDialog.class);
		MxDialog dlg = FxTest.onFx(() -> df.create(obj, "修改密码"));
		FxTest.onFx(() -> text(dlg.getDialogPane(), "#pwdOldPwd", "wrong123", "#pwdPwd", "Newpass#1", "#pwdPwdConfirm", "Newpass#1"));

		assertFalse(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		assertEquals(1, dlg.getDialogPane().lookup("#lbOldPwdErr").getOpacity());
		assertTrue(fx.ctxt.get(IUserApi.class).VerifyUserPassword("10000000001", "admin123"));
	}
}
