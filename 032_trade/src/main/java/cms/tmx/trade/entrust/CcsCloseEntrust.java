/*
 * Prepares a sell order that closes a CCS position, and setPosition must be called before submit.
 * setPosition copies the accounts, instrument and available volume from the position. submit then
 * looks up reference and market data, prices the order at the position's new price and hands off
 * to the parent's submit.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsCloseEntrust extends CcsSingleEntrust {

	@Inject
	private IMarketDataMng marketMng;

	@Inject
	private IRefDataMng refMng;

	private CcsPosition position;

	@PostConstruct
	public void init() {

		setSide(BsDict.SELL);
		setOrderType(50);
		setAppID("010");
	}

	public void setPosition(CcsPosition position) {
		this.position = position;

		setAcc(position.getExtAccId());
		setSecAcc(position.getExtSecAccId());

		setMarket(position.getMarket().getRaw());
		setSec(position.getSecId());
		setSecType(position.getSecType());

		// The order quantity is the position's available volume at the moment setPosition is
		// called.
		setQuantity(position.getCanVol());
	}

	@Override
	public void submit() throws MException {
		RefItem refItem = null;

		if (position == null) {
			throw new MException(999997, "no position");
		}

		// For SHSC and SZSC the application id becomes HKN, and the reference lookup key is the
		// security type joined with the market. init does not run again, so HKN stays for later
		// submits on the same instance.
		if ("SHSC".equals(position.getMarket().getRaw()) || "SZSC".equals(position.getMarket().getRaw())) {
			setAppID("HKN");
			refItem = refMng.getItem(String.valueOf(getSecType()) + getMarket(), getMarket(), getSec());
		} else
			refItem = refMng.getItem(getSecType(), getMarket(), getSec());

		if (refItem == null) {
			throw new MException(999997, "no ref item " + getSec());
		}

		MarketItem marketItem = marketMng.getInfo(refItem);

		// The market item is only checked for presence. The price comes from the position.
		if (marketItem == null) {
			throw new MException(999997, "no market item " + getSec());
		}

		// 动态行情为空,跳出
		if (position.getNewPrice() <= 0.0) {
			throw new MException(999997, "动态行情为空");
		}

		setPrice(position.getNewPrice());

		super.submit();
	}

}
