// Stand-in for LazyList's ImageLoader (not served by any registry): downloads an image off the main thread, caches it as a file in the cache dir, and shows it in an ImageView.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	/** Scale type given to the ImageView when the image is set (read at that time, not at DisplayImage). */
	public ImageView.ScaleType loadedImageScaleType;

	private final File cacheDir;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	/** The file an url's image is cached in: the url's hashCode, in the context's cache dir. */
	private File getCacheFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * Loads the image of url (from the cached file, else downloaded into it) on a background
	 * thread, then on the main thread sets it on imageView and hides progressBar (GONE). On
	 * failure the ImageView is left as it is and the progress bar is hidden.
	 */
	public void DisplayImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							if (loadedImageScaleType != null)
								imageView.setScaleType(loadedImageScaleType);
							imageView.setImageBitmap(bitmap);
						}
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
				});
			}
		}, "ImageLoader").start();
	}

	private Bitmap loadBitmap(String url) {
		if (url == null || url.isEmpty())
			return null;
		File file = getCacheFile(url);
		try {
			if (!file.exists())
				download(url, file);
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.w("ImageLoader", "Cannot load " + url, e);
			return null;
		}
	}

	private void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		File tmp = new File(file.getPath() + ".tmp");
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file))
				throw new Exception("Cannot write " + file);
		} finally {
			conn.disconnect();
			tmp.delete();
		}
	}
}
