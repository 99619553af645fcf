/*
 * Stores each cache element as its own file in a directory built from the disk path and cache
 * name. An access-ordered map from key to file path keeps the least recently used key first. A
 * successful put writes the file, records its path, then evicts from the head of the map while the
 * count exceeds the object limit; every 64th successful put also sweeps the directory for cache
 * files the map does not know. get checks the map first and, on a miss, adopts a matching file
 * already on disk. The map is also the lock for get, put and removeAll.
 */
package com.sohu.common.cache.diskcache.lru;

import com.sohu.common.c.a;
import com.sohu.common.cache.engine.AbstractCache;
import com.sohu.common.cache.engine.CacheAttributes;
import com.sohu.common.cache.engine.CacheElement;
import com.sohu.common.cache.engine.ElementAttributes;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 磁盘缓存实现，采取Lru策略（通过按访问顺序排列的LinkedHashMap实现LRU）
 */
public class DiskLruCache extends AbstractCache {
    private static final long serialVersionUID = 8405843144413116795L;
    
    private static final String TAG = "DiskLruCache";

    private DiskLruCacheAttributes diskLruCacheAttributes = new DiskLruCacheAttributes();
    
    private ElementAttributes diskLruElementAttributes = new ElementAttributes();
   
    private File mCacheDir;
    
    /**
     * Rebuilt in setCacheAttributes so that element paths follow the current attributes.
     */
    DiskLruSerializer mDiskLruSerializer;
    
    /**
     * 记录所有Object（因为每个Object都会在磁盘中生成一个相应的文件，所以记录Object的数量也相当于指定了文件的数量）
     * Map中只存储两项：key为Cache的key值，value为Cache在文件系统的完整路径
     */
    private Map<String, String> mLinkedHashMap;

    /**
     * 每次flushCache或recycleFiles最多删除的文件数
     */
    private static final int MAX_REMOVALS = 10;
    
    /**
     * Used as a bit mask: 0x3f is 63, so recycleFiles only proceeds when the low six bits of the
     * clock are zero, which happens on every 64th call.
     */
    private static final int FILE_RECYLE_PERIOD = 0x3f;
    /**
     * Counts recycleFiles calls; if the int wraps past its maximum, the low bits keep cycling, so
     * the mask test still fires every 64 calls.
     */
    private int mRecyleFileClock = 0;

    // FilenameFilter for cache file
    private final FilenameFilter cacheFileFilter = new FilenameFilter() {
        public boolean accept(File file, String name) {
            // Must match the suffix DiskLruSerializer appends; files written with another suffix
            // are invisible to recycleFiles and removeAll.
            return name.endsWith(".sohu_cache");
        }
    };

    /**
     * A null argument keeps the default attributes, but super still receives null.
     */
    public DiskLruCache (DiskLruCacheAttributes dlca) {
        super(dlca);
        if (dlca != null)
            this.diskLruCacheAttributes = dlca;
        
        File cacheDir = new File(this.diskLruCacheAttributes.getDiskPath(),this.diskLruCacheAttributes.getCacheName());
        mCacheDir = cacheDir;
        
        if(!cacheDir.exists()){
            cacheDir.mkdirs();//创建缓存目录
        }
        // The third argument true selects access order, so both get and put move a key to the tail
        // and iteration starts at the least recently used key; maxObjects only sets the initial
        // capacity here.
        mLinkedHashMap= new LinkedHashMap<String, String>(this.diskLruCacheAttributes.getMaxObjects(), .75f, true);
        mDiskLruSerializer = new DiskLruSerializer(diskLruCacheAttributes);
    }
    
    /**
     * 超出最大Object数量时，删除最近最少使用的缓存文件（每次最多MAX_REMOVALS个）
     */
    private void flushCache() {

        int count = 0;
        // 将mLinkedHashMap的迭代器置到头，并调用迭代器的next()方法，
        // 迭代器保证删除的是最近最少使用的Objects
        while (count < MAX_REMOVALS && mLinkedHashMap.size() > diskLruCacheAttributes.getMaxObjects()) {
            // A fresh iterator is taken on each pass because the previous head was just removed.
            Map.Entry<String, String> entry = mLinkedHashMap.entrySet().iterator().next();
            
            // The path is recomputed from the key; it equals the stored map value while the
            // attributes stay unchanged.
            String elementPath = mDiskLruSerializer.getElementPath(entry.getKey());
            File element = new File(elementPath);

            // The length is read before deleting, since a deleted file reports length 0.
            final long len = element.length();
            // The key leaves the map even if the file delete below fails.
            mLinkedHashMap.remove(entry.getKey());
            element.delete();
            // With a limit of 100 and 101 entries, one pass runs. An excess above 10, for example
            // after the limit is lowered, is worked off across several puts.
            count++;
            a.c(TAG, "flushCache - Removed cache file, " + element + ", " + len);
        }
    }

    /**
     * 回收【删除】那些不在mLinkedHashMap中的缓存文件，
     * 仅当目录中的文件数超过最大Object数量时执行，且每次最多删除MAX_REMOVALS个文件。
     * 每调用FILE_RECYLE_PERIOD + 1次才执行一次回收。
     */
    private void recycleFiles() {
        mRecyleFileClock++; // increment the clock each time a new file is added to the cache
        
        if ((mRecyleFileClock & FILE_RECYLE_PERIOD) != 0) {
            // only recycle every so often
            return;
        }
        File diskpath = new File(diskLruCacheAttributes.getDiskPath(),diskLruCacheAttributes.getCacheName());
        File[] files = diskpath.listFiles(cacheFileFilter);
        int numFiles = files.length;
        int removed = 0;
        // The sweep only runs when the directory holds more cache files than the object limit;
        // with 105 files and a limit of 100, up to 10 unmapped files are deleted.
        if (numFiles - diskLruCacheAttributes.getMaxObjects() > 0) {
            // Map values come from getAbsolutePath, so they compare directly with
            // file.getAbsolutePath().
            Set<String> oset = new HashSet<String>(mLinkedHashMap.values());// set of known path names

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (!oset.contains(file.getAbsolutePath())) {
                    file.delete();
                    removed++;
                    if (removed >= MAX_REMOVALS)
                          break;
                    
                    a.c(TAG, "recycleFiles - Removed unused file, " + file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void init() {
        
    }

    @Override
    public void dispose() {
        
    }

    @Override
    public int getSize() {
        // Counts map entries, not files on disk; files not yet adopted by get are excluded.
        return mLinkedHashMap.size();
    }

    @Override
    public CacheAttributes getCacheAttributes() {
        return diskLruCacheAttributes;
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    @Override
    public void setCacheAttributes(CacheAttributes cattr) {
        // Attributes of any other type are ignored without error.
        if (cattr != null && cattr instanceof DiskLruCacheAttributes) {
            diskLruCacheAttributes = (DiskLruCacheAttributes) cattr;
            mDiskLruSerializer = new DiskLruSerializer(diskLruCacheAttributes);
        }
    }

    @Override
    public void setElementAttributes(ElementAttributes eattr) {
        diskLruElementAttributes = eattr;
    }

    @Override
    public ElementAttributes getElementAttributes() {
        return diskLruElementAttributes.copy();
    }

    @Override
    public String getCacheName() {
        return diskLruCacheAttributes.getCacheName();
    }

    @Override
    /**
     * 根据key查找CacheElement是否在缓存中，查找mLinkedHashMap中是否有相应的key，如果没有，
     * 则查找文件系统中是否存在相应的文件，如果存在则将结果返回到mLinkedHashMap中
     */
    public CacheElement get(Serializable key) {
        synchronized (mLinkedHashMap) {
            String keyString = key.toString();
            // Blank or whitespace-only keys are treated as misses and return null.
            boolean valid = keyString != null && !"".equals(keyString.trim())  ? true : false;
    
            CacheElement ce = null;
            if (valid) {
                // This lookup also moves the key to the tail of the access order.
                if (mLinkedHashMap.get(keyString) != null) {
                    ce = mDiskLruSerializer.deSerialize(key.toString());
                } else {
                    String filePath = mDiskLruSerializer.getElementPath(key.toString());
                    //Disk中可能存在没有加载到缓存中的文件
                    if(null != filePath && new File(filePath).exists() ){
                        // Adopting a file does not run flushCache, so the map can exceed the
                        // object limit until the next put.
                        mLinkedHashMap.put(key.toString(), mDiskLruSerializer.getElementPath(key.toString()));
                        a.c(TAG, "Disk cache hit (existing file)");
                        // deSerialize can still return null here, for example on a cache-name
                        // mismatch, while the key stays in the map.
                        ce = mDiskLruSerializer.deSerialize(key.toString());
                    }
                }
            }
            return ce;
        }
    }

    @Override
    /**
     * 1. 将CacheElement先序列化到磁盘缓存中
     * 2. 将CacheElement相应的文件放置到mLinkedHashMap
     * 3. flushCache然后recycleFiles
     */
    public void put(CacheElement ce) {
        synchronized (mLinkedHashMap) {
            String keyString = ce.getKey().toString();
            boolean valid = keyString != null && !"".equals(keyString.trim())  ? true : false;
    
            if (valid) {
                // The file is written first, and the map changes only if that succeeds, so a
                // failed write leaves no entry.
                if(mDiskLruSerializer.serialize(ce)) {
        
                    mLinkedHashMap.put(ce.getKey().toString(), mDiskLruSerializer.getElementPath(ce.getKey().toString()));
                    flushCache();
        
                    recycleFiles();
                } else {
                    a.e(TAG, "mDiskLruSerializer.serialize() failed");
                }
            }
        }
    }
    
    /**
     * 不支持删除单个缓存项，始终返回false
     * @param key
     *            the key of the CacheElement
     */
    @Override
    public boolean remove(Serializable key) {
        return false;
    }

    @Override
    public void removeAll() {
        synchronized (mLinkedHashMap) {
            File diskpath = new File(diskLruCacheAttributes.getDiskPath(),diskLruCacheAttributes.getCacheName());
            File[] files = diskpath.listFiles(cacheFileFilter);
            // The null check covers a missing directory, for which listFiles returns null.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            // The map is cleared only after the files are gone.
            mLinkedHashMap.clear();
        }
    }
}
