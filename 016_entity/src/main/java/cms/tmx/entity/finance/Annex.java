/*
 * Mutable holder for an attachment's name, format and URL, filled from the reference-data protobuf
 * Annex message by update or field by field through setters.
 */
package cms.tmx.entity.finance;

import cms.tmx.datatype.proto.refdata.PRefDataService;

public class Annex {
	private String format;
	private String name;
	private String url;

	/**
	 * Overwrites all three fields from the message; each setter is independent, so their order
	 * does not matter.
	 */
	public void update(PRefDataService.Annex annex) {
		setName(annex.getName());
		setFormat(annex.getFormat());
		setUrl(annex.getUrl());
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
