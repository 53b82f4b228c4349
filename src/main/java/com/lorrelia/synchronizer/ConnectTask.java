/*
 * Opens one mirror socket per task, and several tasks share the activeTasks and sharedResults
 * vectors. A task adds itself to activeTasks when it is built and removes itself after an attempt.
 * The first successful task places a {socket, mirrorKey} pair in sharedResults. A failed attempt
 * removes the mirror key from the parent's primaryHosts.
 */
package com.lorrelia.synchronizer;

import java.util.Vector;

/**
 * Opens one mirror connection; the first success is stored in sharedResults and any later ones are
 * closed.
 */
final class ConnectTask
extends BaseTask {

  private Downloader manager;
  private final Vector activeTasks;
  private final Vector sharedResults;
  private final String host;
  private final int port;
  private final String mirrorKey;
  private final Downloader parentManager;

  ConnectTask(Downloader manager, Vector activeTasks, Vector sharedResults, String host, int port, String mirrorKey, Downloader parentManager) {
    super();
    this.manager = manager;
    this.activeTasks = activeTasks;
    this.sharedResults = sharedResults;
    this.host = host;
    this.port = port;
    this.mirrorKey = mirrorKey;
    this.parentManager = parentManager;
    // registered and scheduled only once every field is set
    activeTasks.add(this);
    schedule();
  }

  @Override
  public final void doWork() {
    try {
      // Cheap early exit when another task has already won. The result is checked again under the
      // lock below, because two tasks can both pass this test.
      if (sharedResults.size() > 0) {
        return;
      }
      SyncSocket sock;
      if ((sock = new SyncSocket(host, port, 30000)).getSocket().isConnected()) {
        // Written on the socket before it is offered to sharedResults.
        sock.writeInt(-1);
        synchronized (sharedResults) {
          // Only the first pair is kept. A socket that connects after a winner already exists is
          // closed, so no connection is left open.
          if (sharedResults.size() == 0) {
            sharedResults.add(new Object[] { sock, mirrorKey });
          } else {
            sock.closeSocket();
          }
        }
      }
    }catch (Exception e) {
      // Any failure during connect or write removes this mirror from primaryHosts.
      parentManager.primaryHosts.remove(mirrorKey);
    }
    activeTasks.remove(this);
  }
}
