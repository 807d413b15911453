package com.taltevel.common.json;

import org.json.JSONObject;

/**
 * An object that writes itself as a JSONObject.
 */
public interface JsonConvertible {
    JSONObject toJson();
}
