/*
 * Stand-in for the platform class com.android.internal.util.Predicate, which android-all 15
 * (SDK 35) no longer ships. Same shape as the old platform interface.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
