/*
 * Adapts a SocketChannel to InputStream by waiting on a selector, with the read timeout from
 * OcspUtil, and copying received bytes into a 4096-byte array. Read methods serve bytes between
 * bufferPos and bufferEnd and call fillBuffer only when none remain. fillBuffer returns once at
 * least one byte arrives or end of stream is seen, and throws on timeout or interrupt. close
 * releases the selector.
 */
package app.ocsp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * A class providing an interface for reading data from a socket.
 */
public final class SocketInputStream extends InputStream {

    private byte[] buffer = new byte[4096];
    /**
     * bufferPos is the next byte to hand out and bufferEnd is one past the last filled byte; bytes
     * between them are unread.
     */
    private int bufferEnd = 0;
    private int bufferPos = 0;
    /**
     * Set once a channel read returns -1; after that fillBuffer does nothing and an empty buffer
     * makes reads return -1.
     */
    private boolean eof = false;
    private Selector selector;
    private SocketChannel channel;

    /**
     * Registers the channel for reading with a new selector.
     */
    public SocketInputStream(SocketChannel channel) throws IOException {
        this.channel = channel;
        try {
        	selector = Selector.open();
            this.channel.register(selector, SelectionKey.OP_READ);
        }
        catch (IOException e) {
            // Closes a selector that opened before registration failed, so it is released before
            // the wrapped exception is thrown.
            if (selector != null) {
                selector.close();
            }
            throw new IOException("Failed to create InputStream.", e);
        }
    }

    /**
     * Tops up the input buffer with data from the socket channel.
     */
    private void fillBuffer() throws IOException {
        if (eof) {
        	return;
        }
        // Positions reset only when the whole array is consumed; otherwise new bytes go after
        // bufferEnd. E.g. with bufferPos = bufferEnd = 4000, only 96 bytes of space remain.
        if (bufferPos == buffer.length) {
            bufferEnd = bufferPos = 0;
        }
        // Sized to the free tail of the array so one channel read cannot overrun buffer.
        ByteBuffer socketBuffer = ByteBuffer.allocate(buffer.length - bufferEnd);
        while (!eof) {
            selector.select(OcspUtil.getReadTimeout());
            Iterator iterator = selector.selectedKeys().iterator();
            // An empty selected-key set after select returns is reported as a timeout.
            if (!iterator.hasNext()) {
                throw new IOException("read() failed. Because, timeout.");
            }
            if (Thread.interrupted()) {
            	throw new IOException("read() failed. Because, interrupted.");
            }
            SelectionKey key = (SelectionKey) iterator.next();
            // The selector does not clear its selected set itself, so the key is removed here or
            // it would stay selected on the next pass.
            iterator.remove();
            if (key.isReadable()) {
                ((Buffer) socketBuffer).clear();
                int count = channel.read(socketBuffer);
                // Stops after the first read that yields data; a zero-byte read loops back to
                // select.
                if (count > 0) {
                    System.arraycopy(socketBuffer.array(), 0, buffer, bufferEnd, count);
                    bufferEnd += count;
                    break;
                } else if (-1 == count) {
                    eof = true;
                }
            }
        }
    }

    /**
     * Returns the number of buffered bytes not yet read.
     */
    final int bufferedCount() {
        // Clamped so the count is never negative.
        return bufferEnd - bufferPos <= 0 ? 0 : bufferEnd - bufferPos;
    }

    /**
     * Closes the selector.
     */
    @Override
    public final void close() throws IOException {
        super.close();
        if (selector != null) {
            selector.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int read() throws IOException {
        if (bufferedCount() > 0) {
            return buffer[bufferPos++] & 0xFF;
        }
        else {
            fillBuffer();
            // Masking with 0xFF yields 0..255, keeping data bytes distinct from -1.
            return bufferedCount() == 0 ? (eof ? -1 : 0) : buffer[bufferPos++] & 0xFF;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int read(byte[] data) throws IOException {
        if (bufferedCount() > 0) {
            int count = Math.min(bufferedCount(), data.length);
            System.arraycopy(buffer, bufferPos, data, 0, count);
            bufferPos += count;
            return count;
        }
        else {
            fillBuffer();
            // After a fill the call recurses once to copy from the refreshed buffer, returning at
            // most what one fill delivered.
            return bufferedCount() == 0 ? (eof ? -1 : 0) : read(data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int read(byte[] data, int offset, int length) throws IOException {
        if (bufferedCount() > 0) {
            // Returns as soon as buffered bytes are copied, possibly fewer than length; e.g. 10
            // buffered with length 8192 returns 10.
            int count = Math.min(bufferedCount(), length);
            System.arraycopy(buffer, bufferPos, data, offset, count);
            bufferPos += count;
            return count;
        }
        else {
            fillBuffer();
            return bufferedCount() == 0 ? (eof ? -1 : 0) : read(data, offset, length);
        }
    }
}
