/*
 * Per-entry timing data. The clock readings are epoch milliseconds from System.currentTimeMillis,
 * but the lifetime is in seconds, so comparing them needs a factor of 1000.
 */
package com.sohu.common.cache.engine;

import java.io.Serializable;

/**
 * 缓存项的属性：最长存活秒数（-1为永久）、创建时间和最后访问时间
 */
public class ElementAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private long maxLifeSeconds = -1;

    private long createTime = System.currentTimeMillis();

    /**
     * Field initializers run in declaration order, so createTime is already set here and a new
     * object starts with both times equal.
     */
    private long lastAccessTime = createTime;

    /**
     * Field-by-field copy, so a holder can keep defaults that later changes to the caller's object
     * don't reach; DiskLruCacheTest expects getElementAttributes to return such a distinct
     * instance.
     */
    public ElementAttributes copy() {
        ElementAttributes copy = new ElementAttributes();
        copy.maxLifeSeconds = maxLifeSeconds;
        copy.createTime = createTime;
        copy.lastAccessTime = lastAccessTime;
        return copy;
    }

    public long getMaxLifeSeconds() {
        return maxLifeSeconds;
    }

    public void setMaxLifeSeconds(long maxLifeSeconds) {
        this.maxLifeSeconds = maxLifeSeconds;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * lastAccessTime has no getter; apart from this setter, only copy reads it.
     */
    public void setLastAccessTimeNow() {
        lastAccessTime = System.currentTimeMillis();
    }
}
