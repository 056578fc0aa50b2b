/*
 * A JAXB-bound bean. With field access, the unmarshaller fills the private fields straight from
 * the elements of the same names, so only getters exist, plus a setter for pageId. An element left
 * out leaves its field null, except pageId.
 */
package cms.tmx.core.utils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One page of conf/HKConfig.xml: its label, the id of the part that shows it ("object=elementId"),
 * its eight common quantities, its flags and its cash account.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PageXml {
	private String label;
	/**
	 * Starts as "", so getPageId gives no null when the element is absent.
	 */
	private String pageId = "";
	private String one;
	private String two;
	private String three;
	private String four;
	private String five;
	private String six;
	private String seven;
	private String eight;
	private String saveNum;
	private String ordMessage;
	private String cashId;

	public String getLabel() {
		return label;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getOne() {
		return one;
	}

	public String getTwo() {
		return two;
	}

	public String getThree() {
		return three;
	}

	public String getFour() {
		return four;
	}

	public String getFive() {
		return five;
	}

	public String getSix() {
		return six;
	}

	public String getSeven() {
		return seven;
	}

	public String getEight() {
		return eight;
	}

	public String getSaveNum() {
		return saveNum;
	}

	public String getOrdMessage() {
		return ordMessage;
	}

	public String getCashId() {
		return cashId;
	}

	/**
	 * Only label, pageId and cashId appear; the quantities and flags are left out of the text.
	 */
	@Override
	public String toString() {
		return "PageXml[label=" + label + ", pageId=" + pageId + ", cashId=" + cashId + "]";
	}
}
