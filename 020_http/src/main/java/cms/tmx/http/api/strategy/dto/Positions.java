/*
 * Groups one instrument's position data for one account: account type, account details, several
 * PositionQty entries, statistics, extra data and a trade date. The setters store the given
 * references as they are, so the lists returned by the getters are the same objects the caller
 * passed in, not copies.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

import java.util.List;

public class Positions {
    private AccntType accntType;
    private PosAccnt posAccnt;
    private Instrument instrument;
    /**
     * Null until setPosQty is called, unlike trdDate, which has an initial value.
     */
    private List<PositionQty> posQty;
    private List<PosStatistic> posStatistic;
    private PosExtra posExtra;
    /**
     * Starts as an empty string, so getTrdDate returns non-null until setTrdDate(null) is called.
     */
    private String trdDate = "";

    public AccntType getAccntType() {
        return accntType;
    }

    public void setAccntType(AccntType accntType) {
        this.accntType = accntType;
    }

    public PosAccnt getPosAccnt() {
        return posAccnt;
    }

    public void setPosAccnt(PosAccnt posAccnt) {
        this.posAccnt = posAccnt;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public List<PositionQty> getPosQty() {
        return posQty;
    }

    public void setPosQty(List<PositionQty> posQty) {
        this.posQty = posQty;
    }

    public PosExtra getPosExtra() {
        return posExtra;
    }

    public void setPosExtra(PosExtra posExtra) {
        this.posExtra = posExtra;
    }

    public List<PosStatistic> getPosStatistic() {
        return posStatistic;
    }

    public void setPosStatistic(List<PosStatistic> posStatistic) {
        this.posStatistic = posStatistic;
    }

    public String getTrdDate() {
        return trdDate;
    }

    public void setTrdDate(String trdDate) {
        this.trdDate = trdDate;
    }

}
