/*
 * Drives TaifunPdf under Robolectric against sample PDFs, checking opening by several path forms,
 * page counts, rendering to PNG and JPEG, refusals shown as toasts, and closing on pause and
 * reopening on resume. Each Opened event reaches the static list opened through a screen's
 * dispatchEvent override. Open can finish on a background thread, so awaitOpened sleeps and idles
 * the main looper until an entry arrives. setUp clears the list because it is static and outlives
 * each test instance.
 */
package com.cyreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.ReplForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaifunPdfTest {
	/** What the screens' Opened handlers received. */
	static final List<Object[]> opened = new ArrayList<>();

	/**
	 * Records the arguments of every event it gets, whatever the component or event name; the
	 * tests read them as Opened's success flag and message.
	 */
	public static class Screen extends Form {
		@Override
		public void dispatchEvent(Component component, String eventName, Object... args)
		{
			opened.add(args);
		}
	}

	/**
	 * A ReplForm, so TaifunPdf treats it as the Companion; the last test expects "//" names to
	 * resolve under AppInventor/assets on the SD card there.
	 */
	public static class CompanionScreen extends ReplForm {
		@Override
		public void dispatchEvent(Component component, String eventName, Object... args)
		{
			opened.add(args);
		}
	}

	private ActivityController<Screen> controller;
	private TaifunPdf pdf;
	private File sd;

	@Before
	public void setUp() throws IOException
	{
		opened.clear();
		// setup() creates and resumes the screen before TaifunPdf is built, so the component sees
		// only later pause and resume calls.
		controller = Robolectric.buildActivity(Screen.class).setup();
		pdf = new TaifunPdf(controller.get());
		sd = Environment.getExternalStorageDirectory();
		// Files named with a leading slash, or none, resolve in this directory, as Render's
		// results of sd plus the name show.
		copySample(new File(sd, "doc.pdf"));
	}

	private static void copySample(File to) throws IOException
	{
		to.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the target exists, so each target is
		// copied once per test.
		Files.copy(Paths.get("example/assets/sample.pdf"), to.toPath());
	}

	/** Lets the background open and the main looper run until Opened arrives. */
	private static Object[] awaitOpened() throws InterruptedException
	{
		// At most 1000 rounds of 10 ms, about 10 seconds: sleeping lets the background open work,
		// idling runs what it posted to the main thread.
		for (int i = 0; i < 1000 && opened.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Removing the entry makes the next wait need a new event; if none came, remove throws and
		// the test fails.
		return opened.remove(0);
	}

	private void open(String name) throws InterruptedException
	{
		pdf.Open(name);
		assertArrayEquals(new Object[] {true, name}, awaitOpened());
	}

	private void assertRefused(int page, String toast)
	{
		assertEquals("", pdf.Render(page));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensFromTheSdCardAndCountsPages() throws Exception
	{
		// Before any Open there is no document, so the count is 0.
		assertEquals(0, pdf.NumberOfPages());
		open("/doc.pdf");
		assertEquals(3, pdf.NumberOfPages());
		// Without the leading slash the name resolves to the same SD card file.
		open("doc.pdf");
		assertEquals(3, pdf.NumberOfPages());
	}

	@Test
	public void opensByFullPath() throws Exception
	{
		open("file://" + new File(sd, "doc.pdf").getAbsolutePath());
		assertEquals(3, pdf.NumberOfPages());
	}

	@Test
	public void failedOpensAreToldAndForgotten() throws Exception
	{
		// A file that exists but is not a PDF must fail with another message than a missing one.
		Files.write(new File(sd, "text.pdf").toPath(), "no pdf".getBytes());
		pdf.Open("/text.pdf");
		Object[] failure = awaitOpened();
		assertEquals(false, failure[0]);
		assertNotEquals("Pdf file does not exist.", failure[1]);
		assertEquals(0, pdf.NumberOfPages());

		pdf.Open("/missing.pdf");
		// Read without awaiting: a missing file is reported during Open itself.
		assertArrayEquals(new Object[] {false, "Pdf file does not exist."}, opened.remove(0));
		// A retry on resume would tell the missing file again at once.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(opened.isEmpty());

		// SDK_INT 20 is below the minimum of 21, and this refusal is also reported at once, since
		// opened is read without waiting.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
		pdf.Open("/doc.pdf");
		assertEquals(false, opened.get(0)[0]);
		assertTrue(((String) opened.get(0)[1]).contains("Minimum API version is 21"));
	}

	@Test
	public void rendersPagesAsPngAndJpg() throws Exception
	{
		open("/doc.pdf");
		// Pixels are points times Quality over 72: page 2's 300 x 200 points give 600 x 400.
		pdf.Quality(144);
		pdf.RenderedFilename("/out/page.png");
		String png = sd + "/out/page.png";
		assertEquals(png, pdf.Render(2));
		// Page 2 is 300 x 200 points, its left half green.
		Bitmap bitmap = BitmapFactory.decodeFile(png);
		assertEquals(600, bitmap.getWidth());
		assertEquals(400, bitmap.getHeight());
		// (10, 200) lies in the green left half; (590, 200) in the right half, which the page
		// leaves unpainted.
		assertEquals(Color.rgb(0, 160, 0), bitmap.getPixel(10, 200));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(590, 200));

		pdf.HasAlpha(true);
		pdf.RenderMode("PRINT");
		assertEquals(png, pdf.Render(1));
		bitmap = BitmapFactory.decodeFile(png);
		// 400 pixels at Quality 144 means page 1 is 200 points wide.
		assertEquals(400, bitmap.getWidth());
		assertEquals(Color.WHITE, bitmap.getPixel(390, 300));

		pdf.Quality(72);
		pdf.RenderedFilename("/out/page.JPEG");
		assertEquals(sd + "/out/page.JPEG", pdf.Render(3));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeFile(sd + "/out/page.JPEG", options);
		// The MIME type comes from the file's contents, so it proves JPEG encoding for the
		// upper-case .JPEG name.
		assertEquals("image/jpeg", options.outMimeType);
		// At Quality 72 pixels equal points, so page 3 is 144 points wide.
		assertEquals(144, options.outWidth);
	}

	@Test
	public void renderRefusesWithAWarningUnlessSuppressed() throws Exception
	{
		// A valid name first, so the first refusal can only be the missing document.
		pdf.RenderedFilename("/out.png");
		assertRefused(1, "No pdf file opened.");
		open("/doc.pdf");
		assertRefused(0, "Page must be > 0");
		assertRefused(4, "Page 4 is not available. \nNumber of pages is 3");
		pdf.RenderedFilename("/out.gif");
		assertRefused(1, "RenderedFileName is invalid, file extension must be png or jpg.");
		pdf.RenderedFilename("//out.png");
		// On a plain screen "//" names the assets, where no file can be created.
		assertRefused(1, "RenderedFileName is invalid, can't create a file in the assets.");

		pdf.SuppressWarnings(true);
		assertTrue(pdf.SuppressWarnings());
		ShadowToast.reset();
		// The name is still "//out.png", so Render refuses again, now without a toast.
		assertEquals("", pdf.Render(1));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void pauseClosesAndResumeReopens() throws Exception
	{
		open("/doc.pdf");
		// The test expects pause to delete this rendered file.
		pdf.RenderedFilename("/Pictures/pdf/temp.png");
		File temp = new File(pdf.Render(1));
		assertTrue(temp.exists());

		controller.pause();
		assertEquals(0, pdf.NumberOfPages());
		assertFalse(temp.exists());
		assertRefused(1, "No pdf file opened.");

		controller.resume();
		// Resume reopens in the background under the same name, hence the wait.
		assertArrayEquals(new Object[] {true, "/doc.pdf"}, awaitOpened());
		assertEquals(3, pdf.NumberOfPages());
	}

	@Test
	public void opensAppAssetsThroughTheCache() throws Exception
	{
		open("//sample.pdf");
		assertEquals(3, pdf.NumberOfPages());
		open("//sub/sample.pdf");
		assertEquals(1, pdf.NumberOfPages());
		// The asset is copied into the cache under its relative path before it is opened.
		assertTrue(new File(controller.get().getCacheDir(), "sub/sample.pdf").exists());
		pdf.RenderedFilename("/asset.png");
		assertEquals(sd + "/asset.png", pdf.Render(1));

		// A copy that can't be written is told, not thrown on the background thread.
		File copy = new File(controller.get().getCacheDir(), "sample.pdf");
		// A directory where the copy goes makes writing it fail; delete succeeds only because the
		// earlier open left the file.
		assertTrue(copy.delete() && copy.mkdir());
		pdf.Open("//sample.pdf");
		assertEquals(false, awaitOpened()[0]);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("sample.pdf"));
	}

	@Test
	public void companionOpensAssetsFromTheSdCard() throws Exception
	{
		copySample(new File(sd, "AppInventor/assets/doc.pdf"));
		// Replaces setUp's component with one on a Companion screen; the static opened list still
		// collects its events.
		pdf = new TaifunPdf(Robolectric.buildActivity(CompanionScreen.class).setup().get());
		open("//doc.pdf");
		assertEquals(3, pdf.NumberOfPages());
		pdf.RenderedFilename("//out.png");
		// On the Companion "//out.png" is written under AppInventor/assets on the SD card, where a
		// plain screen refuses it.
		assertEquals(sd + "/AppInventor/assets/out.png", pdf.Render(1));
	}
}
