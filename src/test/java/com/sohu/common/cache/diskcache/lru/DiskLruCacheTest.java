/*
 * Specifies DiskLruCache by its behaviour on a temporary folder. Each entry becomes a file named
 * cache_<encoded key>.sohu_cache under <diskPath>/<cacheName>, and get rebuilds a CacheElement
 * from that file. An LRU order over the tracked files drives eviction, with at most ten removals
 * per put. Files left by an earlier run can be read but are tracked only once read, and untracked
 * .sohu_cache files are swept only on every 64th put. In every test, files with other suffixes
 * survive.
 */
package com.sohu.common.cache.diskcache.lru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sohu.common.cache.engine.CacheElement;
import com.sohu.common.cache.engine.ElementAttributes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The disk path is padded with spaces on purpose: reportsItsSettings expects getDiskPath to
     * return it trimmed.
     */
    private DiskLruCacheAttributes attrs(int maxObjects) {
        DiskLruCacheAttributes attrs = new DiskLruCacheAttributes();
        attrs.setDiskPath(" " + tmp.getRoot().getPath() + " ");
        attrs.setCacheName("thumbs");
        attrs.setMaxObjects(maxObjects);
        return attrs;
    }

    /**
     * Uses the key's own bytes as the value, so a read can be checked against the key.
     */
    private static void put(DiskLruCache cache, String key) {
        cache.put(new CacheElement("thumbs", key, key.getBytes(), new ElementAttributes()));
    }

    private File file(String name) {
        return new File(tmp.getRoot(), "thumbs/" + name);
    }

    /**
     * Counts only names ending in .sohu_cache, so other files in the folder don't affect the
     * result.
     */
    private int cacheFiles() {
        return new File(tmp.getRoot(), "thumbs").list((dir, name) -> name.endsWith(".sohu_cache")).length;
    }

    private void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(bytes);
        }
    }

    @Test
    public void storesAndReadsBack() {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        ElementAttributes ea = new ElementAttributes();
        ea.setMaxLifeSeconds(3600);
        cache.put(new CacheElement("thumbs", "a", "hello".getBytes(), ea));

        CacheElement ce = cache.get("a");
        assertArrayEquals("hello".getBytes(), (byte[]) ce.getVal());
        assertEquals("a", ce.getKey());
        assertEquals("thumbs", ce.getCacheName());
        assertEquals(3600, ce.getElementAttributes().getMaxLifeSeconds());
        // The expected create time is the file's last-modified time, so a read takes it from the
        // file rather than from the attributes given at put.
        assertEquals(file("cache_a.sohu_cache").lastModified(), ce.getElementAttributes().getCreateTime());
    }

    @Test
    public void blankKeyStoresNothing() {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        // A key that is blank after trimming writes no file and reads back as null.
        put(cache, " ");
        assertEquals(0, cacheFiles());
        assertNull(cache.get(" "));
    }

    @Test
    public void keysAreEncodedIntoFileNames() {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        // "a b/c" shows form-style encoding: the space becomes + and / becomes %2F.
        put(cache, "a b/c");
        put(cache, "a*b");
        assertTrue(file("cache_a+b%2Fc.sohu_cache").exists());
        // get("ab") finds the value stored under "a*b", so * is dropped from keys and both keys
        // share one file.
        assertArrayEquals("a*b".getBytes(), (byte[]) cache.get("ab").getVal());
    }

    @Test
    public void readsAndTracksFilesOfAnEarlierRun() {
        // The first cache writes the file. The second cache, on the same folder, starts at size 0
        // because it tracks nothing yet; reading the entry adopts the file and raises the size to
        // 1.
        put(new DiskLruCache(attrs(100)), "a");

        DiskLruCache cache = new DiskLruCache(attrs(100));
        assertEquals(0, cache.getSize());
        assertArrayEquals("a".getBytes(), (byte[]) cache.get("a").getVal());
        assertEquals(1, cache.getSize());
    }

    @Test
    public void evictsLeastRecentlyUsedAndCountsGetAsUse() {
        DiskLruCache cache = new DiskLruCache(attrs(2));
        put(cache, "a");
        put(cache, "b");
        // Reading a makes it more recent than b, so with a limit of 2 the put of c evicts b and
        // deletes its file.
        cache.get("a");
        put(cache, "c");
        assertFalse(file("cache_b.sohu_cache").exists());
        assertTrue(file("cache_a.sohu_cache").exists());
        assertNull(cache.get("b"));
        assertEquals(2, cache.getSize());
    }

    @Test
    public void removesAtMostTenAPutAndNewSettingsApplyFromNextPut() {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        for (int i = 0; i < 15; i++)
            put(cache, "k" + i);
        // New settings don't evict at once: the size stays 15 until the next put.
        cache.setCacheAttributes(attrs(1));
        assertEquals(15, cache.getSize());

        // Trace: there are 16 entries against a limit of 1, but one put removes at most ten, the
        // oldest k0 to k9. That leaves k10 to k14 plus last, which is 6.
        put(cache, "last");
        assertEquals(6, cache.getSize());
        assertFalse(file("cache_k9.sohu_cache").exists());
        assertTrue(file("cache_k10.sohu_cache").exists());
    }

    @Test
    public void recyclesUntrackedFilesOnEvery64thPutOnly() throws IOException {
        DiskLruCache cache = new DiskLruCache(attrs(5));
        for (int i = 0; i < 12; i++)
            write("stray" + i + ".sohu_cache", new byte[1]);
        write("other.txt", new byte[1]);

        // With a limit of 5, puts k0 to k62 keep 5 tracked files and delete the evicted ones,
        // while all 12 untracked strays stay.
        for (int i = 0; i < 63; i++)
            put(cache, "k" + i);
        assertEquals(5 + 12, cacheFiles());

        // The 64th put sweeps strays. The expected 5 + 2 means ten of the twelve strays are
        // removed, the same cap of ten as for eviction.
        put(cache, "k63");
        assertEquals(5 + 2, cacheFiles());
        // Only the .sohu_cache suffix is swept, so other.txt stays, and the entry just put is
        // kept.
        assertTrue(file("other.txt").exists());
        assertTrue(file("cache_k63.sohu_cache").exists());
    }

    @Test
    public void removeAllDeletesCacheFilesOnly() throws IOException {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        put(cache, "a");
        write("other.txt", new byte[1]);

        cache.removeAll();
        assertEquals(0, cacheFiles());
        assertTrue(file("other.txt").exists());
        assertEquals(0, cache.getSize());
        assertNull(cache.get("a"));

        put(cache, "b");
        // Deleting the entry file, other.txt and then the emptied cache folder itself (file("")
        // resolves to thumbs) leaves removeAll with no folder; it must still return normally and
        // leave size 0.
        assertTrue(file("cache_b.sohu_cache").delete() && file("other.txt").delete() && file("").delete());
        cache.removeAll();
        assertEquals(0, cache.getSize());
    }

    @Test
    public void removeAllDuringAPutWaitsForIt() throws InterruptedException {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        Thread clear = new Thread(cache::removeAll);
        // getVal is overridden so that removeAll starts on another thread in the middle of a put,
        // and the 200 ms join gives it time to run at once if it didn't wait. If it ran during the
        // put, it would find nothing and the put would then leave one file; the expected empty
        // folder means it waited for the put and then deleted the file.
        cache.put(new CacheElement("thumbs", "a", new byte[1], new ElementAttributes()) {
            @Override
            public Serializable getVal() {
                clear.start();
                try {
                    clear.join(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getVal();
            }
        });
        clear.join();
        assertEquals(0, cacheFiles());
        assertEquals(0, cache.getSize());
    }

    @Test
    public void reportsItsSettings() {
        DiskLruCacheAttributes attrs = attrs(100);
        DiskLruCache cache = new DiskLruCache(attrs);
        assertEquals(tmp.getRoot().getPath(), attrs.getDiskPath());
        assertEquals("thumbs", cache.getCacheName());
        assertSame(attrs, cache.getCacheAttributes());
        // The cache folder is <diskPath>/<cacheName> and exists right after construction.
        assertEquals(new File(tmp.getRoot(), "thumbs"), cache.getCacheDir());
        assertTrue(cache.getCacheDir().isDirectory());

        ElementAttributes ea = new ElementAttributes();
        ea.setMaxLifeSeconds(60);
        cache.setElementAttributes(ea);
        // The cache stores a copy of the default attributes, so later changes to ea don't reach
        // it.
        assertNotSame(ea, cache.getElementAttributes());
        assertEquals(60, cache.getElementAttributes().getMaxLifeSeconds());

        put(cache, "a");
        assertEquals(1, cache.getSize());
        assertFalse(cache.remove("a"));
    }

    @Test
    public void refusesFilesOfAnotherCacheOrCutShort() throws IOException {
        DiskLruCache cache = new DiskLruCache(attrs(100));
        // An element carrying another cache's name is stored but comes back as null on get.
        cache.put(new CacheElement("other", "a", new byte[] {1}, new ElementAttributes()));
        // A 3-byte file under a valid name is treated as cut short, so get returns null for it.
        write("cache_b.sohu_cache", new byte[3]);
        assertNull(cache.get("a"));
        assertNull(cache.get("b"));
    }
}
