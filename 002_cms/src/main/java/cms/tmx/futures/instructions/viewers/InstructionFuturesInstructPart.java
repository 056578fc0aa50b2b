/*
 * Drives the futures instruction entry panel. The model is created as type "1", the confirm step
 * is labelled as an instruction, and the preset price is refreshed on every market item change.
 * Buy and sell clicks store their order type before the base handler runs. getSymbol then uses
 * that type for the button label and for the limited price strategy placed in the confirmation
 * dialog. Submission goes through the model's advice submit, after optionally opening the
 * instruction query part.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.inject.Inject;

public class InstructionFuturesInstructPart extends InstructionFuturesBasePart {

	@Inject
	public InstructionFuturesInstructPart() {
	}
	
	/**
	 * Shared across confirmations and overwritten on each getSymbol call before it is given to the
	 * dialog.
	 */
	MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED,"5");

	@Override
	@FXML
	public void initialize() {
		model.create("1");			//INS_TYPE_ORDER;

		setConfirmSymbol("指令");
		super.initialize();

		// Added after the base setup so each market item change reruns setPrePrice.
		mktItem.changedProperty().addListener((InvalidationListener) ob->setPrePrice());
	}

	@Override
	protected ObservableList<Boolean> doAction() throws Exception, MException
	{
		if(preModel.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CMS_TMX_FUTURE_INSTRUCTIONS_PART_INSTRUCT_QUERY);

		return model.submitAdvice(orderType);
	}

	@Override
	protected boolean  priceValid()
	{
		String tip3 = "未输入价格";
		// Passes for non-limit or unlimited prices or a positive price; for example, a limit order
		// at 0 without the unlimited flag is stopped with a warning.
		if(!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, AlertType.WARNING, tip3))
			return false;
		// Checked even if the first test passed, so a bid/ask price must still be above zero.
		if(model.isBidAskPrice())
			if(!alert.check(model.getPrice()>0, AlertType.WARNING, tip3))
				return false;
		return true;
	}

	@FXML
	@Override
	protected void orderBuy()
	{
		// Stored first so getSymbol can tell a plain buy apart from the open and close variants.
		setOrderType("order_buy");
		super.orderBuy();
	}

	@FXML
	@Override
	protected void orderSell()
	{
		setOrderType("order_sell");
		super.orderSell();
	}
	
	@Override
	protected void getSymbol(FuturesEntrustConfirmDialog obj, String type) {
		String ocFlag = null;
		// Only order_buy and order_sell append this suffix, taken from the first order line's
		// offset flag.
		if("79".equals(obj.getList().get(0).getOffsetFlag().getRaw())) ocFlag="开";
		else if("67".equals(obj.getList().get(0).getOffsetFlag().getRaw()) || "84".equals(obj.getList().get(0).getOffsetFlag().getRaw())) ocFlag="平";
		switch (type) {
		case "order_buy":
			setBuySymbol("指令买" + ocFlag);
			break;
		case "order_sell":
			setSellSymbol("指令卖" + ocFlag);
			break;
		case "order_open_buy":
			setBuySymbol("指令买开");
			break;
		case "order_open_sell":
			setSellSymbol("指令卖开");
			break;
		case "order_close_sell":
			setSellSymbol("指令卖平");
			break;
		case "order_close_buy":
			setBuySymbol("指令买平");
			break;
		default:
			break;
		}
		
		// limited price strategy "5" resolves to "1" for buys and "4" for sells
		if("5".equals(model.getPriceTypeLimitedStg().getRaw())) {
			switch (type) {
			case "order_open_buy":
				node.setRaw("1");
				break;
			case "order_open_sell":
				node.setRaw("4");
				break;
			case "order_close_sell":
				node.setRaw("4");
				break;
			case "order_close_buy":
				node.setRaw("1");
				break;
			case "order_buy":
				node.setRaw("1");
				break;
			case "order_sell":
				node.setRaw("4");
				break;
			default:
				break;
			}
			obj.setPriceTypeLimitedStg(node);
		}
	}
}
