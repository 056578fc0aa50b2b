/*
 * Shows an existing algorithm order in the shared margin algorithm form and locks the form so it
 * cannot be edited. The caller sets the order with setOrder and then calls setValue. setValue
 * reads every field through getOrder(), so calling it with no order set throws a
 * NullPointerException. setEdit hides the engine, algorithm, description and order button and
 * disables each input. FXML initialization runs the inherited control setup and then getRefItems.
 */
package cms.tmx.margin.view;

import cms.tmx.entity.trade.Algorithm;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.utils.QueryUtils;

import cmx.tmx.data.IMarketDataMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;

import javafx.fxml.FXML;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginAlgoNodePart extends MarginAlgoNode{
	//传入委托修改后的订单
	private AlgoBaseOrder order;
	
	@Inject
	private IMarketDataMng mktMng;
	
	/**
	 * @param engine 算法引擎
	 */
	@Override
	public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
		// The isBuy flag is ignored. The call goes to the inherited single-argument lookup for the
		// engine.
		return super.getAlgos(engine);
	}
	
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if(url == null) {
			// If the parent gives no location, the shared MarginAlgoNode.fxml is resolved relative
			// to the class of the inherited load field.
			url = load.getClass().getResource("MarginAlgoNode.fxml");
		}
		return url;
	}
	
	@FXML
	public void initialize() {
		super.initControl();
		getRefItems();
	}

	public void setEdit(){
		cmbEngine.setVisible(false);
		cmbAlgo.setVisible(false);
		lbAlgoDesc.setVisible(false);
		txtCode.setDisable(true);
		cmbBuy.setDisable(true);
		cmbSell.setDisable(true);
		spnQty.setDisable(true);
		txtPercent.setDisable(true);
		spnMaxPriceDiff.setDisable(true);
		spnSlippage.setDisable(true);
		txtRollInterval.setDisable(true);
		txtStartHour.setDisable(true);
		txtStartMinute.setDisable(true);
		btnOrder.setVisible(false);
	}

	public void setValue() {
		String unit = QueryUtils.getUnit(getOrder().getSecType(), getOrder().getMarket());
		txtCode.setText(getOrder().getSecurity());
		// Creates fresh buy and sell nodes on each call, so nothing from an earlier order stays in
		// them.
		nodeSell = MxNodeFactory.create("margin_type", "POS_SELL");
		nodeBuy = MxNodeFactory.create("margin_type", "CASH_BUY");
		lbUnit.setText(unit);
		// Whichever side the order is on takes the order's trade type directly. The opposite combo
		// shows the new node with its raw value set from the order's other type. Any side string
		// other than SIDE_BUY is handled as a sell.
		if("SIDE_BUY".equals(getOrder().getSideStr())) {
			cmbBuy.setItems(nodeBuy.getNodes());
			cmbSell.setItems(nodeSell.getNodes());
			cmbBuy.setValue(getOrder().getTradeType());
			nodeSell.setRaw(getOrder().getOtherType());
			cmbSell.setValue(nodeSell);
		}else{
			cmbBuy.setItems(nodeBuy.getNodes());
			cmbSell.setItems(nodeSell.getNodes());
			cmbSell.setValue(getOrder().getTradeType());
			nodeBuy.setRaw(getOrder().getOtherType());
			cmbBuy.setValue(nodeBuy);
		}

		spnQty.getEditor().setText(new StringBuilder().append(getOrder().getQty()).toString());
		// The ratio is stored as a fraction and shown as a whole percent, with the remainder cut
		// off. For example, 0.155 becomes 15.5 and then 15.
		txtPercent.setText(String.valueOf(BigDecimal.valueOf(getOrder().getMktRatio()).movePointRight(2).intValue()));
		spnMaxPriceDiff.getEditor().setText(new StringBuilder().append(getOrder().getMaxCost()).toString());
		spnSlippage.getEditor().setText(new StringBuilder().append(getOrder().getSlippage()).toString());
		txtRollInterval.setText(new StringBuilder().append(getOrder().getRollInterval()).toString());
		// The start time must have at least four characters in HHmm form. For example, "0930"
		// gives hour "09" and minute "30". A shorter string throws an exception.
		txtStartHour.setText(getOrder().getStartTime().substring(0, 2));
		txtStartMinute.setText(getOrder().getStartTime().substring(2, 4));
		btnOrder.setText("关闭");
	}

	public AlgoBaseOrder getOrder() {
		return order;
	}

	public void setOrder(AlgoBaseOrder order) {
		this.order = order;
	}	
}
