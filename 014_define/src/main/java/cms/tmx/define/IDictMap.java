/*
 * Declares named-dictionary loading from a class, plus lookups of a whole map or one value.
 */
package cms.tmx.define;

import java.util.Map;

public interface IDictMap {
    Map<String, String> get(String dictName);

    String get(String dictName, String key);

    String get(String dictName, int key);

    void loadDictMap(Class<?> dictClass, String dictName);
}
