/*
 * Task that, after the delay given to its base, calls updateProgress on one notifier.
 */
package com.lorrelia.synchronizer;

final class NotifyTask extends BaseTask
{
	private ProgressNotifier target;
	NotifyTask(ProgressNotifier target, int delay)
	{
		super(delay);
		this.target = target;
	}

	@Override
	public final void execute()
	{
		target.updateProgress();
	}
}
