package com.taltevel.common.util;

import java.lang.reflect.Field;

public class ReflectUtils {

    /** The value of a field (private ones too) declared by the object's class or a superclass; null if none. */
    public static Object getFieldValue(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    /** As getFieldValue, for an int field; 0 when obj is null or the field is missing. */
    public static int getIntFieldValue(Object obj, String name) {
        Object value = obj == null ? null : getFieldValue(obj, name);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
