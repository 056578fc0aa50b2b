/*
 * Keeps a set of MD5 strings, each stored as a map key mapped to itself; the singleton scope
 * shares one instance.
 */
package cms.tmx.file.order.utils;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FileScanHistory {
	private Map<String, String> his = new HashMap<>();

	public void put(String md5) {
		his.put(md5, md5);
	}

	public boolean contains(String md5) {
		boolean bRet = his.containsKey(md5);
		return bRet;
	}
}
