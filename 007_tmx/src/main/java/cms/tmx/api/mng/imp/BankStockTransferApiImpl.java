/*
 * Forwards bank-stock transfer requests that the caller has fully built, including any operator
 * fields, to the transfer service define under a fixed code each. Each method wraps the request in
 * a new MEvent and calls action. Three of the four then read the reply as an OpStatus and pass it
 * to checkStatus. No reply is returned, so callers learn only success or an MException.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IBankStockTransferApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.PBase;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BankStockTransferApiImpl extends CallApi implements IBankStockTransferApi {

    @Inject
    private MngServiceDefines.BankStockTransferDefine define;

    @Override
    public void getBankAccounts(PMainTenance.GetBankAccountsRequest request) throws MException {
        MEvent event = new MEvent();
        event.setObj(request);
        // No reply is read or status checked here, unlike the other three methods.
        action(define, "282", event);
    }

    @Override
    public void getBankAccountFund(PMainTenance.GetBankAccountFundRequest request) throws MException {
        MEvent event = new MEvent();
        event.setObj(request);
        action(define, "284", event);
        // The reply on the event is read back as an OpStatus, and a failed status surfaces as
        // MException.
        PBase.OpStatus status = event.getObj(PBase.OpStatus.class);
        checkStatus(status);
    }

    @Override
    public void transferBankAccountFund(PMainTenance.TransferBankAccountFundRequest request) throws MException {
        MEvent event = new MEvent();
        event.setObj(request);
        action(define, "286", event);
        PBase.OpStatus status = event.getObj(PBase.OpStatus.class);
        checkStatus(status);
    }

    @Override
    public void getTransferBankAccountFundRecord(PMainTenance.GetTransferBankAccountFundRecordRequest request) throws MException {
        MEvent event = new MEvent();
        event.setObj(request);
        action(define, "291", event);
        PBase.OpStatus status = event.getObj(PBase.OpStatus.class);
        checkStatus(status);
    }
}
