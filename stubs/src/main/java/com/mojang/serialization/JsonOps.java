// Stand-in for DataFixerUpper's JsonOps: the codecs' plain tree as Gson elements.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
	/**
	 * Only the plain form exists here; DataFixerUpper's JsonOps also offers a COMPRESSED instance.
	 */
	public static final JsonOps INSTANCE = new JsonOps();

	private JsonOps() {}

	@Override
	public JsonElement fromTree(Object tree) {
		if (tree instanceof Map<?, ?> map) {
			JsonObject o = new JsonObject();
			map.forEach((k, v) -> o.add((String) k, fromTree(v)));
			return o;
		}
		if (tree instanceof List<?> list) {
			JsonArray a = new JsonArray();
			list.forEach(v -> a.add(fromTree(v)));
			return a;
		}
		if (tree instanceof Number n) {
			return new JsonPrimitive(n);
		}
		if (tree instanceof Boolean b) {
			return new JsonPrimitive(b);
		}
		return tree == null ? JsonNull.INSTANCE : new JsonPrimitive(tree.toString());
	}

	@Override
	public Object toTree(JsonElement input) {
		if (input.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			input.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toTree(e.getValue())));
			return map;
		}
		if (input.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			input.getAsJsonArray().forEach(e -> list.add(toTree(e)));
			return list;
		}
		if (input.isJsonPrimitive()) {
			JsonPrimitive p = input.getAsJsonPrimitive();
			return p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
		}
		return null;
	}
}
