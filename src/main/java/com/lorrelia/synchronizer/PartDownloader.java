/*
 * Downloads one file from mirror connections supplied by the Downloader and writes the verified
 * bytes to its part file. doWork makes up to three attempts, each on a newly acquired connection.
 * tryDownload sends the request, checks the reply size, reads the body, unzips it if flagged and
 * checks the final length. setResult records the outcome once and wakes waiters on this task and
 * on the shared monitor.
 */
package com.lorrelia.synchronizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

final class PartDownloader extends BaseTask {

  private Downloader manager;
  private String path;
  private File tempFile;
  private File destFile;
  private String md5;
  private int fileIndex;
  private int offset;
  private int expectedSize;
  private Object monitor;
  /**
   * 0 while pending, 1 on success, -1 on failure.
   */
  private int state = 0;
  /**
   * Counts received bytes plus any growth from decompression. Failed attempts are not subtracted.
   */
  public int bytesTransferred = 0;

  public PartDownloader(
    Downloader manager,
    String path,
    File tempFile,
    File destFile,
    String md5,
    int fileIndex,
    int offset,
    int expectedSize,
    Object monitor)
  {
    this.manager = manager;
    // For example, "a\b.png" becomes "a/b.png".
    this.path = path.replaceAll("[/\\\\]", "/");
    this.tempFile = tempFile;
    this.destFile = destFile;
    this.md5 = md5;
    this.fileIndex = fileIndex;
    this.offset = offset;
    this.expectedSize = expectedSize;
    this.monitor = monitor;

    // Scheduled only after every field is set.
    schedule();
  }

  @Override
  public final void doWork() {
    boolean ok = false;
    try {
      Vector failed = new Vector();
      for (int i = 0; i < 3; ++i) {
        Object[] chn;
        // Each acquireConnection call is given the list of hosts that have failed so far, and an
        // attempt ends the loop when it returns null.
        if ((chn = manager.acquireConnection(failed)) == null) break;
        SyncSocket cnx = (SyncSocket)chn[0];
        String host = (String)chn[1];
        try {
          int job;
          if ((job = tryDownload(cnx)) != 1) {
        	  System.out.println("MIRROR ERROR["+job+"]> " + host);
          }
          if (job == 1) {
            ok = true;
            // Only a successful connection is handed back. Every failing path in tryDownload has
            // already closed its socket.
            manager.releaseConnection(cnx, host);
            break;
          }
          else if (job == -1) {
            // Interrupted by a closed connection: the host is not marked as failed
          }
          else {
            // Each failing host is recorded once, then a 100 ms pause precedes the next attempt.
            synchronized (failed) {
              if (!failed.contains(host))
                failed.add(host);
            }
            try {
            	Thread.sleep(100);
            } 
            catch (Exception ex) {}
          }
        }catch (Exception e) {
          synchronized (failed) {
            if (!failed.contains(host))
              failed.add(host);
          }
        }
      }
    }catch (Exception e) {
      e.printStackTrace();
    }
    // Success is recorded inside tryDownload, so only the all-failed case is signalled here.
    if (!ok) {
      setResult(false);
    }
  }

  // Schedules a timeout watcher for the given connection.
  final void scheduleTimeout(SyncSocket sock, Vector mark, int timeoutMillis) {
    // The watcher is given the shared one-element mark, the limit and the socket, and is scheduled
    // 10000 ms later.
    WorkerPool.schedule(10000L, new QueueTimeoutTask(this, mark, timeoutMillis, sock));
  }

  // Tries to download this file from the given connection.
  // Returns 1 = Success, 0 = Failure, -1 = interrupted by a closed connection.
  private int tryDownload(SyncSocket sock) {
    Vector progressMark = new Vector();
    int p = 0;
    try {
      // Autoflush is off so that path, md5, offset and expected size leave in one flush.
      sock.setAutoFlush(false);
      sock.writeString(path);
      sock.writeString(md5);
      sock.writeInt(offset);
      sock.writeInt(expectedSize);
      sock.flush();
      
      sock.setAutoFlush(true);
      // schedule timeout so as to avoid a deadlock if the server remains unresponsive
      progressMark.add(new Long(System.currentTimeMillis()));
      scheduleTimeout(sock, progressMark, 60000);

      int size = sock.readInt();
      
      boolean gz = false;
      // A negative size below -1 marks gzip compression
      if (size < -1) {
        size = -size;
        gz = true;
      }
      // nothing to download
      if (size <= 0) {
        sock.closeSocket();
        return 0;
      }
      // an uncompressed file must have exactly the expected size
      if (!gz && size != expectedSize) {
        sock.closeSocket();
        return 0;
      }
      progressMark.set(0,  new Long(System.currentTimeMillis()));

      // download all the bytes here
      ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(size, Math.max(expectedSize, 1024)));
      byte[] chunk = new byte[1024];
      int pos = 0;
      DataInputStream in = sock.getInputStream();
      while (pos < size) {
        int r;
        // Reads at most the remaining bytes. A stream that ends early throws before the loop
        // exits.
        if ((r = in.read(chunk, 0, Math.min(size - pos, chunk.length))) < 0)
          throw new java.io.EOFException();
        pos += r;
        if (r > 0) {
          bout.write(chunk, 0, r);
          progressMark.set(0,  new Long(System.currentTimeMillis()));
          bytesTransferred += r;
          Downloader.addBytesRead(manager, r);
          p += r;
          manager.listener.addProgress(destFile.getName(), r);
        }
      }

      byte[] dl = bout.toByteArray();
      progressMark.clear();
      // Decompress stream if needed
      if (gz && dl.length > 1) {
        int orgSize = dl.length;
        dl = gunzip(dl, expectedSize);
        if (dl == null) {
          sock.closeSocket();
          return 0;
        }
        // For example, 400 compressed bytes that unzip to 1000 add 600 more, so the progress
        // reported equals the decompressed size.
        int add = dl.length - orgSize;
        p += add;
        bytesTransferred += add;
        manager.listener.addProgress(destFile.getName(), add);
      }
      // The length must match exactly. This rejects short gzip output and compressed replies of
      // one byte or less.
      if (dl == null || dl.length != expectedSize) {
        sock.closeSocket();
        return 0;
      }
      // write the (decompressed) bytes out to disk
      try (FileOutputStream fout = new FileOutputStream(Downloader.partFile(tempFile, fileIndex), false)) {
        fout.write(dl);
        fout.flush();
      }
      // Set before returning so that the finally block sees success and keeps the progress.
      setResult(true);
      return 1;
    }catch (java.net.SocketException e) {
      
      if (sock != null) sock.closeSocket();
      // Returns -1 only when the message mentions "closed" and the socket does not report itself
      // closed. Every other socket error gives 0.
      if (e.getMessage().contains("closed")) {
        if (sock != null && sock.isClosed()) return 0;
        
        
        return -1;
      }
      e.printStackTrace();
    }
    catch (Exception e) {

      e.printStackTrace();
      if (sock != null) sock.closeSocket();
    }
    finally {
      progressMark.clear();
      // Roll back the progress reported for an attempt that did not succeed
      if (!this.isSuccess()) {
    	  // Subtracts everything this attempt added to the listener, including decompression
    	  // growth.
    	  manager.listener.addProgress(destFile.getName(), -p);
      }
    }
    return 0;
  }

  /**
   * Returns null on a malformed stream or as soon as the output exceeds maxSize. Reading stops
   * when read returns -1.
   */
  private static byte[] gunzip(byte[] zdata, int maxSize) {
    try {
      GZIPInputStream zin = new GZIPInputStream(new ByteArrayInputStream(zdata));
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int r;
      do {
        if ((r = zin.read(buf, 0, buf.length)) > 0) {
          bos.write(buf, 0, r);
          if (bos.size() > maxSize) {
            return null;
          }
        }
      } while (r >= 0);
      bos.flush();
      return bos.toByteArray();
    }catch (Exception e) {
      
    }
    return null;
  }

  /**
   * Wakes awaitResult callers on this task first, then anyone waiting on the shared monitor.
   */
  private synchronized void setResult(boolean success) {
    state = success? 1 : -1;
    notifyAll();
    synchronized (monitor) {
      try {
        monitor.notifyAll();
      }catch (Exception ex) {}
    }
  }

  public final boolean isFinished() {
    return state != 0;
  }

  private synchronized boolean isSuccess() {
    return state == 1;
  }

  /**
   * Blocks until setResult runs. Interrupts are swallowed and the wait resumes.
   */
  public final synchronized void awaitResult() {
    while (state == 0) {
      try {
        wait();
      }catch (Exception e) {}
    }
  }
}
