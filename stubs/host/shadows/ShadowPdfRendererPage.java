// Stand-in for a page of the platform PDF renderer under Robolectric: its size comes from
// ShadowPdfRenderer, and rendering paints the bitmap plain white.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.util.CloseGuard;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
	@RealObject
	private PdfRenderer.Page realPage;
	private ShadowPdfRenderer renderer;
	private int index;
	private boolean closed;

	@Implementation
	protected void __constructor__(PdfRenderer renderer, int index) {
		// the real finalizer closes this guard
		ReflectionHelpers.setField(realPage, "mCloseGuard", new CloseGuard());
		this.renderer = Shadow.extract(renderer);
		this.index = index;
	}

	@Implementation
	protected int getIndex() {
		return index;
	}

	@Implementation
	protected int getWidth() {
		return renderer.pageSize(index)[0];
	}

	@Implementation
	protected int getHeight() {
		return renderer.pageSize(index)[1];
	}

	@Implementation
	protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
		throwIfClosed();
		if (destination.getConfig() != Bitmap.Config.ARGB_8888)
			throw new IllegalArgumentException("Unsupported pixel format");
		if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
			throw new IllegalArgumentException("Unsupported render mode");
		// Ignores destClip and transform and draws no page content, unlike the platform renderer,
		// which draws the page through them and rejects an out-of-bounds clip or a non-affine
		// transform.
		destination.eraseColor(Color.WHITE);
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		closed = true;
	}

	private void throwIfClosed() {
		if (closed || renderer.isClosed())
			throw new IllegalStateException("Already closed");
	}
}
