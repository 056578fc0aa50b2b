/*
 * Sends a basket rebalancing order to the MISE algorithm service and supplies the position and
 * account hooks that the base algorithm model calls. submit packs the selected fund, each item
 * flagged for adjustment, the algorithm timing and a remark with the adjust settings into one
 * request. It then sends the request and reports the outcome or the failure through the message
 * prompt manager. Positions come from the injected CCS position model, and setItemAccount copies
 * the securities account ids for each item's market onto the item.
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
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.message.MessagePromptMng;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 多标的网下调仓 的 算法Model
 */
@Creatable
public class CcsAdjPosAlgoModel extends AdjPosAlgoModel {
	@Inject
	protected CcsAdjPosAlgoCapitalModel capitalModel;
	@Inject
	protected CcsPositionModel posModel;
	@Inject
	private MessagePromptMng msg;
	
	/**
	 * Return code for success; any other ret_code is reported as a failure.
	 */
	private static final String MISE_SUCCESS = "0";
	@Override
	public String submit() throws MException {
		String basketId = this.basket == null ? "" : this.basket.getId();
		String basketName = this.basket == null ? "" : this.basket.getName();
		
		MiseParam para=new MiseParam();
		para.setAlgo_type("BasketPosAdj");
		para.setBiz_acct(capitalModel.getSelectedFund().getInvestId());//指令账户
		para.setBranch_code("");//机构代码
		para.setOpUser(baseApi.getOpUser());
		para.setProduct_id("");
		para.setBroker_id("");//经纪商代码
		para.setCounter_id("1");//柜台编码
		para.setOrder_flag("1");//计划标志
		para.setGateway_id("0");//网关ID
		
		MiseExtraFields extraFields=new MiseExtraFields();
		
		ArrayList<Object[]> basketArr=new ArrayList<Object[]>();
		for (BasketAlgoItem item : this.getAdjustItems()) {
			// Items not flagged for adjustment are left out of the basket.
			if(!item.isAdjust())continue;
			MiseBasketInfo arr = new MiseBasketInfo();
			// Any market other than XSHG is sent as code 2.
			arr.setMarketCode(("XSHG".equals(item.getMarket().getRaw()))?"1":"2");
			arr.setSecCode(item.getCode());
			// Needs a selected securities account for the item's market.
			arr.setHolderAccNo(capitalModel.getSelectedSec(item.getMarket().getRaw()).getInverstorSecId());
			// Buy items send their buy quantity with side 01, sell items their sell quantity with
			// side 02.
			arr.setCount(item.isBs()?item.getOrderQtyBuy():item.getOrderQtySell());
			arr.setSide(item.isBs()? "01":"02");
			arr.setSampleVol(1);
			arr.setWeight(0);
			arr.setReserved1("");
			arr.setReserved2(item.getType()+"#010#");
			basketArr.add(arr.getBasketInfo());
		}
		extraFields.setBasket(basketArr);
		extraFields.setFund_control(this.controlMoney);
		extraFields.setExtra_fund(this.money);
		extraFields.setNumSlice(this.algoParam.getSlice());
		DateTimeFormatter dtf=DateTimeFormatter.ofPattern("HHmmSS");
		extraFields.setStart_time(LocalTime.of(this.algoParam.getStartHour(), this.algoParam.getStartMinute()).format(dtf));
		extraFields.setEnd_time(LocalTime.of(this.algoParam.getEndHour(), this.algoParam.getEndMinute()).format(dtf));
		extraFields.setOrder_depth(this.algoParam.getDepth());
		extraFields.setSweep_ratio(this.algoParam.getPercentDepth());
		extraFields.setWithdraw_interval(this.algoParam.getDelay());
		
		MiseRemark remark = new MiseRemark();
		remark.setAdj_type(this.getAdjType().getRaw());
		remark.setAdj_way(this.getAdjWay().getRaw());
		// Adjust ways other than 1, 2 and 7 send a value of 0.
		double adjWayValue = 0;
		if("1".equals(this.getAdjWay().getRaw())){
			adjWayValue=this.getCountBsk();
		}else if("2".equals(this.getAdjWay().getRaw())){
			adjWayValue=this.getMoneyStg();
		}else if("7".equals(this.getAdjWay().getRaw())){
			adjWayValue=this.getPctStg();
		}
		remark.setAdj_way_value(adjWayValue);
		remark.setAdj_scale(this.adjScale);
		remark.setBasket_id(basketId);
		remark.setBasket_name(basketName);
		remark.setAccnt_id(capitalModel.getSelectedFund().getInvestId());
		remark.setPortfolio_name("");
		remark.setControl_boolean(this.controlImpact);
		remark.setControl_impact(this.percent);
		remark.setEvaluation_version("2");
		extraFields.setRemark(remark.toString());
		
		String currency=capitalModel.getSelectedFund().getCurrencyId();
		String portfolioId="";
		String subAccntId="";
		PBase.OpUser user=baseApi.getOpUser();
		MiseGatewayData gateway=new MiseGatewayData(user,currency,portfolioId,subAccntId,resource,reference);
		extraFields.setGateway_data(gateway.toString());
		extraFields.setTrade_platform_id(capitalModel.getSelectedFund().getCounterId());
		para.setExtra_fields(extraFields.toString());
		
		MiseRequset request = new MiseRequset();
		request.setPARA(para);
		String orderId = "";
		try {
			MEvent miseOrder = algoApi.miseOrder(request);
			String reason = "";
			String code = miseOrder.getStr("ret_code");
			// A non-success code does not throw: its message becomes the reason and the status -1,
			// and the method still returns whatever algo_order_id holds.
			if(!MISE_SUCCESS.equals(code)){
				reason = miseOrder.getStr("ret_msg");
				miseOrder.put("reason", reason);
			}
			miseOrder.put("bask_id", basketId);
			miseOrder.put("bask_name", basketName);
			miseOrder.put("inst_id", capitalModel.getSelectedFund().getInvestId());
			miseOrder.put("status", MISE_SUCCESS.equals(code)?"1":"-1");//1:成功 ；-1:失败
			orderId = miseOrder.getStr("algo_order_id");
			this.msg.algoMiseOrder(miseOrder, orderId);
		}catch (MException e) {
			MEvent event = new MEvent();
			event.put("bask_id", basketId);
			event.put("bask_name", basketName);
			event.put("inst_id", capitalModel.getSelectedFund().getInvestId());
			this.msg.algoMiseOrder(event, e);
			throw e;
		}
		// Reached after any response, success or not; clearing algoParam means the next order has
		// to set it again.
		this.refreshStragety();
		this.algoParam = null;
		return orderId;
	}
	
	@Override
	protected PositionModel<?> getPosModel() {
		return posModel;
	}
	
	@Override
	protected List<CcsPosition> getPosList(){
		return posModel.getList();
	}
	
	@Override
	public IAdjPosAlgoCapitalModel getCapitalModel(){
		return capitalModel;
	}
	
	@Override
	protected boolean initPosItemPre(CcsPosition pos){
		// Accepts every CCS position.
		return true;
	}
	
	/**
	 * Overwrites each item's investor and external account ids with those of the securities
	 * account selected for its market, so every market in the list needs a selected account.
	 */
	@Override
	public void setItemAccount(){
		for (BasketAlgoItem item : this.listItem) {
			String market = item.getMarket().getRaw();
			SecAccount sec=capitalModel.getSelectedSec(market);
			item.setInvestorId(sec.getInverstorId());
			item.setInvestorSecId(sec.getInverstorSecId());
			item.setExtAccntId(sec.getExtAccntId());
			item.setExtSecAccntId(sec.getExtSecAccntId());
		}
	}
}
