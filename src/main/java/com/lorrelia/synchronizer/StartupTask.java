/*
 * Task that starts a P2PServer rooted at the install directory and prints any error raised while
 * constructing it.
 */
package com.lorrelia.synchronizer;

import java.io.File;

final class StartupTask extends BaseTask
{
	StartupTask()
	{
		super((byte) 0);
	}

	@Override
	public final void execute()
	{
		try
		{
			new P2PServer(new File(MegaInitializer.getInstallDir()), (byte) 0);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}
}
