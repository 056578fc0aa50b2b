/*
 * JAXB maps the config root element to this class through its fields and gathers each repeated
 * page child into a list of PageXml, in document order; toString adds that list's own text to the
 * class name.
 */
package cms.tmx.core.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of conf/HKConfig.xml: the pages of the Hong Kong trade panel that are opened together.
 */
@XmlRootElement(name = "config")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlConfig {

	/**
	 * The list starts empty, and getPage returns this same list, so anything changed through it
	 * shows up in this object.
	 */
	@XmlElement(name = "page")
	private List<PageXml> page = new ArrayList<PageXml>();

	public List<PageXml> getPage() {
		return page;
	}

	@Override
	public String toString() {
		return "XmlConfig" + page;
	}
}
