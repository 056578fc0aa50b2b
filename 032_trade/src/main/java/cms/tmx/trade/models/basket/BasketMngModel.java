/*
 * Holds the observable list of baskets, loaded lazily from the basket management API together with
 * each basket's securities, plus a temporary basket that arrives by event. The temporary basket
 * exists only locally: delete and update skip the server for it, and each query re-appends it
 * after the server baskets. query, createBasket, delete and update are synchronized, and the
 * list-changing paths call changed().
 */
package cms.tmx.trade.models.basket;

import cms.tmx.api.basket.IBasketMngApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PBasketService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子管理Model
 *
 */
@Creatable
@Singleton
public class BasketMngModel extends MxModel {

	@Inject
	private IBasketMngApi basketMngApi;

	@Inject
	private BasketItemModel itemModel;

	private ObservableList<Basket> bskList = FxUtils.newList();

	/**
	 * Set once a query completes, so an empty server result does not trigger a new query on every
	 * getList call.
	 */
	private AtomicBoolean bInit = new AtomicBoolean(false);

	/** 临时篮子 */
	private Basket temporaryBasket = null;

	@Inject
	private MEventService es;

	private static final Logger logger = LogManager.getLogger(BasketMngModel.class);

	@PostConstruct
	private void init() {
		// ADD_TEMP_BASKET events carry the Basket to install as the temporary basket.
		es.subscribe(MxTopic.ADD_TEMP_BASKET, mEvent -> addTempBasket(mEvent));
	}

	/**添加临时篮子*/
	private void addTempBasket(MEvent mEvent) {
		Basket basket = mEvent.getObj(Basket.class);
		// The previous temporary basket is removed before the new one is stored, so the new one
		// replaces it in the list.
		bskList.remove(temporaryBasket);
		temporaryBasket = basket;
		if (!bskList.contains(temporaryBasket)) {
			bskList.add(temporaryBasket);
		}
		changed();
	}

	/**查询所有篮子*/
	public synchronized void query() throws MException {
		bskList.clear();
		List<PBasketService.Basket> list = basketMngApi.queryBaskets("CCS");
		// Each server basket is filled with its securities through itemModel before it is listed,
		// which means one stock query per basket.
		for (PBasketService.Basket item : list) {
			Basket basket = new Basket();
			basket.update(item);
			// 查询篮子成分股
			itemModel.queryItems(basket);
			bskList.add(basket);
		}
		// The temporary basket survives reloads and is appended after the server baskets.
		if (temporaryBasket != null) {
			bskList.add(temporaryBasket);
		}

		bInit.set(true);
		changed();
	}

	public synchronized Basket createBasket(Basket basket) throws MException {
		PBasketService.Basket bsk = basketMngApi.addBasket("CCS", basket.getName());
		// The server's reply is copied into the caller's basket, so the returned object is the
		// same instance that is now in the list.
		basket.update(bsk);
		bskList.add(basket);
		changed();
		return basket;
	}

	public synchronized void delete(String bskId) throws MException {
		// Only ids other than the temporary basket's reach the server. Nothing is removed from
		// bskList here.
		if (temporaryBasket == null || !bskId.equals(temporaryBasket.getId())) {
			basketMngApi.deleteBasket("CCS", bskId);
		}
	}

	public synchronized void update(Basket basket) throws MException {
		// Compared by identity, so only the temporary basket instance itself skips the server
		// rename.
		if (temporaryBasket != basket) {
			basketMngApi.updateBasket("CCS", basket.getId(), basket.getName());
		}
		changed();
	}

	public ObservableList<Basket> getList() {
		logger.info("获取篮子列表，" + bInit.get() + "size," + bskList.size());
		// Lazy first load: a query runs only when the list is empty and no query has completed. A
		// failed query is logged, and the list is returned as it stands.
		if (bskList.size() == 0 && !bInit.get()) {
			try {
				query();
			} catch (MException e) {
				logger.error("查询篮子或成分股失败", e);
			}
		}

		return bskList;
	}

	/**
	 *  @return the temporaryBasket
	 **/
	public Basket getTemporaryBasket() {
		return temporaryBasket;
	}

	/**
	 *  @param temporaryBasket the temporaryBasket to set
	 **/
	public void setTemporaryBasket(Basket temporaryBasket) {
		this.temporaryBasket = temporaryBasket;
	}

}
