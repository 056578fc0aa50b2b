/*
 * Drives an order-entry panel where the user enters prices directly. It creates the model with "0"
 * before the base initialization and sets the buy and sell labels. It then replaces the
 * limited-price choices with the single node "2". Market item changes refresh the pre-price, and
 * each order can open the unfinished-instruction list.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 期货主动下单界面
 *
 */
public class InstructionFuturesPlacePart extends InstructionFuturesBasePart
{

	@Inject
	public InstructionFuturesPlacePart()
	{

	}

	@Override
	public void initialize()
	{
		this.model.create("0");

		super.setBuySymbol("买入");
		super.setSellSymbol("卖出");

		super.initialize();

		// Unbound first so that the model property cannot overwrite the single fixed choice set
		// below.
		this.cmbPriceTypeLimited.valueProperty().unbindBidirectional(this.model.priceTypeLimitedStgProperty());

		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		node.removeOthers("2");

		this.cmbPriceTypeLimited.setItems(node.getNodes());
		this.cmbPriceTypeLimited.setValue(node.getNode("2"));

		mktItem.changedProperty().addListener((InvalidationListener) ob -> this.setPrePrice());
	}

	@Override @FXML
	protected void orderBuy()
	{
		setOrderType( "order_buy" );
		super.orderBuy();
	}

	@Override @FXML
	protected void orderSell()
	{
		setOrderType( "order_sell" );
		super.orderSell();
	}

	@Override
	protected boolean priceValid()
	{
		String tip3 = "未输入价格";
		// Any price of zero or less is rejected with a warning.
		if(!alert.check(this.model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	@Override
	protected ObservableList<Boolean> doAction() throws Exception, MException {
		if(preModel.isUnfinishedAfterOrder())	{
			//显示未完成指令列表
			this.uiService.showPart(MxConf.CMS_TMX_FUTURE_PART_UNORDER);
		}
		return super.doAction();
	}

}
