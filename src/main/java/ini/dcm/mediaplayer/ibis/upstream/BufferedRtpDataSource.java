/*
 * Receives RTP datagrams on a background thread and hands their payloads to the player as one
 * continuous byte stream. open resolves the URI host and port, binds a unicast or multicast
 * socket, and starts a ReceiverThread. That thread strips a fixed 12-byte header from each
 * datagram and queues a copy of the rest in PacketBuffer. read drains that queue one packet at a
 * time, keeping the unread tail of the current packet in packetData and bytesRemaining across
 * calls. The socket, the reused packet and packetBuffer are shared by both threads; close stops
 * the thread, releases the socket and drops the queue.
 */
package ini.dcm.mediaplayer.ibis.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BufferedRtpDataSource implements DataSource {

    /**
     * Replaced with a fresh buffer on each open and set to null by close, which is why the
     * receiver thread checks it for null before use.
     */
    private PacketBuffer packetBuffer;
    /**
     * FIFO shared by the receiver thread and the reading side; enqueue, dequeue and clear are
     * synchronized.
     */
    public class PacketBuffer {
        private ArrayList<byte[]> queue;
        /**
         * Written by the receiver thread and read by the reading side without the lock, hence
         * volatile; it is never cleared, so a new open creates a new buffer instead.
         */
        private volatile boolean endOfStream;

        public PacketBuffer() {
            queue = new ArrayList<>();
            endOfStream = false;
        }

        public synchronized void enqueue(byte[] data, int offset, int length) {
            // When more than 10000 packets are waiting, every queued packet is dropped before the
            // new one is added, so the queue never holds more than 10001 entries and reading
            // resumes from the newest data.
            if (queue.size() > 10000) {
                queue.clear();
            }
            // The bytes are copied because the caller passes the socket's shared receive buffer,
            // which the next receive overwrites.
            byte[] packetData = new byte[length];
            System.arraycopy(data, offset, packetData, 0, length);
            queue.add(packetData);
        }

        public synchronized byte[] dequeue() {
            if (queue.isEmpty()) {
                // Null only means nothing is queued right now; read tells this apart from the end
                // of the stream through isEndOfStream.
                return null;
            }
            return queue.remove(0);
        }

        public boolean isEndOfStream() {
            return endOfStream;
        }

        public void setEndOfStream() {
            endOfStream = true;
        }

        public synchronized void clear() {
            queue.clear();
        }
    }


    static public final class BufferedRtpDataSourceException extends IOException {
        public BufferedRtpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Loops on the shared socket until finish is called or six receives in a row fail, feeding
     * each payload into packetBuffer.
     */
    private class ReceiverThread extends Thread {
        /**
         * Volatile because close sets it from another thread; the loop checks it only between
         * receives, so stopping can take up to one socket timeout.
         */
        private volatile boolean finished;
        private int errorCount = 0;
        private boolean cancelled = false;
        private BufferedRtpDataSource owner;
        private DataSpec dataSpec;

        public ReceiverThread(BufferedRtpDataSource dataSource, DataSpec dataSpec) {
            this.dataSpec = dataSpec;
            this.owner = dataSource;
            this.finished = false;
            this.errorCount = 0;
        }

        private boolean isFinished() {
            return finished;
        }

        public void finish() {
            this.finished = true;
        }

        @Override
        public void run() {
            while (!isFinished() && !cancelled) {
                try {
                    // Copy the RTP packet into the byte array
                    socket.receive(packet);
                    int packetLength = packet.getLength();
                    // The listener gets the full datagram length, header included, and is called
                    // on this thread rather than the reading thread.
                    notifyBytesTransferred(packetLength);

                    // an RTP header is 12 bytes long
                    if (packetBuffer != null && packetLength >= 12) {
                        // Datagrams shorter than the header are skipped; a 1328-byte datagram
                        // yields a 1316-byte payload copied from offset 12 of the shared receive
                        // buffer.
                        packetBuffer.enqueue(packet.getData(), 12, packetLength - 12);
                    }
                    // Only consecutive failures count, since any successful receive resets the
                    // counter.
                    errorCount = 0;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Timeouts count as failures too, so with the default 1000 ms timeout about
                    // six seconds without data end the stream; after that, read throws once the
                    // queue is empty.
                    if (++errorCount > 5) {
                        finished = true;
                        // Read into a local so the null check and the call use the same buffer
                        // even if close nulls the field meanwhile.
                        PacketBuffer buffer = packetBuffer;
                        if (buffer != null) {
                            buffer.setEndOfStream();
                        }
                    }
                }
            }
        }
    }

    private ReceiverThread receiverThread;
    private final TransferListener listener;
    private Uri uri;
    private InetSocketAddress socketAddress;
    private final int timeoutMs;

    private DatagramSocket socket;
    private MulticastSocket multicastSocket;

    /**
     * Wraps receiveBuffer and is reused by every receive; a datagram larger than the buffer is cut
     * to the buffer's size.
     */
    private final DatagramPacket packet;
    private final byte[] receiveBuffer;

    private InetAddress address;
    private boolean opened;

    /**
     * Bytes of packetData not yet handed out by read; zero means the next read must dequeue a new
     * packet.
     */
    private int bytesRemaining;
    private byte[] packetData;

    /**
     * Defaults give a 2000-byte receive buffer and a 1000 ms socket timeout.
     */
    public BufferedRtpDataSource(TransferListener listener) {
        this(listener, 2000 /* receiveBufferSize */);
    }

    public BufferedRtpDataSource(TransferListener listener, int receiveBufferSize) {
        this(listener, receiveBufferSize, 1000 /* timeoutMs */);
    }

    private void notifyBytesTransferred(int bytesTransferred) {
        if (listener != null) {
            listener.onBytesTransferred(this, null, true, bytesTransferred);
        }
    }

    /**
     * timeoutMs becomes the socket read timeout, which bounds how long the receiver blocks and so
     * how quickly close and error counting take effect.
     */
    public BufferedRtpDataSource(TransferListener listener, int receiveBufferSize, int timeoutMs) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        receiveBuffer = new byte[receiveBufferSize];
        packet = new DatagramPacket(receiveBuffer, 0, receiveBufferSize);
        packetBuffer = new PacketBuffer();
    }


    @Override
    public long open(DataSpec dataSpec) throws BufferedRtpDataSourceException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();

        bytesRemaining = 0;
        packetData = null;
        // Each open starts with an empty queue and no partial packet, so nothing from an earlier
        // session is read.
        packetBuffer = new PacketBuffer();

        try {
            address = InetAddress.getByName(host);
            socketAddress = new InetSocketAddress(address, port);

            // A multicast group address is bound and joined; any other address is bound directly,
            // so the URI host must name a local address to listen on.
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(socketAddress);
                multicastSocket.joinGroup(address);
                socket = multicastSocket;
            } else {
                socket = new DatagramSocket(socketAddress);
            }
        } catch (IOException e) {
            // Only the multicast path can leave a socket open here, when creation succeeded but
            // joining the group failed.
            if (multicastSocket != null) {
                multicastSocket.close();
                multicastSocket = null;
            }
            throw new BufferedRtpDataSourceException(e);
        }

        try {
            socket.setSoTimeout(timeoutMs);
            // Asks the OS for a 1,638,400-byte (16384 × 100) receive buffer.
            socket.setReceiveBufferSize(16384 * 100);
            socket.setReuseAddress(true);
        } catch (SocketException e) {
            socket.close();
            socket = null;
            multicastSocket = null;
            throw new BufferedRtpDataSourceException(e);
        }

        // Set before the listener call so close reports onTransferEnd only for a transfer whose
        // start was reported.
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec, true);
        }

        // The thread starts only after the socket is fully configured, since it reads the socket
        // field directly.
        this.receiverThread = new ReceiverThread(this, dataSpec);
        this.receiverThread.start();

        // A live datagram stream has no known length.
        return C.LENGTH_UNSET;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws BufferedRtpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            packetData = packetBuffer.dequeue();
            // An empty queue returns 0 rather than blocking, unless the receiver has given up, in
            // which case the end is reported as an exception.
            if (packetData == null) {
                if (packetBuffer.isEndOfStream()) {
                    throw new BufferedRtpDataSourceException(new IOException());
                }
                return 0;
            }
            bytesRemaining = packetData.length;
        }

        // Example: a 1316-byte packet read with readLength 1000 copies bytes 0 to 999 and leaves
        // 316; the next call starts at 1316 - 316 = 1000 and returns 316, then a new packet is
        // dequeued.
        int packetOffset = packetData.length - bytesRemaining;
        int bytesRead = Math.min(bytesRemaining, readLength);
        System.arraycopy(packetData, packetOffset, buffer, offset, bytesRead);
        bytesRemaining -= bytesRead;

        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public void seek(long position) {
        // Received datagrams are not kept once read, so any seek fails.
        throw new UnsupportedOperationException("DataSource does not support seekTo operation");
    }

    @Override
    public void close() {

        // Only signals the thread; it exits after its current receive returns, times out or fails
        // on the socket closed below, and close does not wait for it.
        if (receiverThread != null) {
            receiverThread.finish();
            receiverThread = null;
        }
        uri = null;
        // Leaving the group comes first because the multicast socket is the same object as socket,
        // which is closed in the next step.
        if (multicastSocket != null) {
            try {
                multicastSocket.leaveGroup(address);
            } catch (IOException e) {
                // Do nothing.
            }
            multicastSocket = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        address = null;
        socketAddress = null;

        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd(this, null, true);
            }
        }

        // Queued packets are discarded; read must not be called again until open runs, because it
        // uses packetBuffer without a null check.
        if (packetBuffer != null) packetBuffer.clear();
        packetBuffer = null;
    }
}
