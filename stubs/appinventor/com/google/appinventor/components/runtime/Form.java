// Stand-in for App Inventor's component runtime, which the host brings when it loads the extension.
package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** An app's screen: it holds its components and tells them when it pauses and resumes. */
public class Form extends Activity implements ComponentContainer {
	private final List<OnPauseListener> onPauseListeners = new ArrayList<>();
	private final List<OnResumeListener> onResumeListeners = new ArrayList<>();

	@Override
	public Form $form()
	{
		return this;
	}

	@Override
	public Activity $context()
	{
		return this;
	}

	public void registerForOnPause(OnPauseListener listener)
	{
		onPauseListeners.add(listener);
	}

	public void registerForOnResume(OnResumeListener listener)
	{
		onResumeListeners.add(listener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (OnPauseListener listener : onPauseListeners) {
			listener.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (OnResumeListener listener : onResumeListeners) {
			listener.onResume();
		}
	}

	/** The app's event handlers, which its blocks make: a screen overrides this to receive its components' events. */
	public void dispatchEvent(Component component, String eventName, Object... args)
	{
	}
}
