package com.evrovan.plus.model.data;

import java.util.Map;

/**
 * An event with its attributes.
 */
public class CustomEvent {

    public String id;
    public Map<String, String> attribs;
}
