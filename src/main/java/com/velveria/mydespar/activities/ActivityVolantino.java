/*
 * Starts a background download of the intent's data URL to the OUTPUT_FILE_PATH extra, then shows
 * the saved PDF in a pager with one pager page per PDF page. The completion callback opens a
 * PdfRenderer on the file and only then sets the adapter, whose count and page bitmaps all read
 * that shared renderer. onDestroy closes the renderer. A null path or an unreadable file toasts
 * the fetch error and finishes the screen.
 */
package com.velveria.mydespar.activities;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velveria.mydespar.R;
import com.velveria.mydespar.adapters.PagerBaseAdapter;
import com.velveria.utils.DownloadFileFromURL;
import com.velveria.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the PDF given as data to OUTPUT_FILE_PATH, then shows it a page a pager page
 */
public class ActivityVolantino extends ActivityBaseBackToHome
	implements DownloadFileFromURL.DownloadFileFromURLCompletedListener {

	private ViewPager mPager;
	private PdfRenderer mRenderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_volantino);
		mPager = (ViewPager) findViewById(R.id.volantino_pager);

		// The title extra is optional; without it the activity keeps its default title.
		String title = getIntent().getStringExtra("ACTIVITY_TITLE");
		if (title != null)
			setTitle(title);

		Utils.executeAsyncTask(new DownloadFileFromURL(this, this, getString(R.string.loading),
				getIntent().getDataString(), getIntent().getStringExtra("OUTPUT_FILE_PATH")));
	}

	@Override
	public void DownloadFileFromURLCompleted(String outputFileFullPathAndName) {
		try {
			// A null path is how the download reports failure, so it goes to the same
			// toast-and-finish branch as an open error.
			if (outputFileFullPathAndName == null)
				throw new IOException("download failed");
			mRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(outputFileFullPathAndName), ParcelFileDescriptor.MODE_READ_ONLY));
			mPager.setAdapter(new PdfPagesAdapter());
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_fetch_volantini, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stays null when the download failed or never completed, so there may be nothing to
		// close.
		if (mRenderer != null)
			mRenderer.close();
		super.onDestroy();
	}

	private class PdfPagesAdapter extends PagerBaseAdapter {

		@Override
		public int getCount() {
			return mRenderer.getPageCount();
		}

		@Override
		public View createView(ViewGroup container, View convertView, int position) {
			View page = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.pager_item_volantino, container, false);
			PdfRenderer.Page pdfPage = mRenderer.openPage(position);
			Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFFFFFFFF);
			pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// PdfRenderer allows one open page at a time, so each page is closed before the pager
			// asks for the next.
			pdfPage.close();
			((ImageView) page.findViewById(R.id.pager_item_imageView)).setImageBitmap(bitmap);
			return page;
		}
	}
}
