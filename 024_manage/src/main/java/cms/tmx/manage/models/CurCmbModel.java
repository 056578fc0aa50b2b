/*
 * Turns a ComboBox of MxNodePwf entries into a multi-select checklist and shows the checked
 * entries in a Label. initCellFactory wires the Label first and then the cells. Both share
 * listChecked, which grows and shrinks through cell clicks and check(), and every change to it
 * rewrites the Label text. The flag field tracks whether the last Label press opened the popup, so
 * successive presses alternate between show and hide.
 */
package cms.tmx.manage.models;

import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

@SuppressWarnings(value = "all")
public class CurCmbModel{


	/**
	 * Checked entries in the order they were added; getCheckItems returns this live list itself.
	 */
	private ObservableList<MxNodePwf> listChecked = FxUtils.newList();


	/**
	 * True after a Label press has opened the popup; it is reset by the next press or when the
	 * Label loses focus.
	 */
	boolean flag = false;




	public  void initCellFactory(ComboBox<MxNodePwf> cmb,Label lbShow) {
		setLabelTimely(lbShow,cmb);
		setCellFactory(cmb);
	}


	private void setCellFactory(ComboBox<MxNodePwf> cmb) {
		// Each cell keeps the item it currently shows in this.item, and clicks toggle that item.
		cmb.setCellFactory(view -> {
			ListCell<MxNodePwf> cl = new ListCell<MxNodePwf>() {

				private HBox graphic = new HBox();

				private MxNodePwf item;

				CheckBox cBox = new CheckBox();
				Label label = new Label();

				{
					label.setMaxWidth(Double.POSITIVE_INFINITY);//cell largest width

					//鼠标点击事件过滤
					this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
						// Entries disabled through check() with enable false ignore clicks.
						if(!cBox.isDisable()) {
							cBox.setSelected(!cBox.isSelected());
							if(cBox.isSelected()){
								listChecked.add(item);
							}else{
								listChecked.remove(item);
							}
							// Keeps the entry's own selected flag in step with the checkbox,
							// because updateItem redraws a recycled cell from that flag.
							item.setSelected(cBox.isSelected());
						}
						// Consumed in the filter so the ComboBox never treats the press as a
						// normal single selection.
						event.consume();
					});
					//渲染  label覆写
					graphic.getChildren().setAll(cBox, label);
					HBox.setHgrow(label, Priority.ALWAYS);
					this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				}

				@Override
				protected void updateItem(MxNodePwf item, boolean empty) {
					super.updateItem(item, empty);

					if(item != null){
						// Remembered for the press filter above, which acts on whatever entry this
						// cell last showed.
						this.item = item;
						label.setText(item.getValue());
						if(item.isDisable()) {
							cBox.setSelected(item.isSelected());
							cBox.setDisable(true);
						}else {
							cBox.setSelected(item.isSelected());
							cBox.setDisable(false);
						}
					}

					// Clear cell graphic if cell is empty
					if (empty) {
						this.setGraphic(null);
					}
					// Otherwise display our custom graphic node
					else {
						this.setGraphic(graphic);
					}
				}

			};

			return cl;
		});
		//覆写隐藏
		cmb.setSkin(new ComboBoxListViewSkin<MxNodePwf>(cmb) {
			{
				// Keeps the popup open after a click, so several entries can be toggled in one
				// opening.
				setHideOnClick(false);
			}
		});
	}


	/**
	 * 设置Label显示
	 * @param label
	 * @param cmb
	 */
	private void setLabelTimely(Label label,ComboBox<MxNodePwf> cmb) {
		label.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			if(flag) {
				cmb.hide();
				flag=false;
			}else {
				cmb.show();
				flag=true;
			}
			event.consume();
		});

		label.focusedProperty().addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
			if(!(boolean)newValue) {
				flag=false;
			}
		});
		//监听选中列表    实现选择回显
		listChecked.addListener((InvalidationListener) ob->{
			String str = listChecked.toString();
			// Drops the first and last characters of the list's text, so "[A, B]" becomes "A, B".
			label.setText(str.substring(1, str.length()-1));
		});

	}

	public void check(MxNodePwf defaultValue,boolean enable) {
		// The entry is listed before its flags are set, so the Label is updated straight away.
		listChecked.add(defaultValue);
		defaultValue.setDefaluted(true);
		defaultValue.setSelected(true);
		// With enable false the cell checkbox is disabled, so the default cannot be unticked by a
		// click.
		defaultValue.setDisable(!enable);
	}

	public ObservableList<MxNodePwf> getCheckItems(){
		return listChecked;
	}
	
	public ObservableList<MxNodePwf> getNewItems(){
		// Live filtered view that leaves out entries marked by check(), so only entries the user
		// ticked remain.
		return listChecked.filtered(new Predicate<MxNodePwf>() {
			@Override
			public boolean test(MxNodePwf node) {
				return !node.isDefaluted();
			}
		});
	}

}
