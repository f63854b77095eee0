/*
 * Converts beans to JSON text and back with json-lib, building a JsonConfig or class map on each
 * call; read failures are logged and returned as null.
 */
package com.hp.hpl.helper.json;

import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSON conversion on json-lib. Nested objects without an entry in the class map come back as
 * net.sf.ezmorph.bean.MorphDynaBean.
 */
public class JsonHelper {
	private static final Log log = LogFactory.getLog(JsonHelper.class);

	/**
	 * @param obj a bean, a map or a collection (which gives a JSON array)
	 * @param rootClass the class of obj, or of the elements of a collection
	 * @param excludedProps property names left out of the output; may be null
	 */
	public static String toJsonString(Object obj, Class rootClass, String[] excludedProps) {
		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.setRootClass(rootClass);
		// With null, no extra property names are excluded.
		if (excludedProps != null) {
			jsonConfig.setExcludes(excludedProps);
		}
		return JSONSerializer.toJSON(obj, jsonConfig).toString();
	}

	public static Object toBean(String json, Class beanClass) {
		return toBean(json, beanClass, null);
	}

	/**
	 * @param classMap bean class for each nested property name; may be null
	 * @return the bean, or null for a null, empty or unparsable text
	 */
	public static Object toBean(String json, Class beanClass, Map<String, Class> classMap) {
		// Only null and "" return early here; text that is only whitespace goes on to the parser.
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			// Text that is not a JSON object, such as an array, makes fromObject throw
			// JSONException, which ends in null.
			return JSONObject.toBean(JSONObject.fromObject(json), beanClass, classMap);
		} catch (JSONException e) {
			log.error(":::[toBean]cannot read " + beanClass.getName() + " from " + json, e);
			return null;
		}
	}
}
