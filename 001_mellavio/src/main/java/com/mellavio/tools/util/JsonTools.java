/*
 * Serializes any object to JSON with a new default Gson on each call. Null fields are omitted.
 */
package com.mellavio.tools.util;

import com.google.gson.Gson;

public final class JsonTools {

	private JsonTools() {
	}

	public static String getJSONString(Object o) {
		return new Gson().toJson(o);
	}
}
