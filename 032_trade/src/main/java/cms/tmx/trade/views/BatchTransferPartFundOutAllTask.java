/*
 * When run by a timer, fills the account's fund-out-all value from its available balance.
 */
package cms.tmx.trade.views;

import cms.tmx.entity.TransferFundAccount;

import java.util.TimerTask;

/**
 * Timer task that sets the account's fund-out amount to its full available balance; a null account
 * makes the run a no-op.
 */
class BatchTransferPartFundOutAllTask extends TimerTask {
    final BatchTransferPart part;
    private final TransferFundAccount account;

    BatchTransferPartFundOutAllTask(BatchTransferPart part, TransferFundAccount account) {
        this.part = part;
        this.account = account;
    }

    @Override
    public void run() {
        // getAvailable is read when the task runs, not when it is created, so the value is the
        // balance at that moment.
        if (this.account != null) {
            this.account.setFundOutAll(this.account.getAvailable());
        }
    }
}
