/*
 * Holds one quantity record of a position: long and short quantities, status, settlement type and
 * date, and a PosType tag. Fields are package-private, so code in this package can set them
 * directly as well as through the setters.
 */
package cms.tmx.http.api.strategy.dto;

public class PositionQty {
    /**
     * Starts at 0 explicitly; unset number fields also read 0, and type is null until set.
     */
    int status = 0;
    PosType type;
    int settlType;
    int settlDate;
    double longQty;
    double shortQty;

    public PosType getType() {
        return type;
    }

    public void setType(PosType type) {
        this.type = type;
    }

    public double getLongQty() {
        return longQty;
    }

    public void setLongQty(double longQty) {
        this.longQty = longQty;
    }

    public double getShortQty() {
        return shortQty;
    }

    public void setShortQty(double shortQty) {
        this.shortQty = shortQty;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSettlType() {
        return settlType;
    }

    public void setSettlType(int settlType) {
        this.settlType = settlType;
    }

    public int getSettlDate() {
        return settlDate;
    }

    public void setSettlDate(int settlDate) {
        this.settlDate = settlDate;
    }

}
