// The start: an app's screen that does what App Inventor makes of its designer properties and blocks,
// run under Robolectric. mvn -q test -Dtest=ExampleApp -Dpdf=//sample.pdf -Dpage=2 [-DQuality=144 ...]
package com.cyreza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyreza.TaifunPdf;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	public static class Screen extends Form {
		private TaifunPdf pdf;
		private boolean done;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// The designer: the component and the properties given, the others at their defaults.
			pdf = new TaifunPdf(this);
			String value;
			if ((value = System.getProperty("Quality")) != null) pdf.Quality(Integer.parseInt(value));
			if ((value = System.getProperty("RenderMode")) != null) pdf.RenderMode(value);
			if ((value = System.getProperty("RenderedFilename")) != null) pdf.RenderedFilename(value);
			if ((value = System.getProperty("HasAlpha")) != null) pdf.HasAlpha(Boolean.parseBoolean(value));
			if ((value = System.getProperty("SuppressWarnings")) != null) pdf.SuppressWarnings(Boolean.parseBoolean(value));
			// when Screen1.Initialize, once the screen is up: call TaifunPdf1.Open
			new Handler(Looper.getMainLooper()).post(() -> pdf.Open(System.getProperty("pdf", "//sample.pdf")));
		}

		// when TaifunPdf1.Opened: print the event, NumberOfPages and what Render gives.
		@Override
		public void dispatchEvent(Component component, String eventName, Object... args)
		{
			System.out.println(eventName + ": successful " + args[0] + ", " + args[1]);
			System.out.println("NumberOfPages: " + pdf.NumberOfPages());
			String rendered = pdf.Render(Integer.parseInt(System.getProperty("page", "1")));
			System.out.println("Render: " + (rendered.isEmpty() ? "\"\", warning: " + ShadowToast.getTextOfLatestToast() : rendered));
			done = true;
		}
	}

	@Test
	public void run() throws InterruptedException
	{
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		for (int i = 0; i < 6000 && !screen.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
