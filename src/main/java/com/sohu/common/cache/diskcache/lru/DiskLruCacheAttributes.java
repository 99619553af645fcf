/*
 * Cache attributes extended with a base directory, under which the disk cache creates a folder
 * named after the cache.
 */
package com.sohu.common.cache.diskcache.lru;

import android.os.Environment;

import com.sohu.common.cache.engine.CacheAttributes;

import java.io.File;

public class DiskLruCacheAttributes extends CacheAttributes {
    private static final long serialVersionUID = -7074188700232941871L;

    
    /**
     * The default is a fixed folder under the external storage root, fixed once when the class
     * loads.
     */
    private static final String DEFAULT_CACHE_BASE_DIR = Environment.getExternalStorageDirectory() + File.separator + "com.sohu.sohuvideo";
    
    protected String diskPath = DEFAULT_CACHE_BASE_DIR;

    public DiskLruCacheAttributes() {
    }

    public String getDiskPath() {
        return diskPath;
    }

    public void setDiskPath(String diskPath) {
        // Trimmed on set; a null argument throws NullPointerException.
        this.diskPath = diskPath.trim();
    }
    
    

}
