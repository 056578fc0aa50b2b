/*
 * Reads historical clearing records into a query page and writes edited records back to the
 * server. The first query caches investor names for the party's own and descendant accounts, and
 * every record then takes its account name from that cache. The dimension-"2" path also fills a
 * missing portfolio name, either from the portfolio model or from the investor ID plus a suffix.
 * getAllCcsData probes with a one-row page and re-queries with the full count. The two update
 * methods copy entities field by field into protobuf messages and send them in batches of at most
 * 200.
 */
package cms.tmx.query.history.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IClearRecordHisQueryApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.entity.Account;
import cms.tmx.entity.factory.ClearRecordFactory;
import cms.tmx.entity.trade.ClearRecord;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IClearRecordHisService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ClearRecordHisServiceImpl implements IClearRecordHisService {
    /**
     * Serves both the history reads and the batched writes.
     */
    @Inject
    protected IClearRecordHisQueryApi<ClearRecord> clearHisQueryApi;

    @Inject
    private ClearRecordFactory factory;
    //组合名称通过组合ID获取名称
    @Inject
    private PortfolioAccountModel portfModel;

    @Inject
    private IAccountService accntService;

    @Inject
    private IBaseApi baseApi;

    /**
     * Maps investor ID to account name; it is filled once by the first query and only read after
     * that, and an investor missing from it leaves the record's account name null.
     */
    private Map<String, String> accountNames = new HashMap<>();
    /**
     * Volatile so other threads see the flag once it is set; it is set only after the name map is
     * filled.
     */
    private volatile boolean initialized = false;

    @Override
    public void query(HisQueryPage<ClearRecord> queryPage) throws MException {
        if (!initialized) {
            List<Account> listAcc = new ArrayList<>();
            // Accounts from GET_ONE and GET_OFFSPRING are merged; when both return the same
            // investor ID, the later entry's name wins in the map.
            listAcc.addAll(accntService.getAccountListByParty(baseApi.getPartyId(),
                    PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
            listAcc.addAll(accntService.getAccountListByParty(baseApi.getPartyId(),
                    PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
            for (Account acc : listAcc) {
                accountNames.put(acc.getInvestorId(), acc.getName());
            }
            initialized = true;
        }
        List<ClearRecord> list = new LinkedList<>();
        String dimension = queryPage.getDimension();

        // Dimension "3" reads account-level records and "2" reads sub-account records; any other
        // value passes an empty list to the page.
        if(dimension.equals("3")){
            List<PCashService.ClearRecord> listInfo = clearHisQueryApi.queryHisRecords(queryPage, 0);

            for (PCashService.ClearRecord info : listInfo) {
                ClearRecord trade = factory.create();
                trade.update(info);
                trade.setAccName(accountNames.get(trade.getInvestorId()));
                list.add(trade);
            }
        }else if(dimension.equals("2")){

            List<PCashService.SubClearRecord> listInfo = clearHisQueryApi.querySubHisRecords(queryPage, 0);

            for (PCashService.SubClearRecord info : listInfo) {
                ClearRecord trade = factory.create();
                trade.update(info);
                trade.setAccName(accountNames.get(trade.getInvestorId()));
                // Only records that arrive without a portfolio name are filled in; a name sent by
                // the server is kept.
                if (StringUtils.isEmpty(trade.getPortfolioName())) {
                    if (isPortfolioId(trade.getPortfolioId())) {
                        trade.setPortfolioName(
                                portfModel.getPortfolioNameById(trade.getPortfolioId()));
                    } else {
                        // IDs that do not start with P, null included, get a name made from the
                        // investor ID plus a fixed suffix.
                        trade.setPortfolioName(trade.getInvestorId() + "零账号");
                    }
                }
                list.add(trade);
            }
        }
        queryPage.updateData(list);
    }

    /**
     * True only for a non-null ID starting with an uppercase P; null and the empty string give
     * false.
     */
    private boolean isPortfolioId(String portfolioId) {
        if (portfolioId != null && portfolioId.startsWith("P")) {
            return true;
        }
        return false;
    }

    /**
     * 获取资金信息
     * @param pageCcs 查询条件
     * @return 查询结果
     * @throws MException
     */
    @Override
    public HisQueryPage<ClearRecord> getAllCcsData(HisQueryPage<ClearRecord> pageCcs) throws MException {
        HisQueryPage<ClearRecord> page = new HisQueryPage<>();
        page.setCurrentPage(1);
        // A page size of 1 makes this first query a probe that mainly yields the page and total
        // counts.
        page.setPageSize(1);

        page.setBeginDate(pageCcs.getBeginDate());
        page.setEndDate(pageCcs.getEndDate());
        // Product and portfolio ID lists are copied here instead of the account lists the other
        // history services copy.
        page.setProductIdList(pageCcs.getProductIdList());
        page.setMarketGrp(pageCcs.getMarketGrp());
        page.setDimension(pageCcs.getDimension());
        page.setPortfolioIdList(pageCcs.getPortfolioIdList());
        page.setSecurityId(pageCcs.getSecurityId());
        query(page);

        // 如果查询结果中有超过1页，则全部获取
        int pageCount = page.getPageCount();
        // Example: a probe reporting 450 records over more than one page sets the size to 450 and
        // fetches page 1 again with every row; a single page keeps the probe result.
        if(pageCount > 1){
            page.setPageSize(page.getTotalCount());
            page.setDefaultQuerySize(200);
            page.setCurrentPage(1);
            query(page);
        }

        return page;
    }

    @Override
    public void updateClearRecord(List<ClearRecord> recordList) throws MException {
        // Every entity is converted before any server call, so an exception during conversion ends
        // the update with nothing sent.
        List<PCashService.ClearRecord> clearRecordList = new ArrayList<>();
        recordList.forEach(item -> {
            // Protobuf builder setters reject null, so string fields that may be absent are set
            // only inside null checks, while the unchecked setters take whatever the entity holds.
            PCashService.ClearRecord.Builder builder = PCashService.ClearRecord.newBuilder();
            //交易ID
            builder.setTransId(item.getRecordId());
            //交易日期
            builder.setTransDate(item.getRecordDate());
            //交易时间
            if(item.getRecordTime() != null) {
                builder.setTransTime(item.getRecordTime());
            }
            //源标志
            builder.setSourceFlag(item.getSourceFlag());
            //期初证券数量
            builder.setPreSecQty(item.getBeginSecQty());
            //交易证券数量
            builder.setSecDeltaAmt(item.getQty());
            //期初资金余额
            builder.setPreBalance(item.getBeginAmt());
            //证券发生数量
            builder.setSecDeltaAmt(item.getSecOccurQty());
            //交易金额
            builder.setDeltaAmt(item.getOccurAmt());
            //资金余额
            builder.setBalance(item.getBalance());
            //价格
            builder.setPrice(item.getPrice());
            //数量
            builder.setCumQty(item.getQty());
            //成交金额
            builder.setTradeAmt(item.getAmount());
            //执行ID
            if(item.getExecId() != null) {
                builder.setExecId(item.getExecId());
            }
            //实际费用
            builder.setRealFee(item.getRealFee());
            //佣金
            builder.setCommission(item.getCommision());
            //过户费
            builder.setChgOwnerFee(item.getChgFee());
            //印花税
            builder.setStampTax(item.getStampTax());
            //经手费
            builder.setHandleFee(item.getHandleFee());
            //证券管理费
            builder.setSecAdminFee(item.getSecAdminFee());
            //其他费用
            builder.setOtherFee(item.getOtherFee());
            //操作用户
            if(item.getUserName() != null) {
                builder.setOperateUser(item.getUserName());
            }
            //操作时间
            if(item.getOperateTime() != null) {
                builder.setOperateTime(item.getOperateTime());
            }
            //证券余额
            builder.setSecQty(item.getSecBalance());
            //申报量
            builder.setOrderVolume(item.getOrderVol());
            //申报价
            builder.setOrderPrice(item.getOrderPrice());
            //成交时间（还有交易时间）
            if(item.getTradeTime() != null) {
                builder.setTradeTime(item.getTradeTime());
            }
            //产品名称
            if(item.getProductName() != null) {
                builder.setProductName(item.getProductName());
            }
            //产品代码
            if(item.getProductId() != null) {
                builder.setProductId(item.getProductId());
            }
            //业务标识
            if(item.getBusinessCode() != null) {
                builder.setBusinessCode(item.getBusinessCode());
            }
            //方向
            if(item.getSide() != null) {
                builder.setSide(item.getSide());
            }
            //成交编号=交易ID
            if(item.getRecordId() != null) {
                builder.setTransId(item.getRecordId());
            }
            //客户代码
            builder.setInvestorId(item.getInvestorId());
            //股东代码
            builder.setExtAccntId(item.getInverstorSecId());
            //证券账号
            builder.setInvestorSecId(item.getInverstorSecId());

            // The instrument is built as a nested message; the entity's instrument and its market
            // are read without checks, so both must be non-null.
            PCashService.Instrument.Builder iBuilder = PCashService.Instrument.newBuilder();
            //证券名称
            if(item.getInstrument().getSymbol() != null){
                iBuilder.setSymbol(item.getInstrument().getSymbol());
            }
            //市场
            if(item.getInstrument().getMarket().getRaw() != null) {
                iBuilder.setMarket(item.getInstrument().getMarket().getRaw());
            }
            //交易品种
            iBuilder.setApplId(item.getInstrument().getApplId());
            //证券类别
            iBuilder.setSecurityType(item.getInstrument().getSecType());
            //证券ID
            iBuilder.setSecurityId(item.getInstrument().getSecId());

            // Attached only after all instrument fields are set, because build() fixes the nested
            // message's contents.
            builder.setInstrument(iBuilder.build());

            clearRecordList.add(builder.build());
        });

        // Sends at most 200 records per call: while more than 200 remain, the first 200 go out and
        // are removed, then the rest is sent. Example: 450 records go as 200, 200 and 50; exactly
        // 400 go as 200 and 200; an empty input still makes one call with an empty list.
        if(clearRecordList.size()>200) {
            while(clearRecordList.size()>200) {
                // subList is a view over the head of the list; removeAll then drops from the
                // backing list every record equal to one in that batch before the next round.
                List<PCashService.ClearRecord> subList = clearRecordList.subList(0, 200);
                clearHisQueryApi.updateClearRecord(subList);
                clearRecordList.removeAll(subList);
            }
            clearHisQueryApi.updateClearRecord(clearRecordList);
        } else {
            clearHisQueryApi.updateClearRecord(clearRecordList);
        }
    }

    @Override
    public void updateSubClearRecord(List<ClearRecord> recordList) throws MException {
        List<PCashService.SubClearRecord> subClearRecordList = new ArrayList<>();
        recordList.forEach(item -> {
            // Builds sub-account records the same way as updateClearRecord, adding portfolio ID
            // and name but leaving out operate time, product and side.
            PCashService.SubClearRecord.Builder builder = PCashService.SubClearRecord.newBuilder();
            //交易ID
            builder.setTransId(item.getRecordId());
            //交易日期
            builder.setTransDate(item.getRecordDate());
            //交易时间
            if(item.getRecordTime() != null) {
                builder.setTransTime(item.getRecordTime());
            }
            //源标志
            builder.setSourceFlag(item.getSourceFlag());
            //证券余额
            builder.setSecQty(item.getSecBalance());
            //期初证券数量
            builder.setPreSecQty(item.getBeginSecQty());
            //交易证券数量
            builder.setSecDeltaAmt(item.getQty());
            //期初资金余额
            builder.setPreBalance(item.getBeginAmt());
            //证券发生数量
            builder.setSecDeltaAmt(item.getSecOccurQty());
            //交易金额
            builder.setDeltaAmt(item.getOccurAmt());
            //资金余额
            builder.setBalance(item.getBalance());
            //价格
            builder.setPrice(item.getPrice());
            //数量
            builder.setCumQty(item.getQty());
            //成交金额
            builder.setTradeAmt(item.getAmount());
            //执行ID
            if(item.getExecId() != null) {
                builder.setExecId(item.getExecId());
            }
            //实际费用
            builder.setRealFee(item.getRealFee());
            //佣金
            builder.setCommission(item.getCommision());
            //过户费
            builder.setChgOwnerFee(item.getChgFee());
            //印花税
            builder.setStampTax(item.getStampTax());
            //经手费
            builder.setHandleFee(item.getHandleFee());
            //证券管理费
            builder.setSecAdminFee(item.getSecAdminFee());
            //其他费用
            builder.setOtherFee(item.getOtherFee());
            //操作用户
            if(item.getUserName() != null) {
                builder.setOperateUser(item.getUserName());
            }

            //申报量
            builder.setOrderVolume(item.getOrderVol());
            //申报价
            builder.setOrderPrice(item.getOrderPrice());
            //成交时间（还有交易时间）
            if(item.getTradeTime() != null) {
                builder.setTradeTime(item.getTradeTime());
            }
            //组合ID
            if(item.getPortfolioId() != null) {
                builder.setPortfolioId(item.getPortfolioId());
            }
            //组合名称
            if(item.getPortfolioName() != null) {
                builder.setPortfolioName(item.getPortfolioName());
            }
            //业务标识
            if(item.getBusinessCode() != null) {
                builder.setBusinessCode(item.getBusinessCode());
            }
            //客户代码
            builder.setInvestorId(item.getInvestorId());
            //股东代码
            builder.setExtAccntId(item.getInverstorSecId());
            //证券账号
            builder.setInvestorSecId(item.getInverstorSecId());

            PCashService.Instrument.Builder iBuilder = PCashService.Instrument.newBuilder();
            //证券名称
            if(item.getInstrument().getSymbol() != null){
                iBuilder.setSymbol(item.getInstrument().getSymbol());
            }
            //市场
            if(item.getInstrument().getMarket().getRaw() != null) {
                iBuilder.setMarket(item.getInstrument().getMarket().getRaw());
            }
            //交易品种
            iBuilder.setApplId(item.getInstrument().getApplId());
            //证券类别
            iBuilder.setSecurityType(item.getInstrument().getSecType());
            //证券ID
            iBuilder.setSecurityId(item.getInstrument().getSecId());

            builder.setInstrument(iBuilder.build());

            //组合名称不为空、组合ID不为空
            if (item.getPortfolioName() != null && !(item.getPortfolioName().isEmpty())
                    && item.getPortfolioId() != null && !(item.getPortfolioId().isEmpty())) {
                // A record is sent only when both portfolio name and ID are non-empty; others are
                // skipped without notice, so the batch can be smaller than the input or even
                // empty.
                subClearRecordList.add(builder.build());
            }
        });

        // Same 200-record batching as updateClearRecord: 450 records go out as 200, 200 and 50.
        if(subClearRecordList.size()>200) {
            while(subClearRecordList.size()>200) {
                List<PCashService.SubClearRecord> subList = subClearRecordList.subList(0, 200);
                clearHisQueryApi.updateSubClearRecord(subList);
                subClearRecordList.removeAll(subList);
            }
            clearHisQueryApi.updateSubClearRecord(subClearRecordList);
        } else {
            clearHisQueryApi.updateSubClearRecord(subClearRecordList);
        }
    }
}
