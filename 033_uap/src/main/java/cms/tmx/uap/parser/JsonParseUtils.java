/*
 * Turns a response JSON object into an MEvent: each PARA member becomes a string entry, and a DATA
 * table becomes a list of row events stored under DATA.
 */
package cms.tmx.uap.parser;

import cms.tmx.core.MEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.List;

public class JsonParseUtils {
	
	public static MEvent parseJson(String json){
		MEvent event = new MEvent();
		// Null or empty text gives an empty event rather than an error; otherwise the top level
		// must be a JSON object.
		if(null == json || json.isEmpty()){
			return event;
		}
		JsonParser parser = new JsonParser();
		JsonObject o = parser.parse(json).getAsJsonObject();
		JsonObject jsonPara = o.getAsJsonObject("PARA");
		if(null != jsonPara){
			jsonPara.entrySet().forEach(entry -> {
				// Each PARA value must be a JSON primitive for getAsString to succeed.
				event.put(entry.getKey(), entry.getValue().getAsString());
			});
		}
		JsonElement jsonData = o.get("DATA");
		List<MEvent> list = parseData(jsonData);
		if(null != list){
			event.put("DATA", list);
		}
		return event;
	}
	
	// first row holds the column titles, following rows the values
	private static List<MEvent> parseData(JsonElement obj){
		if(null == obj || !obj.isJsonArray()){
			return null;
		}
		JsonArray array = obj.getAsJsonArray();
		// A title row alone yields null, so the event gets no DATA key. For [["a","b"],["1","2"]]
		// a single row event {a=1, b=2} is built.
		if(array.size() < 2){
			return null;
		}
		JsonArray arrayTitle = array.get(0).getAsJsonArray();
		List<MEvent> list = new LinkedList<MEvent>();
		for(int i = 1; i < array.size(); ++i){
			MEvent eItem = new MEvent();
			JsonArray arrayItem = array.get(i).getAsJsonArray();
			for(int j = 0; j < arrayItem.size(); ++j){
				eItem.put(arrayTitle.get(j).getAsString(), arrayItem.get(j).getAsString());
			}
			list.add(eItem);
		}
		
		return list;
	}
	
	public static void main(String args[]){
		
	}
}
