/*
 * Fetches one file for a MegaUpdater and records the outcome in the owner's shared activeDownloads
 * and completed lists. The constructor registers the task and schedules it only when
 * owner.isDownloading reports no task for that name and the name is not already in completed.
 * execute runs download, stores a Boolean result, adds the name to completed on success, and
 * removes the task from activeDownloads, waking threads that wait on that list. download tries the
 * peer transfer first and falls back to HTTP.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.net.URL;

final class DownloadTask extends Job {
    private MegaUpdater peer;
    private String path;
    private File target;
    private String expectedHash;
    /**
     * The file name serves as the task's identity in the owner's activeDownloads and completed
     * lists.
     */
    String key;
    int length;
    private boolean limitParts;
    private MegaUpdater owner;

    public DownloadTask(MegaUpdater owner, MegaUpdater p2pDownload, String fileName, String path, File localFile, String fileHash, int length, boolean limitParts) {
        // Passing false keeps Job from scheduling in its constructor, before these fields are
        // assigned; scheduling happens at the end, once registration has been checked.
        super(0, false);

        this.owner = owner;
        this.peer = p2pDownload;
        this.key = fileName;
        this.path = path;
        this.target = localFile;
        this.expectedHash = fileHash;
        this.length = length;
        this.limitParts = limitParts;

        boolean doAdd = false;
        synchronized (owner.activeDownloads) {
            if (!owner.isDownloading(fileName)) {
                owner.activeDownloads.add(this);
                doAdd = true;
            }
        }
        // A name that has already completed is not scheduled again, nor left registered.
        if (doAdd && owner.completed.contains(fileName)) {
            doAdd = false;
            owner.activeDownloads.remove(this);
        }
        if (doAdd) {
            this.schedule();
        }
    }

    @Override
    public final void execute() {
        boolean downloadSucceded;
        try {
            downloadSucceded = this.download();
        } catch (Exception e) {
            downloadSucceded = false;
            e.printStackTrace();
        }
        this.setResult(downloadSucceded);

        synchronized (owner.completed) {
            if (downloadSucceded && !owner.completed.contains(key)) {
                owner.completed.add(key);
            }
        }

        // Removal comes after completed is updated, so a woken waiter already sees a successful
        // name marked as done.
        synchronized (owner.activeDownloads) {
            owner.activeDownloads.remove(this);
            owner.activeDownloads.notifyAll();
        }
    }

    private boolean download() throws Exception {
        Downloader downloader = owner.getDownloader(owner.dir);

        // skip the peer transfer when the running download has stayed slow
        boolean forceHttp = (System.currentTimeMillis() - downloader.getStartTime()) > 45000
                && downloader.getSampleCount() >= 2
                && downloader.getBytesRead() > 204800
                && downloader.getAverageSpeed() < 30720;

        System.out.println(
                "DOWNLOAD"
                        + (forceHttp ? " FORCE HTTP" : "")
                        + "[" + (downloader.getAverageSpeed() / 1024) + "KB]>"
                        + " " + owner.dir + " > " + key
        );

        boolean downloadSuccess = false;

        // The peer is tried only while its retry count is below 3. When forceHttp holds,
        // downloadSuccess stays false and no error line is printed.
        if (!forceHttp && this.peer.getRetryCount() < 3 && !(downloadSuccess = owner.downloadFromPeer(key, target, expectedHash, length, limitParts, 0))) {
            System.out.println("** P2P ERROR! DOWNLOAD HTTP> " + path);
        }

        if (!downloadSuccess) {
            // Every fall-back to HTTP, forced ones included, counts against the peer, so after
            // three of them the peer step is no longer tried.
            this.peer.incrementRetryCount();
            synchronized (this) {
                downloadSuccess = false;

                int attempt = 1;

                URL url;
                File tempFile;
                while (attempt <= 3 && !(downloadSuccess = false)) {
                    url = new URL(owner.buildDownloadUrl(path));
                    System.out.println("HTTP> " + url);
                    // Data goes to a ".tmp" file beside the target, so the existing target is
                    // replaced only after a complete download has passed the hash check.
                    tempFile = new File(target.getParentFile(), target.getName() + ".tmp");

                    downloadSuccess = owner.downloadHttp(url, tempFile);
                    if (downloadSuccess) {
                        if (tempFile.exists() && tempFile.length() > 0L) {
                            // The file is accepted only when the temp file is non-empty and its
                            // MD5 in hex equals expectedHash. Otherwise it is deleted and the next
                            // of the three attempts runs.
                            if (FileUtils.toHex(FileUtils.md5(tempFile)).equals(this.expectedHash)) {
                                if (target.exists()) {
                                    target.delete();
                                }

                                FileUtils.moveFile(tempFile, this.target);
                                break;
                            }
                            tempFile.delete();
                            downloadSuccess = false;
                        } else {
                            downloadSuccess = false;
                        }
                    }

                    ++attempt;

                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                        ;
                    }
                }

                return downloadSuccess;
            }
        }

        return true;
    }
}
