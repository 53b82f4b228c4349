package unnamed;

/**
 * Asked by SynchronizerFileData.download between reads; true stops the download.
 */
public interface CancelCallback {
	boolean isCancelled();
}
