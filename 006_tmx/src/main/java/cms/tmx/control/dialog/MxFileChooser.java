/*
 * Singleton service for picking, opening and downloading files through JavaFX file choosers owned
 * by the injected stage. init fills a shared map of extension filters keyed by the format
 * constants; each chooser gets all of them, with one preselected. open also launches the chosen
 * file in the desktop's default application. saveFile asks for a target path, then streams the
 * contents of a URL into it.
 */
package cms.tmx.control.dialog;

import cms.tmx.core.MConfService;

import java.awt.Desktop;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MxFileChooser {
	/**
	 * The map is static but is filled by each instance's init. Because put replaces existing
	 * entries, repeated init calls still leave the same eleven filters.
	 */
	private static Map<String, ExtensionFilter> filter = new HashMap<String, ExtensionFilter>();

	public static final String ALL = "ALL";
	public static final String TXT = "TXT";
	public static final String XLS = "XLS";
	public static final String XLSX = "XLSX";
	public static final String DOC = "DOC";
	public static final String DOCX = "DOCX";
	public static final String PPT = "PPT";
	public static final String PDF = "PDF";
	public static final String JPG = "JPG";
	public static final String PNG = "PNG";
	public static final String ZIP = "ZIP";
	
	/**
	 * Desktop.getDesktop throws when the platform does not support desktop integration, so
	 * creating this service fails there.
	 */
	private final Desktop desktop = Desktop.getDesktop();
	private static final Logger logger = LogManager.getLogger(MxFileChooser.class);
	
	@Inject
	private Stage stage;
	@Inject
	private MConfService cs;

	@PostConstruct
	public void init() {
		filter.put(ALL, new ExtensionFilter("ALL", "*.*"));
		filter.put(TXT, new ExtensionFilter("TXT", "*.txt"));
		filter.put(XLS, new ExtensionFilter("XLS", "*.xls"));
		filter.put(XLSX, new ExtensionFilter("XLSX", "*.xlsx"));
		filter.put(DOC, new ExtensionFilter("DOC", "*.doc"));
		filter.put(DOCX, new ExtensionFilter("DOCX", "*.docx"));
		filter.put(PPT, new ExtensionFilter("PPT", "*.ppt"));
		filter.put(PDF, new ExtensionFilter("PDF", "*.pdf"));
		filter.put(JPG, new ExtensionFilter("JPG", "*.jpg"));
		filter.put(PNG, new ExtensionFilter("PNG", "*.png"));
		filter.put(ZIP, new ExtensionFilter("ZIP", "*.zip"));
	}
	
	public File open(){
		FileChooser chooser = new FileChooser();
		chooser.setTitle("打开文件");
		extensionFilters(chooser,"");
		File file = chooser.showOpenDialog(stage);
		if(file!=null){
		    try {
		        // A failure to launch the file is only logged; the chosen file is still returned.
		        desktop.open(file);
		    } catch (IOException ex) {
		        logger.error(ex, ex);
		    }
		}
	    return file;
	}
	
	public File get(){
		FileChooser chooser = new FileChooser();
		chooser.setTitle("选择文件");
		extensionFilters(chooser,"");
		return chooser.showOpenDialog(stage);
	}
	
	/**
	 * 由文件下载链接和存在名称保存指定格式的附件获取位置和名称
	 * **/
    public File save(String url,String format,String name,File directory){
    	try {
			return saveFile(url, format, name,directory);
		} catch (IOException e) {
			logger.error("save file error "+url,e);
			return null;
		}
    }
	
	/**
	 * 由文件下载链接和存在名称保存指定格式的附件获取位置和名称
	 * **/
    public File saveFile(String url,String format,String name,File directory) throws IOException{
		FileChooser chooser = new FileChooser();
		chooser.setTitle("保存文件");
		chooser.setInitialDirectory(directory);
		chooser.setInitialFileName(name);
		extensionFilters(chooser,format);
		File file = chooser.showSaveDialog(stage);
		// If the user cancels, null is returned and the URL is never contacted.
		if(file!=null){
			write(url, file);
		}
    	return file;
    }
	
	/**
	 * 创建删选
	 * **/
	private void extensionFilters(FileChooser chooser,String fileformat){
		for(String key:filter.keySet()){
			chooser.getExtensionFilters().add(filter.get(key));
		}
		// An empty or unknown format, such as the "" passed by open and get, falls back to the ALL
		// filter. Keys are case-sensitive, so "pdf" also gets ALL while "PDF" selects *.pdf.
		ExtensionFilter value = filter.get(fileformat);
		if(value==null){
			value = filter.get(ALL);
		}
		chooser.selectedExtensionFilterProperty().set(value);
	}
	
	/**
	 * 文件下载
	 * **/
    private void write(String path,File file)throws IOException{
    	InputStream in =null;
    	FileOutputStream out = null;
    	try {
			URL url = new URL(path);
			URLConnection conn = null;
			conn = url.openConnection();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
			    out.write(buffer, 0, bytesRead);
			}
			logger.info("download successfully! "+file.getName());
		} catch (IOException e) {
			logger.error("download file error "+path,e);
			// The exception is rethrown after logging so the caller sees the failure; the finally
			// block closes both streams either way.
			throw e;
		} finally{
			close(in);
			close(out);
		}
    }
    
    /**
	 * 关闭流连接
	 * **/
	public void close(Closeable cl){
		// Null is skipped, so this can be called on a stream that was never opened. Close errors
		// are logged, not thrown, so closing out still runs even when closing in fails.
		if(cl!=null){
			try {
				cl.close();
			} catch (IOException e) {
				logger.error("close interface error",e);
			}
		}
	} 

}
