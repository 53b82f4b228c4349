/*
 * A non-daemon thread, started by its own constructor, that copies an input stream to standard
 * output until the stream ends. Because it is non-daemon, the JVM keeps running until then.
 */
package com.lorrelia.synchronizer;

import java.io.IOException;
import java.io.InputStream;

class StreamPrinter extends Thread {
    private InputStream input;
    private boolean echo;

    StreamPrinter(InputStream inputStream) {
        this.input = inputStream;
        this.echo = true;
        this.setDaemon(false);
        this.start();
    }

    @Override
    public void run() {
        try {
            if (this.echo) {
                byte[] byteArray = new byte[1024];

                int bytesRead;
                // The single-byte read blocks until data or end of stream arrives. The bulk read
                // then takes up to 1024 more bytes, and its -1 at the end is skipped by the
                // greater-than-zero check.
                while ((bytesRead = input.read()) != -1) {
                    if (this.echo) {
                        System.out.print((char) bytesRead);
                    }

                    int bytesReadArray = input.read(byteArray);
                    if (this.echo && bytesReadArray > 0) {
                        synchronized (System.out) {
                            for (int i = 0; i < bytesReadArray; ++i) {
                                // Each byte is cast to a char on its own, so multi-byte characters
                                // are not decoded.
                                System.out.print((char) byteArray[i]);
                            }
                        }
                    }
                }
            } else {
                // drain the stream without printing
                while (this.input.read() != -1) {
                    ;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
