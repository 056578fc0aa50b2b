/*
 * Filter getters and a paging-cursor contract for history queries. The getters supply request
 * conditions. initParam, updatePage, setStart/setMod and hasNext hold the cursor that
 * TradeRecordHisQueryApiImpl drives: initParam once, then for each request updatePage, then start
 * and remainder corrected from the reply, then hasNext on the total row count.
 */
package cms.tmx.api.trade.info;

import cms.tmx.datatype.proto.PBase;

import java.util.List;

/**
 * 历史查询的所有分页参数信息，由相应的实体类实现
 */
public interface IHisQueryPageInfo<T> {
	
    public String getBeginDate();

    public String getEndDate();
    
    public String getDimension();
    
    public List<String> getExtAccntIdList();
    
    public List<String> getSubAccntIdList();
    
    public List<String> getAssetGrpIdList();
    
    public List<String> getAssetsGrpIdList();
    
    public List<String> getAccountIdList();
    
    public List<String> getPortfolioIdList();
    
    public List<String> getProductIdList();
    
    public List<Integer> getTradeTypeList();
    
    public String getSecurityId();
    
    public String getReferenceId();

    public String getMarketGrp();
    
    /**
     * @describe 此id为各服务中对应ID
     */
    public String getId();
    
    
    public void setTotalCount(Integer count);

    /**
     * @describe 对应查历史使用的分页信息
     */
    public void updatePage(PBase.Page.Builder p);

    /**
     * @describe 对应查今仓使用的分页信息
     */
    public void updatePager(PBase.Pager.Builder p);

    /**
     * Must be called before the first updatePage so the cursor starts fresh.
     */
    public void initParam();

    /**
     * Returns whether another page must be fetched, given the server's total row count.
     */
    public boolean hasNext(int totalRow);

    public Integer getCurrentPage();
    
    public Integer getPageSize();
    
    public Integer getTotalCount();
    
    public void setStart(int startRow);
    
    public int getStart();
    
    /**
     * Remainder carried between pages; the caller adds the requested page size and subtracts the
     * rows actually returned.
     */
    public void setMod(int f);
    
    public int getMod();
    
    public String getPositionType();
    
    public boolean isSum();
    
    public void setSum(boolean sum);

    public boolean isInverval();

    public boolean isContainsClose();

}
