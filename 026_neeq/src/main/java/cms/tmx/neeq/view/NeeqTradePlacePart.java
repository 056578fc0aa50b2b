/*
 * Sets up the trade panel in mode "4" for plain orders. After the base setup, it detaches the
 * limited price type box from the model and restricts it to the single option "2". The price check
 * accepts a market price or any positive price, and submission is left to the base doAction.
 */
package cms.tmx.neeq.view;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * <h1> 下单使用 </h1>
 */
public class NeeqTradePlacePart extends NeeqTradeBasePart {

	@Inject
	public NeeqTradePlacePart() {
	}

	/**
	 * <h1> 初始化 </h1>
	 */
	@Override
	public void initialize() {
		this.neeqModel.create("4");
		this.setBuySymbol("买入");
		this.setSellSymbol("卖出");
		super.initialize();

		// 限价类型只保留 "2"
		this.cmbPriceTypeLimited.valueProperty().unbindBidirectional(this.neeqModel.priceTypeLimitedStgProperty());
		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		// Only option "2" is left in the list, and it is then selected.
		node.removeOthers("2");
		this.cmbPriceTypeLimited.setItems(node.getNodes());
		this.cmbPriceTypeLimited.setValue(node.getNode("2"));
		this.mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			setPrePrice();
		});
	}

	/**
	 * <h1> 价格验证 </h1>
	 */
	@Override
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		// A market price passes whatever price is entered. Any other price type needs a price
		// above 0.
		if (!this.alert.check(this.neeqModel.isMktPrice() || this.neeqModel.getPrice() > 0., Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	/**
	 * <h1> 执行 </h1>
	 * @throws MException 
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#doAction()
	 */
	@Override
	protected Result doAction() throws MException {
		return super.doAction();
	}
	
}
