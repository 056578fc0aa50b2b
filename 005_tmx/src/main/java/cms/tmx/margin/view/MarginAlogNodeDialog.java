/*
 * Read-only dialog form that displays an algorithm order's parameters. The order can arrive either
 * before or after the FXML controls exist. setAlgoBaseOrder fills the form right away only if the
 * controls are injected, and otherwise the PostConstruct init fills it from the stored order. init
 * always disables the inputs afterwards. order() does nothing, so the order button cannot submit
 * from this dialog.
 */
package cms.tmx.margin.view;

import cms.tmx.entity.trade.Algorithm;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;

import java.net.URL;
import java.util.List;

import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 只读展示算法订单参数的对话框
 */
@Creatable
public class MarginAlogNodeDialog extends MarginAlgoNode {
	/**
	 * Holds the order passed to setAlgoBaseOrder until init can apply it.
	 */
	private AlgoBaseOrder order;

	/**
	 * @param engine 算法引擎
	 */
	@Override
	public List<Algorithm> getAlgos(String engine,Boolean isBuy) {
		// The isBuy flag is ignored, and the lookup uses only the engine.
		return super.getAlgos(engine);
	}
	
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if(url == null) {
			url = load.getClass().getResource("MarginAlgoNode.fxml");
		}
		return url;
	}

	@FXML @Override
	public void order() {

	}

	@Override
	@PostConstruct
	public void init() {
		// Fills the form only if setAlgoBaseOrder ran before construction finished. The controls
		// are disabled either way.
		if (order != null) {
			setValue(order);
		}
		setEdit();
	}

	/**
	 * Unlike the editable form, this leaves the order button visible. It does nothing here because
	 * order() is empty.
	 */
	private void setEdit(){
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
	}

	private void setValue(AlgoBaseOrder o) {
		txtCode.setText(o.getSecurity());
		// An empty side string shows the inherited buy node and clears the sell node. Any other
		// side does the reverse. The order's trade types are not applied.
		if("".equals(o.getSide())) {
			cmbBuy.setItems(nodeBuy.getNodes());
			cmbSell.setItems(nodeSell.getNodes());
			cmbBuy.setValue(nodeBuy);
			nodeSell.clear();
			cmbSell.setValue(nodeSell);
		}else{
			cmbBuy.setItems(nodeBuy.getNodes());
			cmbSell.setItems(nodeSell.getNodes());
			cmbSell.setValue(nodeSell);
			nodeBuy.clear();
			cmbBuy.setValue(nodeBuy);
		}

		spnQty.getEditor().setText(new StringBuilder().append(o.getQty()).toString());
		// Shows the raw market ratio without converting it to a percent.
		txtPercent.setText(new StringBuilder().append(o.getMktRatio()).toString());
		spnMaxPriceDiff.getEditor().setText(new StringBuilder().append(o.getMaxCost()).toString());
		spnSlippage.getEditor().setText(new StringBuilder().append(o.getSlippage()).toString());
		txtRollInterval.setText(new StringBuilder().append(o.getRollInterval()).toString());
		// The entrust time must have at least four characters. For example, "1030" shows hour "10"
		// and minute "30".
		txtStartHour.setText(o.getEntrustTime().substring(0, 2));
		txtStartMinute.setText(o.getEntrustTime().substring(2, 4));
		btnOrder.setText("关闭");
	}

	public void setAlgoBaseOrder(AlgoBaseOrder o) {
		order = o;
		// The txtCode check stops this from filling the form before FXML injection; init applies
		// the stored order later instead.
		if (o != null && txtCode != null) {
			setValue(o);
		}
	}
}
