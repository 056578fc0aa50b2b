/*
 * Holds one report record as Java strings plus a list of Annex objects, filled from a protobuf
 * ReportDetail message by update. update decodes each byte-string field as UTF-8 and copies the id
 * and both dates unchanged. It turns every annex in the message into an Annex through
 * Annex.update. The getters and setters then read or replace single fields.
 */
package cms.tmx.entity.finance;

import cms.tmx.datatype.proto.refdata.PRefDataService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReportDetail {

	private String id;
	private String text;
	private String type;
	private String source;
	private String author;
	/**
	 * Starts as an empty LinkedList, and update leaves it alone, so it changes only through
	 * setListSec or through a caller adding to the returned list.
	 */
	private List<String> listSec = new LinkedList<String>();
	private String industry;
	private String pubDate;
	private String writeDate;
	private String section;
	/**
	 * update appends to this list without clearing it first, so a second update call keeps the
	 * first call's annexes and adds the new ones after them.
	 */
	private List<Annex> ann = new ArrayList<Annex>();
	private String digest;
	private String title;
	
	/**
	 * Fields are set in place one by one; the message's abstract field ends up in digest, and its
	 * title field in title.
	 */
	public void update(PRefDataService.ReportDetail info) {
		setId(info.getId());
		setText(info.getText().toStringUtf8());
		setType(info.getType().toStringUtf8());
		setSource(info.getSource().toStringUtf8());
		setAuthor(info.getAuthor().toStringUtf8());
		setIndustry(info.getIndustry().toStringUtf8());
		setPubDate(info.getPubDate());
		setWriteDate(info.getWriteDate());
		setSection(info.getSection().toStringUtf8());
		setTitle(info.getTit().toStringUtf8());
		for(PRefDataService.Annex an :info.getAnnList()) {
			Annex ann = new Annex();
			ann.update(an);
			this.ann.add(ann);
		}
		// Set after the annex loop, so a failure while building an Annex leaves digest holding its
		// earlier value.
		setDigest(info.getAbstract().toStringUtf8());
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public List<String> getListSec() {
		return listSec;
	}

	public void setListSec(List<String> listSec) {
		this.listSec = listSec;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getWriteDate() {
		return writeDate;
	}

	public void setWriteDate(String writeDate) {
		this.writeDate = writeDate;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}
	
}
