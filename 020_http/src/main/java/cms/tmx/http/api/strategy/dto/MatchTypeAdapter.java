/*
 * A Gson serializer and deserializer that write a MatchType as its numeric code string and read it
 * back by code.
 */
package cms.tmx.http.api.strategy.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MatchTypeAdapter<E extends MatchType> implements JsonSerializer<E>, JsonDeserializer<E> {

	  @Override
	  public JsonElement serialize (E value, Type type, JsonSerializationContext jsonSerializationContext)
	  {
	    // Writes only the code, such as "9", never the constant name. A null value would throw
	    // here.
	    return new JsonPrimitive(value.getValue());
	  }

	@Override
	public E deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		// An unknown code comes back as UNKNOWN_MATCHTYPE rather than failing. The cast to E is
		// unchecked.
		return (E)MatchType.getMatchTypeByValue(jsonElement.getAsString());
	}
}
