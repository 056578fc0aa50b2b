/*
 * Runs the approval panel for futures instructions on top of the passive base part. The model is
 * created as type "3", and both order buttons get the same approval label. The price and count
 * spinners are simply disabled rather than bound, so the approver cannot change either value.
 * While the part exists it listens for instructions placed on the panel. Approval submits the
 * current instruction and order type through the model, after optionally opening the instruction
 * query part.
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionFuturesApprovePart extends InstructionFuturesPassivePart {
	
	private MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED,"5");
	
	@Inject
	public InstructionFuturesApprovePart() {
	}

	
	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Pairs with the unsubscribe in destroy, which must pass the same hSetCode handler so that
		// the matching subscription is removed.
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL,hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		model.create("3");	//INS_TYPE_APPROVE;
		setBuySymbol("审批通过");
		setSellSymbol("审批通过");
		setConfirmSymbol("审批");
		super.setApprove(true);
		super.initialize();
	}
	
	@PreDestroy
	public void destroy() {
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
		// True only for an instruction whose type raw value is "64" and that is not an order step;
		// the execution part accepts the order-step case instead.
		if("64".equals(eventInstr.getType().getRaw()) && !eventInstr.getIsOrderStep())
			return true;
		else
			return false;
	}

	@Override
	protected boolean priceValid() {
		// Approval never blocks on price, because the price spinner cannot be edited here.
		return true;
	}

	@Override
	protected void priceDisableBind() {
		priceSpn.setDisable(true);
	}

	@Override
	protected void countDisableBind() {
		countSpn.setDisable(true);
	}

	@Override
	protected void priceVisibleBind()
	{
		// The editor is visible only while the model reports a specified price, and it is
		// recomputed whenever either strategy property changes.
		priceSpn.getEditor().visibleProperty()
			.bind(Bindings.createBooleanBinding(
					() -> model.isSpecify(),
					model.priceTypeLimitedStgProperty(),
					model.priceStgProperty()
					)
				);
	}

	@Override
	protected ObservableList<Boolean> doAction() throws Exception, MException
	{
		if(preModel.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CMS_TMX_FUTURE_INSTRUCTIONS_PART_INSTRUCT_QUERY);

		return model.submitApprove(instruction, orderType);
	}
}
