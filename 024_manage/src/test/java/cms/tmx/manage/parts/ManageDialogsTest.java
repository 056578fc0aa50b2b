package cms.tmx.manage.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.FxTest;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MObjFactory;
import cms.tmx.manage.ManageFixture;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.BrokerMngServiceImpl;
import cms.tmx.manage.models.MsgSettingMngServiceImpl;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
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

	/** 消息设置 → 新增: the tip type offers its thirteen subtypes; without one the setting is held back, with one it is added and listed. */
	@Test
	void messageSettingIsAddedWithItsSubtype() throws Throwable {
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
		FxTest.onFx(() -> {
			subType.getSelectionModel().select(2);
			((TextArea) dlg.getDialogPane().lookup("#txaContent")).setText("委托已报");
			return null;
		});
		assertTrue(FxTest.onFx(() -> obj.isOK(ButtonType.OK)));
		assertEquals(List.of("委托状态"), fx.make(MsgSettingMngServiceImpl.class).getMsgSetting().stream()
				.map(m -> m.getSubType().getValue()).collect(Collectors.toList()));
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
}
