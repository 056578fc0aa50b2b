/*
 * Adapts the shared trade panel for stock orders. createModel builds a StockTradeModel and keeps
 * it, so getModel returns that same instance. initialize adds two-decimal prices and limit labels
 * that follow market data.
 */
package cms.tmx.stock.views;

import cms.tmx.stock.models.StockTradeModel;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsTradePart;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class StockTradePart extends CcsTradePart{

	@FXML
	private VBox ccsTradePart;

	@FXML
	private VBox stockTradePart;
	
	private StockTradeModel model;

	@Inject
	public StockTradePart() {

	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();

		ctrlPrice.setScale(2);
		// Each limit label shows only while mktItem is not clear, and is re-evaluated on every
		// change of mktItem.
		lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));
		lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));
	}

	protected void setPriceUnit() {
		lbUnit.setText("股");
	}
	
	@Override
	public StockTradeModel getModel() {
		return model;
	}
	
	@Override
	public CcsTradeModel createModel() {
		model =  of.create(StockTradeModel.class);
		return model;
	}

	/** 用户初始化数据 */
	@Override
	public void initUserPre() {
		// preModel's type is set before super.initUserPre runs, so that call already sees it.
		preModel.setType("1" , "200001");
		super.initUserPre();
	}
}
