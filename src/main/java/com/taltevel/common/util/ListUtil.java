package com.taltevel.common.util;

import com.android.internal.util.Predicate;
import com.taltevel.common.json.JsonConvertible;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /** The element at index, or null when the list is null or too short. */
    public static <T> T get(List<T> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<>(list);
    }

    /** The list itself, or a new empty (modifiable) list for null. */
    public static <T> List<T> emptyIfNull(List<T> list) {
        return list != null ? list : new ArrayList<T>();
    }

    /** Whether any element matches; false for null. */
    public static <T> boolean contains(List<T> list, Predicate<T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.apply(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A new list of the matching elements, in order. */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Each element's toJson(), in order; null gives an empty array. */
    public static JSONArray toJsonArray(List<? extends JsonConvertible> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (JsonConvertible item : list) {
                array.put(item.toJson());
            }
        }
        return array;
    }
}
