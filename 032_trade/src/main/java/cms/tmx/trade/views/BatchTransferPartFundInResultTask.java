/*
 * Runs once a fund-in wait ends and sets the account's reason from two maps on the batch transfer
 * part, both keyed by fund id. transferMark decides the first branch and fundMark the second. The
 * account's push text is appended in the fundMark branch, and the amount is cleared last.
 */
package cms.tmx.trade.views;

import cms.tmx.entity.TransferFundAccount;

import java.util.TimerTask;

/**
 * Timer task that writes the final fund-in result into the account's reason text, then clears the
 * pending fund-in amount.
 */
class BatchTransferPartFundInResultTask extends TimerTask {
    /**
     * Package-visible so the task can read the part's transferMark and fundMark maps and its
     * logger.
     */
    final BatchTransferPart part;
    private final TransferFundAccount account;

    BatchTransferPartFundInResultTask(BatchTransferPart part, TransferFundAccount account) {
        this.part = part;
        this.account = account;
    }

    @Override
    public void run() {
        // A missing transfer mark counts the same as false, so no answer before the task fires is
        // treated as a timeout.
        if (this.part.transferMark.get(this.account.getFundId()) == null || !this.part.transferMark.get(this.account.getFundId()).booleanValue()) {
            this.account.setReason("\u5212\u8f6c\u8d85\u65f6\u3002");
        } else if (this.part.fundMark.get(this.account.getFundId()) == null || !this.part.fundMark.get(this.account.getFundId()).booleanValue()) {
            this.account.setReason("\u8d44\u91d1\u8f6c\u5165\u5931\u8d25:" + this.account.getPush());
            BatchTransferPart.logger.info("\u8d44\u91d1\u8f6c\u5165\u5931\u8d25:" + this.account.getReason());
        } else {
            this.account.setReason("\u8d44\u91d1\u8f6c\u5165\u6210\u529f\u3002");
            BatchTransferPart.logger.info("\u8d44\u91d1\u8f6c\u5165\u6210\u529f\uff0c\u91d1\u989d:" + this.account.getFundIn());
        }
        // Runs after every branch, so the fund-in amount is zeroed whether the transfer succeeded,
        // failed or timed out.
        this.account.setFundIn(0.0);
    }
}
