/*
 * Reads cmstmupdate.xml with a SAX parser and records the ver attribute of each element whose path
 * attribute contains plugins\cms.tmx. parseXml runs the parse with this object as the handler.
 * startElement fills md5Map as elements stream past, and getMd5Map returns that same map, so its
 * contents are meaningful only after parseXml has run. Nothing clears the map between parses.
 */
package cms.tmx.manage.login;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.inject.Singleton;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析cmstmupdate.xml文件获取所有cms.tmx插件的版本信息
 */
@Creatable
@Singleton
public class Md5Inspector extends DefaultHandler {
    private static Logger logger = LogManager.getLogger(Md5Inspector.class);
    private Stack<String> tags = new Stack<String>();
    private Map<String, String> md5Map = new HashMap<>();

    public void parseXml(){
        long lasting = System.currentTimeMillis();
        try {
            SAXParserFactory sf = SAXParserFactory.newInstance();
            // 禁止加载外部实体
            sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser sp = sf.newSAXParser();
            // The file is resolved against the working directory, so the program must be started
            // from the folder that holds cmstmupdate.xml.
            String baseDir = System.getProperty("user.dir");
            Path path = Paths.get(baseDir, "cmstmupdate.xml");
            sp.parse(new InputSource(path.toString()), this);
        } catch (Exception e) {
            // Errors such as a missing or malformed file are only printed. Entries read before the
            // error stay in the map, and the elapsed time is still logged.
            e.printStackTrace();
        }
        logger.info("运行时间：" + (System.currentTimeMillis() - lasting) + "毫秒");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if (attrs.getValue("path") != null && attrs.getValue("path").contains("plugins\\cms.tmx.")) {
            // Example: path plugins\cms.tmx.core gives the key cms.tmx.core. A repeated path
            // overwrites the version stored for it earlier.
            md5Map.put(attrs.getValue("path").replace("plugins\\", ""), attrs.getValue("ver"));
        }
        tags.push(qName);
    }

    public Map<String, String> getMd5Map() {
        return md5Map;
    }

    public void setMd5Map(Map<String, String> md5Map) {
        this.md5Map = md5Map;
    }
}
