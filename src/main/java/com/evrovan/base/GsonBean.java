package com.evrovan.base;

/**
 * Marks a bean that Gson reads and writes field by field.
 */
public interface GsonBean {
}
