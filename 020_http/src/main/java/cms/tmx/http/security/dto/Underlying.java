/*
 * Pairs a base instrument with its conversion ratio in a plain bean with no update method;
 * transferFactor reads 0.0 until it is set.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

public class Underlying {
    private Instrument instrument; // 基础证券标识
    private double transferFactor; // 折算比例

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public double getTransferFactor() {
        return transferFactor;
    }

    public void setTransferFactor(double transferFactor) {
        this.transferFactor = transferFactor;
    }
}
