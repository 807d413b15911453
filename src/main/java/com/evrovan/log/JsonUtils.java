/*
 * Small helpers between maps, lists and org.json, which leave the parsing of each array element to
 * an ItemParser the caller supplies.
 */
package com.evrovan.log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    /**
     * Gets the whole array and an index, so each parser picks the typed getter it needs.
     */
    public interface ItemParser<T> {
        T parseItem(JSONArray array, int index);
    }

    public static JSONObject toJson(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * One item per array element, in order; a null array gives an empty list.
     */
    public static <T> List<T> parseList(JSONArray array, ItemParser<T> parser) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(parser.parseItem(array, i));
            }
        }
        return list;
    }
}
