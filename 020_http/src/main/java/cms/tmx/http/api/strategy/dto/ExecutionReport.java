package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class ExecutionReport {
	private Instrument instrument;
	private cms.tmx.http.api.pricingit.ExecMode execMode;
	private ExecType execType;
	private String extCashAccntId;

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
		this.execMode = execMode;
	}

	public ExecType getExecType() {
		return execType;
	}

	public void setExecType(ExecType execType) {
		this.execType = execType;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
}
