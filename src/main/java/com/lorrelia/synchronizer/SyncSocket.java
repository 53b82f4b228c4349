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
    private static Pattern ipPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
    private boolean closed = false;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private boolean autoFlush = true;

    public SyncSocket(String s, int i) throws IOException {
        socket = new Socket(s, i);
    }

    public SyncSocket(String s, int i, int j) {
        socket = new Socket();
        try {
            socket.bind(null);
            InetSocketAddress socketaddress = new InetSocketAddress(resolveAddress(s), i);
            socket.connect(socketaddress, j);
        } catch (IOException e) {
            closeSocket();
            throw rethrow(e);
        }
    }

    private static InetAddress resolveAddress(String s) throws UnknownHostException {
        InetAddress inetaddress = null;
        if (s.length() >= 7 && s.length() <= 15 && ipPattern.matcher(s).matches()) {
            String[] as = s.split("\\.");
            byte abyte0[] = new byte[4];
            abyte0[0] = (byte) Integer.parseInt(as[0]);
            abyte0[1] = (byte) Integer.parseInt(as[1]);
            abyte0[2] = (byte) Integer.parseInt(as[2]);
            abyte0[3] = (byte) Integer.parseInt(as[3]);
            try {
                return InetAddress.getByAddress(abyte0);
            } catch (UnknownHostException unknownhostexception) {
                // fall back to a name lookup
            }
        }
        try {
            inetaddress = InetAddress.getByName(s);
        } catch (UnknownHostException unknownhostexception1) {
            throw unknownhostexception1;
        }
        return inetaddress;
    }

    public SyncSocket(Socket socket1) {
        socket = socket1;
    }

    public final Socket getSocket() {
        return socket;
    }

    public final boolean isClosed() {
        return closed;
    }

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
        boolean flag = false;
        try {
            if (socket.isConnected() && !socket.isClosed()) {
                flag = true;
            }
        } catch (Exception exception) {
        }
        return flag;
    }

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

    public final boolean readBoolean2() throws IOException {
        boolean flag = getInputStream().readBoolean();
        Object[] logArgs = { 1 };
        return flag;
    }

    public final int readInt2() {
        try {
            int i = getInputStream().readInt();
            Object[] logArgs = { 4 };
            return i;
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    /** Reads a length-prefixed block; a length of zero yields null. */
    public final byte[] readBlock() throws EOFException {
        try {
            int i = readInt2();
            if (i == 0) {
                return null;
            }
            if ((i > 0x100000) || (i < 0)) {
                Throwable exception = new Throwable();
                exception.printStackTrace();
                System.out.println("BLOCK ERROR: " + i);
                throw new IOException("BLOCK ERROR: " + i);
            }
            byte abyte0[] = new byte[i];
            byte abyte1[] = abyte0;
            int j = abyte1.length;
            SyncSocket syncsocket = this;
            int off = 0;
            if (j < 0) {
                throw new IndexOutOfBoundsException();
            }
            int k;
            for (int l = 0; j > 0; j -= k) {
                if ((k = syncsocket.getInputStream().read(abyte1, l, j)) < 0) {
                    throw new EOFException();
                }
                l += k;
                if (k > 0) {
                    Object[] logArgs = { k };
                }
            }
            return abyte0;
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final String readString() {
        try {
            byte[] block = readBlock();
            return block == null ? "" : new String(block, "ISO-8859-1");
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final void setAutoFlush(boolean flag) {
        autoFlush = flag;
    }

    public final void flush2() throws IOException {
        DataOutputStream dataoutputstream = getOutputStream();
        dataoutputstream.flush();
    }

    public final void writeInt2(int i) {
        try {
            getOutputStream().writeInt(i);
            if (autoFlush) {
                getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    protected final void write2(byte abyte0[], int offs, int i) {
        try {
            getOutputStream().write(abyte0, offs, i);
            if (autoFlush) {
                getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final void writeBlock(byte abyte0[]) {
        try {
            int i = abyte0.length;
            int j = 0;
            byte abyte1[] = abyte0;
            SyncSocket syncsocket = this;
            syncsocket.getOutputStream().writeInt(i);
            syncsocket.getOutputStream().write(abyte1, 0, i);
            if (syncsocket.autoFlush) {
                syncsocket.getOutputStream().flush();
            }
        } catch (IOException ioexception) {
            throw rethrow(ioexception);
        }
    }

    public final void writeString(String s) throws UnsupportedEncodingException {
        writeBlock(s.getBytes("ISO-8859-1"));
    }

    @Override
    protected final void finalize() {
        closeSocket();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
