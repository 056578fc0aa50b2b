/*
 * Approval variant of the adjustment part: it receives an instruction through the event service,
 * fills the form from that instruction's advice, reruns the trial and approves the instruction on
 * order. The fill needs both the FXML controls and an instruction, which can arrive in either
 * order, so both paths call doFill and doFill returns early until both are present. Form updates
 * run on the FX thread, trials run on the executor, and trial failures come back to the FX thread
 * as error alerts. The subscription is made in init and removed in dispose.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoInstructModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAdjPosAlgoApprovePart extends CcsAdjPosAlgoPart {

	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoApprovePart.class);
	@Inject private CcsAdjPosAlgoInstructModel model;
	
	protected Instruction instruction;

	/**
	 * Set once initialize finishes, so the event handler does not fill controls that do not exist
	 * yet.
	 */
	protected AtomicBoolean initFinished = new AtomicBoolean(false);

	@PostConstruct
	@Override
	public void init() { 
		super.init(); 
		instruction = null;
		// Subscribed after the base init and removed again in dispose.
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@FXML
	@Override
	public void initialize() {
		super.initialize();
		initFinished.set(true);
		doFill();
	}

	@PreDestroy
	private void dispose() { es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp); }

	/**
	 * Ignores instructions rejected by validOrderFill and keeps the last accepted one for order
	 * and calculate.
	 */
	protected MEventHandler hSetCodeApp = event -> {
		Instruction inst = event.get(Instruction.class, "instruction");
		if (!validOrderFill(inst))	{ return; }
		this.instruction = inst;
		doFill();
	};

	@Inject private CcsAccountMap accMng;
	@Inject protected BasketMngModel basketModel;

	// Accepts only type "16" instructions that are not order steps.
	private boolean validOrderFill(Instruction inst) {
		
		if (inst == null) { return false; }	
		String type = inst.getType().getRaw();
		if (!"16".equals(type)) {
			return false;
		}
		if (inst.getIsOrderStep()) { return false; }
		return true;
		
	}

	private void doFill() {
		if (!initFinished.get() || instruction == null) { return; }
		// Control updates are posted with Platform.runLater so they run on the FX thread whichever
		// path called doFill.
		Platform.runLater(() -> {
		
			AdjustPosAdvice advice = instruction.getAdjustPosAdvice();
			setAccnt(advice);
			cmbAdjType.getSelectionModel().select(advice.getAdjType());
			setBasket(instruction);
			cmbAdjWay.getSelectionModel().select(advice.getAdjWay());

			// Way 1 fills a basket count, 2 an amount, and 7 a percentage plus buy or sell; any
			// other way leaves these fields untouched.
			if ("1".equals(advice.getAdjWay().getRaw())) {
				txtCount.setText(String.valueOf(advice.getCountBsk()));
			} else if ("2".equals(advice.getAdjWay().getRaw())) {
				BigDecimal big = new BigDecimal(advice.getMoneyStg());
				txtMoney.setText(big.toString());
			} else if ("7".equals(advice.getAdjWay().getRaw())) {
				spnStgPct.getEditor().setText(StringUtils.toThousands(advice.getPctStg()));
				rdoBuy.setSelected(advice.isPtcStgBuy());
				rdoSell.setSelected(!advice.isPtcStgBuy());
			}

			cbxAdjMoney.setSelected(advice.isControlMoney());
			txtAdjMoney.setText(String.valueOf(advice.getMoney()));

			cbxControlImpact.setSelected(advice.isControlImpact());
			txtControlPercent.setText(String.valueOf(advice.getPercent()));

			// The advice's algorithm parameters go onto the model, and the parameter button is
			// relabelled from its prompt text.
			getModel().setAlgoParam(advice.getAlgoParam());
			btnParam.setText("篮子调仓算法");
			// The trial runs on the executor, off the FX thread; errors are logged and shown back
			// on the FX thread.
			exe.execute(() -> {
				try {
					getModel().trial(advice);
				} catch(MException e) {
					logger.error(e, e);
					Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				}
			});
		});

	}

	private void setAccnt(AdjustPosAdvice advice) {
		String investorId = advice.getInvestorId();
		// Securities accounts are looked up per exchange, XSHG and XSHE, and passed with the fund
		// account to the capital model; the investor id becomes the capital combo's prompt.
		CcsFundAccount accnt = accMng.getFundAcc(investorId);
		cmbCapital.setPromptText(investorId);
		SecAccount xshg = accMng.getSecAcc(advice.getSecIdXshg(), "XSHG");
		SecAccount xshe = accMng.getSecAcc(advice.getSecIdXshe(), "XSHE");
		getCapitalModel().selectedCapital(accnt, xshg, xshe);
	}

	private void setBasket(Instruction inst) {
		// The basket carries only the id and name from the advice and is the single item in the
		// target combo.
		Basket basket = new Basket();
		basket.setId(inst.getAdjustPosAdvice().getBasketId());
		basket.setName(inst.getAdjustPosAdvice().getBasketName());
		getModel().setBasket(basket);
		ObservableList<Basket> list = FxUtils.newList();
		list.add(basket);
		cmbDestBasket.setItems(list);
		cmbDestBasket.getSelectionModel().select(basket);
	}

	@Override
	@FXML protected void order() {
		// On success the parameters are cleared, the button label and capital prompt are reset,
		// and the query part is shown.
		if (entrustConfirm("3", "指令审批")) {
			try {
				model.approve(instruction);
				clearParam();
				btnParam.setText("请设置算法参数");
				cmbCapital.setPromptText("");
				showPart();
				this.alert.alert(Alert.AlertType.INFORMATION, "指令审批成功！");
			} catch (MException e) {
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e);
			}
		}
	}

	@Override
	@FXML
	public void calculate() {
		
		Basket bsk = cmbDestBasket.getSelectionModel().getSelectedItem();
		if (bsk == null)	{ this.alert.alert(Alert.AlertType.WARNING, "请选择目标篮子"); return; }
		// When impact control is ticked, the percentage must be non-zero.
		if (cbxControlImpact.isSelected() && getDouble(txtControlPercent.getText()) == 0.0) { this.alert.alert(Alert.AlertType.WARNING, "冲击控制不能为空或0"); return; }
		
		// The table, list and model items are cleared on the FX thread before the trial starts on
		// the executor.
		tableBasket.getItems().clear();

		getMlist().clear();
		getModel().getItems().clear();
		exe.execute(() -> {
			try {
				// The trial reuses the advice stored on the last accepted instruction.
				AdjustPosAdvice advice = instruction.getAdjustPosAdvice();
				getModel().trial(advice);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});

	}

	@Override protected AdjPosAlgoModel getModel() { return model; }
	@Override protected CcsAdjPosAlgoCapitalModel getCapitalModel() { return  (CcsAdjPosAlgoCapitalModel) model.getCapitalModel();	}
	/**
	 * Panel type 3 matches the code passed to entrustConfirm in order.
	 */
	@Override protected String getInstructionPanelType() { return "3"; }
	@Override protected String getBtnOrderTxt() { return "审批通过"; }
	@Override protected void showPart() { uiService.showPart(MxConf.ADJUST_INSTRUCTION_QUERY_PART); } 

}
