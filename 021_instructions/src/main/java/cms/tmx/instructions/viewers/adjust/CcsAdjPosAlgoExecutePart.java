/*
 * Basket rebalancing panel that places an order from an instruction other panels publish, with
 * panel type "4". init subscribes hSetCodeApp to INSTRUCTION_SET_ON_PANEL. The handler stores any
 * acceptable instruction and calls doFill. initialize sets initFinished and also calls doFill, so
 * whichever of the event or FXML setup comes last does the fill. doFill copies the instruction's
 * AdjustPosAdvice into the controls on the JavaFX thread. It then loads the component items and
 * runs the trial on exe. order sends the stored instruction through model.execute, and calculate
 * runs the trial again from the same advice.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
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
import java.util.List;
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

/**
 * 一篮子调仓(成交下单) 篮子列表界面由mList处理
 * 
 */
public class CcsAdjPosAlgoExecutePart extends CcsAdjPosAlgoPart {
	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoExecutePart.class);

	@Inject
	private CcsAdjPosAlgoInstructModel model;
	protected Instruction instruction;
	/**
	 * Stays false until the FXML fields are injected. Until then doFill does nothing, and
	 * initialize repeats the fill for an instruction that arrived earlier.
	 */
	protected AtomicBoolean initFinished = new AtomicBoolean(false);

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// The panel starts with no instruction, so doFill is a no-op until the event delivers one.
		instruction = null;
		/* 接受其他指令委托过来的下单请求 */
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		/* 解决初始化顺序问题 */
		initFinished.set(true);
		doFill();
	}

	@PreDestroy
	private void dispose() {
		// Pairs with the subscribe in init, so a destroyed panel no longer receives fill requests.
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	/**
	 * 处理指令回填到下单界面的事件
	 */
	protected MEventHandler hSetCodeApp = (event) -> {
		// The instruction comes from the event under the key "instruction". A rejected one leaves
		// the previously stored instruction in place.
		Instruction inst = event.get(Instruction.class, "instruction");
		if (!validOrderFill(inst)) {
			return;
		}
		instruction = inst;
		doFill();
	};

	@Inject
	private CcsAccountMap accMng;
	@Inject
	protected BasketMngModel basketModel;

	/**
	 * Accepts only a non-null instruction whose type raw code is "16" and whose order-step flag is
	 * set.
	 */
	private boolean validOrderFill(Instruction inst) {
		if (inst == null)
			return false;

		String type = inst.getType().getRaw();
		if (!"16".equals(type))
			return false;

		return inst.getIsOrderStep();
	}

	private void doFill() {
		if (!initFinished.get() || instruction == null)
			return;
		// All control updates go through Platform.runLater so they run on the JavaFX application
		// thread.
		Platform.runLater(() -> {
			AdjustPosAdvice advice = instruction.getAdjustPosAdvice();
			setAccnt(advice);

			// The account is set first, then type, basket and way, so the later selections apply
			// to the chosen account.
			cmbAdjType.getSelectionModel().select(advice.getAdjType());
			setBasket(instruction);
			cmbAdjWay.getSelectionModel().select(advice.getAdjWay());

			// The way's raw code picks the input to fill: "1" fills the basket count, "2" the
			// strategy money, and "7" the strategy percentage plus the buy/sell radio. Any other
			// code leaves these fields untouched.
			if ("1".equals(advice.getAdjWay().getRaw())) {
				txtCount.setText(String.valueOf(advice.getCountBsk()));
			} else if ("2".equals(advice.getAdjWay().getRaw())) {
				BigDecimal big = new BigDecimal(advice.getMoneyStg());
				txtMoney.setText(big.toString());
			} else if ("7".equals(advice.getAdjWay().getRaw())) {
				spnStgPct.getEditor().setText(StringUtils.toThousands((advice.getPctStg())));
				rdoBuy.setSelected(advice.isPtcStgBuy());
				// Sell is set to the inverse of buy, so exactly one direction is selected.
				rdoSell.setSelected(!advice.isPtcStgBuy());
			}

			getModel().setReference(instruction.getResource().getReference());
			getModel().setResource(instruction.getResource().getId());
			cbxAdjMoney.setSelected(advice.isControlMoney());
			txtAdjMoney.setText(String.valueOf(advice.getMoney()));
			cbxControlImpact.setSelected(advice.isControlImpact());
			txtControlPercent.setText(String.valueOf(advice.getPercent()));
			getModel().setInstAlgoParam(advice.getAlgoParam());
			btnParam.setText("篮子调仓算法");
			// Loading items and the trial run on the background executor. An MException is logged
			// and shown in an alert posted back to the FX thread.
			exe.execute(() -> {
				try {
					model.fillAdjItems(instruction);
					getModel().trial(advice);
				} catch (MException e) {
					logger.error(instruction.getId() + "回填成分股信息失败:", e);
					Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "回填成分股信息失败:" + e.getMessage()));
				}
			});
		});
	}

	/**
	 * Looks up the fund account by investor id and the two security accounts under the exchange
	 * codes "XSHG" and "XSHE", then passes all three to the capital model. The investor id is
	 * shown as the combo's prompt text.
	 */
	private void setAccnt(AdjustPosAdvice advice) {
		String investorId = advice.getInvestorId();
		CcsFundAccount accnt = accMng.getFundAcc(investorId);
		cmbCapital.setPromptText(investorId);
		SecAccount xshg = accMng.getSecAcc(advice.getSecIdXshg(), "XSHG");
		SecAccount xshe = accMng.getSecAcc(advice.getSecIdXshe(), "XSHE");
		getCapitalModel().selectedCapital(accnt, xshg, xshe);
	}

	private void setBasket(Instruction inst) {
		// Builds a basket carrying only the id and name from the advice. It becomes the only item
		// in cmbDestBasket and is selected, which fixes the target basket to the instruction's.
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
	@FXML
	protected void order() {
		// Checks for an empty adjust list instead of calling valid().
		List<BasketAlgoItem> list = getModel().getAdjustItems();
		if (list.isEmpty()) {
			alert.alert(Alert.AlertType.WARNING, "无可调仓品种");
			return;
		}
		if (entrustConfirm("4", "")) {
			String id;
			try {
				id = model.execute(instruction);
				// On success the parameters and the account prompt are cleared. The stored
				// instruction is kept.
				clearParam();
				btnParam.setText("请设置算法参数");
				cmbCapital.setPromptText("");
				showPart();
				alert.alert(Alert.AlertType.INFORMATION, "下单成功：" + id);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e, e);
			}
		}
	}

	@Override
	@FXML
	public void calculate() {
		// Requires a selected target basket. When impact control is ticked, it also requires a
		// percentage that is not 0.
		Basket bsk = cmbDestBasket.getSelectionModel().getSelectedItem();
		if (bsk == null) {
			alert.alert(Alert.AlertType.WARNING, "请选择目标篮子");
			return;
		}
		if (cbxControlImpact.isSelected() && getDouble(txtControlPercent.getText()) == 0) {
			alert.alert(Alert.AlertType.WARNING, "冲击控制不能为空或0");
			return;
		}

		// Clears the table, mList and the model's items before the trial refills them in the
		// background from the stored instruction's advice.
		tableBasket.getItems().clear();
		getMlist().clear();
		getModel().getItems().clear();
		exe.execute(() -> {
			try {
				AdjustPosAdvice advice = instruction.getAdjustPosAdvice();
				getModel().trial(advice);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@Override
	protected String getBtnOrderTxt() {
		return "调仓下单";
	}

	@Override
	protected AdjPosAlgoModel getModel() {
		return model;
	}

	@Override
	protected CcsAdjPosAlgoCapitalModel getCapitalModel() {
		return (CcsAdjPosAlgoCapitalModel) model.getCapitalModel();
	}

	@Override
	protected String getInstructionPanelType() {
		return "4";
	}

	@Override
	protected void showPart() {
		uiService.showPart(MxConf.ADJUST_QUERY_PART);
	}

}
