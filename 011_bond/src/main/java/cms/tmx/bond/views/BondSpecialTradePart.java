/*
 * Specialised bond trading panel that reuses the plain bond panel's layout file but keeps its own
 * BondSpecialTradeModel. createModel stores that model, and getModel and getBondModel return it,
 * so the inherited logic works on this model. It hides the account filter. After a valid security
 * is chosen it has the model pick a securities account. Switching between buy and sell relabels
 * the order button and, on sell, selects all securities accounts.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.BondSpecialTradeModel;
import cms.tmx.bond.models.BondTradeModel;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.models.CcsTradeModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.fxml.FXML;

public class BondSpecialTradePart extends BondTradePart {
	
	private BondSpecialTradeModel model;

	public BondSpecialTradePart() {
		// Shares the parent's FXML file, so every injected control of BondTradePart exists here
		// too.
		path = "BondTradePart.fxml";
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		cmbAccFilter.setVisible(false);
	}
	
	@Override
	protected void onSecurityChange(String newText) {
		super.onSecurityChange(newText);
		// Runs after the parent has already set the unit, and adds the securities-account
		// selection for a valid security.
		if (model.isValidRef()) {
			if (mktItem.getRefItem().getMarket().equals("XSHG")) {
				lbUnit.setText("手");
				ctrlCount.setUnit(1);
			} else {
				lbUnit.setText("张");
				ctrlCount.setUnit(10);
			}
			model.selectSecAcc();
		}
	}
	
	protected void onBSChange(Boolean old, Boolean now) {
        // Deferred to the FX thread because it changes controls and the layout.
        Platform.runLater(() -> {
            Date time = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            logger.info(df.format(time) + "开始买卖切换");
            if (now) {
                btnOrder.setText("买入");
                lbCan.setText("可买");
                CssUtils.addStyleClass(btnOrder, "btnRed");
                logger.info("执行买");
            } else {
                btnOrder.setText("卖出");
                lbCan.setText("可卖");
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                logger.info("执行卖");
                // On sell, all securities accounts are selected through the account model.
                model.getAccDisModel().selectAllSecAcc();
            }
            logger.info("最终结果显示" + btnOrder.getText());
            ctTradePanel.layout();
        });
	}
	
	@Override
	public CcsTradeModel createModel() {
		model = of.create(BondSpecialTradeModel.class);
		return model;
	}
    
	@Override
	public ITradeModel getModel() {
		return model;
	}

	/**
	 * Needed because the parent's own model field is never set when createModel is overridden; the
	 * parent's initialize and onSecurityChange reach the model only through this method.
	 */
	@Override
	protected BondTradeModel getBondModel() {
		return model;
	}
	
}
