/*
 * Keys map to text values. getValues and setValues handle a key's list form, the two-argument
 * getValue and the getValueAs methods take a default, and getProps and getUserProps give the
 * MProps behind a file.
 */
package cms.tmx.core;

import java.io.File;
import java.util.List;

/**
 * The settings read from conf/client.properties, overlaid by conf/user.properties.
 */
public interface MConfService {

	String getValue(String key);

	String getValue(String key, String def);

	void setValue(String key, Object value);

	List<String> getValues(String key);

	void setValues(String key, List<String> values);

	boolean getValueAsBool(String key, boolean def);

	double getValueAsDouble(String key, double def);

	int getValueAsInt(String key, int iDefault);

	MProps getProps(String file);

	MProps getUserProps();

	File getFile(String name);
}
