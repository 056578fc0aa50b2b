/*
 * Builds a multi-select exchange picker. Each ComboBox cell shows a checkbox, a click toggles the
 * entry in listChecked, and a Label lists the checked entries. Every change to listChecked also
 * limits which entries can be picked to one exchange group. The group comes from the first checked
 * entry or, when nothing is checked, from the first code in exChange. check and clearCheck let
 * callers preselect entries or remove them from code.
 */
package cms.tmx.manage.models;

import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.FxUtils;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import java.util.List;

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

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ExcCmbModel {

	private ObservableList<MxNodePwf> listChecked = FxUtils.newList();

	/**
	 * Popup toggle state for Label presses, cleared when the Label loses focus.
	 */
	boolean flag = false;

	/**
	 * True while the group limit can still be taken from the first checked entry. It is set back
	 * to true whenever the list empties and set to false once the limit is applied.
	 */
	private boolean bool = true;

	//交易所分组
	private static final String HS_STR = "XSHG,XSHE";

	private static final String QH_STR = "CCFX,XSGE,XDCE,XZCE,XINE";

	private static final String GJS_STR = "SGEX";

	private static final String CFETS_STR = "XCFE";

	@PostConstruct
	public void init() {

	}

	/** 
	 * cmb选择框的展示
	 * @param cmb 
	 * @param lbShow
	 */
	public  void initCellFactory(ComboBox<MxNodePwf> cmb,Label lbShow,List<String> exChange) {
		setLabelTimely(lbShow,cmb,exChange);
		setCellFactory(cmb);
	}

	/**
	 * 设置cell数据渲染
	 * @param cmb
	 */
	private void setCellFactory(ComboBox<MxNodePwf> cmb) {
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
						// Entries that are disabled, including those outside the active group,
						// ignore clicks.
						if(!cBox.isDisable()) {
							//remove cmb default event
							cBox.setSelected(!cBox.isSelected());	
							if(cBox.isSelected()){
								listChecked.add(item);
							}else{
								listChecked.remove(item);
								// Unticking also clears the default mark; without this, updateItem
								// would tick the entry again on the next redraw.
								item.setDefaluted(false);
							}
						}
						// Consumed so the ComboBox does not also handle the press as its own
						// selection.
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
						this.item = item;
						label.setText(item.getValue());
						// Ticked when the entry is listed or marked as default.
						cBox.setSelected(listChecked.contains(item));
						if(item.isDefaluted()) {
							cBox.setSelected(true);
						}
						// Takes on the disable flag that the listener sets through the group limit
						// when the cell is redrawn.
						cBox.setDisable(item.isDisable());
						if(cBox.isSelected()){
							item.setSelected(true);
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
				setHideOnClick(false);
			}
		});
	}

	/**
	 * 设置Label显示
	 * @param label
	 * @param cmb
	 */
	private void setLabelTimely(Label label,ComboBox<MxNodePwf> cmb,List<String> exChange) {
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
			label.setText(str.substring(1, str.length()-1));
			//为0
			if(listChecked.size() == 0) {
				// With no exChange every entry becomes selectable again; otherwise exChange must
				// hold at least one code, because its first code is read.
				if(exChange == null) {
					cmb.getItems().forEach((node) -> node.setDisable(false));
				}else if(exChange != null){
					cmb.getItems().forEach((node) -> {
						//取第一个
						String type1 = getExcTypeDesc(exChange.get(0));
						// E.g. if exChange starts with "XSHE", the group is "XSHG,XSHE", so only
						// the XSHG and XSHE entries stay enabled.
						node.setDisable(!type1.contains(node.getRaw()));
					});
				}
				bool = true;
			}
			//为1
			if(bool && listChecked.size() == 1) {
				// E.g. if the first checked raw code is "XDCE", the group is QH_STR: an XSHG entry
				// is disabled and a CCFX entry stays enabled.
				String type = getExcTypeDesc(listChecked.get(0).getRaw());
				cmb.getItems().forEach((node) -> node.setDisable(!type.contains(node.getRaw())));
				bool = false;
			}
		});
	}

	public void check(MxNodePwf defaultValue,boolean enable) {
		defaultValue.setDefaluted(true);
		defaultValue.setDisable(!enable);
		// filter adds the entry only if it is absent, so repeated calls list it once.
		filter(defaultValue);
	} 
	
	public void clearCheck(MxNodePwf defaultValue,boolean enable) {
		defaultValue.setDefaluted(false);
		defaultValue.setDisable(!enable);
		// The removal fires the listener; if the list becomes empty, the listener reapplies the
		// limit based on exChange.
		listChecked.remove(defaultValue);
	} 

	public ObservableList<MxNodePwf> getCheckItems(){
		return listChecked;
	}

	private void filter(MxNodePwf node) {
		if(!listChecked.contains(node)) {
			listChecked.add(node);
		}
	}


	/**
	 * 根据TYPE来判断交易所
	 * @param exc
	 * @return
	 */
	private static String getExcTypeDesc(String exc) {
		// Matches by substring and tests the groups in a fixed order, so "XZCE" returns QH_STR.
		if(HS_STR.contains(exc)) {
			return HS_STR;
		}else if(QH_STR.contains(exc)) {
			return QH_STR;
		}else if(GJS_STR.contains(exc)) {
			return GJS_STR;
		}
		else if(CFETS_STR.contains(exc)) {
			return CFETS_STR;
		}
		else {
			return "";
		}
	}
}
