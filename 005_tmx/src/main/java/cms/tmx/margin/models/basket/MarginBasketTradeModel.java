/*
 * Runs the instruction basket trade for margin accounts. Account choice and distribution come from
 * the margin models, basket lines are matched to credit holdings, and the basket is submitted
 * through the margin batch entrust with the market indicator loaded at init. init must run first,
 * because it sets the indicator that submitBasket reads and starts the credit position query that
 * subscribePosition searches. Workflow, fund account and security account lookups go to the margin
 * account services.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.instructions.models.basket.InstructionBasketTradeModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.query.margin.models.xt.MarginPositionModel;

import java.util.List;
import java.util.Map;

import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The basket trade of margin accounts: the instruction basket's model with the margin accounts'
 * distribution and security-account choice, and the basket sent through the credit securities
 * service with the margin business type ("margin_trade_strategy") on every order.
 */
@Creatable
public class MarginBasketTradeModel extends InstructionBasketTradeModel {

	private static final Logger logger = LogManager.getLogger(MarginBasketTradeModel.class);

	// 融资融券业务类型
	private ObjectProperty<MxNode> marketIndicator = new SimpleObjectProperty<>();
	/**
	 * These injected models and services replace the instruction basket's account sources; the
	 * overrides below route calls to them.
	 */
	@Inject
	private MarginBasketDistributionModel marginDistModel;
	@Inject
	private MarginBasketAccSetModel marginAccSetModel;
	@Inject
	private MarginBatchEntrust marginBatchEntrust;
	@Inject
	private IWorkFlowService wfService;
	@Inject
	private ISecAccountService secAccService;
	@Inject
	private MarginPositionModel creditPosModel;

	@PostConstruct
	@Override
	public void init() {
		// The base init runs first, so whatever it prepares is in place before the indicator and
		// the listener are set.
		super.init();
		marketIndicatorProperty().set(getOf().create(MxNode.class).load("margin_trade_strategy", "1"));
		// 查询信用持仓
		creditPosModel.changedProperty().addListener(new WeakInvalidationListener(getLstPosition()));
		// The listener is held weakly, so the credit position model does not keep it alive. It is
		// registered before query runs, so even the first result reaches it.
		creditPosModel.query();
	}

	/**
	 * The credit holding, as 信用持仓(XT) lists it: the CCS positions that the instruction basket binds keep no credit
	 * securities account's. None held: the instruction basket's unbinding.
	 */
	@Override
	protected synchronized void subscribePosition(BasketTradeItem btItem) {
		// Holds the model's monitor and also the list's while scanning, so a writer that locks the
		// same list cannot change it mid-search.
		ObPositionMargin pos;
		synchronized (creditPosModel.getList()) {
			// A holding matches on both the investor security account id and the security id; the
			// first match wins.
			pos = creditPosModel.getList().stream().filter(p -> btItem.getSecAcc().getInverstorSecId().equals(p.getInverstorSecId())
					&& btItem.getItem().getSecurityId().equals(p.getInstrument().getSecId())).findFirst().orElse(null);
		}
		if (pos == null) {
			// With no credit holding, the line falls back to the base subscription.
			super.subscribePosition(btItem);
			return;
		}
		// Bound rather than copied, so later changes to the holding's available and total balance
		// reach the line.
		btItem.canSellProperty().bind(pos.secAvailProperty());
		btItem.positionProperty().bind(pos.secBalanceProperty());
		btItem.setPositionExisted(true);
	}

	@Override
	protected Map<CcsFundAccount, List<SecAccount>> getAccSetSelectedMap() {
		return marginAccSetModel.getSelectedMap();
	}

	@Override
	protected Map<CcsFundAccount, List<SecAccount>> getDistAccountMap() {
		return marginDistModel.getAccountMap();
	}

	@Override
	protected void createDistribution(String instructPanelType) throws MException {
		marginDistModel.setInstructPanelType(instructPanelType);
		// The panel type must be set before create, which builds the distribution.
		marginDistModel.create();
	}

	@Override
	protected BasketSubmitResult submitBasket(List<BasketTradeItem> list) throws MException {
		// The indicator node's raw value is mapped through MarketIndicator and submitted together
		// with the lines and the basket.
		return marginBatchEntrust.submit(list, getBi().getBasket(),
				MarketIndicator.getValue(getMarketIndicator().getRaw()));
	}

	/**
	 * The credit account's own workflow: the instruction account model loads those of the CCS
	 * accounts only, which leave out the credit counters.
	 */
	@Override
	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
		try {
			// Looks the workflow up by the fund account's parent id; a failed lookup is logged and
			// returns null, so callers must handle null.
			return wfService.getFlowAssignInfoViaAccntId(fundAcc.getParentId(), BsDict.INSTRUCT_OBJ_TYPE_ACCOUNT);
		} catch (MException e) {
			logger.error("查询工作流失败", e);
			return null;
		}
	}

	/** The credit account that an instruction's lines name: the ordinary account services leave it out. */
	@Override
	protected FundAccount getInstructionFundAccount(String extAccId, String marketGrp) {
		// Searches the margin fund accounts by external account id and returns the first match, or
		// null.
		return fundAccService.getMarginFundAccountList().stream().filter(f -> extAccId.equals(f.getExtAccntId())).findFirst().orElse(null);
	}

	@Override
	protected Map<FundAccount, List<SecAccount>> getInstructionSecAccountMap() throws MException {
		// An MException from the service passes through to the caller.
		return secAccService.getMarginSecAccountMap();
	}

	public MarginBasketAccSetModel getMarginAccSetModel() {
		return marginAccSetModel;
	}

	public ObjectProperty<MxNode> marketIndicatorProperty() {
		return marketIndicator;
	}

	public MxNode getMarketIndicator() {
		return marketIndicator.get();
	}
}
