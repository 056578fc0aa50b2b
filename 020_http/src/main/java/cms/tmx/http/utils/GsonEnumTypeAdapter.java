/*
 * An adapter is registered for one enum type with one of its constants, so every read ends in a
 * constant of that enum and never in null.
 */
package cms.tmx.http.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for an enum that implements {@link GsonEnum}: writes {@link GsonEnum#serialize()}
 * and reads through {@link GsonEnum#deserialize(String)} of the given constant, which is also the
 * value for a JSON null or a string that the enum cannot read.
 *
 * @param <E> the enum type
 */
public class GsonEnumTypeAdapter<E> implements JsonSerializer<E>, JsonDeserializer<E> {

	private final GsonEnum<E> gsonEnum;

	public GsonEnumTypeAdapter(GsonEnum<E> gsonEnum) {
		this.gsonEnum = gsonEnum;
	}

	@Override
	public JsonElement serialize(E src, Type typeOfSrc, JsonSerializationContext context) {
		// Only a GsonEnum source is written as a string; for any other source this method returns
		// null.
		if (src instanceof GsonEnum) {
			return new JsonPrimitive(((GsonEnum<?>) src).serialize());
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		if (json == null || json.isJsonNull()) {
			// The cast is unchecked: it holds only when the constructor was given a constant of E
			// itself.
			return (E) gsonEnum;
		}
		try {
			E e = gsonEnum.deserialize(json.getAsString());
			// A null from the enum's own deserialize and an IllegalArgumentException from it both
			// fall back to the constant given to the constructor, so an unknown string such as "X"
			// still reads as that constant.
			return e == null ? (E) gsonEnum : e;
		} catch (IllegalArgumentException ex) {
			return (E) gsonEnum;
		}
	}
}
