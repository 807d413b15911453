package com.taltevel.common.bean;

import org.json.JSONObject;

/**
 * A bean that writes itself as a JSONObject.
 */
public interface JsonBean {
    JSONObject toJsonObject();
}
