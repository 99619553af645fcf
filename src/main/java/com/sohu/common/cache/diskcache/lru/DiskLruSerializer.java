/*
 * Writes and reads single cache elements as files and maps each key to its file path. Each file
 * holds the max life in seconds as a long, the cache name in modified UTF-8, then the raw value
 * bytes up to end of file. deSerialize rebuilds the attributes from that header and rejects files
 * whose cache name differs from the configured one. getElementPath serves both directions and
 * DiskLruCache, so all of them agree on file names.
 */
package com.sohu.common.cache.diskcache.lru;

import com.sohu.common.c.a;
import com.sohu.common.cache.engine.CacheElement;
import com.sohu.common.cache.engine.ElementAttributes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <pre>
 * 磁盘缓存文件的格式如下：
 * maxLifeSeconds							  64-bit
 * cacheName									  string type
 * val（字节数组）							  omitted	
 * </pre>	
 *
 */
public class DiskLruSerializer {
	private static final int IO_BUFFER_SIZE = 8 * 1024;
    private static final String CACHE_FILENAME_PREFIX = "cache_";
    private static final String CACHE_FILENAME_SUFFIX = ".sohu_cache";
    
    private String elementPrefix = CACHE_FILENAME_PREFIX;
	private String elementSuffix=CACHE_FILENAME_SUFFIX;
	
	private DiskLruCacheAttributes dlca;
	
	public DiskLruSerializer (DiskLruCacheAttributes dlca) {
	    this.dlca = dlca;
	}
	
    public boolean serialize(CacheElement ce) {
        DataOutputStream oos = null;
        try {
        	ElementAttributes eAttributes =ce.getElementAttributes();
            // The stream replaces any existing file; the parent directory must already exist.
            oos = new DataOutputStream(new FileOutputStream(getElementPath(ce.getKey().toString())));
            oos.writeLong(eAttributes.getMaxLifeSeconds());
            oos.writeUTF(ce.getCacheName());
            // The value must be a byte array; any other type throws ClassCastException, which is
            // not caught here.
            oos.write((byte[])ce.getVal());
		} catch (IOException ioe) {
		    // The finally block still closes the stream before false is returned.
		    return false;
		} finally {
		    if (oos != null) {
		        try {
			        oos.close();
		        } catch (IOException e) {
			        e.printStackTrace();
		        }
		    }
		}
        
        return true;
    }

    public CacheElement deSerialize(String key) {
        CacheElement ce = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream in = null;
        DataInputStream ois=null;
        try {
            String fullPath = getElementPath(key);
            ois = new DataInputStream(new FileInputStream(fullPath));
            long time = ois.readLong();
            ElementAttributes eAttributes =new ElementAttributes();
            // Creation time is taken from the file's modification time, which is set by the most
            // recent serialize.
            eAttributes.setCreateTime(new File(fullPath).lastModified());
            eAttributes.setMaxLifeSeconds(time);
            // A read counts as an access, so the last access time is set to now.
            eAttributes.setLastAccessTimeNow();
            String cacheName= ois.readUTF();
         // Make sure the name of cacheName of the element is equal to the name of the cache. If it is not, do not use this item.
            if ( !dlca.getCacheName().equals(cacheName) ) {
                a.d("cacheName of element is not equal with name of cache" );
                // Returns null; the stream is still closed in finally.
                return ce;
            }
            in = new BufferedInputStream(ois, IO_BUFFER_SIZE);
            
            int read = 0; 
            byte[] buffer = new byte[IO_BUFFER_SIZE]; 
            // Copies all bytes after the header, at most 8192 per read; a 20,000-byte value takes
            // at least three reads.
            while ((read = ois.read(buffer)) != -1) { 
              bos.write(buffer, 0, read); 
            } 
            ce=new CacheElement(cacheName, key, bos.toByteArray(), eAttributes);
        } catch (IOException ioe) {
            // Covers a missing file and a truncated header (EOFException); both yield null.
            a.c("DiskLruSerializer", key);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                    ois = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
           
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
	        }
        }

        return ce;
    }
    
    public String getElementPath(String elementName) {
    	try {
			elementName = URLEncoder.encode(elementName.replace("*", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			a.c("DiskLruSerializer", elementName);
			// UTF-8 is a charset every JVM must support, so this branch is not reached in
			// practice.
			return null;
		}
		// Gives the same directory that DiskLruCache creates and scans.
		File elementFolder = new File(dlca.getDiskPath() + File.separator + dlca.getCacheName());
		
		return new File(elementFolder, this.elementPrefix + elementName + this.elementSuffix).getAbsolutePath();
	}
	
	public String getElementPrefix() {
		return elementPrefix;
	}

	public String getElementSuffix() {
		return elementSuffix;
	}

	public void setElementPrefix(String elementPrefix) {
		this.elementPrefix = elementPrefix;
	}

	/**
	 * DiskLruCache filters on its own fixed suffix, so changing this hides new files from its
	 * sweep and removeAll.
	 */
	public void setElementSuffix(String elementSuffix) {
		this.elementSuffix = elementSuffix;
	}
	
}
