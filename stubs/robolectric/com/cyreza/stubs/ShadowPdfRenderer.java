// Stand-in for Android's PdfRenderer under Robolectric, whose native PDF library is absent: shadows of
// PdfRenderer and PdfRenderer.Page that hand on to Apache PDFBox. Registered in robolectric.properties.
package com.cyreza.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject
	private PdfRenderer realRenderer;
	// null once closed.
	private PDDocument document;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException
	{
		// The stream is not closed: the descriptor stays the caller's.
		document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
	}

	@Implementation
	protected int getPageCount()
	{
		return open().getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index)
	{
		// Android's PdfRenderer throws when a page is still open or the index is out of range;
		// this stub opens any number of pages and checks no index.
		open();
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				from(PdfRenderer.class, realRenderer), from(int.class, index));
	}

	@Implementation
	protected void close()
	{
		try {
			open().close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		document = null;
	}

	private PDDocument open()
	{
		if (document == null) {
			throw new IllegalStateException("Already closed");
		}
		return document;
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer renderer;
		private int index;
		private boolean closed;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index)
		{
			this.renderer = Shadow.extract(renderer);
			this.index = index;
		}

		@Implementation
		protected int getWidth()
		{
			return (int) mediaBox().getWidth();
		}

		@Implementation
		protected int getHeight()
		{
			return (int) mediaBox().getHeight();
		}

		/** Draws the page scaled to fill the bitmap; what the page does not paint stays transparent. */
		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
		{
			// destClip and transform are ignored here, where Android applies them when given, and
			// the bitmap's config is not checked, where Android requires ARGB_8888.
			PDRectangle box = mediaBox();
			int width = destination.getWidth();
			int height = destination.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			// PDFBox clears the page to this background first.
			graphics.setBackground(new Color(0, true));
			try {
				new PDFRenderer(renderer.open()).renderPageToGraphics(index, graphics,
						width / box.getWidth(), height / box.getHeight(),
						renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				graphics.dispose();
			}
			destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
		}

		@Implementation
		protected void close()
		{
			mediaBox();
			closed = true;
		}

		private PDRectangle mediaBox()
		{
			if (closed) {
				throw new IllegalStateException("Already closed");
			}
			return renderer.open().getPage(index).getMediaBox();
		}
	}
}
