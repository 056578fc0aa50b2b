/*
 * Prices a synthetic expression over national-debt futures contracts. On creation and on every
 * reference-data change, it loads the national-debt contracts once via `FuturesUtils`.
 * `getPriceByFormula` picks the contracts named in the formula and requests market data for any
 * without a cached quote. It sets each contract's average price to the level-0 bid/ask mid,
 * rounded with `round`, then evaluates the formula through `ExpressionCalculator`. Failures are
 * reported as 0.0 rather than thrown.
 */
package cms.tmx.futures.views;

import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.futures.FuturesUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.ExpressionCalculator;
import com.elrotro.ficc.aggregation.constants.EStrategy;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FormulaUtils {

    private final static Logger logger = LogManager.getLogger(FormulaUtils.class);
    
    @Inject
    private ExpressionCalculator exp;
    @Inject
    private IMarketDataMng mktMng;
    @Inject
    private IRefDataMng refMng;
    
    /**
     * Quotes keyed by contract code. The map lives as long as this object, so entries from earlier
     * formulas stay and are passed to the calculator again on later calls.
     */
    private Map<String, MarketItem> mktItemList = new HashMap<>();
    
    @PostConstruct
    private void init() {
        refMng.changedProperty().addListener(listenerRefMng);
        setRefList();
    }
    
    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listenerRefMng);
    }
    
    private InvalidationListener listenerRefMng = ob -> setRefList();
    
    private List<RefItem> nationalRefList = null;
    
    private void setRefList() {
        // The list is only loaded while it is null or empty. Once populated, later reference-data
        // changes do not replace it.
        if (nationalRefList == null || nationalRefList.size() == 0) {       
            nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[]{"FUT"}));

        }
    }
    
    public double getPriceByFormula(String formula) {
    	if (!exp.validateExpression(formula).getResult()) return 0.0;
    		
        // Returns 0.0 when no national-debt contracts are known, for example before reference data
        // has arrived.
        if (nationalRefList.size() <= 0) return 0.0;
        
        List<String> codes = exp.getContracts(formula);
        List<RefItem> itemListAll = new ArrayList<>();
        List<RefItem> itemList = new ArrayList<>();
        for(RefItem item : nationalRefList) {
            if (codes.contains(item.getCode())) {
                itemListAll.add(item);
                MarketItem mktItem = mktMng.getItem(item);
                // Only contracts with no current market item are queried, each for five buy and
                // five sell levels. Contracts that already have quotes are reused as they are.
                if (mktItem == null) itemList.add(item);
            }
        }
        if (itemList.size() > 0) {
            Gears gears = new Gears();
            gears.setBuy(new int[] {1,2,3,4,5});
            gears.setSell(new int[] {1,2,3,4,5});

            mktMng.query(itemList, gears);
        }

        MarketItem mktItem;
        for (RefItem item : itemListAll) {
        	mktItem = mktMng.getItem(item);
            // `getInfo` is the fallback when the query has not produced a live item yet.
            if (mktItem == null) mktItem = mktMng.getInfo(item);
            // use the mid of best bid and best ask, rounded to the price unit
            double price =  (mktItem.getSellPrice(0) + mktItem.getBuyPrice(0))/2;
            double afterModify = round(price, item.getPriceUnit()); 
            mktItem.setAvgPrice(afterModify);
            mktItemList.put(item.getCode(), mktItem);
        }

		try {
			double price = exp.calculate(formula, mktItemList, 0.0, 0, EStrategy.ApproximatePriceStrategy);
			// Trims the result to three decimals by formatting and reparsing. For example,
			// 100.24349 becomes 100.243.
			return Double.valueOf(String.format("%.3f", price));
		} catch (AggregationError e) {
			logger.error("公式:" + formula + e.getCode().getErrorMessage());
			return 0.0;
		}
    }

    /**
     * 按照标的报价精度处理计算后的合成价
     * 例如 品种 T1712 价格精度为0.005 
     * 合成报价 100.242 需要取0.240或0.245 一般四舍五入 即100.240 
     * 再比如 品种 T1712 价格精度为0.01
     * 合成报价  100.244 需要取 100.24，一般四舍五入100.24
     * @param price 待处理的合成报价
     * @param unit  品种的报价精度
     */
    public static double round(double price, double unit){
        
        // Works in units of 1/10000, so the unit must be at least 0.0001; a smaller unit truncates
        // to 0 and the modulo throws `ArithmeticException`. Example: price 100.248 with unit 0.005
        // gives 1002480 and 50, remainder 30. Since 30/50 = 0.6 > 0.5, 50 is added to make
        // 1002530, then the remainder 30 is removed, leaving 100.25. A remainder of exactly half
        // the unit rounds down, because the test is strictly greater than 0.5.
        long priceInt = Math.round(price * 10000);
        int  unitInt  = (int) (unit * 10000);

        long remainder = priceInt % unitInt;
        if(remainder != 0 && remainder * 1.0/unitInt > 0.5){
            priceInt = priceInt + unitInt;
        }
        
        priceInt = priceInt - (priceInt % unitInt);

        return priceInt / 10000.0;
    }
}
