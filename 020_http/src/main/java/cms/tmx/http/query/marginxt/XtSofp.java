/*
 * Holds one margin account snapshot: string account identifiers plus asset, debt, quota, fee and
 * rate figures held as doubles. Identity for equals and hashCode rests on cashAccntId alone, so
 * two records with different figures but the same cash account id count as equal. update(Object)
 * refreshes an existing instance in place from another XtSofp by copying the fields through the
 * setters; any other argument is ignored. All accessors are plain reads and writes with no checks
 * or conversions.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.javafx.obj.MxObject;

/**
 * 信用账户实体类-资金账号
 */
public class XtSofp extends MxObject {
    //客户等级
    Integer accntLevel;
    //资金账号
    private String cashAccntId;
    //股东账号
    private String accntId;
    //子股东
    private String subAccntId;
    //总资产
    double totalAsset;
    //净资产（总资产-总负债）
    double netAsset;
    //可用资金（账户可用资金=可用资金-冻结资金）
    double fundAvail;
    //总卖券融券负债（融券卖出合同没有到期的标的，总数量以此金额的数量为准）
    double totalSellBalance;
    //可用融券负债（融券卖出合同没有到期的标的，可用数量以此金额的数量为准）
    double availSellBalance;
    //已用融券负债（融券卖出合同没有到期的标的，已用数量以此金额的数量为准）
    double usedSellBalance;
    //总负债（融资负债+融券负债+待付利息+费用）
    double totalDebt;
    //融资负债
    double creditFundDebt;
    //融资待付（融资待付利息+融资待支付费用）
    double creditFundFee;
    //融券负债
    double creditStockDebt;
    //融券待付（融券待付利息+融券待支付费用）
    double creditStockFee;
    //相应合同融资融券违约金
    double otherFee;
    //维持担保比例
    double keepMarginRate;
    //融资可用额度（该字段是最终的可用融资额度金额，无论系统开仓买入还是垫头寸时开仓买入都是以此字段为准：当融资利率优待合同调整了融资标的证券的置换率，计算出的融资可用额度金额若大于该标的证券置换系数计算出的值时，融资可用额度以置换系数计算出的值为准）
    double marginAvail;
    //总额度
    double totalQuota;
    //可用额度
    double availQuota;
    //融资总额度
    double creditFundTotalQuota;
    //融资可用额度
    double creditFundAvailQuota;
    //融券总额度
    double creditStockTotalQuota;
    //融券可用额度
    double creditStockAvailQuota;
    //可取金额
    double fetchPledgeAsset;
    //可提取质押资金
    double repayFundAvail;
    //质押资金
    double fundAsset;
    //信用资金提取利率
    private double cashIntrrate;
    //信用证券提取利率
    private double stkIntrrate;
    //待付利息（融资减融券的待付利息）
    private double creditFundRepayableFee;
    //融券待付费用
    private double creditStockRepayableFee;
    //投资者账号
    private String investorId;
	/**
	 * These accessors use the two original-value debt fields declared just below them. Both
	 * default to 0.0 until set, and update carries both over from the source record.
	 */
	public double getCreditFundOrgDebt() {
		return creditFundOrgDebt;
	}
	public void setCreditFundOrgDebt(double creditFundOrgDebt) {
		this.creditFundOrgDebt = creditFundOrgDebt;
	}
	public double getCreditStockOrgDebt() {
		return creditStockOrgDebt;
	}
	public void setCreditStockOrgDebt(double creditStockOrgDebt) {
		this.creditStockOrgDebt = creditStockOrgDebt;
	}
	//融资负债原值
    double creditFundOrgDebt;
    //融券负债原值
    double creditStockOrgDebt;
    
    
	/**
	 * Hashes cashAccntId alone, the same field equals compares, so the figures can change without
	 * changing the hash. A null id gives 31 (31 * 1 + 0); otherwise the result is 31 plus the
	 * string's hash, with int overflow wrapping silently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
		return result;
	}
	/**
	 * Two objects are equal when they have exactly the same runtime class and the same
	 * cashAccntId, and two null ids count as equal. Using getClass rather than instanceof means a
	 * subclass instance never equals a plain XtSofp, which keeps the comparison symmetric.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XtSofp other = (XtSofp) obj;
		if (cashAccntId == null) {
			if (other.getCashAccntId() != null)
				return false;
		} else if (!cashAccntId.equals(other.getCashAccntId()))
			return false;
		return true;
	}
	/**
	 * A null or non-XtSofp argument fails the instanceof test and returns without error, leaving
	 * every field untouched.
	 */
	public void update(Object obj) {
		 if (obj instanceof XtSofp) {
	            // The cast cannot fail after the instanceof check. Because s is statically typed
	            // XtSofp, the next call resolves to the private typed overload. Had s stayed typed
	            // as Object, the call would recurse into this method without end.
	            XtSofp s = XtSofp.class.cast(obj);
	            update(s);
	        }
	}
	/**
	 * Copies every field from s except investorId, which keeps its current value. cashAccntId is
	 * copied too, and it is the whole identity for equals and hashCode. An instance held in a
	 * hash-based set or map should therefore only be updated from a record with the same
	 * cashAccntId, or it can no longer be found there.
	 */
	private void update(XtSofp s) {
		// accntLevel is a boxed Integer, so a null level in the source is copied as null rather
		// than failing.
		this.setAccntLevel(s.getAccntLevel());
		this.setCashAccntId(s.getCashAccntId());
		this.setAccntId(s.getAccntId());
		this.setSubAccntId(s.getSubAccntId());
		this.setTotalAsset(s.getTotalAsset());
		this.setNetAsset(s.getNetAsset());
		this.setFundAvail(s.getFundAvail());
		this.setTotalSellBalance(s.getTotalSellBalance());
		this.setAvailSellBalance(s.getAvailSellBalance());
		this.setUsedSellBalance(s.getUsedSellBalance());
		this.setTotalDebt(s.getTotalDebt());
		this.setCreditFundDebt(s.getCreditFundDebt());
		this.setCreditFundFee(s.getCreditFundFee());
		this.setCreditStockDebt(s.getCreditStockDebt());
		this.setCreditStockFee(s.getCreditStockFee());
		this.setOtherFee(s.getOtherFee());
		this.setKeepMarginRate(s.getKeepMarginRate());
		this.setMarginAvail(s.getMarginAvail());
		this.setTotalQuota(s.getTotalQuota());
		this.setAvailQuota(s.getAvailQuota());
		this.setCreditFundTotalQuota(s.getCreditFundTotalQuota());
		this.setCreditFundAvailQuota(s.getCreditFundAvailQuota());
		this.setCreditStockTotalQuota(s.getCreditStockTotalQuota());
		this.setCreditStockAvailQuota(s.getCreditStockAvailQuota());
		this.setFetchPledgeAsset(s.getFetchPledgeAsset());
		this.setRepayFundAvail(s.getRepayFundAvail());
		this.setFundAsset(s.getFundAsset());
		this.setCashIntrrate(s.getCashIntrrate());
		this.setStkIntrrate(s.getStkIntrrate());
		this.setCreditFundOrgDebt(s.getCreditFundOrgDebt());
		this.setCreditStockOrgDebt(s.getCreditStockOrgDebt());
		this.setCreditFundRepayableFee(s.getCreditFundRepayableFee());
		this.setCreditStockRepayableFee(s.getCreditStockRepayableFee());
	}

    /**
     * Can return null: the field is a boxed Integer with no initial value, whereas the double
     * fields default to 0.0.
     */
    public Integer getAccntLevel() {
        return accntLevel;
    }


    public void setAccntLevel(Integer accntLevel) {
        this.accntLevel = accntLevel;
    }

    public String getCashAccntId() {
        return cashAccntId;
    }


    public void setCashAccntId(String cashAccntId) {
        this.cashAccntId = cashAccntId;
    }


    public String getAccntId() {
        return accntId;
    }


    public void setAccntId(String accntId) {
        this.accntId = accntId;
    }


    public String getSubAccntId() {
        return subAccntId;
    }


    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }


    public double getTotalAsset() {
        return totalAsset;
    }


    public void setTotalAsset(double totalAsset) {
        this.totalAsset = totalAsset;
    }


    public double getNetAsset() {
        return netAsset;
    }


    public void setNetAsset(double netAsset) {
        this.netAsset = netAsset;
    }


    public double getFundAvail() {
        return fundAvail;
    }


    public void setFundAvail(double fundAvail) {
        this.fundAvail = fundAvail;
    }


    public double getTotalSellBalance() {
        return totalSellBalance;
    }


    public void setTotalSellBalance(double totalSellBalance) {
        this.totalSellBalance = totalSellBalance;
    }


    public double getAvailSellBalance() {
        return availSellBalance;
    }


    public void setAvailSellBalance(double availSellBalance) {
        this.availSellBalance = availSellBalance;
    }


    public double getUsedSellBalance() {
        return usedSellBalance;
    }


    public void setUsedSellBalance(double usedSellBalance) {
        this.usedSellBalance = usedSellBalance;
    }


    public double getTotalDebt() {
        return totalDebt;
    }


    public void setTotalDebt(double totalDebt) {
        this.totalDebt = totalDebt;
    }


    public double getCreditFundDebt() {
        return creditFundDebt;
    }


    public void setCreditFundDebt(double creditFundDebt) {
        this.creditFundDebt = creditFundDebt;
    }


    public double getCreditFundFee() {
        return creditFundFee;
    }


    public void setCreditFundFee(double creditFundFee) {
        this.creditFundFee = creditFundFee;
    }


    public double getCreditStockDebt() {
        return creditStockDebt;
    }


    public void setCreditStockDebt(double creditStockDebt) {
        this.creditStockDebt = creditStockDebt;
    }


    public double getCreditStockFee() {
        return creditStockFee;
    }


    public void setCreditStockFee(double creditStockFee) {
        this.creditStockFee = creditStockFee;
    }


    public double getOtherFee() {
        return otherFee;
    }


    public void setOtherFee(double otherFee) {
        this.otherFee = otherFee;
    }


    public double getKeepMarginRate() {
        return keepMarginRate;
    }


    public void setKeepMarginRate(double keepMarginRate) {
        this.keepMarginRate = keepMarginRate;
    }


    public double getMarginAvail() {
        return marginAvail;
    }


    public void setMarginAvail(double marginAvail) {
        this.marginAvail = marginAvail;
    }


    public double getTotalQuota() {
        return totalQuota;
    }


    public void setTotalQuota(double totalQuota) {
        this.totalQuota = totalQuota;
    }


    public double getAvailQuota() {
        return availQuota;
    }


    public void setAvailQuota(double availQuota) {
        this.availQuota = availQuota;
    }


    public double getCreditFundTotalQuota() {
        return creditFundTotalQuota;
    }


    public void setCreditFundTotalQuota(double creditFundTotalQuota) {
        this.creditFundTotalQuota = creditFundTotalQuota;
    }


    public double getCreditFundAvailQuota() {
        return creditFundAvailQuota;
    }


    public void setCreditFundAvailQuota(double creditFundAvailQuota) {
        this.creditFundAvailQuota = creditFundAvailQuota;
    }


    public double getCreditStockTotalQuota() {
        return creditStockTotalQuota;
    }


    public void setCreditStockTotalQuota(double creditStockTotalQuota) {
        this.creditStockTotalQuota = creditStockTotalQuota;
    }


    public double getCreditStockAvailQuota() {
        return creditStockAvailQuota;
    }


    public void setCreditStockAvailQuota(double creditStockAvailQuota) {
        this.creditStockAvailQuota = creditStockAvailQuota;
    }


    public double getFetchPledgeAsset() {
        return fetchPledgeAsset;
    }


    public void setFetchPledgeAsset(double fetchPledgeAsset) {
        this.fetchPledgeAsset = fetchPledgeAsset;
    }


    public double getRepayFundAvail() {
        return repayFundAvail;
    }


    public void setRepayFundAvail(double repayFundAvail) {
        this.repayFundAvail = repayFundAvail;
    }


    public double getFundAsset() {
        return fundAsset;
    }


    public void setFundAsset(double fundAsset) {
        this.fundAsset = fundAsset;
    }
    

	public String getInvestorId() {
		return investorId;
	}
	/**
	 * This setter is the only way investorId changes, since update skips it. It must be set
	 * separately on each instance that needs it.
	 */
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public double getCashIntrrate() {
		return cashIntrrate;
	}
	public void setCashIntrrate(double cashIntrrate) {
		this.cashIntrrate = cashIntrrate;
	}

	public double getStkIntrrate() {
		return stkIntrrate;
	}

	public void setStkIntrrate(double stkIntrrate) {
		this.stkIntrrate = stkIntrrate;
	}
	public double getCreditFundRepayableFee() {
		return creditFundRepayableFee;
	}
	public void setCreditFundRepayableFee(double creditFundRepayableFee) {
		this.creditFundRepayableFee = creditFundRepayableFee;
	}
	public double getCreditStockRepayableFee() {
		return creditStockRepayableFee;
	}
	public void setCreditStockRepayableFee(double creditStockRepayableFee) {
		this.creditStockRepayableFee = creditStockRepayableFee;
	}
    

	
	
	
}
