/*
 * Trade panel for funds, built on the CCS trade part with a FundTradeModel. It shows quantities in
 * "份" units. The up- and down-limit labels are visible only while the market item is not clear,
 * and they update whenever its changed property fires. Preferences are typed "2"/"200002" before
 * the parent loads them.
 */
package cms.tmx.fund.views;

import cms.tmx.fund.models.FundTradeModel;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsTradePart;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

import javax.inject.Inject;

public class FundTradePart extends CcsTradePart {

	private FundTradeModel model;

	@Inject
	public FundTradePart() {
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();

		lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));
		lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));

	}

	protected void setPriceUnit() {
		lbUnit.setText("份");
	}


	@Override
	public FundTradeModel getModel() {
		return model;
	}

	/**
	 * Keeps the created model so that getModel returns the same instance. Before this call
	 * getModel returns null.
	 */
	@Override
	public CcsTradeModel createModel() {
		model = of.create(FundTradeModel.class);
		return model;
	}

	@Override
	public void initUserPre() {
		preModel.setType("2", "200002");
		super.initUserPre();
	}

}
