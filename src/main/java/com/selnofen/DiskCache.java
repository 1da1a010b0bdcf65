/*
 * Stores cache entries as files in one directory and keeps each file's size in memory, so total
 * disk use stays under a byte cap. initialize rebuilds the size map from files already on disk,
 * and it must run before get, or get misses every entry. put prunes the least recently used files
 * first and then writes. get reads an entry back and drops any file it cannot read. Every public
 * method is synchronized on the instance, so the map, totalSize and the files change under one
 * lock.
 */
package com.selnofen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache implementation that caches files directly onto the hard disk in the specified
 * directory, one file per entry, dropping the least recently used entries above a size cap.
 */
public class DiskCache implements Cache {
    private static final String TAG = "DiskCache";

    /** Default maximum disk usage in bytes. */
    private static final int DEFAULT_DISK_USAGE_BYTES = 5 * 1024 * 1024;

    /** Magic number for current version of cache file format. */
    private static final int CACHE_MAGIC = 0x20150306;

    /** Sizes of the entries on disk, by key, in access order. */
    private final Map<String, Long> entrySizes = new LinkedHashMap<String, Long>(16, .75f, true);

    /** Total amount of space currently used by the cache in bytes. */
    private long totalSize = 0;

    private final File rootDirectory;
    private final int maxCacheSizeInBytes;

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        this.rootDirectory = rootDirectory;
        this.maxCacheSizeInBytes = maxCacheSizeInBytes;
    }

    /**
     * Uses a cap of 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public DiskCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_USAGE_BYTES);
    }

    /** Scans the cache directory and records the entries found there. */
    @Override
    public synchronized void initialize() {
        // A newly created directory holds no entries to scan, so the method returns right after
        // creating it.
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
            return;
        }
        File[] files = rootDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    // Only the magic and the key are read, and the recorded size is the full file
                    // length. Files with another magic stay on disk untracked. Tracked entries get
                    // access order in listing order, which decides who is pruned first.
                    if (in.readInt() == CACHE_MAGIC) {
                        putSize(in.readUTF(), file.length());
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A file too short to hold the magic and key throws EOFException, an IOException,
                // and is deleted.
                file.delete();
            }
        }
    }

    @Override
    public synchronized Entry get(String key) {
        // Besides checking presence, this lookup marks the key as most recently used.
        if (entrySizes.get(key) == null) {
            return null;
        }
        File file = getFileForKey(key);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // Different keys can map to the same file name, so the stored key must match.
                // Throwing sends a mismatch or a bad magic down the same path as a read error.
                if (in.readInt() != CACHE_MAGIC || !key.equals(in.readUTF())) {
                    throw new IOException("not the entry of " + key);
                }
                Entry entry = new Entry();
                entry.ttl = in.readLong();
                int headerCount = in.readInt();
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < headerCount; i++) {
                    headers.put(in.readUTF(), in.readUTF());
                }
                entry.responseHeaders = headers;
                // The layout read here matches put: magic, key, ttl, header count, name/value
                // pairs, data length, data.
                entry.data = new byte[in.readInt()];
                in.readFully(entry.data);
                return entry;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreadable entry is removed, which deletes its file and subtracts its size, so
            // the next get for it misses at once.
            SdkLog.error(TAG, file.getAbsolutePath() + ": " + e);
            remove(key);
            return null;
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        // Only the data length is reserved, not the header bytes. The pruning loop also stops once
        // no entries are left, even if the total is still above the cap.
        pruneIfNeeded(entry.data.length);
        File file = getFileForKey(key);
        try {
            // FileOutputStream truncates any existing file with this name, so writing a key again
            // replaces its file.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeInt(CACHE_MAGIC);
                // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
                // more than 65535 bytes; the partial file is then deleted in the catch.
                out.writeUTF(key);
                out.writeLong(entry.ttl);
                out.writeInt(entry.responseHeaders.size());
                for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                    out.writeUTF(header.getKey());
                    out.writeUTF(header.getValue());
                }
                out.writeInt(entry.data.length);
                out.write(entry.data);
            } finally {
                out.close();
            }
            // Recorded after close, so file.length() counts all flushed bytes; putSize replaces
            // any earlier size for the key.
            putSize(key, file.length());
        } catch (IOException e) {
            SdkLog.error(TAG, "Could not write " + file.getAbsolutePath() + ": " + e);
            file.delete();
        }
    }

    @Override
    public synchronized void remove(String key) {
        getFileForKey(key).delete();
        // Null when the key was never tracked, so totalSize only drops for known entries.
        Long size = entrySizes.remove(key);
        if (size != null) {
            totalSize -= size;
        }
    }

    /** Clears the cache. Deletes all cached files from disk. */
    @Override
    public synchronized void clear() {
        // Every file in the directory is deleted, whether this cache wrote it or not.
        File[] files = rootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        entrySizes.clear();
        totalSize = 0;
    }

    private void putSize(String key, long size) {
        Long old = entrySizes.put(key, size);
        // Adds only the difference: if the old size was 300 bytes and the new one is 500,
        // totalSize grows by 200.
        totalSize += size - (old != null ? old : 0);
    }

    /** Drops the least recently used entries until neededSpace more bytes fit under the cap. */
    private void pruneIfNeeded(int neededSpace) {
        Iterator<Map.Entry<String, Long>> iterator = entrySizes.entrySet().iterator();
        // Example: cap 5,242,880, totalSize 5,000,000, neededSpace 300,000. The eldest entries are
        // dropped until totalSize is at most 4,942,880.
        while (totalSize + neededSpace > maxCacheSizeInBytes && iterator.hasNext()) {
            Map.Entry<String, Long> eldest = iterator.next();
            getFileForKey(eldest.getKey()).delete();
            totalSize -= eldest.getValue();
            // Removing through the iterator keeps the access-ordered map valid during the loop.
            iterator.remove();
        }
    }

    /** Creates a pseudo-unique filename for the specified cache key. */
    private File getFileForKey(String key) {
        int firstHalfLength = key.length() / 2;
        // The name is the decimal hash of the first half followed by the hash of the second half.
        // "abcd" splits into "ab" (hash 3105) and "cd" (3169), giving 31053169. With an odd length
        // the second half gets the extra character, and a negative hash puts a minus sign in the
        // name.
        String fileName = String.valueOf(key.substring(0, firstHalfLength).hashCode())
                + String.valueOf(key.substring(firstHalfLength).hashCode());
        return new File(rootDirectory, fileName);
    }
}
