/*
 * Declares fund and position transfers between accounts, plus queries of past transfers, positions
 * and transfer results; every call returns nothing and reports failure only by MException.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;

public interface ITransferFundApi {
    void TransferFund(String accntId, String inAccntId, String currency, double amount, int tradeType, int timeOut)throws MException;
    void getTransferFund(String accntId, String currency, String startDate, int timeOut)throws MException;
    /**
     * Moves a count of one instrument, whereas TransferAllPosi moves every position of a secType
     * with no instrument or count.
     */
    void TransferPosi(String accntId, String secAccntId, String inAccntId, int tradeType, int count, int timeOut,
                      PComponent.Instrument instrumentId)throws MException;
    void TransferAllPosi(String accntId, String inAccntId, int secType, int tradeType,int timeOut)throws MException;
    void getTransferPosi(String startDate, String accntId,  int timeOut)throws MException;
    void getTransferResult(String accntId, String transFerId)throws MException;
    void getTransferPosition(String accntId,  String inAccntId, String secAccntId, String startDate, int timeOut)throws MException;
}
