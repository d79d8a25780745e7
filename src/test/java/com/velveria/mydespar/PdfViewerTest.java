/*
 * Robolectric tests of the flyer and catalogue PDF screen and of the paths that open it: the shop
 * detail's flyer button, the drawer's Catalogo Regali entry, a cancelled or failed download, and
 * the catalogue's no-active, broken and offline answers. The backend's today is set through the
 * backend.today system property, which is cleared after every test. Downloads are real files under
 * Constants.SDCARD_PATH. showPdf waits until the screen either has its pager adapter or is
 * finishing.
 */
package com.velveria.mydespar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.activities.ActivityVolantino;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.fragments.FragmentHome;
import com.velveria.mydespar.fragments.FragmentPdvDetail;
import com.velveria.mydespar.utils.Constants;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

	private static final String FLYERS = "http://www.store-app.example/public/volantini/";
	/**
	 * The same text as the generic error in Utils.alertGenericError; here it is expected as a
	 * toast.
	 */
	private static final String ERROR = "Si \u00e8 verificato un errore durante l'esecuzione della richiesta.";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearToday() {
		// System properties are JVM-wide, so a day set by one test would otherwise carry into the
		// next.
		System.clearProperty("backend.today");
	}

	// the detail of bundled shop 1 (Bari, cluster A), opened as the map and the list open it
	private static Fragment openShopDetail(ActivityMain a) throws Exception {
		Bundle data = new Bundle();
		try (InputStream in = a.getAssets().open("pdv-data.json")) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Takes element 1 of the bundled JSON array, converts it to Pdv objects and uses the
			// first.
			data.putSerializable(FragmentPdvDetail.PDV_EXTRA, Pdv.jsonToPdvArray(new JSONArray(json).getJSONObject(1)).get(0));
		}
		Fragment detail = new FragmentPdvDetail();
		detail.setArguments(data);
		a.navigateTo(detail, "PdvDetail", false);
		TestSupport.settle();
		return detail;
	}

	private static ViewPager showPdf(ActivityVolantino v) {
		ViewPager pager = (ViewPager) v.findViewById(R.id.volantino_pager);
		// Success sets the adapter and failure finishes the activity, so waiting for either one
		// stops on both paths.
		TestSupport.idleUntil(() -> pager.getAdapter() != null || v.isFinishing());
		return pager;
	}

	private Intent volantino(String url, File out) {
		// Carries the two inputs ActivityVolantino reads: the URL as intent data and the
		// OUTPUT_FILE_PATH extra.
		return new Intent(app, ActivityVolantino.class).setData(Uri.parse(url)).putExtra("OUTPUT_FILE_PATH", out.getPath());
	}

	private static ProgressBar clickCatalogue(ActivityMain a) {
		ListView list = (ListView) a.findViewById(R.id.list_slidermenu);
		// Checks position 5 before clicking, so a changed drawer order fails here instead of
		// opening something else.
		assertEquals("Catalogo Regali", list.getAdapter().getItem(5).toString());
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		// the progress bar loadCatalogoPremi adds on top of the content
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Taken as the content view's last child, since it is added on top after the click.
		return (ProgressBar) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void flyerOfShopDetailDownloadsAndShowsAPagePerPdfPage() throws Exception {
		ActivityMain a = TestSupport.startMain();
		Fragment detail = openShopDetail(a);
		View open = detail.getView().findViewById(R.id.pdv_detail_apri_volantino);
		TestSupport.idleUntil(() -> open.getVisibility() == View.VISIBLE);
		open.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityVolantino.class.getName(), intent.getComponent().getClassName());
		assertEquals(FLYERS + "volantino-a-lr.pdf", intent.getDataString());
		assertEquals(Constants.SDCARD_PATH + "/volantino-a-lr.pdf", intent.getStringExtra("OUTPUT_FILE_PATH"));

		// setup runs onCreate, which starts the download; the progress dialog is looked up right
		// after.
		ActivityVolantino v = Robolectric.buildActivity(ActivityVolantino.class, intent).setup().get();
		// shown while downloading (the local download may end within setup), dismissed after
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		ViewPager pager = showPdf(v);
		assertTrue(shadowOf(progress).hasBeenDismissed());
		// The downloaded file is kept at the output path, and this flyer has 3 pages.
		assertTrue(new File(intent.getStringExtra("OUTPUT_FILE_PATH")).isFile());
		assertEquals(3, pager.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		ImageView page = (ImageView) pager.getChildAt(0).findViewById(R.id.pager_item_imageView);
		assertNotNull(page.getDrawable());

		shadowOf(v).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), up.getComponent().getClassName());
		assertTrue(v.isFinishing());

		// a tablet gets the high-resolution flyer
		RuntimeEnvironment.setQualifiers("+sw600dp");
		// With sw600dp added, the same shop's flyer button points at the -hr file rather than the
		// -lr one.
		View openHr = openShopDetail(a).getView().findViewById(R.id.pdv_detail_apri_volantino);
		TestSupport.idleUntil(() -> openHr.getVisibility() == View.VISIBLE);
		openHr.performClick();
		assertEquals(FLYERS + "volantino-a-hr.pdf", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelledOrFailedFlyerDownloadClosesTheScreen() throws Exception {
		File out = new File(Constants.SDCARD_PATH, "volantino-a-lr.pdf");
		// After setup, the loop below polls real time for up to 500 × 20 ms, which is 10 seconds,
		// since the file is written off the main thread while the main looper is paused.
		ActivityVolantino v = Robolectric.buildActivity(ActivityVolantino.class, volantino(FLYERS + "volantino-a-lr.pdf", out)).setup().get();
		// the file is being written; the task's result waits on the main thread
		for (int i = 0; i < 500 && !out.exists(); i++)
			Thread.sleep(20);
		assertTrue(out.exists());
		// Cancelling the dialog and then idling deletes the partial file and finishes the screen.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(out.exists());
		assertTrue(v.isFinishing());

		// A URL with no file behind it leaves the pager without an adapter and toasts the fetch
		// error.
		v = Robolectric.buildActivity(ActivityVolantino.class, volantino(FLYERS + "missing.pdf", out)).setup().get();
		ViewPager pager = showPdf(v);
		assertNull(pager.getAdapter());
		assertEquals(app.getString(R.string.error_fetch_volantini), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void giftCatalogueOpensItsPdfTitledCatalogoPremi() {
		ActivityMain a = TestSupport.startMain();
		ProgressBar pb = clickCatalogue(a);
		// The progress bar shows straight after the click and is gone once the PDF screen has been
		// started.
		assertEquals(View.VISIBLE, pb.getVisibility());
		TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(View.GONE, pb.getVisibility());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.store.example/public/catalogo/catalogo-premi.pdf", intent.getDataString());

		ActivityVolantino v = Robolectric.buildActivity(ActivityVolantino.class, intent).setup().get();
		// The title comes from the intent's ACTIVITY_TITLE extra, the only place ActivityVolantino
		// takes one from; this PDF has 2 pages.
		assertEquals("Catalogo Premi", v.getTitle().toString());
		assertEquals(2, showPdf(v).getAdapter().getCount());
	}

	@Test
	public void noActiveCatalogueSaysSoAndOkStaysOnHome() {
		// With this day no catalogue is active, so a message alert replaces the PDF screen.
		System.setProperty("backend.today", "2020-05-01");
		ActivityMain a = TestSupport.startMain();
		ProgressBar pb = clickCatalogue(a);
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(View.GONE, pb.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nessun catalogo premi attualmente attivo.", shadowOf(dialog).getMessage().toString());
		// OK only closes the alert: the activity stays on Home and nothing is started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(a.isFinishing());
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentHome);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void brokenAnswerOrNoNetworkToastsAndHidesTheProgress() {
		// an unparsable day breaks the backend's catalogue answer (HTTP 500)
		System.setProperty("backend.today", "broken");
		ActivityMain a = TestSupport.startMain();
		ProgressBar pb = clickCatalogue(a);
		TestSupport.idleUntil(() -> pb.getVisibility() == View.GONE);
		assertTrue(ShadowToast.showedToast(ERROR));

		// Cleared so the second check can't pass on the toast from the first part.
		ShadowToast.reset();
		a = TestSupport.startMain();
		TestSupport.offline();
		ProgressBar offline = clickCatalogue(a);
		// Offline, the progress bar is already gone right after the click, with no idling.
		assertEquals(View.GONE, offline.getVisibility());
		assertTrue(ShadowToast.showedToast(ERROR));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
