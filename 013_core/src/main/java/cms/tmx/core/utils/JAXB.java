/*
 * Holds the HK page configuration read from conf/HKConfig.xml under the working directory, loaded
 * once at construction and shared through the getter. writeXML saves the in-memory object back to
 * the same file, and clearPageId blanks every page id before saving.
 */
package cms.tmx.core.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class JAXB {
	private static final Logger logger = LogManager.getLogger(JAXB.class);
	
	private static final String PAGEXML = "HKConfig.xml";
	
	/**
	 * Null when loading fails at construction.
	 */
	private XmlConfig formXML;
	@PostConstruct
	private void init() {
		try {
			// A parse failure is logged and leaves formXML null.
			formXML = formXML();
			System.out.println(formXML);
		} catch (JAXBException e) {
			 logger.error("HKxml解析失败"+e);
		}
	}
	
	 /**
	  * Builds a new JAXB context on every call and unmarshals the file at
	  * user.dir/conf/HKConfig.xml.
	  */
	 public static XmlConfig formXML() throws JAXBException {
		 JAXBContext context = JAXBContext.newInstance(XmlConfig.class);
		 Unmarshaller unmarshaller = context.createUnmarshaller();
	        String baseDir = System.getProperty("user.dir");
	        Path path = Paths.get(baseDir, "conf");
	        File jaxb = new File(path.toString(), PAGEXML);
	        return (XmlConfig) unmarshaller.unmarshal(jaxb);
	     }
	 
	 public static void main(String [] atgs) {
		 try {
		        String baseDir = System.getProperty("user.dir");
		        Path path = Paths.get(baseDir, "conf");
		        System.out.println("");
				XmlConfig formXML = formXML();
				  System.out.println(formXML);
			} catch (JAXBException e) {
				 logger.error("HKxml解析失败"+e);
			}
	 }
	
	/**
	 * Marshals the in-memory formXML, formatted and UTF-8 encoded, over conf/HKConfig.xml; JAXB
	 * errors are printed, not thrown.
	 */
	public void writeXML() {
		try {
			JAXBContext context = JAXBContext.newInstance(XmlConfig.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
	        String baseDir = System.getProperty("user.dir");
	        Path path = Paths.get(baseDir, "conf");
	        File jaxb = new File(path.toString(), PAGEXML);
			XmlConfig config = (XmlConfig) unmarshaller.unmarshal(jaxb);
		    JAXBContext jc = null;
		    jc = JAXBContext.newInstance(XmlConfig.class);
		    Marshaller ma = jc.createMarshaller();
		    ma.setProperty("jaxb.formatted.output", true);
		    ma.setProperty("jaxb.encoding", "UTF-8");
	        ma.setProperty("jaxb.fragment", false);
		    ma.marshal(formXML, jaxb);
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets each page's id to the empty string, then persists the result.
	 */
	public void clearPageId() {
		for (PageXml page : formXML.getPage()) {
			page.setPageId("");
		}
		writeXML();
	}
	
	public XmlConfig getFormXML() {
		return formXML;
	}

	public void setFormXML(XmlConfig formXML) {
		this.formXML = formXML;
	}
}
