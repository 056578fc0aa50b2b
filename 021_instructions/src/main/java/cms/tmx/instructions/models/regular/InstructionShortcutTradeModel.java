/*
 * Turns an existing instruction into orders. execute passes it to InstructionModel. The first
 * submit builds one CcsSingleEntrust from the first account in the instruction's order advice and
 * prices it by order type. The second submit fills an AlgoParam from that first account and sends
 * it to the algorithm trade model. The single shared instance loads the account map after login
 * and loads it again before each entrust is built.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionShortcutTradeModel extends MxModel {
	@Inject protected CcsEntrustFactory ef;
	@Inject private CcsAccountMap accMap;
	@Inject private InstructionModel instructionModel;
	@Inject private MEventService es;
	@Inject private IMarketDataMng mktMng;
	@Inject private IRefDataMng refMng;
	@Inject private AlgoTradeModel tradeModel;
	
	
	@PostConstruct
	public void init() {
		// A failed load after login is only logged; submit calls getAccountMap again in any case.
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> {
			try {
				accMap.getAccountMap();
			} catch (MException e) {
				logger.error("get account map faild",e);
			}
		});
	}

	/**
	 * 执行order
	 * @param instruction
	 * @throws MException 
	 */
	public void execute(Instruction instruction) throws MException{
		// The postil is passed as the mark only for raw type "2" with security type "OIS";
		// otherwise an empty mark is sent.
		String mark="";
		// 如果 类型是 拆分指令 + 价差单 就要提示用户 录入 分仓指令 总的开仓价
		if("2".equals(instruction.getType().getRaw()) && instruction.getSecurityType().equals("OIS"))
			mark=instruction.getPostil();

		instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, mark);
	}
 
	
	/**
	 * 委托确认后提交
	 * @param inst
	 * @param price
	 * @param count
	 * @throws MException
	 */
	public void submit(Instruction inst,double price,long count) throws MException {
		// Only the first AccntSecInfo is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		OrderAdvice advice=inst.getOrderAdvice();
		List<AccntSecInfo>listAcc=advice.getAccSecInfoList();
		String acc=listAcc.get(0).getAccntId();
		String sec=listAcc.get(0).getSecAccntId();
		CcsSingleEntrust en=ef.createCcsSingle(acc, sec);
		
		accMap.getAccountMap();
		//得到账户map
		CcsFundAccount fundAcc=accMap.getFundAcc(listAcc.get(0).getInvestorId());
		// Trailing underscores and capital letters are stripped from the securities account id
		// before lookup, e.g. "12345_SZ" becomes "12345".
		SecAccount secAcc=accMap.getSecAcc(listAcc.get(0).getSecAccntId().replaceAll("[_A-Z]*$", ""), advice.getMarket());
		
		//给 Entrust 赋值
		en.setFundAccount(fundAcc);
		en.setSecAccount(secAcc);
		en.setInvestorId(fundAcc.getInvestId());
		en.setInvestorSecId(secAcc.getInverstorSecId());
		int side=advice.getSide();
		en.setSide(side);
		en.setQuantity(count);
		en.setSec(advice.getSec());
		en.setSecName(advice.getSecName());
		en.setMarket(advice.getMarket());
		en.setSecType(advice.getSecType());
		boolean isRepo="REPO".equals(advice.getSecType());
		en.setAppID(isRepo?"110":"010");
		// The price depends on order type: 50 and 99 keep the caller's price, 0 reads a depth
		// level from market data, and any other type is treated as a market order and configured
		// by marketPriceLimit.
		int orderType=advice.getOrdType();
		en.setOrderType(advice.getOrdType());
		MarketItem mktItem=getMktItem(advice);
		
		
		if(50==orderType) {
			//限价单 
			en.setPrice(price);
		}else if(orderType ==0) {
			//价格优先
			 new Gears();
			 // A positive priceTypeBidAsk k reads buy level k-1 and a negative one reads sell
			 // level -k-1: 2 reads getBuyPrice(1), and -1 reads getSellPrice(0).
			 int ask=advice.getPriceTypeBidAsk();
			 if(ask>0) {
				 price=mktItem.getBuyPrice(ask-1);
			 }else {
				 price=mktItem.getSellPrice(-ask-1);
			 }
			en.setPrice(price);
		}else if(99==orderType) {
			//对手方最优价
			en.setPrice(price);
		}else {
			//市价单
			switch (advice.getMarketPriceLimit()) {
			case "SZ1":// 深圳市价转限价
				en.setTif(48);
				en.setMaxLevels(1);
				break;
			case "SZ2":// 深圳市价全额成交或撤单
				en.setTif(48);
				en.setMaxLevels(0);
				break;
			case "SZ3":// 深圳市价即时成交剩余转限
				en.setTif(51);
				en.setMaxLevels(0);
				break;
			case "SZ4":// 深圳市价即时成交剩余撤销
				en.setTif(51);
				en.setMaxLevels(5);
				break;
			case "SZ5":// 深圳市价全额成交或撤销
				en.setTif(52);
				en.setMaxLevels(0);
				break;
			case "SH1":// 上海市价转限价
				en.setMaxLevels(5);
				en.setTif(48);
				break;
			case "SH2":// 上海市价剩余转限
				en.setTif(51);
				en.setMaxLevels(5);
				break;
			case "SH3":
				en.setMaxLevels(1);
				en.setTif(48);
				break;
			case "SH4":
				en.setMaxLevels(0);
				en.setTif(48);
				break;
			default:
				break;
			}
			
	        //科创板使用保护限价
	        if(isStar(mktItem)){
	        	en.setPrice(advice.getProtectedLimitPrice());
	        }
		}
	
		en.setResourceId(inst.getResource().getId());
		en.setOrdQuantityCapacity(count);
		//设置指令ID
		en.setInstructionId(inst.getId());
		//当为科创板是  加一个配置
		if(isStar(mktItem)) {
			en.setAppID("700");
		}
		if(mktItem.getRefItem().isGem()) {
			en.setAppID("GEM");
		}
		
		//提交委托
		en.submit();
	
	}
	/**
	 * 判断是否是科创板
	 * @param mktItem
	 * @return
	 */
	public boolean isStar(MarketItem mktItem) {
		// isValidRef is checked first, so an item without a valid reference counts as not STAR.
		if(mktItem.isValidRef()&&mktItem.getRefItem().getCode().startsWith("688")) {
			return true;
		}
		return false;
	}
	/**
	 * 获取 MarketItem 
	 * @param advice
	 * @return
	 */
	public MarketItem getMktItem(OrderAdvice advice) {
		// Queries both buy and sell depth for the single reference item, then returns the market
		// info for it.
		List<RefItem>listRef=new LinkedList<>();
		RefItem refItem=refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());
		listRef.add(refItem);
		Gears gears=new Gears();
		gears.setBuys();
		gears.setSells();
		mktMng.query(listRef, gears);
		return mktMng.getInfo(refItem);
	}
	
 

	/**
	 * 算法单提交
	 * @param inst
	 * @return
	 * @throws MException
	 */
	public String submit(Instruction inst,AlgoParam param) throws MException{
		ObservableList<AlgoParam> list = FxUtils.newList();
		OrderAdvice advice=inst.getOrderAdvice();
		inst.getResource();

		List<AccntSecInfo> listAcc=advice.getAccSecInfoList();
		
		// An empty account list fails with code 99 instead of an index error.
		if(listAcc.isEmpty()) {
			throw new MException(99,"账号错误");
		}
		
		AccntSecInfo accnt=listAcc.get(0); 
		
		param.setFundAccId(accnt.getAccntId());
		param.setSecAccId(accnt.getSecAccntId());
		param.setReference(inst.getId());
		param.setResourceId(inst.getResource().getId());
		list.add(param);
		// Only the first account is used, and the trade model's result string is returned
		// unchanged.
		return tradeModel.submit(param);
		
	}
	
}
