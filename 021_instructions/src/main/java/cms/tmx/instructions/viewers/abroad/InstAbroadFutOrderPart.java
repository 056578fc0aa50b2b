/*
 * Sets up the direct-order variant of the abroad futures panel: XHKG market with its default
 * market node, model created as "4", and plain buy and sell labels. After the base setup it
 * detaches the limited price type combo from the model and narrows it to the "2" entry.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstAbroadFutOrderPart extends InstAbroadFutBasePart {

	@Inject
	public InstAbroadFutOrderPart() {
	}

	@Override
	public void initialize() {
		model.setMarketStr("XHKG");
		initMarket();
		model.create("4");
		setBuySymbol("买入");
		setSellSymbol("卖出");

		super.initialize();

		// 重新赋值价格类型
		cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
		MxNode node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		node.removeOthers("2");
		cmbPriceTypeLimited.setItems(node.getNodes());
		cmbPriceTypeLimited.setValue(node.getNode("2"));

		mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			setPrePrice();
		});
	}

	/*
	 * 默认市场选项
	 */
	private void initMarket() {
		// 默认港股
		MxNode node = MxNodeFactory.create("hk_market_code", "XHKG");
		model.setMarket(node.getNode("XHKG"));

	}

	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// A market price passes whatever the price is; otherwise a price of 0 shows the warning.
		if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
			return false;

		return true;
	}

	@Override
	protected Result doAction() throws MException {
		preModel.isUnfinishedAfterOrder();

		return super.doAction();
	}

}
