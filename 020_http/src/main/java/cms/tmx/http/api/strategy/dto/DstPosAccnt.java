/*
 * Describes a target-market position account by its type, level, account id, linked sub-account,
 * securities account, linked securities account and portfolio id. The fields have package access
 * and plain accessors, with no validation or cross-field rules.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.base.AccntLevel;

/**
 * 目标市场账户信息
 */
public class DstPosAccnt {
    AccntType accntType; //账户类型
    AccntLevel accntLevel; //账户级别
    String accntId; //账号代码
    String linkSubAccntId; //组合账户的子账户ID
    String secAccntId; //证券账户id

    String linkSecAccntId; //关联证券账户

    /**
     * Has no inline description and, like the other ids, is stored exactly as set.
     */
    String portfolioId;

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public AccntType getAccntType() {
        return accntType;
    }

    public void setAccntType(AccntType accntType) {
        this.accntType = accntType;
    }

    public AccntLevel getAccntLevel() {
        return accntLevel;
    }

    public void setAccntLevel(AccntLevel accntLevel) {
        this.accntLevel = accntLevel;
    }

    public String getAccntId() {
        return accntId;
    }

    public void setAccntId(String accntId) {
        this.accntId = accntId;
    }

    public String getLinkSubAccntId() {
        return linkSubAccntId;
    }

    public void setLinkSubAccntId(String linkSubAccntId) {
        this.linkSubAccntId = linkSubAccntId;
    }

    public String getSecAccntId() {
        return secAccntId;
    }

    public void setSecAccntId(String secAccntId) {
        this.secAccntId = secAccntId;
    }

    public String getLinkSecAccntId() {
        return linkSecAccntId;
    }

    public void setLinkSecAccntId(String linkSecAccntId) {
        this.linkSecAccntId = linkSecAccntId;
    }
}
