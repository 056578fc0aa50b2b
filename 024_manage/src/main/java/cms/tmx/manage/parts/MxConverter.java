/*
 * Turns MxNode values into display text with toString and back through a lookup map keyed by
 * trimmed text. Null, or text that is not in the map, gives null.
 */
package cms.tmx.manage.parts;

import cms.tmx.javafx.MxNode;

import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class MxConverter<T> extends StringConverter<MxNode> {

	private Map<String,MxNode> map = new HashMap<>();

	public MxConverter(Map<String, MxNode> map){
		this.map=map;
	}

	@Override
	public String toString(MxNode object) {
		if(object==null){
			return "";
		}
		return object.toString();
	}

	@Override
	public MxNode fromString(String text) {
		if(text==null){
			return null;
		}
		text = text.trim();
		if(map.get(text)!=null){
			return map.get(text);
		}
		return null;
	}

}
