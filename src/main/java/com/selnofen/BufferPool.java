/*
 * Recycles byte arrays up to a total byte budget. Each pooled buffer sits in two lists at once:
 * one ordered by return time for eviction and one ordered by length for best-fit lookup.
 * currentSize always equals the sum of the lengths in the pool, and both methods are synchronized,
 * so the three fields change together.
 */
package com.selnofen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of byte[] buffers, so that response bodies are read without allocating a new array
 * each time. Buffers are kept up to a total size limit; the least recently used go first.
 */
public class BufferPool {
    private static final Comparator<byte[]> BUF_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            // Subtraction cannot overflow here because array lengths are never negative.
            return lhs.length - rhs.length;
        }
    };

    private final List<byte[]> buffersByLastUse = new LinkedList<byte[]>();
    private final List<byte[]> buffersBySize = new ArrayList<byte[]>(64);
    private int currentSize = 0;
    private final int sizeLimit;

    public BufferPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /** Returns a pooled buffer of at least len bytes, or a new one when none fits. */
    public synchronized byte[] getBuf(int len) {
        // The list is sorted by length, so the first fit is also the smallest buffer that is large
        // enough; pooled lengths 256, 1024 and 4096 with len 1000 give the 1024 buffer.
        for (int i = 0; i < buffersBySize.size(); i++) {
            byte[] buf = buffersBySize.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                buffersBySize.remove(i);
                // List.remove(Object) compares arrays by identity, so exactly this buffer leaves
                // the last-use list.
                buffersByLastUse.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /** Returns a buffer to the pool, dropping old buffers once the size limit is passed. */
    public synchronized void returnBuf(byte[] buf) {
        // A buffer larger than the whole budget is never kept; it is simply left for the garbage
        // collector.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        buffersByLastUse.add(buf);
        int pos = Collections.binarySearch(buffersBySize, buf, BUF_COMPARATOR);
        if (pos < 0) {
            // A negative result encodes the insertion point as -(point)-1; a positive one means an
            // equal length is already there, and the new buffer goes next to it.
            pos = -pos - 1;
        }
        buffersBySize.add(pos, buf);
        currentSize += buf.length;
        // Evicts the oldest buffers first; with a 4096 limit holding 3000 bytes, returning 2048
        // reaches 5048 and drops old buffers until the total is at most 4096.
        while (currentSize > sizeLimit) {
            byte[] old = buffersByLastUse.remove(0);
            buffersBySize.remove(old);
            currentSize -= old.length;
        }
    }
}
