/*
 * Reads and writes the securities of a basket through the query service. queryStocks collects
 * every row by recursively requesting pages (operation 824), starting from the default page and
 * appending each reply to one list; updateStock sends the given securities in fragments of up to
 * 150 (operation 825), recursing through the fragment indexes. Each request carries the operating
 * user, user id, basket id, market group and the caller's batch id, and each reply status is
 * checked before going on.
 */
package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.IBasketStockApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.datatype.proto.PBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * <b>类名称：BasketStockApiImpl</b>
 * <b>类描述：篮子证券接口实现类</b>
 *
 */
@Creatable
@Singleton
public class BasketStockApiImpl extends CallApi implements IBasketStockApi {

    @Inject
    private BaseApiImpl baseApi;

    @Inject
    private TradeServiceDefines.QueryServiceDefine queryService;

    /**
     * Not used by queries; each query builds and returns its own list.
     */
    private List<PBasketService.BasketSecurity> bskSecList = new LinkedList<>();

    @Override
    public List<PBasketService.BasketSecurity> queryStocks(String marketGrp, String basketId,String uuid) throws MException {
    	// A new list per call, shadowing the field, so repeated queries never share results.
    	List<PBasketService.BasketSecurity> bskSecList = new LinkedList<>();
        // The default page from BaseApiImpl sets the page size and the first start row.
        PBase.Page defPage = baseApi.getDefPage();
        // Counts the pages already fetched; starts at zero.
        int i = 0;
        queryBskSecByPage(marketGrp, basketId, bskSecList, defPage, i,uuid);
        return bskSecList;
    }

    /**
     * <p>方法名 ：queryBskSecByPage</p>
     * <p>描述：递归查询篮子证券</p>
     * @param marketGrp
     * @param basketId
     * @param bskSecList
     * @param defPage
     * @param i
     * @param uuid
     * @throws MException
     */
    private void queryBskSecByPage(String marketGrp, String basketId,
    		List<PBasketService.BasketSecurity> bskSecList, PBase.Page defPage, int i,String uuid) throws MException {
        MEvent event = new MEvent();

        PBasketService.GetBasketSecListReq.Builder builder = PBasketService.GetBasketSecListReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setUserId(baseApi.getOpUser().getUserId());
        builder.setBasketId(basketId);
        builder.setMarketGrp(marketGrp);
        builder.setPage(defPage);
        // The same uuid is sent with every page of one query.
        builder.setBatchId(uuid);
        event.setObj(builder.build());
        action(queryService, "824", event);

        PBasketService.GetBasketSecListRsp resp = event.getObj(PBasketService.GetBasketSecListRsp.class);
        checkStatus(resp.getStatus());
        bskSecList.addAll(resp.getSecutiryList());
        // Pre-increment: with page size 100 and 250 total rows, the second request starts at row
        // 101, the third at 201, and none follows because 250 is not above 300.
        if (resp.getPage().getTotalRow() > defPage.getPageSize() * ++i) {
            PBase.Page.Builder pageBuilder = defPage.toBuilder();
            pageBuilder.setStartRow(defPage.getPageSize() * i + 1);
            queryBskSecByPage(marketGrp, basketId, bskSecList, pageBuilder.build(), i,uuid);
        }
    }

    @Override
    public void updateStock(String marketGrp, String basketId, List<PBasketService.BasketSecurity> bskSecList, 
    		PBase.Fragment fra,int i,String uuid) throws MException {
    	
    	updateBskSecByPage(marketGrp, basketId, bskSecList,fra,i,uuid);
    }

    /**
     * <p>方法名 ：updateBskSecByPage</p>
     * <p>描述：递归更新篮子证券</p>
     * @param marketGrp
     * @param basketId
     * @param bskSecList
     * @param fra
     * @param i
     * @param uuid
     * @throws MException
     */
    private void updateBskSecByPage(String marketGrp, String basketId, List<PBasketService.BasketSecurity> bskSecList,
    		PBase.Fragment fra,int i,String uuid) throws MException {
    	
    	List<PBasketService.BasketSecurity> list = new ArrayList<>();
    	if (fra.getTotalFragNum() == i) {
	        // Fragment i takes securities 150*(i-1) to 150*i; the last fragment takes the
	        // remainder up to the list size.
	        list.addAll(bskSecList.subList(150 * (i - 1),bskSecList.size()));
	    } else if (fra.getTotalFragNum() > i) {
	        list.addAll(bskSecList.subList(150 * (i - 1), 150 * i));
	    }
    	
        PBasketService.UpdateBasketSecListReq.Builder builder = PBasketService.UpdateBasketSecListReq.newBuilder();
        builder.setOpUser(baseApi.getOpUser());
        builder.setUserId(baseApi.getOpUser().getUserId());
        builder.setBasketId(basketId);
        builder.setMarketGrp(marketGrp);
        builder.addAllSecurity(list);
        builder.setFragment(fra);
        // Every fragment shares the caller's uuid as its batch id.
        builder.setBatchId(uuid);
        MEvent event = new MEvent();
        event.setObj(builder.build());
        action(queryService, "825", event);
        checkStatus(PBase.OpStatus.class.cast(event.getObj()));
        
        // Tests the current index, then recurses with the next one; if the status check throws,
        // the later fragments stay unsent.
        if (fra.getTotalFragNum() > i++) {
        	PBase.Fragment.Builder fraBuilder = fra.toBuilder();
        	fraBuilder.setIndex(i);
        	updateBskSecByPage(marketGrp, basketId, bskSecList, fraBuilder.build(),i,uuid);
        }
    }

}
