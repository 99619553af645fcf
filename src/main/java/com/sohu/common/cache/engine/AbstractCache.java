/*
 * Contract for a named, size-limited cache that maps serializable keys to CacheElement entries,
 * set up by CacheAttributes plus default ElementAttributes. The constructor stores nothing, so a
 * subclass must keep its own attributes to answer getCacheAttributes or getCacheName.
 */
package com.sohu.common.cache.engine;

import java.io.Serializable;

/**
 * 缓存的抽象基类
 */
public abstract class AbstractCache implements Serializable {
    private static final long serialVersionUID = 1L;

    public AbstractCache(CacheAttributes cattr) {
    }

    public abstract void init();

    public abstract void dispose();

    public abstract int getSize();

    public abstract CacheAttributes getCacheAttributes();

    public abstract void setCacheAttributes(CacheAttributes cattr);

    public abstract void setElementAttributes(ElementAttributes eattr);

    public abstract ElementAttributes getElementAttributes();

    public abstract String getCacheName();

    public abstract CacheElement get(Serializable key);

    public abstract void put(CacheElement ce);

    public abstract boolean remove(Serializable key);

    public abstract void removeAll();
}
