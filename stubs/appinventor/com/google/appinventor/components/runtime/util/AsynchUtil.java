// Stand-in for App Inventor's component runtime, which the host brings when it loads the extension.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
	private AsynchUtil()
	{
	}

	public static void runAsynchronously(Runnable call)
	{
		new Thread(call).start();
	}
}
