/*
 * Extends SingleEntrust with the quantities a futures order may open and close, long and short,
 * with closes also split into Yd and Td variants, plus a flag for showing a close tip. All are
 * plain fields with getters and setters, and no logic ties them together.
 */
package cms.tmx.trade.entrust;

public class FutureSingleEntrust extends SingleEntrust {
    /**
     * No setter checks its value, so negative numbers, or totals that disagree with their Yd and
     * Td parts, are stored as given.
     */
    private long canOpenLong;
    private long canOpenShort;
    private long canCloseLong;
    private long canCloseShort;
    private long canCloseYdLong;
    private long canCloseTdLong;
    private long canCloseYdShort;
    private long canCloseTdShort;
    /**
     * Defaults to true, while every count starts at 0.
     */
    private boolean showCloseTip = true;

    public FutureSingleEntrust() {
    }

    public long getCanOpenLong() {
        return this.canOpenLong;
    }

    public void setCanOpenLong(long canOpenLong) {
        this.canOpenLong = canOpenLong;
    }

    public long getCanOpenShort() {
        return this.canOpenShort;
    }

    public void setCanOpenShort(long canOpenShort) {
        this.canOpenShort = canOpenShort;
    }

    public long getCanCloseLong() {
        return this.canCloseLong;
    }

    public void setCanCloseLong(long canCloseLong) {
        this.canCloseLong = canCloseLong;
    }

    public long getCanCloseShort() {
        return this.canCloseShort;
    }

    public void setCanCloseShort(long canCloseShort) {
        this.canCloseShort = canCloseShort;
    }

    public long getCanCloseYdLong() {
        return this.canCloseYdLong;
    }

    public void setCanCloseYdLong(long canCloseYdLong) {
        this.canCloseYdLong = canCloseYdLong;
    }

    public long getCanCloseTdLong() {
        return this.canCloseTdLong;
    }

    public void setCanCloseTdLong(long canCloseTdLong) {
        this.canCloseTdLong = canCloseTdLong;
    }

    public long getCanCloseYdShort() {
        return this.canCloseYdShort;
    }

    public void setCanCloseYdShort(long canCloseYdShort) {
        this.canCloseYdShort = canCloseYdShort;
    }

    public long getCanCloseTdShort() {
        return this.canCloseTdShort;
    }

    public void setCanCloseTdShort(long canCloseTdShort) {
        this.canCloseTdShort = canCloseTdShort;
    }

    public boolean isShowCloseTip() {
        return this.showCloseTip;
    }

    public void setShowCloseTip(boolean showCloseTip) {
        this.showCloseTip = showCloseTip;
    }
}
