package stubs.uap;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.trade.CcsOrder;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the asset service beside UapBook (not the real one): the asset report of a CCS fund
 * account (an AssetDistribution, pushed as a Notice of push type 117: 资产, as NoticeFactory reads
 * it) from what the book keeps: its cash (its CcsFundAccnt's available) and, by security type,
 * the market value of its positions (the quantity at the last price, else the value its last fill
 * left), their cost; the total is the cash and the values. Its withdrawable cash: a fund
 * account kept without one (the seed's, yesterday's cash) may withdraw all its available cash; a
 * buy's cash is no longer withdrawable, a sell's is the next day (Fills).
 */
public final class Assets {
	private Assets() {
	}

	/** Pushes the asset report of the CCS fund account (null: of each). */
	public static void report(UapBook book, String fundAccount) throws Exception {
		for (Message m : book.list(PAccount.ExtFundAccnt.getDescriptor().getFullName())) {
			PAccount.ExtFundAccnt f = (PAccount.ExtFundAccnt) m;
			if (!f.getObject().is(PCcsExtra.CcsFundAccnt.class) || fundAccount != null && !fundAccount.equals(f.getExtAccntId())) {
				continue;
			}
			double cash = f.getObject().unpack(PCcsExtra.CcsFundAccnt.class).getAvailable();
			double total = cash;
			double cost = 0;
			Map<String, Double> values = new TreeMap<>();
			for (Message p : book.list(PPositionService.ExtPosition.getDescriptor().getFullName())) {
				PPositionService.ExtPosition held = (PPositionService.ExtPosition) p;
				if (!held.getExtAccntId().equals(f.getExtAccntId()) || !held.getObject().is(PCcsExtra.CcsExtPositionExtra.class)) {
					continue;
				}
				PCcsExtra.CcsPosition pos = held.getObject().unpack(PCcsExtra.CcsExtPositionExtra.class).getPosition();
				double[] quote = book.quote(PComponent.Instrument.newBuilder().setSecurityId(held.getSecurityId()).setMarket(held.getMarket()).build());
				double value = quote == null ? pos.getCapitalization() : CcsOrder.calAmountByMarketAndSecType(held.getMarket(), held.getSecurityType(), pos.getTotalVol(), quote[2]);
				values.merge(held.getSecurityType(), value, Double::sum);
				total += value;
				cost += pos.getHoldCostAmt();
			}
			PAssetService.AssetDistribution.Builder report = PAssetService.AssetDistribution.newBuilder().setExtAccntId(f.getExtAccntId())
					.setMarketGrp(f.getMarketGrp()).setTotalAmount(total).setBuyCostAmt(cost)
					.addAsset(PAssetService.AssetField.newBuilder().setSecType("CASH").setAssetAmount(cash));
			values.forEach((type, value) -> report.addAsset(PAssetService.AssetField.newBuilder().setSecType(type).setAssetAmount(value)));
			book.notice(report, "117", report.build());
		}
	}

	/** The fund account as kept: one without withdrawable cash may withdraw all its available cash. */
	static Message withdrawable(Message m) {
		if (!(m instanceof PAccount.ExtFundAccnt) || !((PAccount.ExtFundAccnt) m).getObject().is(PCcsExtra.CcsFundAccnt.class)) {
			return m;
		}
		PAccount.ExtFundAccnt f = (PAccount.ExtFundAccnt) m;
		try {
			PCcsExtra.CcsFundAccnt cash = f.getObject().unpack(PCcsExtra.CcsFundAccnt.class);
			return cash.getWithdrawQuota() != 0 ? m : f.toBuilder().setObject(Any.pack(cash.toBuilder().setWithdrawQuota(cash.getAvailable()).build())).build();
		} catch (InvalidProtocolBufferException e) {
			return m;
		}
	}
}
