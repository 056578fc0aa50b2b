/*
 * Shows orders in a multi-select table, filtered by the fund and security accounts held in the
 * shared ETF refresh model and by the search box text. initialize adds listeners to the model's
 * changed and parent-id properties, and close removes the same two listeners, so each initialize
 * should be matched by a close. When the model's parent id changes, every row with that parent id
 * is selected. The parent id column uses a custom cell that styles the whole row and hides the
 * parent id for leg mode "2".
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.EtfRefreshModel;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class EtfOrderPart extends CcsOrderPart
{
	
	@Inject private EtfRefreshModel 				etfMng;
	
	//颜色单元格
	@FXML
	protected TableColumn<CcsOrder, MxNode>	 		colLegMode;
	@FXML
	protected TableColumn<CcsOrder, String>	 		colParentId;
	
	/** 父单号变化时，选中对应的委托 	**/
	private ChangeListener<String> lstnParentID = (obs, ov, nv) -> changeSelect(nv);
	
	@Override
	public void initialize()
	{
		super.initialize();
		
		// Multiple selection is needed because changeSelect may select several orders that share
		// one parent id.
		tableOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		etfMng.changedProperty().addListener(lstnModel);
		
		etfMng.parentIdProperty().addListener(lstnParentID);
		
		colLegMode.setCellValueFactory(data -> new SimpleObjectProperty((data.getValue()).getLegMode()));
		colParentId.setCellFactory(column -> new AutoTableCell<>());
		colParentId.setCellValueFactory(data -> new SimpleStringProperty((data.getValue()).getParentId()));
	}
	
	@Override
	@PreDestroy
	protected void close()
	{
		super.close();
		
		// 移除表模型监听
		etfMng.changedProperty().removeListener(lstnModel);
		
		etfMng.parentIdProperty().removeListener(lstnParentID);
	}
	
	/**
	 * 选中父单号与给定值相同的委托
	 * @param newValue 父单号
	 */
	private void changeSelect(String newValue)
	{
		tableOrder.getSelectionModel().clearSelection();
		for(CcsOrder item : tableOrder.getItems())
		{
			// Calling equals on the order's parent id means a null newValue matches no row,
			// leaving the selection empty.
			if(item.getParentId().equals(newValue))
			{
				tableOrder.getSelectionModel().select(item);
			}
		}
	}
	
	@Override
	public boolean premise(final CcsOrder c)
	{
		// ETF过滤账户
		String fundAcc 	= etfMng.getFundAcc();
		String secAcc 	= etfMng.getSecAcc();
		// With both accounts empty, every order passes this filter.
		if (fundAcc.isEmpty() && secAcc.isEmpty())
			return true;
		
		// Matching is by substring, and an empty fundAcc is contained in any id, so when only
		// secAcc is set, only the security account decides.
		boolean flagFund	= c.getExtAccntId().contains(fundAcc);
		// When only fundAcc is set, the security account is not checked.
		if (secAcc.isEmpty())
			return flagFund;
		
		boolean flagSec		= c.getExtSecAccntId().contains(secAcc);
		if (flagFund && flagSec)
			return true;
		
		return false;
	}
	
	/**
	 * 输入框过滤账户
	 */
	@Override
	public boolean extend(CcsOrder c)
	{
		String text = searchText.getText().trim();
		// Leg mode "2" orders have their parent id cleared on the entity itself before matching,
		// so the search cannot match them through the parent id.
		if(c.getLegMode().getRaw().equals("2"))
		{
			c.setParentId("");
		}
		// An empty trimmed search text matches every order, since contains("") is true.
		if (c.getExtAccntId().contains(text) || c.getParentId().contains(text) || c.getExtSecAccntId().contains(text))
		{
			return true;
		}
		return false;
	}
	
	
	public class AutoTableCell<S, T> extends TableCell<CcsOrder, T>
	{
		CcsOrder 		orderExtra;
		
		private AutoTableCell()
		{
		}
		
		@Override
		protected void updateItem(T item, boolean empty)
		{
			super.updateItem(item, empty);
			
			if (getTableRow() != null) 
			{	
				// The text is read from the row's order rather than from the cell item. An empty
				// row clears the text and leaves the row style as it was.
				orderExtra	= CcsOrder.class.cast(getTableRow().getItem());
				if(orderExtra == null)
				{
					setText(null);
					return;
				}
				
				//定义行样式
				if(orderExtra.getErrCode() == 1 && orderExtra.getWthErrCode() == 1)
				{
					FxUtils.makePC(getTableRow(), "etfErrorStatus", false);
				}
				else
				{
					FxUtils.makePC(getTableRow(), "etfErrorStatus", true);
				}
				// Leg mode "2" rows show no parent id text.
				if(!orderExtra.getLegMode().getRaw().equals("2"))
				{
					setText(orderExtra.getParentId());
				}
				else
				{
					setText(null);
				}
			}
		}

	}

}
