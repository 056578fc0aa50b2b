/*
 * Declares bank-transfer operations: listing a party's bank accounts at its counter, reading
 * account funds, moving funds in or out, and querying transfer records.
 */
package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMainTenance;

/**
 * Each method takes one PMainTenance request and returns void, so the call itself returns no data.
 */
public interface IBankStockTransferApi {

    /**
     * 获取划拨最初配置（即查询银行柜台在该机构所在柜台的账号列表）
     * @param req
     */
    void getBankAccounts(PMainTenance.GetBankAccountsRequest req) throws MException;
    /**
     * 获取银行账户的资金
     * @param req
     */
    void getBankAccountFund(PMainTenance.GetBankAccountFundRequest req) throws MException;
    /**
     * 出入金
     * @param req
     */
    void transferBankAccountFund(PMainTenance.TransferBankAccountFundRequest req) throws MException;

    /**
     * 出入金记录
     * @param req
     * @throws MException
     */
    void getTransferBankAccountFundRecord(PMainTenance.GetTransferBankAccountFundRecordRequest req) throws MException;

}
