/*
 * Ends a fund-out wait by reading transferMark and then fundMark for the account's fund id on the
 * batch transfer part. It writes the reason text for the matching branch, logs the last two
 * branches, and clears the fund-out amount.
 */
package cms.tmx.trade.views;

import cms.tmx.entity.TransferFundAccount;

import java.util.TimerTask;

/**
 * Same check as the fund-in task, but for fund-out: reports the outcome and always zeroes the
 * fund-out amount.
 */
class BatchTransferPartFundOutResultTask extends TimerTask {
    final BatchTransferPart part;
    private final TransferFundAccount account;

    BatchTransferPartFundOutResultTask(BatchTransferPart part, TransferFundAccount account) {
        this.part = part;
        this.account = account;
    }

    @Override
    public void run() {
        // A missing transfer mark counts the same as false, so an account with no answer by the
        // time the task runs takes this first branch.
        if (this.part.transferMark.get(this.account.getFundId()) == null || !this.part.transferMark.get(this.account.getFundId()).booleanValue()) {
            this.account.setReason("\u5212\u8f6c\u8d85\u65f6\u3002");
        } else if (this.part.fundMark.get(this.account.getFundId()) == null || !this.part.fundMark.get(this.account.getFundId()).booleanValue()) {
            this.account.setReason("\u8d44\u91d1\u8f6c\u51fa\u5931\u8d25:" + this.account.getPush());
            BatchTransferPart.logger.info("\u8d44\u91d1\u8f6c\u51fa\u5931\u8d25:" + this.account.getReason());
        } else {
            this.account.setReason("\u8d44\u91d1\u8f6c\u51fa\u6210\u529f\u3002");
            BatchTransferPart.logger.info("\u8d44\u91d1\u8f6c\u51fa\u6210\u529f\uff0c\u91d1\u989d:" + this.account.getFundOut());
        }
        // Runs after every branch, so the account never keeps a pending fund-out.
        this.account.setFundOut(0.0);
    }
}
