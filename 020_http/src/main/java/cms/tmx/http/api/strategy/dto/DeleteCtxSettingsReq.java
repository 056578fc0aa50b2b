/*
 * Carries the inputs for deleting algo context settings: the operating user, the algo id, a market
 * group and a service type. The fields have package access and plain accessors with no validation.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

/**
 * 删除algoCtxSetting参数
 */
public class DeleteCtxSettingsReq {
    OpUser opUser;
    String algoId;
    String marketGroup;  //市场组标识
    String serviceType; //客户账户集服务

    public String getMarketGroup() {
        return marketGroup;
    }
    public void setMarketGroup(String marketGroup) {
        this.marketGroup = marketGroup;
    }
    public OpUser getOpUser() {
        return opUser;
    }
    public void setOpUser(OpUser opUser) {
        this.opUser = opUser;
    }
    public String getAlgoId() {
        return algoId;
    }
    public void setAlgoId(String algoId) {
        this.algoId = algoId;
    }
    public String getServiceType() {
        return serviceType;
    }
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
