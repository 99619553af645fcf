/*
 * One cache entry: the owning cache's name, its key, its value and its attributes. The fields are
 * final, but the constructor stores the given objects themselves, so a caller can still change the
 * ElementAttributes or a byte-array value after handing the entry to a cache.
 */
package com.sohu.common.cache.engine;

import java.io.Serializable;

/**
 * 缓存项：所属缓存名称、key、值及其属性
 */
public class CacheElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String cacheName;

    private final Serializable key;

    private final Serializable val;

    private final ElementAttributes elementAttributes;

    /**
     * No argument is null-checked. getVal is not final, which lets DiskLruCacheTest override it to
     * run code while a put is in progress.
     */
    public CacheElement(String cacheName, Serializable key, Serializable val, ElementAttributes elementAttributes) {
        this.cacheName = cacheName;
        this.key = key;
        this.val = val;
        this.elementAttributes = elementAttributes;
    }

    public String getCacheName() {
        return cacheName;
    }

    public Serializable getKey() {
        return key;
    }

    public Serializable getVal() {
        return val;
    }

    public ElementAttributes getElementAttributes() {
        return elementAttributes;
    }
}
