package com.evrovan.commonkeyvalue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A string-to-string map. put replaces any existing value for the same key.
 */
public interface KeyValueStore {


    /**
     * 保存key value的映射,如果key已经存在,则覆盖原值
     *
     * @param key   不为空,不为空字符串
     * @param value 不为空字符串
     */
    void put(@NonNull String key, @NonNull String value);

    /**
     * 查询key所对应的值
     *
     * @param key 不为空,不为空字符串
     * @return 如果为null,则表明key不存在,否则,返回key所对应的值
     */
    @Nullable
    String get(@NonNull String key);
}
