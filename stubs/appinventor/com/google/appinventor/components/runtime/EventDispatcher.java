// Stand-in for App Inventor's component runtime, which the host brings when it loads the extension.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
	private EventDispatcher()
	{
	}

	/** Hands the event to the screen that holds the component, where the app's handler receives it. */
	public static void dispatchEvent(Component component, String eventName, Object... args)
	{
		((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
	}
}
