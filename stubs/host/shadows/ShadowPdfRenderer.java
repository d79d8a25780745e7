// Stand-in for the platform PDF renderer (native pdfium) under Robolectric: the page count and page
// sizes come from the page objects of the PDF file itself; pages render as plain white
// (see ShadowPdfRendererPage).
package shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	// a page object ("/Type /Pages" is the page tree, not a page)
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

	@RealObject
	private PdfRenderer realRenderer;
	private ParcelFileDescriptor input;
	private final List<int[]> sizes = new ArrayList<>();
	private boolean closed;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null)
			throw new NullPointerException("File descriptor cannot be null!");
		// the real finalizer closes this guard
		ReflectionHelpers.setField(realRenderer, "mCloseGuard", new CloseGuard());
		this.input = input;
		// not closed: closing the stream would close the caller's descriptor
		FileChannel file = new FileInputStream(input.getFileDescriptor()).getChannel();
		ByteBuffer bytes = ByteBuffer.allocate((int) file.size());
		file.position(0);
		while (bytes.hasRemaining() && file.read(bytes) >= 0) {
		}
		String pdf = new String(bytes.array(), StandardCharsets.ISO_8859_1);
		if (!pdf.startsWith("%PDF-"))
			throw new IOException("file not in PDF format or corrupted");
		Matcher page = PAGE.matcher(pdf);
		while (page.find()) {
			// the page object's own /MediaBox in points, else A4
			int start = Math.max(0, pdf.lastIndexOf("endobj", page.start()));
			int end = pdf.indexOf("endobj", page.end());
			Matcher box = MEDIA_BOX.matcher(pdf).region(start, end < 0 ? pdf.length() : end);
			if (box.find())
				sizes.add(new int[] {
						(int) Math.round(Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
						(int) Math.round(Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2))) });
			else
				sizes.add(new int[] { 595, 842 });
		}
	}

	@Implementation
	protected int getPageCount() {
		throwIfClosed();
		return sizes.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		throwIfClosed();
		if (index < 0 || index >= sizes.size())
			throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		throwIfClosed();
		closed = true;
		try {
			input.close();
		} catch (IOException ignored) {
		}
	}

	int[] pageSize(int index) {
		return sizes.get(index);
	}

	boolean isClosed() {
		return closed;
	}

	private void throwIfClosed() {
		if (closed)
			throw new IllegalStateException("Document already closed");
	}
}
