/*
 * Shortcut variant of the unfinished-order part that reuses the parent's FXML and adds keyboard
 * focus handling. initialize registers the search field with the shortcut model and listens for
 * the selected part. close undoes both steps in the same pairing. When the shortcut part with the
 * matching id becomes selected, the order table takes focus. cancel gathers the selected orders
 * before passing them to ordersCancel.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.models.InstructionShortcutModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class CcsUnfinishedOrderShortcutPart extends CcsUnfinishedOrderCreaterPart {
	
	@Inject private InstructionShortcutModel shortModel;
	
	@Override
	protected URL getFXMLLocation() {
		// Loads the superclass's simple name plus ".fxml", resolved relative to this class, so
		// both parts share one layout.
		return getClass().getResource( getClass().getSuperclass().getSimpleName() +".fxml");
	}
	
	@PreDestroy
	@Override
	protected void close() {
		shortModel.removeSearch(searchText);
		shortModel.selectedPartProperty().removeListener(lstnPart);
	}
	@FXML
	public void initialize() {
		shortModel.addSearch(searchText);
		super.initialize();
		shortModel.selectedPartProperty().addListener(lstnPart);
		initKeyPressHandler();
		cbSumByPrice.setSelected(false);
		cancel.setVisible(true);
	}
	
	@FXML
	@Override
	public void cancel() {
		List<CcsOrder> ords = new ArrayList<>();
		// In price-summed mode each selected row stands for a group. Rows whose side raw value is
		// "70" are cancelled as they are, and any other row is expanded to its underlying orders
		// through ordsMap.
		if(cbSumByPrice.isSelected()){
			List<CcsOrder> list = new ArrayList<>();
			for (CcsOrder ord : mxSumList.getList()) {
				if(ord.isSelected())
					list.add(ord);
			}
			for ( CcsOrder o : list) {
				if(o.getSide().getRaw().equals("70")){
					ords.add(o);
				}else{
					ords.addAll(ordsMap.get(getKey(o)));
				}
			}
		}else{
			ObservableList<CcsOrder> list = mxList.getList().filtered(p -> p.isSelected());
			ords.addAll(list);
		}
		
		ordersCancel(ords,"撤单确认",false,"请选择要进行操作的记录");
	}
	
	private InvalidationListener lstnPart =(ob)->{
		String partId = shortModel.getSelectedPart();
		// Ignores any selected part other than this id.
		if(!"cms.tmx.instructions.part.shortcut.unfinished.query".equals(partId))
			return;
		Platform.runLater(()-> tableUnOrder.requestFocus());
	};
	
	private void initKeyPressHandler(){
		// 检索框
		searchText.setOnKeyPressed((event)->{
			// && binds tighter than ||, and plain TAB already matches, so TAB with or without
			// Shift, or DOWN, moves focus to the table.
			if(event.isShiftDown() && KeyCode.TAB == event.getCode() || KeyCode.DOWN == event.getCode() || KeyCode.TAB == event.getCode())
				Platform.runLater(()-> tableUnOrder.requestFocus());
		});
		// 委托
		tableUnOrder.setOnKeyPressed((event)->{
			if(KeyCode.TAB == event.getCode())
				Platform.runLater(()-> searchText.requestFocus());
		});
		// Selecting the first row on focus gives keyboard navigation a start point, but only when
		// nothing is selected yet and the table has rows.
		tableUnOrder.focusedProperty().addListener((ob,old,now)->{
			if(now && tableUnOrder.getSelectionModel().getSelectedItem()==null 
					&& !tableUnOrder.getItems().isEmpty()){
				tableUnOrder.getSelectionModel().select(0);
			}
		});
	}

}
