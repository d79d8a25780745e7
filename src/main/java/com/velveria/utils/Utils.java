package com.velveria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class Utils {

	public static class MvLatLng implements Serializable {
		private static final long serialVersionUID = 1L;

		public double Lat;
		public double Lng;

		public MvLatLng(double lat, double lng) {
			Lat = lat;
			Lng = lng;
		}
	}

	/**
	 * Runs the task on the thread pool, so that tasks started together don't wait for each other
	 */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void alertGenericError(Context context) {
		showAlertDialog(context, "Attenzione", "Si è verificato un errore durante l'esecuzione della richiesta.");
	}

	public static void showAlertDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("Ok", null)
			.show();
	}

	public static void sendEmail(Context context, String[] to, String subject, String chooserTitle, String text) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, to);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(email, chooserTitle));
	}

	/**
	 * An amount in euro, in the Italian format (e.g. "€ 5,00")
	 */
	public static String FormatCurrency(BigDecimal amount, int decimals) {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.ITALY);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(amount);
	}

	public static Point GetScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * The pixels that make that many dip on this screen
	 */
	public static int UnitToDip(int dip, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Looks the place up off the main thread; the handler gets what 0 with an MvLatLng, or what -1
	 * with the error. False when the device has no geocoder.
	 */
	public static boolean doGeocoding(final Context context, final Handler handler, final String place) {
		if (!Geocoder.isPresent())
			return false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> found = new Geocoder(context, Locale.ITALY).getFromLocationName(place, 1);
					if (found == null || found.isEmpty())
						throw new Exception("luogo non trovato");
					Address address = found.get(0);
					handler.obtainMessage(0, new MvLatLng(address.getLatitude(), address.getLongitude())).sendToTarget();
				} catch (Exception e) {
					handler.obtainMessage(-1, e.getMessage()).sendToTarget();
				}
			}
		}).start();
		return true;
	}
}
