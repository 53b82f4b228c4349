/*
 * Wraps a TCP socket for a framed protocol: ints go out as four big-endian bytes, byte blocks as
 * an int length followed by the bytes, and strings as ISO-8859-1 blocks. The data streams over the
 * socket are created on first use and then reused, and every write flushes at once unless
 * autoFlush is off. IOExceptions in readInt, readBlock, readString and the write methods are
 * rethrown unchecked through rethrow, so those methods declare none.
 */
package com.lorrelia.synchronizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class SyncSocket {

    private Socket socket;
    /**
     * Matches dotted-quad text so resolveAddress can build the address without a name lookup.
     */
    private static Pattern ipPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
    private boolean closed = false;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private boolean autoFlush = true;

    public SyncSocket(String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    /**
     * Binds to an ephemeral local port, then connects with the given timeout in milliseconds; on
     * failure the socket is closed and the IOException is thrown unchecked although the
     * constructor declares none.
     */
    public SyncSocket(String host, int port, int timeoutMillis) {
        socket = new Socket();
        try {
            socket.bind(null);
            InetSocketAddress socketaddress = new InetSocketAddress(resolveAddress(host), port);
            socket.connect(socketaddress, timeoutMillis);
        } catch (IOException e) {
            closeSocket();
            throw rethrow(e);
        }
    }

    private static InetAddress resolveAddress(String host) throws UnknownHostException {
        if (host.length() >= 7 && host.length() <= 15 && ipPattern.matcher(host).matches()) {
            String[] parts = host.split("\\.");
            byte address[] = new byte[4];
            address[0] = (byte) Integer.parseInt(parts[0]);
            address[1] = (byte) Integer.parseInt(parts[1]);
            address[2] = (byte) Integer.parseInt(parts[2]);
            address[3] = (byte) Integer.parseInt(parts[3]);
            try {
                return InetAddress.getByAddress(address);
            } catch (UnknownHostException unknownhostexception) {
                // fall back to a name lookup
            }
        }
        // Host names, and any text the fast path rejects, go through the normal resolver.
        return InetAddress.getByName(host);
    }

    public SyncSocket(Socket socket) {
        this.socket = socket;
    }

    public final Socket getSocket() {
        return socket;
    }

    public final boolean isClosed() {
        return closed;
    }

    /**
     * Only this method sets closed; closeSocket and finalize close the socket without marking it,
     * so isClosed reports closes made here.
     */
    public final void close() {
        closed = true;
        closeSocket();
    }

    public final void closeSocket() {
        try {
            socket.close();
        } catch (Exception exception) {
        }
    }

    public final boolean isConnected() {
        boolean connected = false;
        try {
            if (socket.isConnected() && !socket.isClosed()) {
                connected = true;
            }
        } catch (Exception exception) {
        }
        return connected;
    }

    /**
     * Created once and reused by every read method.
     */
    public final DataInputStream getInputStream() throws IOException {
        if (input == null) {
            input = new DataInputStream(socket.getInputStream());
        }
        return input;
    }

    private DataOutputStream getOutputStream() throws IOException {
        if (output == null) {
            output = new DataOutputStream(socket.getOutputStream());
        }
        return output;
    }

    public final boolean readBoolean() throws IOException {
        return getInputStream().readBoolean();
    }

    public final int readInt() {
        try {
            return getInputStream().readInt();
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    /** Reads a length-prefixed block; a length of zero yields null. */
    public final byte[] readBlock() throws EOFException {
        try {
            int length = readInt();
            if (length == 0) {
                return null;
            }
            // Negative lengths and lengths above 0x100000 (1,048,576 bytes) are rejected before
            // allocating; the stack trace of a new Throwable records which caller hit the bad
            // length.
            if ((length > 0x100000) || (length < 0)) {
                Throwable exception = new Throwable();
                exception.printStackTrace();
                System.out.println("BLOCK ERROR: " + length);
                throw new IOException("BLOCK ERROR: " + length);
            }
            byte block[] = new byte[length];
            int remaining = block.length;
            int read;
            // read may return fewer bytes than asked, so the loop advances offset until the block
            // is full; end of stream partway through raises EOFException.
            for (int offset = 0; remaining > 0; remaining -= read) {
                if ((read = getInputStream().read(block, offset, remaining)) < 0) {
                    throw new EOFException();
                }
                offset += read;
            }
            return block;
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final String readString() {
        try {
            byte[] block = readBlock();
            // A zero-length block, which writeString produces for an empty string, reads back as
            // the empty string instead of null.
            return block == null ? "" : new String(block, "ISO-8859-1");
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    /**
     * When false, the write methods leave flushing to an explicit flush call.
     */
    public final void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    public final void flush() throws IOException {
        getOutputStream().flush();
    }

    public final void writeInt(int value) {
        try {
            getOutputStream().writeInt(value);
            if (autoFlush) {
                getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    protected final void write(byte data[], int offset, int length) {
        try {
            getOutputStream().write(data, offset, length);
            if (autoFlush) {
                getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    /**
     * Writes the four-byte length prefix that readBlock expects, so a 3-byte array goes out as 7
     * bytes; an empty array is sent as length 0, which readBlock returns as null.
     */
    public final void writeBlock(byte block[]) {
        try {
            getOutputStream().writeInt(block.length);
            getOutputStream().write(block, 0, block.length);
            if (autoFlush) {
                getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final void writeString(String text) throws UnsupportedEncodingException {
        writeBlock(text.getBytes("ISO-8859-1"));
    }

    /**
     * Closes the socket when the wrapper is garbage-collected, without setting closed.
     */
    @Override
    protected final void finalize() {
        closeSocket();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Each caller's T is inferred as RuntimeException, so the compiler accepts the throw,
        // while the erased cast throws the original checked exception unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e), so their methods need
        // no return after it.
        throw (T) thrown;
    }
}
