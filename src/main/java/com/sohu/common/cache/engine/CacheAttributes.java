/*
 * Mutable settings holder with protected fields that subclasses can read directly. The setters
 * accept any value, including a null name or a zero or negative object limit.
 */
package com.sohu.common.cache.engine;

import java.io.Serializable;

/**
 * 缓存的属性：缓存名称和最大Object数量
 */
public class CacheAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String cacheName = "default";

    protected int maxObjects = 100;

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public int getMaxObjects() {
        return maxObjects;
    }

    public void setMaxObjects(int maxObjects) {
        this.maxObjects = maxObjects;
    }
}
