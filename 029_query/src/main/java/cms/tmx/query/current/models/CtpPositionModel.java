/*
 * Keeps the futures position list and gives each position a security value. The value comes from a
 * market price, the position size and the contract's volume multiple. On each update, market data
 * is first requested for every incoming position, then only the CtpPosition entries are valued and
 * stored. A full update replaces the whole list; a dirty update patches part of it. The class also
 * has helpers that pick a quote for a position, compute an amount from contract factors, publish
 * close requests as events and look up positions by account and security id.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.utils.FxUtils;

import cmx.tmx.data.IContractService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
@SuppressWarnings("all")
public class CtpPositionModel extends PositionQueryModel<CtpPosition> {

	@Inject
	private IContractService contractService;
	private List<FundAccount> fundsList = new ArrayList<>();

	/**
	 * Initializes the services after their injection.
	 */
	@PostConstruct
	@Override
	public void init() {
		setMarketGrp("FUTURES");
		setSetType(1);
		super.init();
		fundsList.addAll(fundMng.getFundAccountList(getMarketGrp()));
	}

	@Override
	protected void update(List<Position> listSrc) {
		// Unlike a merge, setAll replaces every entry while holding the list's lock.
		List<CtpPosition> list = updatePosition(listSrc);
		synchronized (this.list.getList()) {
			this.list.setAll(list);
		}
		changed();
	}

	@Override
	protected void updateDirty(List<Position> listSrc) {
		List<CtpPosition> listPosition = updatePosition(listSrc);
		list.updatePart(listPosition);
		changed();
	}

	protected List<CtpPosition> updatePosition(final List<Position> listSrc) {
		List<CtpPosition> listPosition = new LinkedList<>();
		// This is an unchecked view of the raw list, so elements that are not CtpPosition pass
		// through too. queryMarketItem only uses Position methods on them.
		Object[] object = listSrc.toArray();
		List<Object> objects = Arrays.asList(object);
		List<CtpPosition> list = (List<CtpPosition>) (List<?>) objects;
		// Market data is requested for all positions before the loop that reads it back through
		// updateOne.
		queryMarketItem(list);
		for (Position position : listSrc) {
			if (position instanceof CtpPosition) {
				CtpPosition posi = updateOne(position);
				listPosition.add(posi);
			}
		}
		return listPosition;
	}

	@Override
	protected CtpPosition updateOne(final Position position) {
		CtpPosition posi = CtpPosition.class.cast(position);
		queryModel.afterUpdate(posi);

		String market = position.getMarket().getRaw();
		String secId = position.getSecId();
		RefItem refItem = refMng.getItem(market, secId);
		MarketItem marketItem = null;
		if (refItem != null) {
			marketItem = marketMng.getInfo(refItem);
		}

		CtpContract con = contractService.getContract("FUTURES", position.getMarket().getRaw(), position.getSecId(),
				position.getBrokerId(), position.getInvestorId());

		// If the market item or the contract is missing, both factors stay 0 and the value becomes
		// 0.
		double volumeMultiple = 0.0;
		double price = 0;
		if (marketItem != null && con != null) {
			volumeMultiple = con.getVolumeMultiple();
			// The price is tried in this order: settlement, current, previous settlement, then
			// open. Non-positive values and Double.MAX_VALUE are skipped. If none passes, the
			// price stays 0.
			if (marketItem.getSettlementPrice() > 0 && marketItem.getSettlementPrice() < Double.MAX_VALUE) {
				price = marketItem.getSettlementPrice();
			} else if (marketItem.getNowPrice() > 0 && marketItem.getNowPrice() < Double.MAX_VALUE) {
				price = marketItem.getNowPrice();
			} else if (marketItem.getPreSettlementPrice() > 0 && marketItem.getPreSettlementPrice() < Double.MAX_VALUE) {
				price = marketItem.getPreSettlementPrice();
			} else if (marketItem.getOpenPrice() > 0 && marketItem.getOpenPrice() < Double.MAX_VALUE) {
				price = marketItem.getOpenPrice();
			}
		}
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP. Example: position 3 × price 4000.5 ×
		// multiple 10 = 120015.0, kept at two decimals.
		posi.setSecValue(BigDecimal.valueOf(posi.getPosition() * price * volumeMultiple).setScale(2, 4).doubleValue());
		return posi;
	}

	/**
	 * Only positions with a known ref item are queried, and no query is sent when none match.
	 */
	public synchronized void queryMarketItem(List<CtpPosition> listSrc) {
		List<RefItem> listItem = new LinkedList<>();
		List<Position> listTmp = new LinkedList<>();
		listTmp.addAll(listSrc);

		for (Position t : listTmp) {
			RefItem item = this.refMng.getItem(t.getMarket().getRaw(), t.getSecId());
			if (item != null) {
				listItem.add(item);
			}
		}
		Gears gears = new Gears();
		gears.setBuy(new int[] { 1 });
		gears.setSell(new int[] { 1 });
		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}

	/**
	 * Direction "1" reads the first buy level and "2" the first sell level. Any other direction,
	 * or a non-positive level, falls back to the current price and then to the close price. An
	 * MException is thrown when the ref item or market item is missing.
	 */
	public double getNewPrice(CtpPosition po) throws MException {
		String market = po.getMarket().getRaw();
		String secId = po.getSecId();
		String posiDirection = po.getPosiDirection().getRaw();
		RefItem refItem = refMng.getItem(market, secId);
		if (refItem == null) {
			throw new MException(999997, "no ref item " + secId);
		}
		MarketItem marketItem = marketMng.getInfo(refItem);
		if (marketItem == null) {
			throw new MException(999997, "no market item " + secId);
		}
		double price = 0;
		if ("1".equals(posiDirection)) {
			price = marketItem.getBuyPrice(0);
		} else if ("2".equals(posiDirection)) {
			price = marketItem.getSellPrice(0);
		}

		if (price <= 0) {
			if (marketItem.getNowPrice() > 0) {
				price = marketItem.getNowPrice();
			} else {
				price = marketItem.getClosePrice();
			}
		}
		// A close price of 0 fails this check too, so 0 is never returned.
		if (price <= 0) {
			throw new MException(999997, "该代码无行情 ");
		}
		return price;
	}

	/**
	 * Computes price × quantity × underlying multiple × short margin ratio × volume multiple,
	 * rounded half-up to the ref item's scale. Example: 100 × 2 × 1 × 0.1 × 10 = 200. It returns
	 * 0.0 when the contract or ref item is missing. The ref item must be a CtpRefItem, or the cast
	 * throws ClassCastException.
	 */
	public double getAmt(CtpPosition pos, double price, long quantity) {
		CtpRefItem refItem = (CtpRefItem) (Object) refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());
		CtpContract con = contractService.getContract("FUTURES", pos.getMarket().getRaw(), pos.getSecId(),
				pos.getBrokerId(), pos.getInvestorId());
		if (con == null || refItem == null) {
			return 0.0;
		}
		BigDecimal amt = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity))
				.multiply(BigDecimal.valueOf(con.getUnderlyingMultiple().doubleValue()))
				.multiply(BigDecimal.valueOf(con.getShortMarginRatio()))
				.multiply(BigDecimal.valueOf(con.getVolumeMultiple().doubleValue()))
				.setScale(refItem.getScale(), RoundingMode.HALF_UP);
		return amt.doubleValue();
	}

	public MEvent close(CtpPosition pos) {
		List<CtpPosition> list = new LinkedList<>();
		list.add(pos);
		return clear(list);
	}

	/**
	 * The list becomes the event payload, and the same event object is returned to the caller.
	 */
	public MEvent clear(List<CtpPosition> listClear) {
		MEvent eCall = new MEvent();
		eCall.setObj(listClear);
		es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);
		return eCall;
	}

	/**
	 * Matches the external account id and the security id while holding the list's lock. fund, its
	 * id and code must be non-null.
	 */
	public ObservableList<CtpPosition> getPositionList(SecAccount fund, String code) {
		final ObservableList<CtpPosition> listPos = FxUtils.newList();
		synchronized (list.getList()) {
			for (CtpPosition pos : getList()) {
				if (fund.getExtSecAccntId().equals(pos.getExtSecAccId()) && code.equals(pos.getSecId())) {
					listPos.add(pos);
				}
			}
			return listPos;
		}
	}

	/**
	 * Same filter, but matches the DTO's investor security id.
	 */
	public ObservableList<CtpPosition> getPositionList(SecAccnt fund, String code) {
		final ObservableList<CtpPosition> listPos = FxUtils.newList();
		synchronized (list.getList()) {
			for (CtpPosition pos : getList()) {
				if (fund.getInvestorSecId().equals(pos.getExtSecAccId()) && code.equals(pos.getSecId())) {
					listPos.add(pos);
				}
			}
			return listPos;
		}
	}

	public List<FundAccount> getFundsList() {
		return this.fundsList;
	}
}
