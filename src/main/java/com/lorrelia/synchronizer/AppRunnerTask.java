/*
 * Task that, when executed, prints the application name and hands it, with a primary and a
 * fallback configuration, to the initializer's update method; the constructor only stores these
 * values.
 */
package com.lorrelia.synchronizer;

final class AppRunnerTask extends BaseTask
{
	private MegaInitializer initializer;
	private final String appName;
	private final ConfigFile config;
	private final ConfigFile fallbackConfig;
	AppRunnerTask(MegaInitializer initializer, String appName, ConfigFile config, ConfigFile fallbackConfig)
	{
		this.initializer = initializer;
		this.appName = appName;
		this.config = config;
		this.fallbackConfig = fallbackConfig;
	}
	@Override
	public final void execute()
	{
		System.out.println("RUNNING APP> " + appName);
		initializer.update(appName, config, fallbackConfig);
	}
}
