/*
 * Polls every task in HostConfig.tasks once, holding the list's lock while iterating.
 */
package unnamed;

final class TickerThread extends Thread {

	@Override
	public final void run() {
		try {
			synchronized(HostConfig.tasks) {
				for(HostConfig task : HostConfig.tasks) {
					task.poll();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
