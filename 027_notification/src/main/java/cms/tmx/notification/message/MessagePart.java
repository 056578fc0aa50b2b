/*
 * Drives a message list view: it ties the search field to the model's search text, keeps a check
 * list of message types ("全部" plus each key of IMessage.TIPS_MAP) in step with the model's valid
 * types in both directions, and shows the model's message list in a table. initialize runs once
 * after FXML injection and must finish wiring the listeners before the user touches the check
 * list. The static SPONSOR field, set on hover, marks which MessagePart instance the user is
 * working in: model changes are copied only into the other instances, and only the hovered one
 * pushes its checks back to the model. typeFalg stops listeners from reacting to checks the code
 * sets itself.
 */
package cms.tmx.notification.message;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.javafx.MxPart;
import cms.tmx.notification.IMessage;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class MessagePart extends MxPart {
	private static final Logger logger = LogManager.getLogger(MessagePart.class);
	@FXML private TextField txtSearch;
	@FXML private CheckComboBox<String> ccmbType;
	@FXML private Label lbType;
	@FXML private TableView<Message> tableMsg;
	@FXML private TableColumn<Message, String> cont;
	@Inject private MessageMng model;
	@Inject private MxAlert alert;

	@FXML
	public void initialize() {
		txtSearch.textProperty().bindBidirectional(model.searchProperty());
		// 提示TIP
		Tooltip tooltip = new Tooltip();
		tooltip.setMaxWidth(400);
		tooltip.setWrapText(true);
		lbType.setTooltip(tooltip);

		// 类型
		ccmbType.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			List<String> listItem = ccmbType.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if (!listItem.contains("全部")) {
				// Strips the brackets from the list text, so checked [A, B] gives "A, B" and an
				// empty selection gives "".
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbType.setText(accStr);
			tooltip.setText(accStr);
		});
		List<String> list = new LinkedList<>(IMessage.TIPS_MAP.keySet());
		list.add(0, "全部");
		ccmbType.getItems().setAll(list);
		// Seeds the checks from the model before any listener below is added, so this copy
		// triggers no model update.
		model.getValidTypes().forEach(type -> {
			ccmbType.getCheckModel().check(type);
		});
		model.getValidTypes().addListener((Observable ob) -> {
			if (!this.equals(SPONSOR)) {
				if (model.getValidTypes().contains("全部")) {
					ccmbType.getCheckModel().checkAll();
				} else {
					ccmbType.getCheckModel().clearChecks();
					model.getValidTypes().forEach(type -> {
						ccmbType.getCheckModel().check(type);
					});
				}
			}
		});
		// 控件添加悬浮出监听，当悬浮器内监听器被触发时，判断是否是自身引起的
		ccmbType.hoverProperty().addListener((ob, old, now) -> SPONSOR = this);

		// Starts at 1 to skip "全部" at index 0, which has its own listener below.
		for (int i = 1; i < list.size(); i++) {
			ccmbType.getItemBooleanProperty(i).addListener((ob, old, now) -> {
				if (this.equals(SPONSOR)) {
					if (typeFalg) {
						typeFalg = false;
						// Unchecking any type drops "全部"; checking the last unchecked one restores
						// it. With 3 types, list size is 4, so "全部" is checked once 3 items are
						// checked. The flag is cleared first so the "全部" listener ignores this
						// change.
						if (!now && ccmbType.getItemBooleanProperty(0).get()) {
							ccmbType.getItemBooleanProperty(0).set(false);
						} else if (now && (list.size() - 1 == ccmbType.getCheckModel().getCheckedItems().size())) {
							ccmbType.getItemBooleanProperty(0).set(true);
						}
						List<String> types = ccmbType.getCheckModel().getCheckedItems();
						model.setValidTypes(types);
						typeFalg = true;
					}
				}
			});
		}
		ccmbType.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			// 判断是否是自身引起的
			if (this.equals(SPONSOR)) {
				// Returns without acting when the property reports null, so neither checkAll nor
				// clearChecks runs.
				if (now == null) {
					return;
				}
				if (typeFalg) {
					typeFalg = false;
					if (now) {
						ccmbType.getCheckModel().checkAll();
					} else {
						ccmbType.getCheckModel().clearChecks();
					}
					List<String> types = ccmbType.getCheckModel().getCheckedItems();
					model.setValidTypes(types);
					typeFalg = true;
				}
			}
		});

		// 表格
		TableUtils.initValueFactory(tableMsg);
		cont.setCellFactory(column -> {
			return new TooltipTableCell<Message, String>() {
				@Override
				public String tooltip() {
					// Empty rows have no Message, so they get no tooltip.
					return getValue() == null ? null : getValue().getCont();
				}
			};
		});
		tableMsg.setItems(model.getList());
		// An empty Label replaces the table's default empty-list text.
		tableMsg.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableMsg);
		addViwer(tableMsg);
		tableMsg.refresh();
	}

	@FXML
	private void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableMsg, "消息提示");
		} catch (Exception e) {
			logger.error("导出EXCEL异常");
			// The error is logged without its stack trace, and the exception message is shown to
			// the user in an error dialog.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * True while no listener in this instance is changing checks; each listener sets it false,
	 * does its work, then sets it true again.
	 */
	protected boolean typeFalg = true;
	protected static MessagePart SPONSOR = null;

}
