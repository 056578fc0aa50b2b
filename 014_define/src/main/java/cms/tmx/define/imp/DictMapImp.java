/*
 * Holds a two-level lookup, key to code to description, loaded from a CSV resource on the
 * classpath. Loading starts in a background task, so get may find nothing until it completes.
 * ErrorMsgImp reads its error texts from this map under the key "error_code".
 */
package cms.tmx.define.imp;

import cms.tmx.define.IDictMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class DictMapImp implements IDictMap {
	private static final Logger logger = LogManager.getLogger(DictMapImp.class);
	
	/**
	 * Insertion order is kept for both the keys and the codes within each key.
	 */
	private Map<String, Map<String, String>> mapDict = new LinkedHashMap<>();
	
	private static final String DICTMAP_PATH = "/dictmap.csv";
	private static final int INIT_MAP_CAP = 300;
	
	@Inject
	private ExecutorService exe;
	
	@PostConstruct
	public void init(){
		// Runs on the injected executor, so init returns before the file is read.
		exe.execute(()->{
			loadDictMap(this.getClass(), DICTMAP_PATH);
		});
	}

	// Each non-empty line of the resource is "key,code,desc"
	@Override
	public void loadDictMap(Class<?> clazz, String path){
		try {
			InputStream is = clazz.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader bReader = new BufferedReader(reader);

			String line = bReader.readLine();
			while (line != null) {
				String rawLine = line.trim();
				if (rawLine.isEmpty()) {
					line = bReader.readLine();
					continue;
				}

				String key = null;
				String code = null;
				String desc = null;

				// Fields past the third are ignored, and a line with fewer than three fields adds
				// nothing; for example "error_code,404,Not found" stores "Not found" under key
				// "error_code", code "404".
				String[] values = rawLine.split(",");
				for (int i = 0; i < values.length; i++) {
					String value = values[i].trim();
					switch (i) {
					case 0:
						key = value;
						break;
					case 1:
						code = value;
						break;
					case 2:
						desc = value;
						break;
					default:
					}
				}

				if (key != null && code != null && desc != null) {
					Map<String, String> map = mapDict.get(key);
					if (map == null) {
						map = new LinkedHashMap<>(INIT_MAP_CAP);
						mapDict.put(key, map);
					}
					// A repeated key and code pair keeps the last description read.
					map.put(code, desc);
				}
				line = bReader.readLine();
			}
		} catch (Exception e) {
			// Any failure stops reading, but entries added before it stay in the map.
			logger.error(e.getMessage(), e);
		}
	}

	
	@Override
	public Map<String, String> get(String word){
		return mapDict.get(word);	
	}
	
	
	@Override
	public String get(String word, String code) {
		Map<String, String> map = mapDict.get(word);
		// An unknown word gives an empty string, while an unknown code under a known word gives
		// null.
		return map == null ? "" : map.get(code);
	}

	@Override
	public String get(String key, int code){
		// The int is matched as its decimal text, so 404 finds code "404".
		return get(key, String.valueOf(code));
	}

}
