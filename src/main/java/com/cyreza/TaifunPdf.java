package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnPauseListener;
import com.google.appinventor.components.runtime.OnResumeListener;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Pdf helps you to render a pdf file as an image.</p>
 *
 * <p>A pdf file is opened asynchronously; the Opened event reports whether the open call succeeded.
 * Pages are rendered into a png or jpg file whose path is returned by Render.</p>
 */
@DesignerComponent(version = TaifunPdf.VERSION,
		description = "Pdf Extension. Version " + TaifunPdf.VERSION + " as of 2018-03-05 for App Inventor version nb166 and Companion version 2.46.",
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		iconName = "https://extensions.example/images/icon16.png",
		helpUrl = "https://extensions.example/pdf.php")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE, " +
		"android.permission.WRITE_EXTERNAL_STORAGE")
@SimpleObject(external = true)
public class TaifunPdf extends AndroidNonvisibleComponent implements Component, OnPauseListener, OnResumeListener
{
	public static final int VERSION = 2;
	private static final String LOG_TAG = "TaifunPdf";

	private Context context;
	private final Activity activity;
	private boolean isRepl = false;
	private boolean isClosed = true;

	// Component properties.
	private boolean suppressWarnings = false;
	private boolean hasAlpha = false;
	private String openedFileName = "";
	private int dpi = 72;
	private String mode = "DISPLAY";
	private String renderedFileName = "file:///mnt/sdcard/Pictures/pdf/temp.png";

	// Rendered pdf file.
	private ParcelFileDescriptor mFileDescriptor;
	private PdfRenderer mPdfRenderer;
	private PdfRenderer.Page mCurrentPage;

	/**
	 * Creates a new component.
	 *
	 * @param container container, component will be placed in
	 */
	public TaifunPdf(ComponentContainer container)
	{
		super(container.$form());

		// Initialize.
		if (form instanceof ReplForm) {
			// Are we using the Companion or a packaged App?
			isRepl = true;
		}
		this.context = container.$context();
		// Kept as an Activity so that results from the background thread can be posted with
		// runOnUiThread.
		this.activity = container.$context();
		form.registerForOnPause(this);
		form.registerForOnResume(this);
		// The default name is resolved once here; the setter resolves every later value the same
		// way.
		renderedFileName = completeFileName(renderedFileName);

		Log.d(LOG_TAG, "TaifunPdf Created");
	}


	//
	// Component properties.
	//

	/**
	 * Indicates if warnings are suppressed.
	 *
	 * @return boolean indicating if warnings are suppressed
	 */
	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "whether Warnings should be suppressed")
	public boolean SuppressWarnings()
	{
		return suppressWarnings;
	}

	/**
	 * Specifies whether warnings are suppressed.
	 *
	 * @param suppressWarnings True suppresses the warning toasts
	 */
	@DesignerProperty(
			editorType = "boolean",
			defaultValue = "False")
	@SimpleProperty
	public void SuppressWarnings(boolean suppressWarnings)
	{
		this.suppressWarnings = suppressWarnings;
	}


	@DesignerProperty(
			editorType = "non_negative_integer",
			defaultValue = "72")
	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "Set the quality in dpi to render the pdf page. Default is 72 dpi.")
	public void Quality(int dpi)
	{
		this.dpi = dpi;
	}

	@DesignerProperty(
			editorType = "string",
			defaultValue = "DISPLAY")
	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "Set render mode (DISPLAY or PRINT). Default is DISPLAY.")
	public void RenderMode(String mode)
	{
		this.mode = mode;
	}

	@DesignerProperty(
			editorType = "string",
			defaultValue = "file:///mnt/sdcard/Pictures/pdf/temp.png")
	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "Set rendered filename. Default is file:///mnt/sdcard/Pictures/pdf/temp.png." +
					" Note: If you use the default filename, then the file will be automatically deleted after closing the app.")
	public void RenderedFilename(String filename)
	{
		this.renderedFileName = completeFileName(filename);
	}

	@SimpleProperty(
			category = PropertyCategory.BEHAVIOR,
			description = "Returns the number of pages.")
	public int NumberOfPages()
	{
		Log.d(LOG_TAG, "NumberOfPages");

		// Returns 0 when nothing is open, and also when the renderer has already been closed.
		if (mPdfRenderer == null) return 0;
		try {
			return mPdfRenderer.getPageCount();
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "NumberOfPages: Ignore 'Already closed' error");
		}
		return 0;
	}


	//
	// Component functions.
	//

	@SimpleFunction(
			description = "Open a pdf file. " +
					"Prefix the pdfFilename with / (i.e. relative path) to open a pdf file from the SD card. For instance /myFile.pdf " +
					"will open the file /mnt/sdcard/myFile.pdf. " +
					"To open a pdf file from the assets packaged with an application (also works for the Companion) " +
					"start the pdfFileName with // (two slashes). " +
					"If a pdfFileName starts with file:/// you can specify a complete path to the pdf file.")
	public void Open(String pdfFileName)
	{
		// Remember.
		openedFileName = pdfFileName;

		Log.i(LOG_TAG, "Open, openedFileName: " + openedFileName);

		// isClosed starts true, so the first Open skips close().
		if (!isClosed) {
			Log.i(LOG_TAG, "Open, call close()");

			// Close the previous pdf file.
			close();
		}

		// Open reports failure through the Opened event rather than a return value. A missing file
		// or an API level below 21 fails synchronously, before any background work starts.
		if (!exists(pdfFileName)) {
			// We found no pdf file and thus return at this point.
			Opened(false, "Pdf file does not exist.");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Opened(false, "This app contains functionality that does not work on this device. " +
					"Minimum API version is 21 (Android 5).");
		} else {
			AsynchUtil.runAsynchronously(new Runnable() {
				@Override
				public void run()
				{
					AsyncOpen();
				}
			});
		}
	}

	private void AsyncOpen()
	{
		File file = null;

		try {
			// In a packaged app an asset has no file path, so it is copied to the cache and the
			// copy is opened. In the Companion, "//" names resolve to AppInventor/assets on the
			// external storage and take the file branch.
			if (openedFileName.startsWith("//") && !isRepl) {
				// Open a pdf file from the assets of a packaged app.
				// The pdf file is copied from the assets to the cache directory and
				// this cached copy is used for rendering.
				String assetFileName = openedFileName.substring(2);

				Log.i(LOG_TAG, "AsyncOpen, context.getCacheDir()");

				// The asset's relative path, including any subdirectories, is mirrored under the
				// cache directory.
				file = new File(context.getCacheDir(), openedFileName);

				// Create the parent directories of the cached copy.
				file.getParentFile().mkdirs();
				copyToCache(assetFileName, file);
			} else {
				// Open a pdf file from /mnt/sdcard.
				String completeFileName = completeFileName(openedFileName);
				file = new File(completeFileName);
			}

			Log.i(LOG_TAG, "Open, mFileDescriptor");
			// Read-only access is enough for rendering, so files on read-only storage can be
			// opened.
			mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

			Log.i(LOG_TAG, "Open, mPdfRenderer");
			mPdfRenderer = new PdfRenderer(mFileDescriptor);
		} catch (final IOException e) {
			// Opened is always dispatched on the UI thread, whether the open succeeded or failed.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Opened(false, e.getMessage());
				}
			});
			return;
		}

		Log.i(LOG_TAG, "Open, isClosed = false");
		// Only reached once the renderer exists. On any IOException the flag stays as close() left
		// it.
		isClosed = false;

		// Captured now because openedFileName may change before the UI thread runs the runnable.
		final String returnFileName = openedFileName;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Opened(true, returnFileName);
			}
		});
	}

	@SimpleEvent(
			description = "Event indicating that pdf file was opened. " +
					"If the pdf file was opened successfully, the flag 'successful' is true and the pdfFileName is provided in the response. " +
					"In case of an error, flag 'successful' is false and the error message is provided in the response.")
	public void Opened(boolean successful, String response)
	{
		Log.d(LOG_TAG, "Opened: " + response);

		if (!successful) {
			// Clearing the name stops onResume from retrying a file that failed to open.
			openedFileName = "";
		}

		EventDispatcher.dispatchEvent(this, "Opened", successful, response);
	}

	/**
	 * Check if the specified file or directory exists (path on the SD card, i.e. /Pictures/myImage.jpg;
	 * assets are prefixed with //, i.e. //myImage.jpg).
	 */
	private boolean exists(String fileOrDirectoryName)
	{
		String completeFileName;

		// Companion assets live on the external storage, so they fall through to the plain file
		// check.
		if (fileOrDirectoryName.startsWith("//") && !isRepl) {
			try {
				AssetManager am = context.getAssets();

				InputStream is = am.open(fileOrDirectoryName.substring(2));

				// An asset counts as existing only if it has readable bytes, so an empty asset is
				// treated as missing.
				if (is.available() > 0) {
					Log.d(LOG_TAG, "exists: file or directory exists");
					is.close();
					return true;
				} else {
					Log.d(LOG_TAG, "exists: file or directory does not exist");
					is.close();
					return false;
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				e.printStackTrace();

				return false;
			}
		} else {
			completeFileName = completeFileName(fileOrDirectoryName);
		}

		File file = new File(completeFileName);

		if (file.exists()) {
			Log.d(LOG_TAG, "exists: file or directory exists");

			return true;
		} else {
			Log.d(LOG_TAG, "exists: file or directory does not exist");

			return false;
		}
	}

	private void copyToCache(String assetFileName, File cacheFile) throws IOException
	{
		Log.i(LOG_TAG, "copyToCache: " + assetFileName);

		InputStream inputStream = context.getAssets().open(assetFileName);

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(cacheFile, false);

			try {
				byte[] buf = new byte[1024];
				int len;

				while ((len = inputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				final String errorMessage = e.getMessage();
				Log.e(LOG_TAG, errorMessage, e);
				if (!suppressWarnings) {
					// The copy runs on the background thread of Open, and a toast needs the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							(Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)).show();
						}
					});
				}
			} finally {
				fileOutputStream.close();
			}
		} catch (Exception e) {
			final String errorMessage = e.getMessage();
			Log.e(LOG_TAG, errorMessage, e);
			if (!suppressWarnings) {
				// The copy runs on the background thread of Open, and a toast needs the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						(Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)).show();
					}
				});
			}
		} finally {
			inputStream.close();
		}
	}

	private void close()
	{
		Log.i(LOG_TAG, "close");

		// The flag is set first, so a later Open does not call close again even if one of the
		// closes below fails.
		isClosed = true;

		// Close the current page before you quit.
		if (mCurrentPage != null) {
			try {
				Log.i(LOG_TAG, "close, mCurrentPage");
				// The page must be closed before the renderer, and the renderer before its file
				// descriptor.
				mCurrentPage.close();
			} catch (IllegalStateException e) {
				Log.w(LOG_TAG, "close: Ignore 'Already closed' error");
			}
		}
		if (mPdfRenderer != null) {
			try {
				Log.i(LOG_TAG, "close, mPdfRenderer");
				mPdfRenderer.close();
			} catch (IllegalStateException e) {
				Log.w(LOG_TAG, "close, mPdfRenderer: Ignore 'Already closed' error");
			}
		}

		try {
			if (mFileDescriptor != null) {
				Log.i(LOG_TAG, "close, mFileDescriptor");
				mFileDescriptor.close();
			}

			// Only temp.png in Pictures/pdf under the external storage is removed. Any other
			// RenderedFilename is kept after close.
			String filename = getTempDir() + File.separator + "temp.png";
			Log.d(LOG_TAG, "close: delete temp. file " + filename);
			new File(filename).delete();
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

	@SimpleFunction(
			description = "Render a specific page." )
	public String Render(int page)
	{
		Log.d(LOG_TAG, "Render: " + page);

		if (renderedFileName.startsWith("//")) {
			if (!suppressWarnings) {
				(Toast.makeText(context, "RenderedFileName is invalid, can't create a file in the assets.",
						Toast.LENGTH_SHORT)).show();
			}
			return "";
		}

		// The extension check ignores case and accepts png, jpg or jpeg. Every failure path in
		// Render returns "" instead of a file name.
		if (!isPng(renderedFileName) && !isJpg(renderedFileName)) {
			if (!suppressWarnings) {
				(Toast.makeText(context, "RenderedFileName is invalid, file extension must be png or jpg.",
						Toast.LENGTH_SHORT)).show();
			}

			return "";
		}

		if (page <= 0) {
			if (!suppressWarnings) {
				(Toast.makeText(context, "Page must be > 0", Toast.LENGTH_SHORT)).show();
			}

			return "";
		}

		if (mPdfRenderer == null) {
			if (!suppressWarnings) {
				(Toast.makeText(context, "No pdf file opened.", Toast.LENGTH_SHORT)).show();
			}

			return "";
		} else {
			try {
				// Page is 1-based. With 3 pages, page 4 gives 3 <= 3 and is rejected, while page 3
				// gives 3 <= 2 and passes.
				if (mPdfRenderer.getPageCount() <= (page - 1)) {
					if (!suppressWarnings) {
						(Toast.makeText(context, "Page " + page + " is not available. \nNumber of pages is " +
								NumberOfPages(), Toast.LENGTH_SHORT)).show();
					}

					return "";
				}
			} catch (IllegalStateException e) {
				if (!suppressWarnings) {
					(Toast.makeText(context, "No pdf file opened.", Toast.LENGTH_SHORT)).show();
				}
				Log.w(LOG_TAG, "Render: 'Already closed' error, i.e. no file available: exit");

				return "";
			}
		}

		// Close the current page before you open a new page.
		if (mCurrentPage != null) {
			// PdfRenderer allows only one open page at a time, so the previous page must be closed
			// before openPage is called.
			try {
				mCurrentPage.close();
			} catch (IllegalStateException e) {
				Log.w(LOG_TAG, "Render: Ignore 'Already closed' error");
			}
		}

		// Open the specified page; it is closed on the next render or on close.
		Log.i(LOG_TAG, "Render, mCurrentPage.openPage");
		// openPage takes a 0-based index, so Render's page 1 is index 0.
		mCurrentPage = mPdfRenderer.openPage(page - 1);

		// Create a new image for rendering the current pdf page; page sizes are in points (1/72 inch).
		Log.i(LOG_TAG, "Render, device dpi: " + context.getResources().getDisplayMetrics().densityDpi + ", " +
				"selectded dpi: " + dpi);
		// Page sizes are in points (1/72 inch), so the bitmap is scaled by dpi / 72. A US Letter
		// page of 612 x 792 points gives 612 x 792 pixels at 72 dpi and 1224 x 1584 at 144 dpi.
		// The integer division truncates any fraction.
		Bitmap bitmap = Bitmap.createBitmap(
				dpi * mCurrentPage.getWidth() / 72,
				dpi * mCurrentPage.getHeight() / 72,
				Bitmap.Config.ARGB_8888);

		// Render the pdf page into the image, either for printing or for display.
		Log.i(LOG_TAG, "Render mode:" + mode);
		// The comparison is case-sensitive; any value other than exactly "PRINT" renders for
		// display.
		if (mode.equals("PRINT")) {
			mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
		} else {
			mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}

		return saveImageToExternalStorage(bitmap);
	}

	private String saveImageToExternalStorage(Bitmap bitmap)
	{
		Log.i(LOG_TAG, "saveImageToExternalStorage, renderedFileName: " + renderedFileName);

		int indexOfLastSlash = renderedFileName.lastIndexOf("/");

		// Split the rendered filename into directory and filename.
		String outputPath = renderedFileName.substring(0, indexOfLastSlash);

		// "/mnt/sdcard/Pictures/pdf/temp.png" splits into the directory "/mnt/sdcard/Pictures/pdf"
		// and the file name "temp.png".
		String filename = renderedFileName.substring(indexOfLastSlash + 1, renderedFileName.length());
		Log.i(LOG_TAG, "outputPath: " + outputPath + ", filename: " + filename);
		File dir = new File(outputPath);

		if (!dir.exists()) {
			// Create the directory if it does not exist.
			dir.mkdirs();
		}

		// Create a new file, specifying the path, and the filename which we want to save the file as.
		File file = new File(dir, filename);

		if (file.exists()) {
			// Delete the file if it already exists.
			file.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(file);

			// Compress to PNG format.
			if (isPng(renderedFileName)) {
				// If the pixels may contain non-opaque alpha values, draw the image on a white background.
				if (hasAlpha) {
					Log.i(LOG_TAG, "hasAlpha: " + hasAlpha);

					// Drawing the page over an opaque white canvas flattens transparency, so
					// transparent areas come out white rather than dark.
					Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							bitmap.getConfig());

					Canvas canvas = new Canvas(newBitmap);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(bitmap, 0, 0, null);

					// PNG is lossless, so the quality value 100 has no effect on the output.
					newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} else {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} else {
				// If the pixels may contain non-opaque alpha values, draw the image on a white background.
				if (hasAlpha) {
					Log.i(LOG_TAG, "hasAlpha: " + hasAlpha);

					Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
							bitmap.getConfig());

					Canvas canvas = new Canvas(newBitmap);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(bitmap, 0, 0, null);

					// JPEG uses 80% quality, trading size for fidelity.
					newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				} else {
					// Compress the image into a JPG with 80% quality.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				}
			}

			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			e.printStackTrace();

			if (!suppressWarnings) {
				(Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)).show();
			}

			return "";
		}

		return renderedFileName;
	}

	private boolean isPng(String imageFileName)
	{
		return fileExtension(imageFileName).equalsIgnoreCase("png");

	}

	private boolean isJpg(String imageFileName)
	{
		if (fileExtension(imageFileName).equalsIgnoreCase("jpg")) {
			return true;
		} else if (fileExtension(imageFileName).equalsIgnoreCase("jpeg")) {
			return true;
		} else {
			return false;
		}
	}

	private static String fileExtension(String name)
	{
		// Examples: "a.png" gives "png", while "a." and "a" give "". The last dot in the whole
		// path is used, so a dotted directory with an extension-less file gives a string
		// containing "/".
		int idx = name.lastIndexOf('.');

		if (idx == -1) {
			return "";
		}

		if (idx == name.length() - 1) {
			return "";
		}

		return name.substring(idx + 1, name.length());
	}


	//
	// Helpers
	//

	private String getTempDir()
	{
		// Directory of the default rendered file on the external storage.
		return Environment.getExternalStorageDirectory().getPath() + "/Pictures/pdf";
	}

	private String completeFileName(String fileName)
	{
		File sd = Environment.getExternalStorageDirectory();
		String completeFileName = fileName;

		if (fileName.startsWith("file:///")) {
			// Strip the file:// prefix and keep the absolute path.
			completeFileName = fileName.substring(7);
		} else if (fileName.startsWith("//")) {
			// Assets: the Companion keeps them in AppInventor/assets on the external storage,
			// a packaged app keeps the // name, which Render refuses.
			fileName = fileName.substring(2);

			if (isRepl) {
				completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" +
						fileName;
			}
		} else if (fileName.startsWith("/")) {
			// Prefix with the external storage directory unless it is already there.
			if (!fileName.startsWith(sd.toString())) {
				// "/myFile.pdf" becomes the storage root plus "/myFile.pdf". A path that already
				// starts with the storage root is left unchanged.
				completeFileName = sd + fileName;
			}
		} else {
			// Extend to a complete filename.
			completeFileName = sd + File.separator + fileName;
		}

		Log.d(LOG_TAG, "completeFileName= " + completeFileName);
		return completeFileName;
	}

	@Override
	public void onResume()
	{
		Log.i(LOG_TAG, "onResume");

		// onPause closed the renderer, so resuming reopens the last requested file asynchronously.
		// The current page is not restored; Render must be called again.
		if (!openedFileName.equals("")) {
			Open(openedFileName);
		}
	}

	@Override
	public void onPause()
	{
		Log.i(LOG_TAG, "onPause");

		close();
	}

	@DesignerProperty(
			editorType = "boolean",
			defaultValue = "False")
	@SimpleProperty(
			description = "Has alpha (true or false), i.e. if the pixels may contain " +
					"non-opaque alpha values. Default is false.")
	public void HasAlpha(boolean hasAlpha)
	{
		this.hasAlpha = hasAlpha;
	}

}
