package com.evrovan.udp.httprequest.params;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

    private final Map<String, String> map = new HashMap<>();

    public void put(String name, String value) {
        map.put(name, value);
    }

    public Map<String, String> getMap() {
        return map;
    }
}
