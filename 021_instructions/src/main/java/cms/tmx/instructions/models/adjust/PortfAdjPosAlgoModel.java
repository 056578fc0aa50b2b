/*
 * Builds a "BasketPosAdj" algorithmic order request from the selected sub fund account, the
 * per-market sub security accounts and the items flagged for adjustment. It sends the request
 * through `algoApi.miseOrder` and reports the outcome, or the failure, through the message prompt
 * manager. For the base class, it uses the portfolio position model as the position source, keeps
 * only positions of the selected portfolio, and fills each item's account fields from the selected
 * accounts.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.api.trade.info.MiseBasketInfo;
import cms.tmx.api.trade.info.MiseExtraFields;
import cms.tmx.api.trade.info.MiseGatewayData;
import cms.tmx.api.trade.info.MiseParam;
import cms.tmx.api.trade.info.MiseRemark;
import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.message.MessagePromptMng;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 篮子调仓:投资经理站组合调仓算法 */
@Creatable
public class PortfAdjPosAlgoModel extends AdjPosAlgoModel {
	/**
	 * Source of the selected fund, portfolio and per-market security accounts used throughout.
	 */
	@Inject
	protected PortfAdjPosAlgoCapitalModel capitalModel;
	@Inject
	protected CcsPortfPositionModel posModel;
	@Inject
	private MessagePromptMng msg;
	// 成功
	private static final String MISE_SUCCESS = "0";

	@Override
	public String submit() throws MException {
		// A missing basket is sent and reported with an empty id and name.
		String basketId = basket == null ? "" : basket.getId();
		String basketName = basket == null ? "" : basket.getName();
		// PARA
		MiseParam para = new MiseParam();
		// Requires the selected fund to be a `CcsSubFundAccount`, otherwise the cast fails.
		CcsSubFundAccount sf = (CcsSubFundAccount) capitalModel.getSelectedFund();
		para.setAlgo_type("BasketPosAdj");
		para.setBiz_acct(sf.getSubAccntId());
		para.setBranch_code("");
		para.setOpUser(baseApi.getOpUser());
		para.setProduct_id("");// 产品id
		para.setBroker_id(""); // 交易终端
		para.setCounter_id("1");// 交易通道id
		para.setOrder_flag("1");// 报盘指令
		para.setGateway_id("0");

		// 额外字段
		MiseExtraFields extraFields = new MiseExtraFields();
		ArrayList<Object[]> basketArr = new ArrayList<>();
		// Only items with `isAdjust` true are sent; the others are skipped.
		for (BasketAlgoItem item : getAdjustItems()) {
			if (!item.isAdjust()) {
				continue;
			}
			MiseBasketInfo arr = new MiseBasketInfo();
			// Market "XSHG" maps to code "1", and every other market maps to "2".
			arr.setMarketCode("XSHG".equals(item.getMarket().getRaw()) ? "1" : "2");
			arr.setSecCode(item.getCode());
			// Each adjusted item's market needs a selected sub security account, because it is
			// dereferenced on the next line.
			CcsSubSecAccount ss = (CcsSubSecAccount) capitalModel.getSelectedSec(item.getMarket().getRaw());
			arr.setHolderAccNo(ss.getSubSecAccntId());
			// A buy item sends its buy quantity with side "01"; otherwise the sell quantity is
			// sent with side "02".
			arr.setCount(item.isBs() ? item.getOrderQtyBuy() : item.getOrderQtySell());
			arr.setSide(item.isBs() ? "01" : "02");
			arr.setSampleVol(1);
			arr.setWeight(0);
			arr.setReserved1("");
			// Joins the item type, the literal "#010#" and the investor security id.
			arr.setReserved2(item.getType() + "#010#" + ss.getInverstorSecId());
			basketArr.add(arr.getBasketInfo());
		}
		extraFields.setBasket(basketArr);// 篮子
		extraFields.setFund_control(controlMoney);// 是否资金控制
		extraFields.setExtra_fund(money);// 资金控制额度
		extraFields.setNumSlice(algoParam.getSlice());// 分割笔数

		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HHmmSS");
		// Start and end times come from the `algoParam` hour and minute, with seconds zero.
		extraFields.setStart_time(LocalTime.of(algoParam.getStartHour(), algoParam.getStartMinute()).format(dtf));// 开始时间
		extraFields.setEnd_time(LocalTime.of(algoParam.getEndHour(), algoParam.getEndMinute()).format(dtf));// 结束时间

		MiseRemark remark = new MiseRemark();
		remark.setAdj_type(getAdjType().getRaw());
		remark.setAdj_way(getAdjWay().getRaw());
		// Way "1" sends the count value and "2" the money value; any other way, including "7",
		// sends 0.
		double adjWayValue = 0;
		if ("1".equals(getAdjWay().getRaw())) {
			adjWayValue = getCountBsk();
		} else if ("2".equals(getAdjWay().getRaw())) {
			adjWayValue = getMoneyStg();
		}
		remark.setAdj_way_value(adjWayValue);
		remark.setAdj_scale(adjScale);
		remark.setBasket_id(basketId);
		remark.setBasket_name(basketName);
		remark.setAccnt_id(sf.getSubAccntId());
		remark.setPortfolio_name(capitalModel.getSelectedPortf().getName());
		remark.setControl_boolean(controlImpact);
		remark.setControl_impact(percent);
		remark.setEvaluation_version("2");
		extraFields.setRemark(remark.toString());

		// gateway
		String currency = capitalModel.getSelectedFund().getCurrencyId();
		String portfolioId = capitalModel.getSelectedPortf().getId();
		String investId = capitalModel.getSelectedFund().getInvestId();
		PBase.OpUser user = baseApi.getOpUser();
		MiseGatewayData gateway = new MiseGatewayData(user, currency, portfolioId, investId, resource, reference);
		extraFields.setGateway_data(gateway.toString());

		extraFields.setTrade_platform_id(capitalModel.getSelectedFund().getCounterId());
		para.setExtra_fields(extraFields.toString());

		MiseRequset request = new MiseRequset();
		request.setPARA(para);

		String orderId = "";
		// On a non-success return code the response gets a "reason" and status "-1", but the order
		// id is still read and reported. An `MException` is reported and rethrown, which skips the
		// refresh and the parameter reset below.
		try {
			MEvent miseOrder = algoApi.miseOrder(request);
			String reason = "";
			String code = miseOrder.getStr("ret_code");
			if (!MISE_SUCCESS.equals(code)) {
				reason = miseOrder.getStr("ret_msg");
				miseOrder.put("reason", reason);
			}
			miseOrder.put("bask_id", basketId);
			miseOrder.put("bask_name", basketName);
			miseOrder.put("inst_id", capitalModel.getSelectedFund().getInvestId());
			miseOrder.put("status", MISE_SUCCESS.equals(code) ? "1" : "-1");
			orderId = miseOrder.getStr("algo_order_id");
			msg.algoMiseOrder(miseOrder, orderId);
		} catch (MException e) {
			MEvent event = new MEvent();
			event.put("bask_id", basketId);
			event.put("bask_name", basketName);
			event.put("inst_id", capitalModel.getSelectedFund().getInvestId());
			msg.algoMiseOrder(event, e);
			throw e;
		}
		// Reached only when `miseOrder` did not throw, whatever the return code.
		refreshStragety();
		algoParam = null;
		return orderId;
	}

	@Override
	protected PositionModel<?> getPosModel() {
		return posModel;
	}

	@Override
	protected List<CcsPosition> getPosList() {
		// Returns a new copy, so callers can change the list without touching the model's own
		// list.
		return new LinkedList<CcsPosition>(posModel.getList());
	}

	@Override
	public IAdjPosAlgoCapitalModel getCapitalModel() {
		return capitalModel;
	}

	/** 初始化持仓项前检查过滤 */
	@Override
	protected boolean initPosItemPre(CcsPosition pos) {
		Portfolio portf = capitalModel.getSelectedPortf();
		if (pos instanceof CcsPortfPosition) {
			CcsPortfPosition pPosi = CcsPortfPosition.class.cast(pos);
			if (pPosi.getPortfolioId().equals(portf.getId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setItemAccount() {
		for (BasketAlgoItem item : listItem) {
			String market = item.getMarket().getRaw();
			CcsFundAccount fund = capitalModel.getSelectedFund();
			CcsSubSecAccount sec = (CcsSubSecAccount) capitalModel.getSelectedSec(market);
			item.setInvestorId(fund.getInvestId());
			item.setInvestorSecId(sec.getInverstorSecId());
			item.setExtAccntId(sec.getExtAccntId());
			item.setExtSecAccntId(sec.getExtSecAccntId());
			item.setSubAccntId(sec.getSubAccntId());
			item.setSubSecAccntId(sec.getSubSecAccntId());
		}
	}
}
