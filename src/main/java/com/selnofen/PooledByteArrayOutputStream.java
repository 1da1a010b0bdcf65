package com.selnofen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Subclass of ByteArrayOutputStream that uses a shared pool of byte[] buffers
 * to reduce array allocations.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private final BufferPool bufferPool;

    /**
     * Constructs a new PooledByteArrayOutputStream.
     * 
     * @param pool
     *            buffer pool
     * @param size
     *            initial buffer size
     */
    public PooledByteArrayOutputStream(BufferPool pool, int size) {
        bufferPool = pool;
        // At least 256 bytes are taken from the pool, even for a requested size of 0.
        buf = bufferPool.getBuf(Math.max(size, 256));
    }

    @Override
    public void close() throws IOException {
        bufferPool.returnBuf(buf);
        // Clearing buf stops this stream from touching an array that has gone back to the pool.
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        bufferPool.returnBuf(buf);
    }

    private void ensureCapacity(int additionalCapacity) {
        // Growing here keeps the superclass from allocating a buffer outside the pool.
        if (count + additionalCapacity <= buf.length) {
            return;
        }
        // Asks for twice the needed size. Example: count 300 plus 100 more asks for 800.
        byte[] newbuf = bufferPool.getBuf((count + additionalCapacity) * 2);
        System.arraycopy(buf, 0, newbuf, 0, count);
        bufferPool.returnBuf(buf);
        buf = newbuf;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
