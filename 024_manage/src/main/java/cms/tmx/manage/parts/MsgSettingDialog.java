/*
 * A JavaFX dialog controller that edits one MsgSetting through combo boxes, check boxes, a colour
 * picker and a content area, all bound two ways to that setting. When the dialog opens, initialize
 * copies any setting waiting in the shared MsgSettingModel, fills the choice lists, attaches
 * listeners, binds the controls and registers validation checks, in that order. Picking a sub-type
 * swaps in a set of placeholder buttons that append bracketed names to the content. isOK
 * validates, turns the notify-way and interval controls into one interval string, and then adds or
 * updates the setting through the service.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.MsgSetting;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.MsgSettingMngServiceImpl;
import cms.tmx.manage.models.MsgSettingModel;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsgSettingDialog extends DialogObj {
	@FXML
	private HBox hboxTime;
	@FXML
	private CheckBox cboxInterval;
	@FXML
	private HBox hboxTxt;
	@FXML
	private TextField txtInterval;
	@FXML
	private Label lbIntervalErr;
	@FXML
	private CheckBox cboxRing;
	@FXML
	private ComboBox<MxNode> cmbLevel, cmbType, cmbSubType;
	@FXML
	private Label lbTypeErr, lbSubTypeErr;
	@FXML
	private ComboBox<String> cmbRing;
	@FXML
	private Label lbRingErr;
	@FXML
	private ColorPicker cpColor;
	@FXML
	private ComboBox<MxNode> cmbNotifyWay;
	@FXML
	private CheckBox cboxEmail;
	@FXML
	private CheckBox cboxMsg;
	@FXML
	private CheckBox cboxPush;
	@FXML
	private CheckBox cboxCustom;
	@FXML
	private CheckBox cboxReset;
	@FXML
	private TextArea txaContent;
	@FXML
	private FlowPane fpaneParam;
	@FXML
	private Label labSuccess;
	@FXML
	private Label lbAlert;

	@Inject
	private MObjFactory of;
	@Inject
	private MsgSettingMngServiceImpl msgImlp;
	@Inject
	private MsgSettingModel msgm;
	private static final Logger logger = LogManager
			.getLogger(MsgSettingDialog.class);

	/**
	 * Working copy that every bound control reads and writes; isOK saves this object, so the
	 * controls never need to be read one by one.
	 */
	private MsgSetting setting;

	/**
	 * Sub-type choices used when the selected type's raw value is "1" (tip), and for any other
	 * type (task); both are built in initControl.
	 */
	private ObservableList<MxNode> tip;
	private ObservableList<MxNode> task;

	/**
	 * Id returned by the first successful add; once it is set, later isOK calls update instead of
	 * adding a second record.
	 */
	private String newSettingId = "";

	@FXML
    private void initialize() {
		setting = of.create(MsgSetting.class);
		// An existing setting means edit mode: its values are copied in, the model slot is cleared
		// so the next dialog starts empty, and type and sub-type are locked.
		if (msgm.getSetting() != null) {
			setting.update(msgm.getSetting());
			msgm.setSetting(null);
			cmbType.setDisable(true);
			cmbSubType.setDisable(true);
		}
		initControl();
		addListen();
		bind();
		addCheck();
    }

	/**
	 * bindBidirectional first gives each control the setting's value. Content is bound last
	 * because selecting a sub-type clears the text area, and binding earlier would wipe the loaded
	 * content.
	 */
	private void bind() {
		this.cmbLevel.valueProperty().bindBidirectional(setting.levelProperty());
		this.cmbType.valueProperty().bindBidirectional(setting.typeProperty());
		this.cmbSubType.valueProperty().bindBidirectional(setting.subTypeProperty());
		this.cmbNotifyWay.valueProperty().bindBidirectional(setting.notifyWayProperty());
		this.cpColor.valueProperty().bindBidirectional(setting.colorProperty());
		this.cboxRing.selectedProperty().bindBidirectional(setting.ringProperty());
		this.cmbRing.valueProperty().bindBidirectional(setting.ringNameProperty());
		this.cboxEmail.selectedProperty().bindBidirectional(setting.emailProperty());
		this.cboxMsg.selectedProperty().bindBidirectional(setting.msgProperty());
		this.cboxPush.selectedProperty().bindBidirectional(setting.forcedPushProperty());
		this.cboxCustom.selectedProperty().bindBidirectional(setting.customProperty());
		this.cboxReset.selectedProperty().bindBidirectional(setting.resetProperty());
		this.txaContent.textProperty().bindBidirectional(setting.contentProperty());
	}

	private void addListen() {
		// Changing the type resets the sub-type and replaces its choice list. A null selection is
		// ignored, so the lists stay as they are while the box is emptied.
		this.cmbType.getSelectionModel().selectedItemProperty().addListener(
				(ChangeListener<MxNode>) (ob, old, now) -> {
					if (now != null) {
						this.cmbSubType.getSelectionModel().clearSelection();
						if (now.getRaw().equals("1")) {
							this.cmbSubType.setItems(tip);
						} else {
							this.cmbSubType.setItems(task);
						}
					}
				});
		// Placeholder buttons that insert "[name]" into the message content
		Button instNum = new Button("+指令编号");
		this.buttonAction(instNum);
		Button accnt = new Button("+资金账号");
		this.buttonAction(accnt);
		Button portfolio = new Button("+投资组合");
		this.buttonAction(portfolio);
		Button obj = new Button("+交易对象");
		this.buttonAction(obj);
		Button instStatus = new Button("+指令状态");
		this.buttonAction(instStatus);
		Button mark = new Button("+备注");
		this.buttonAction(mark);
		Button time = new Button("+时间");
		this.buttonAction(time);
		Button operator = new Button("+操作人");
		this.buttonAction(operator);
		Button stepName = new Button("+步骤名称");
		this.buttonAction(stepName);
		Button orderNum = new Button("+委托编号");
		this.buttonAction(orderNum);
		Button secNum = new Button("+证券代码");
		this.buttonAction(secNum);
		Button secName = new Button("+证券名称");
		this.buttonAction(secName);
		Button direc = new Button("+交易方向");
		this.buttonAction(direc);
		Button price = new Button("+价格");
		this.buttonAction(price);
		Button count = new Button("+数量");
		this.buttonAction(count);
		Button trader = new Button("+交易员");
		this.buttonAction(trader);
		Button serviceName = new Button("+服务名称");
		this.buttonAction(serviceName);
		Button riskTypeName = new Button("+风控分类名称");
		this.buttonAction(riskTypeName);
		Button objName = new Button("+对象名称");
		this.buttonAction(objName);
		Button cjOp = new Button("+触警操作");
		this.buttonAction(cjOp);
		Button szfz = new Button("+设置阈值");
		this.buttonAction(szfz);
		Button cfhzbz = new Button("+出发后指标值");
		this.buttonAction(cfhzbz);
		Button userName = new Button("+用户名");
		this.buttonAction(userName);
		Button loginStatus = new Button("+登录状态");
		this.buttonAction(loginStatus);
		Button ip = new Button("+IP");
		this.buttonAction(ip);
		Button mac = new Button("+MAC");
		this.buttonAction(mac);
		Button market = new Button("+交易市场");
		this.buttonAction(market);
		Button marketStatus = new Button("+市场状态");
		this.buttonAction(marketStatus);
		Button orig = new Button("+发起人");
		this.buttonAction(orig);
		Button insStep = new Button("+指令步骤");
		this.buttonAction(insStep);
		Button riskName = new Button("+风控名称");
		this.buttonAction(riskName);

		// One Button instance can appear in several groups, such as time, mark or operator. That
		// works because the pane is cleared before a group is added, so a button never has two
		// parents.
		List<Button> instructTips = new LinkedList<>();
		instructTips.add(instNum);
		instructTips.add(accnt);
		instructTips.add(portfolio);
		instructTips.add(obj);
		instructTips.add(instStatus);
		instructTips.add(mark);
		instructTips.add(time);
		instructTips.add(operator);
		instructTips.add(stepName);

		List<Button> orderTips = new LinkedList<>();
		orderTips.add(orderNum);
		orderTips.add(secNum);
		orderTips.add(secName);
		orderTips.add(direc);
		orderTips.add(price);
		orderTips.add(count);
		orderTips.add(time);
		orderTips.add(trader);
		orderTips.add(mark);
		orderTips.add(accnt);
		orderTips.add(portfolio);

		List<Button> systemTips = new LinkedList<>();
		systemTips.add(serviceName);
		systemTips.add(time);

		List<Button> netTips = new LinkedList<>();
		netTips.add(time);

		List<Button> riskTips = new LinkedList<>();
		riskTips.add(riskTypeName);
		riskTips.add(objName);
		riskTips.add(cjOp);
		riskTips.add(szfz);
		riskTips.add(cfhzbz);
		riskTips.add(time);

		List<Button> loginTips = new LinkedList<>();
		loginTips.add(userName);
		loginTips.add(time);
		loginTips.add(loginStatus);
		loginTips.add(ip);
		loginTips.add(mac);
		loginTips.add(mark);

		List<Button> marketTips = new LinkedList<>();
		marketTips.add(market);
		marketTips.add(marketStatus);
		marketTips.add(time);

		List<Button> funcTips = new LinkedList<>();
		funcTips.add(operator);
		funcTips.add(time);

		List<Button> dataTips = new LinkedList<>();
		dataTips.add(operator);
		dataTips.add(time);

		List<Button> insAprTips = new LinkedList<>();
		insAprTips.add(instNum);
		insAprTips.add(trader);
		insAprTips.add(orig);
		insAprTips.add(insStep);
		insAprTips.add(time);

		List<Button> riskAprTips = new LinkedList<>();
		riskAprTips.add(riskName);
		riskAprTips.add(objName);
		riskAprTips.add(operator);
		riskAprTips.add(time);

		// Each known sub-type raw value shows its group of buttons. Any other value leaves the
		// pane empty, but the content is still cleared.
		this.cmbSubType.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (ob, old, now) -> {
					if (now != null) {
						this.fpaneParam.getChildren().clear();
						if ("10000".equals(now.getRaw())
								|| "10001".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(instructTips);
						} else if ("10002".equals(now.getRaw())
								|| "10003".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(orderTips);
						} else if ("10004".equals(now.getRaw())
								|| "10005".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(systemTips);
						} else if ("10006".equals(now.getRaw())
								|| "10007".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(netTips);
						} else if ("10008".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(riskTips);
						} else if ("10009".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(loginTips);
						} else if ("10010".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(marketTips);
						} else if ("10011".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(funcTips);
						} else if ("10012".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(dataTips);
						} else if ("20001".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(insAprTips);
						} else if ("20002".equals(now.getRaw())) {
							this.fpaneParam.getChildren().addAll(riskAprTips);
						}
						// Margins are set again on every switch, because the buttons shown depend
						// on the group just added.
						for (Node item : this.fpaneParam.getChildren()) {
							FlowPane.setMargin(item, new Insets(10, 0, 0, 15));
						}
						txaContent.clear();
					}
				});

		// Raw values "0" and "1" hide the interval row. Other values show it and restore the check
		// box from the stored interval: "-1" means unchecked, any other non-empty value is checked
		// and copied into the field, and an empty value changes nothing.
		this.cmbNotifyWay.getSelectionModel().selectedItemProperty()
				.addListener(
						(ChangeListener<MxNode>) (ob, old, now) -> {
							if (now != null) {
								if (now.getRaw().equals("0")
										|| now.getRaw().equals("1")) {
									this.hboxTime.setVisible(false);
								} else {
									this.hboxTime.setVisible(true);
									if (!setting.getInterval().isEmpty()) {
										if ("-1".equals(setting.getInterval())) {
											this.cboxInterval.setSelected(false);
										} else {
											this.cboxInterval.setSelected(true);
											this.txtInterval.setText(this.setting.getInterval());
										}
									}
								}
							}
						});

		// Checking the box shows the interval field and fills in "1" when it is blank, so a
		// freshly checked interval passes the non-empty check.
		this.cboxInterval.selectedProperty().addListener(
				(ChangeListener<Boolean>) (ob, old, now) -> {
					if (now != null) {
						if (now == true) {
							this.hboxTxt.setVisible(true);
							if (this.txtInterval.getText().isEmpty()) {
								this.txtInterval.setText("1");
							}
						} else {
							this.hboxTxt.setVisible(false);
						}
					}
				});

		// An error message set by isOK stays on screen until the label loses the focus it
		// requested, and is then cleared.
		this.lbAlert.focusedProperty().addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
					if (!newValue) {
						this.lbAlert.setText("");
					}
				});
	}

	/**
	 * The label minus its "+" becomes the inserted text. For example, "+IP" appends "[IP]" to the
	 * end of the content, not at the caret.
	 */
	private void buttonAction(Button btn) {
		btn.setOnAction(event -> {
			this.printParam("[" + btn.getText().replaceAll("\\+", "") + "]");
		});
	}

	private void printParam(String s) {
		this.txaContent.setText(this.txaContent.getText().concat(s));
	}

	private void addCheck() {
		// The pattern accepts only positive integers without a leading zero, so "0" and "07" are
		// rejected as they are typed.
		this.txtInterval.setTextFormatter(new MxFormatter(
				"^([1-9]{1}\\d*)$", 5));
		this.txaContent.setTextFormatter(new MxFormatter(300));
		// Each binding is true when its field is valid. A type is required, and a sub-type must be
		// chosen and have a non-empty raw value.
		this.registerCheck(this.lbTypeErr, Bindings.createBooleanBinding(() -> {
			if (this.cmbType.getSelectionModel().getSelectedItem() == null) {
				return false;
			}
			return true;
		}, this.cmbType.getSelectionModel().selectedItemProperty()));
		this.registerCheck(this.lbSubTypeErr, Bindings.createBooleanBinding(() -> {
			if (this.cmbSubType.getValue() == null || this.cmbSubType.getValue().getRaw().isEmpty()) {
				return false;
			}
			return true;
		}, this.cmbSubType.valueProperty()));
		// The interval must be non-empty only when both the time row and the field row are
		// visible. In every other state the check passes.
		this.registerCheck(this.lbIntervalErr,
				Bindings.createBooleanBinding(() -> {
					if (this.hboxTime.isVisible() && this.hboxTxt.isVisible()) {
						return !txtInterval.getText().isEmpty();
					}
					return true;
				}, this.txtInterval.textProperty(),
						this.hboxTime.visibleProperty(),
						this.hboxTxt.visibleProperty()));
	}

	private void initControl() {
		MxNode node = MxNodeFactory.create("msg_level", "1");
		cmbLevel.setItems(node.getNodes());
		node = MxNodeFactory.create("msg_type", "1");
		cmbType.setItems(node.getNodes());
		node = MxNodeFactory.create("msg_notify", "0");
		cmbNotifyWay.setItems(node.getNodes());
		// The first 13 sub-type nodes become the tip list and nodes 13 to 14 the task list, so
		// fewer than 15 nodes makes subList throw.
		MxNode subType = MxNodeFactory.create("msg_subtype", "1");

		List<MxNode> listTip = subType.getNodes().subList(0, 13);
		// Sorts by the numeric raw value, so every raw value here must parse as an integer. The
		// comparator never returns 0. Because sorting a subList view reorders the list it came
		// from, the first 13 entries of subType's node list are reordered as well.
		listTip.sort(new Comparator<MxNode>() {

			@Override
			public int compare(MxNode arg1, MxNode arg2) {
				int o1 = Integer.valueOf(arg1.getRaw());
				int o2 = Integer.valueOf(arg2.getRaw());
				if (o1 > o2) {
					return 1;
				}
				return -1;
			}
		});
		this.tip = FXCollections.observableList(listTip);
		this.task = FXCollections.observableList(subType.getNodes().subList(13, 15));
		// The ring choice list holds a single sound file name.
		List<String> music = new LinkedList<>();
		music.add("instruction_notice.wav");
		this.cmbRing.setItems(FXCollections.observableList(music));

		this.txaContent.setWrapText(true);
	}

	/**
	 * Returns false to keep the dialog open, either when validation fails or when saving throws
	 * MException.
	 */
	public boolean isOK(ButtonType bt) {
		if (!this.valid()) {
			return false;
		}

		// Interval encoding: "0" when the notify way hides the time row, "-1" when the row is
		// shown but unchecked, and otherwise the typed number. For example, a shown row with the
		// box checked and "15" entered saves "15".
		if (this.hboxTime.isVisible()) {
			if (this.cboxInterval.isSelected()) {
				this.setting.setInterval(this.txtInterval.getText());
			} else {
				this.setting.setInterval("-1");
			}
		} else {
			this.setting.setInterval("0");
		}

		try {
			// A setting loaded with a positive id, or one already added in this dialog, is updated
			// rather than added. The returned id must parse as an int, otherwise parseInt throws.
			if (this.newSettingId.isEmpty() && this.setting.getId() <= 0) {
				this.newSettingId = this.msgImlp.addMsgSetting(this.setting);
				this.setting.setId(Integer.parseInt(this.newSettingId));
				// After the first add, type and sub-type are locked just as in edit mode, since
				// the record now exists.
				this.cmbType.setDisable(true);
				this.cmbSubType.setDisable(true);
			} else {
				this.msgImlp.updateMsgSetting(this.setting);
			}
		} catch (MException e) {
			logger.error(e, e);
			// The alert is set through runLater so that requestFocus takes effect. Losing that
			// focus later clears the text through the listener in addListen.
			Platform.runLater(() -> {
				this.lbAlert.setText(e.getMessage());
				this.lbAlert.requestFocus();
			});
			return false;
		}
		return true;
	}
}
