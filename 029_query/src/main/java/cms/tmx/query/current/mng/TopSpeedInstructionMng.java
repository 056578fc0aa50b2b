/*
 * Loads the current operator user's fast instructions and fills in their derived text fields.
 * query asks the instruction API for the list and wraps each row in an ObTopSpeedInstruction.
 * transferField then fills the derived fields: for type "2" it resolves product name, owner label,
 * side, unit, investor ID and a price label from the order advice. Results pass through a hash
 * set, so equal instructions appear once and the list order follows the set's iteration rather
 * than the server's.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.workflow.PInstructionManagement;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Post;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.ObTopSpeedInstruction;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.IProductService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.query.utils.FundAccName;
import cms.tmx.query.utils.QueryUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TopSpeedInstructionMng {
	
	@Inject private  IInstructionApi<Instruction> ins;
    @Inject private PortfolioAccountModel protfAccntModel;
    @Inject private  IProductService productService;
    @Inject private   ResourceModel resourceModel;
    @Inject private   IPostService postService;
    @Inject private   IBaseApi baseApi;
    @Inject private   IRefDataMng refMng;
    @Inject private  IUserService userService;
    @Inject private FundAccName fundName;
    @Inject private IDictMap dictMap;
    
    public static final  int FIRST_SETP_ID = 1;
    
    private Map<String, Post> postMap = FxUtils.newMap();

    private static final Logger logger = LogManager.getLogger(TopSpeedInstructionMng.class);
    private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";
    private static DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);
    
    /**
     * Queries the fast instructions of the current operator user, without duplicates.
     */
    public  List<ObTopSpeedInstruction> query() throws MException {
        PInstructionManagement.GetFastInstructionReq.Builder fastB = PInstructionManagement.GetFastInstructionReq.newBuilder();
        fastB.setOpUser(baseApi.getOpUser());
        List<PInstruction.Instruction> fastInstructions = ins.getFastInstructions(fastB);
        List<ObTopSpeedInstruction> instructionList = new ArrayList<ObTopSpeedInstruction>();
        Set<ObTopSpeedInstruction> instructionSet = new HashSet<>();
        for (PInstruction.Instruction instruction : fastInstructions) {
            // This local ins hides the injected instruction API field of the same name for the
            // rest of the loop.
            ObTopSpeedInstruction ins = new ObTopSpeedInstruction();
            ins.update(instruction);
            transferField(ins);
            instructionSet.add(ins);
        }
        instructionList.addAll(instructionSet);
        return instructionList;
    }
    
    /**
     * Only raw type "2" is filled in; any other type gets an empty investor ID and keeps its other
     * fields. For type "2" the investor ID comes from the first account entry of the order advice.
     * belongTo reads as the product name followed by the investor ID and fund name in parentheses,
     * for example "P1(A1 Fund A)". A failed product lookup is logged, and the name stays as it
     * was, printed as "null" if it was never set.
     */
    public void transferField(ObTopSpeedInstruction ins) {
    	String investorId = "";
    	switch (ins.getType().getRaw()) {                     
        case "2":
     	   try {
                ins.setProductName(productService.getProductDetailFromCache(ins.getProductId()).getName());
            } catch (MException e) {
                logger.error("查询产品名称出错",e);
            }
        	investorId = ins.getOrderAdvice().getAccSecInfoList().get(0).getInvestorId();
     	   ins.setBelongTo(new StringBuilder(String.valueOf(ins.getProductName())).append("(").append(investorId).append(" ").append(fundName.getFundName(investorId)).append(")").toString());
     	   // Side is the "side" dictionary label for the advice's side, and unit is derived from
     	   // security type and market.
     	   ins.setSide(dictMap.get("side", ins.getOrderAdvice().getSide()));
           ins.setUnit(QueryUtils.getUnit(ins.getOrderAdvice().getSecType(), ins.getOrderAdvice().getMarket()));
     	   transferCommonPrice(ins);
     	   break;                	  
     	default:
     		break;	
        }   
    	// Runs for every type, so non-"2" instructions end up with the empty investor ID.
    	ins.setInvestId(investorId);
    }

    private RefItem caculateCumData(Instruction ins) {
        String secCode = ins.getSecurityCode();
        String secType = ins.getSecurityType();
        String market = ins.getMarket();
        if ("SHSC".equals(market) || "SZSC".equals(market)) secType = new StringBuilder(String.valueOf(secType)).append(market).toString();
        RefItem item = refMng.getItem(secType, market, secCode);
        if (item != null && ins.getResource() != null) {
            ins.setAvgPx(ins.getResource().getAvgPx());
            if ("REPO".equals(secType)) {
                if ("XSHG".equals(market)) {
                    ins.setCumAmount(ins.getResource().getCumQty() * 1000L);
                    ins.getResource().setOrderAmt(ins.getResource().getOrderQty() * 1000L);
                } else if ("XSHE".equals(market)) {
                    ins.setCumAmount(ins.getResource().getCumQty() * 100L);
                    ins.getResource().setOrderAmt(ins.getResource().getOrderQty() * 100L);
                }
            } else if ("FUT".equals(secType)) {
                ins.setCumAmount(ins.getResource().getAvgPx() * ins.getResource().getCumQty() * 10D);
                ins.getResource().setOrderAmt(ins.getResource().getOrderAvg() * ins.getResource().getOrderQty() * 10D);
            } else {
                int i = "XSHG".equals(market) && "BOND".equals(secType) ? 10 : 1;
                ins.setCumAmount(ins.getResource().getAvgPx() * ins.getResource().getCumQty() * i);
                ins.getResource().setOrderAmt(ins.getResource().getOrderAvg() * ins.getResource().getOrderQty() * i);
            }
        }
        return item;
    }
    


    /**
     * Builds the price label from the order advice's ordType; ordType values other than 49, 50, 0
     * and 99 leave insPrice unchanged.
     */
    private void transferCommonPrice(ObTopSpeedInstruction ins) {        
        if (ins.getOrderAdvice().getOrdType() == 49) {//市价
            ins.setInsPrice(new StringBuilder("市价-")
            		.append(dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit())).toString());
        } else if (ins.getOrderAdvice().getOrdType() == 50) {//限价
            // With a positive price and a priceLimit other than 3, the limit label is followed by
            // "-" and the price. toPlainString over the price's string form keeps exponent
            // notation out of the label. Otherwise only the dictionary label is used.
            if(ins.getOrderAdvice().getPrice() > 0 && !"3".equals(Integer.toString(ins.getOrderAdvice().getPriceLimit()))) {               
            	ins.setInsPrice(new StringBuilder(String.valueOf(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED, ins.getOrderAdvice().getPriceLimit())))
            			.append("-")
                        .append(new BigDecimal(String.valueOf(ins.getOrderAdvice().getPrice())).toPlainString()).toString());
            }else {
                ins.setInsPrice(dictMap.get(MxDict.CSTR_PRICE_TYPE_LIMITED,ins.getOrderAdvice().getPriceLimit()));
            }
        } else if (ins.getOrderAdvice().getOrdType() == 0) {//盘口
        	// Fixed prefix plus the dictionary label for priceTypeBidAsk.
        	ins.setInsPrice(new StringBuilder("盘口-")
        			.append(dictMap.get("instr_handicap", ins.getOrderAdvice().getPriceTypeBidAsk())).toString());
        } else if (ins.getOrderAdvice().getOrdType() == 99) {
        	// Appends the price as it is, without the plain-notation step used in the limit
        	// branch.
        	ins.setInsPrice(new StringBuilder("盘后固定价-").append(ins.getOrderAdvice().getPrice()).toString());
        }
    }
}
