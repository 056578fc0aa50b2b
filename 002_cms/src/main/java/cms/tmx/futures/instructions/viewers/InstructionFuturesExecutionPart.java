/*
 * Runs the execution panel for futures instructions on the passive base part, with the model
 * created as type "4" and plain buy and sell labels. Prices arrive by two paths. setPrice takes a
 * price pushed in from outside, while setPrePrice fills in the bid/ask price once and then uses
 * priceSettle to keep later refreshes from overwriting it. The price spinner is bound so that it
 * is enabled only while an editable limit price applies. Executing runs the instruction through
 * the model before the base action.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionFuturesExecutionPart extends InstructionFuturesPassivePart {
	
	private MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED,"5");
	
	@Inject
	public InstructionFuturesExecutionPart() {
	}

	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL,hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		model.create("4");			//INS_TYPE_EXECUTION;
		setBuySymbol("买入");
		setSellSymbol("卖出");
		super.setExecution(true);
		super.initialize();
	}
	
	@PreDestroy
	public void destroy(){
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}
	
	@Override
	protected void getSymbol(FuturesEntrustConfirmDialog obj, String type) {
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

	@Override
	protected boolean validOrderFill()
	{
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		// Matches instructions of type "64" that are order steps, the reverse of the approval
		// part's check.
		if("64".equals(eventInstr.getType().getRaw()) && eventInstr.getIsOrderStep())
			return true;
		else
			return false;
	}

	@Override
	protected boolean priceValid()
	{
		String tip3 = "未输入价格";
		// Unlike the advice panel, there is no exemption for non-limit prices: any price of zero
		// or less fails.
		if(!alert.check(model.getPrice() > 0, AlertType.WARNING, tip3))
			return false;
		return true;
	}

	@Override
	public void setPrice(double price)
	{
		// Ignores the call unless a limit price is in use, the price is not specified, and the
		// incoming price is positive; a pushed price of 0 leaves the field unchanged.
		if(model.isLimitPrice() && !model.isSpecify() && price > 0)
		{
			model.setPrice(price);
			priceSpn.getValueFactory().setValue(price);
			priceSpn.getEditor().requestFocus();
			priceSpn.getEditor().selectAll();
		}
	}

	@Override
	protected void setPrePrice()
	{
		// Once priceSettle is true, later market updates leave the price alone.
		if(model.isBidAskPrice()
				&& !priceSettle)
		{
			model.setBidAskPrice();
			double price = model.getPrice();
			if(model.isValidRef())
			{
				int scale = getValidRef().getScale();
				if(scale == 0)
				{
					// With scale 0 the text is written as an integer, so 3512.0 shows as "3512".
					priceSpn.getEditor().setText(String.valueOf((int)price));
					model.setPrice(price);
				}
				else
				{
					model.setPrice(price);
					priceSpn.getValueFactory().setValue(price);
				}
			}
			// The price settles only when it is positive, so a zero bid/ask is retried on later
			// calls.
			if(model.getPrice() > 0)
				priceSettle=true;
		}
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException, Exception
	{
		model.execute(instruction);

		if(preModel.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CMS_TMX_FUTURE_PART_UNORDER);

		return super.doAction();
	}

	@Override
	protected void priceDisableBind()
	{
		priceSpn.disableProperty()
			.bind(Bindings.createBooleanBinding(
					() -> !model.isLimitPrice() || model.isSpecify() || model.getAccDis().isActive(),
					model.priceStgProperty(),
					model.priceTypeLimitedStgProperty(),
					model.getAccDis().activeProperty()
					)
				);
	}
}
