/*
 * A thread that serves files from a shared directory to other peers over TCP port 8499. Each
 * accepted socket is wrapped in a FileTransferHandler. Hosts on the same subnet are admitted
 * without a check, and others only while hasCapacity finds room. Admitted handlers are added to
 * peers and handed to a new RunnableTask. Rejected connections receive an empty block and are then
 * closed.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

public final class P2PServer extends Thread {
   private ServerSocket serverSocket;
   protected Vector peers = new Vector();
   private File sharedDir;
   private Object acceptLock = new Object();

   int chunkSize = 2048;
   int burstSize = 3072;

   private double chunkInterval() {
      // With chunkSize 2048 this is 102400 / 2048 * 1000 = 50000.
      return 100 * 1024.0D / this.chunkSize * 1000.0D;
   }

   // sums the time still reserved by each active transfer and compares it with the allowed burst
   private boolean hasCapacity() {
      synchronized(this.peers) {
         double reserved = 0.0D;

         double share;
         for(Iterator iterator = this.peers.iterator(); iterator.hasNext(); reserved += share) {
            FileTransferHandler handler = (FileTransferHandler)iterator.next();
            if(handler.isSameSubnet()) {
               share = 0.0D;
            } else if(handler.lastActive == 0L) {
               share = handler.owner.chunkInterval();
            } else if(handler.finished) {
               share = 0.0D;
            } else {
               long elapsed = System.currentTimeMillis() - handler.lastActive;
               double remaining;
               if((remaining = handler.owner.chunkInterval() - elapsed) < 0.0D) {
                  remaining = 0.0D;
               }

               share = remaining;
            }
         }

         // With the defaults the limit is 3072 / 2048 * 50000 = 75000, so one new transfer (50000)
         // fits but two (100000) do not.
         int limit = (int)((double)this.burstSize / this.chunkSize * this.chunkInterval());
         return reserved < limit - 1;
      }
   }

   private P2PServer(File sharedDir) throws IOException {
      super("P2PDownloadServer");
      this.serverSocket = new ServerSocket(8499);
      this.sharedDir = sharedDir;
      // The socket and directory are assigned before start, since run uses both immediately.
      this.start();
      unnamed.HostConfig hostConfig = new unnamed.HostConfig();
      int port = this.serverSocket.getLocalPort();
      hostConfig.setPort(port);
   }

   public P2PServer(File sharedDir, byte unused) throws IOException {
      this(sharedDir);
   }

   public final void run() {
      synchronized(this.acceptLock) {
         while(true) {
            try {
               Socket socket;
               if((socket = this.serverSocket.accept()) == null) {
                  continue;
               }

               System.out.println("ACCEPT> " + socket);
               SyncSocket connection = new SyncSocket(socket);
               boolean rejected = false;
               synchronized(this.peers) {
                  FileTransferHandler handler = new FileTransferHandler(this, this.sharedDir, connection);
                  if(!handler.isSameSubnet() && !this.hasCapacity()) {
                     rejected = true;
                     try {
                        connection.writeBlock(new byte[0]);
                     } finally {
                        connection.closeSocket();
                     }
                  } else {
                     this.peers.add(handler);
                     new RunnableTask(handler);
                  }
               }

               // After a rejection with more than 3 peers, the loop pauses 100 ms. The wait is
               // legal because run holds acceptLock for its whole life.
               if(rejected && this.peers.size() > 3) {
                  this.acceptLock.wait(100L);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }
}
