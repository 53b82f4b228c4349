/*
 * Timer task whose every run calls closeAfterDelay(false) on its FileTransferHandler owner.
 */
package com.lorrelia.synchronizer;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {
	private FileTransferHandler owner;

	PeriodicTask(FileTransferHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.closeAfterDelay(false);
	}
}
