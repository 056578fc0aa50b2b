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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the asset service beside UapBook (not the real one): the asset report of a CCS fund
 * account (an AssetDistribution, pushed as a Notice of push type 117: 资产, as NoticeFactory reads
 * it) from what the book keeps: its cash (its CcsFundAccnt's available) and, by security type,
 * the market value of its positions (the quantity at the last price, else the value its last fill
 * left), their cost; the total is the cash and the values. Its withdrawable cash: a fund
 * account kept without one (the seed's, yesterday's cash) may withdraw all its available cash; a
 * buy's cash is no longer withdrawable, a sell's is the next day (Fills). A portfolio's reports (its CCS sub fund
 * accounts' and its own: the portfolio and sub account ids, their cash and totals on the sub positions) likewise, without its
 * sub fund accounts of an external fund account of another market group (an OTC one), as UapBook lists the CCS ones.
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
				double value = value(book, held.getSecurityId(), held.getMarket(), held.getSecurityType(), pos);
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

	/**
	 * Pushes the asset reports of the portfolio's CCS sub fund accounts (its portfolio and sub account id: its
	 * cash, the total with its sub positions' values) and of the portfolio (no sub account id: their sums); null: of each
	 * portfolio of a kept sub fund account.
	 */
	public static void portfolio(UapBook book, String portfolio) throws Exception {
		if (portfolio == null) {
			Set<String> each = new TreeSet<>();
			book.list(PAccount.SubFundAccnt.getDescriptor().getFullName()).forEach(m -> each.add(((PAccount.SubFundAccnt) m).getPortfolioId()));
			for (String id : each) {
				portfolio(book, id);
			}
			return;
		}
		PAssetService.AssetDistribution.Builder sum = PAssetService.AssetDistribution.newBuilder().setPortfolioId(portfolio).setMarketGrp("CCS")
				.addAsset(PAssetService.AssetField.newBuilder().setSecType("CASH"));
		for (Message m : book.list(PAccount.SubFundAccnt.getDescriptor().getFullName())) {
			PAccount.SubFundAccnt s = (PAccount.SubFundAccnt) m;
			if (!s.getPortfolioId().equals(portfolio) || !s.getObject().is(PCcsExtra.CcsSubFundAccntExtra.class) || book.list(PAccount.ExtFundAccnt
					.getDescriptor().getFullName()).stream().anyMatch(f -> ((PAccount.ExtFundAccnt) f).getExtAccntId().equals(s.getExtAccntId())
							&& !((PAccount.ExtFundAccnt) f).getMarketGrp().equals("CCS"))) {
				continue;
			}
			double cash = s.getObject().unpack(PCcsExtra.CcsSubFundAccntExtra.class).getFundAccnt().getAvailable();
			double total = cash;
			for (Message p : book.list(PPositionService.SubPosition.getDescriptor().getFullName())) {
				PPositionService.SubPosition held = (PPositionService.SubPosition) p;
				if (held.getSubAccntId().equals(s.getSubAccntId()) && held.getObject().is(PCcsExtra.CcsSubPositionExtra.class)) {
					total += value(book, held.getInstrument(), held.getMarket(), held.getSecurityType(),
							held.getObject().unpack(PCcsExtra.CcsSubPositionExtra.class).getPosition());
				}
			}
			PAssetService.AssetDistribution.Builder report = PAssetService.AssetDistribution.newBuilder().setPortfolioId(portfolio)
					.setSubAccntId(s.getSubAccntId()).setMarketGrp("CCS").setTotalAmount(total)
					.addAsset(PAssetService.AssetField.newBuilder().setSecType("CASH").setAssetAmount(cash));
			book.notice(report, "117", report.build());
			sum.setTotalAmount(sum.getTotalAmount() + total).getAssetBuilder(0).setAssetAmount(sum.getAsset(0).getAssetAmount() + cash);
		}
		book.notice(sum, "117", sum.build());
	}

	/** A position's market value: its quantity at the last price, else the value its last fill left. */
	private static double value(UapBook book, String security, String market, String type, PCcsExtra.CcsPosition pos) {
		double[] quote = book.quote(PComponent.Instrument.newBuilder().setSecurityId(security).setMarket(market).build());
		return quote == null ? pos.getCapitalization() : CcsOrder.calAmountByMarketAndSecType(market, type, pos.getTotalVol(), quote[2]);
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
