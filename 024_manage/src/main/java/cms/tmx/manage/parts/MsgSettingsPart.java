/*
 * Shows message-prompt settings in a filterable table with add, edit and delete actions. Rows load
 * on the injected executor: query() fetches the settings, preloads creator and updater names, and
 * then on the FX thread copies the rows into filterList and fills mlist, which backs the table.
 * Typing in the search box reapplies the predicate over filterList. Each row's operation cell
 * selects its own row before calling update() or delete(), because both act on the table
 * selection. Every successful add, edit or delete schedules another query().
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.MsgSetting;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.MsgSettingMngServiceImpl;
import cms.tmx.manage.models.MsgSettingModel;
import cms.tmx.manage.models.UserMngServiceImpl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsgSettingsPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(MsgSettingsPart.class);
	@FXML
	private TextField txtSearch;
	
	@FXML
	private TableView<MsgSetting> tableMsgSetting;
	@FXML
	private TableColumn<MsgSetting, String> index;
	@FXML
	private TableColumn<MsgSetting, String> interval;
	@FXML
	private TableColumn<MsgSetting, String> other;
	@FXML
	private TableColumn<MsgSetting, String> operat;
	@FXML
	private TableColumn<MsgSetting, String> creator;
	@FXML
	private TableColumn<MsgSetting, String> updater;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MsgSettingMngServiceImpl msgImlp;
	@Inject
	private MxAlert mAlert;
	@Inject
	private UserMngServiceImpl userMng;
	@Inject
	private ExecutorService exe;
	@Inject
	private MsgSettingModel msgm;
	private MsgSetting selectTableSetting;

	/**
	 * mlist holds the rows the table shows. filterList holds the full loaded set that the search
	 * predicate is run over.
	 */
	private MxList<MsgSetting> mlist = new MxList<>();
	
	private List<MsgSetting> filterList = new LinkedList<>();
	
	/**
	 * Keeps a row when its sub type contains the trimmed search text. An empty box matches every
	 * row, because any string contains the empty string.
	 */
	private Predicate<MsgSetting> pd = portfolio->{
		String subType = txtSearch.getText().trim();

		if (portfolio.getSubType().getValue().contains(subType)) {
			return true;
		}
		return false;
	};
	
	/**
	 * Runs on each change of the search text. It refilters mlist from filterList and re-sorts, so
	 * the user's current column sort still holds.
	 */
	private InvalidationListener msgMod = ob->{
		mlist.update(filterList,pd);
		tableMsgSetting.sort();
	};
	
	@FXML
	public void initialize(){
		txtSearch.textProperty().addListener(msgMod);
		creatTable();
		// The load runs on the executor, not the FX thread; query() hands the table and list
		// updates back to the FX thread.
		exe.execute(()-> query());
	}
	
	private void creatTable(){
		tableMsgSetting.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableMsgSetting);
		interval.setCellFactory(column->new IntervalCell());
		// Builds the channel column from the two flags. Email plus SMS gives both labels joined by
		// a comma, one flag gives only its own label, and neither gives an empty string.
		other.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<MsgSetting, String>, ObservableValue<String>>(){

			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<MsgSetting, String> cellData) {
				MsgSetting msg = cellData.getValue();
				String s = "";
				if(msg.isEmail()){
					if(msg.isMsg()){
						s="邮件,短信";
					}else{
						s="邮件";
					}
				}else if(msg.isMsg()){
					s="短信";
				}
				return new SimpleStringProperty(s);
			}
		});
		// query() passes every creator and updater id to queryUserNameMap before the rows are
		// shown, so these name lookups run after that preload.
		creator.setCellValueFactory(cellData->userMng.getUserName(cellData.getValue().getCreator()));
		updater.setCellValueFactory(cellData->userMng.getUserName(cellData.getValue().getUpdater()));
		// Each row gets its own pair of action labels, wired to update() and delete().
		operat.setCellFactory(column -> new OperaCell(stage,tableMsgSetting));
		tableMsgSetting.setItems(mlist.getList());
		
	}
	
	@FXML
	private void add(){
		MsgSettingDialog obj = of.create(MsgSettingDialog.class);
		MxDialog dialog = df.create(obj, "新增消息提示");
		
		// Reloads only when the dialog ends with OK. The load goes to the executor, not the FX
		// thread.
		if(ButtonType.OK == dialog.launch()){
			exe.execute(()-> query());
		}
	}
	
	@FXML
	private void query(){
		// On a service error filterList keeps whatever it held before, and the list below is still
		// refreshed from it.
		// filterList is read by the search listener on the FX thread, so the new rows replace it
		// there.
		List<MsgSetting> loaded = null;
		try{
			List<MsgSetting> listPortfolio = msgImlp.getMsgSetting();
			loaded = listPortfolio;
			// Ids are collected in pairs, duplicates included, so that a single call fetches every
			// name the creator and updater columns need.
			List<String> listIds = new LinkedList<>();
			listPortfolio.forEach(item->{
				listIds.add(item.getCreator());
				listIds.add(item.getUpdater());
			});
			userMng.queryUserNameMap(listIds);
		}catch(MException e){
			Platform.runLater(()-> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e,e);
		}
		List<MsgSetting> fresh = loaded;
		Platform.runLater(()->{
			if(fresh != null){
				filterList.clear();
				filterList.addAll(fresh);
			}
			// mlist is reset from filterList and then narrowed by pd, so the current search text
			// also applies to fresh rows. The compareTo sort runs before tableMsgSetting.sort(),
			// so rows follow that order when no column sort is active.
			mlist.setAll(filterList);
			mlist.update(filterList, pd);
			Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
			tableMsgSetting.sort();
		});
	}
	
	private void update(){
		// OperaCell selects this row just before calling here.
		selectTableSetting = tableMsgSetting.getSelectionModel().getSelectedItem();
		if(selectTableSetting==null){
			return;
		}
		// The selected setting is put into the shared model before the dialog is created; add()
		// does not do this step.
		msgm.setSetting(selectTableSetting);
		try{
			MsgSettingDialog obj = of.create(MsgSettingDialog.class);
			MxDialog dialog = df.create(obj, "修改消息提示");

			if(ButtonType.OK == dialog.launch()){
				exe.execute(()-> query());
			}
		}catch(Exception e){
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e,e);
		}
	}
	private void delete(){
		// Deletes only when the confirmation returns true. On a service error nothing is reloaded
		// and the message is shown instead.
		if(mAlert.alert(Alert.AlertType.CONFIRMATION, "是否删除", "提示")){
			try{
				msgImlp.deleteMsgSetting(tableMsgSetting.getSelectionModel().getSelectedItem());
				
				exe.execute(()-> query());
			}catch(MException e){
				mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e,e);
			}
		}
	}
	private class IntervalCell extends TableCell<MsgSetting, String> {

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty){
				// The text comes from the row's MsgSetting, not from the cell value. "0" shows the
				// none label, "-1" the permanent label, and any other value gets a seconds suffix,
				// so "30" becomes "30秒".
				if (getTableRow() != null && getTableRow().getItem() instanceof MsgSetting) {
					MsgSetting r = getTableRow().getItem();
					if("0".equals(r.getInterval())){
						setText("无");
					}else if("-1".equals(r.getInterval())){
						setText("永久");
					}else{
						setText(r.getInterval()+"秒");
					}
				}
			}else {
				setText(null);
			}
		}
	}
	
	private class OperaCell extends TableCell<MsgSetting, String> {

		final Label updateLab = new Label("修改");
		final HBox paddedLabel = new HBox();
		final Label statusLab = new Label("删除");

		OperaCell(Stage stage,TableView table){

			paddedLabel.setSpacing(20);
			updateLab.setStyle("-fx-cursor:hand;");
			statusLab.setStyle("-fx-cursor:hand;");
			updateLab.getStyleClass().add("text-blue");
			statusLab.getStyleClass().add("text-blue");
			paddedLabel.getChildren().add(updateLab);
			HBox.setMargin(updateLab, new Insets(0,0,0,15));
			paddedLabel.getChildren().add(statusLab);

			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {//点击修改按钮触发事件

				@Override
				public void handle(MouseEvent mouseEvent) {
					// Selecting the row first is what makes update() act on this row rather than
					// on whatever was selected before.
					table.getSelectionModel().select(getTableRow().getIndex());
					update();
				}
			});

			statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {//点击删除提示框

				@Override
				public void handle(MouseEvent mouseEvent) {
					// Selecting first makes delete() remove this row's setting.
					table.getSelectionModel().select(getTableRow().getIndex());
					delete();
				}
			});
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if(!empty){
				// Only the graphic is shown. Empty rows drop it, so reused cells on blank rows
				// show no actions.
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setGraphic(paddedLabel);
			}else {
				setGraphic(null);
			}
		}
	}
}
