/*
 * Trading panel for subscribing to convertible bonds, built on the general trade part. It limits
 * the security list to subscription-type bonds. When a valid security is chosen, it sets the
 * quantity unit by market, loads the bond's per-order quantity limit and fixes the price at the
 * bond's subscription price. Before an order is placed, each valid account's count is compared
 * with that limit, and the user is asked to confirm when any count exceeds it.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.ConvertibleBondTradeModel;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsTradePart;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;

import javax.inject.Inject;

public class ConvertibleBondTradePart extends CcsTradePart {
	public static final int SECURITY_TYPE = 1;

	private ConvertibleBondTradeModel model;

    @Inject
	private IRefDataMng refMng;

    @FXML
	private Label lbErrorMsg;

    @Inject
	public ConvertibleBondTradePart() {
	}

	/**
	 * Per-order quantity limit of the selected bond; it stays 0.0 until a bond is loaded, so
	 * before that any positive count triggers the confirmation prompt.
	 */
	private double qtyUpperLimit = 0.0;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		lbUpLimit.setVisible(false);
		lbDownLimit.setVisible(false);
		// The unit step starts at 1; onSecurityChange switches it to 10 for markets other than
		// XSHG.
		ctrlCount.setUnit(1);
	}

	@Override
	@FXML
	public void order() {

		boolean confirm = false;

		// One account above the limit is enough for a single prompt; e.g. a limit of 1000 with
		// counts 500 and 1200 triggers it.
		for (CcsAccountDistribution acc : ccsModel.getAccDisModel().getValidSecAcc()) {
			if (acc.getCount() > qtyUpperLimit) {
				confirm = true;
				break;
			}
		}

		// Declining the prompt drops the order, so super.order() runs only when no count exceeds
		// the limit or the user confirms.
		if (confirm
				&& !alert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("超过单笔委托上限").append(qtyUpperLimit).append(", 是否继续申购？").toString())) {
			return;
		}
		super.order();
	}

	@Override
	protected Collection<RefItem> getRefItems() {
		Collection<RefItem> list = new ArrayList<>();
		Collection<RefItem> addList = refMng.getItems(new String[]{"OIS"});
		for (RefItem item : addList) {
			ConvertibleBond bond = (ConvertibleBond) item;
			// Only bonds whose sub-type matches the subscription sub-type reach the security list.
			if (bond.getSubType().equals("可转债申购")) {
				list.add((ConvertibleBond) item);
			}
		}
		return list;
	}

	@Override
	protected void onSecurityChange(String newText) {
        // Deferred to the FX thread, and the parent handler runs first so the model's reference
        // data is updated before isValidRef is checked.
        Platform.runLater(() -> {
            ConvertibleBondTradePart.super.onSecurityChange(newText);
            if (model.isValidRef()) {
                if (mktItem.getRefItem().getMarket().equals("XSHG")) {
                    lbUnit.setText("手");
                    ctrlCount.setUnit(1);
                } else {
                    lbUnit.setText("张");
                    ctrlCount.setUnit(10);
                }
                RefItem item = refMng.getItem("OIS", model.getMI().getRefItem().getMarket(),
                        model.getSecurity());
                if (item != null && item instanceof ConvertibleBond) {
                    ConvertibleBond bond = ConvertibleBond.class.cast(item);
                    qtyUpperLimit = bond.getQtyUpperLimit();
                    model.setPrice(bond.getSubPrice());
                }
            }
        });
	}

	protected void setPriceUnit() {
		lbUnit.setText("");
	}

	@Override
	public CcsTradeModel createModel() {
		model = of.create(ConvertibleBondTradeModel.class);
		return model;
	}

	public ITradeModel getModel() {
		return model;
	}

}
