/*
 * Tests the shops map screen: markers from the bundled and downloaded lists, refresh and its
 * failures, an offline start, opening a shop's detail from an info window, and answers that arrive
 * after the activity is destroyed. The map is opened through openMap, and idle waits until
 * AsyncTask's pool has drained as well as until a condition holds. late() diverts tasks that a
 * background task starts into the held queue. idle then releases those tasks one at a time, only
 * while the pool is empty and the main looper idle, so they run after all other work.
 */
package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.fragments.FragmentMapsShops;
import com.velveria.mydespar.fragments.FragmentPdvDetail;
import com.velveria.widget.MenuItemSearchAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShopsMapTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * idle reads this pool's active count and queue to tell when background work has finished.
	 */
	private final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
	/** Tasks a background task starts, held back when late() is used. */
	private final Queue<Runnable> held = new ConcurrentLinkedQueue<Runnable>();

	@Before
	public void device() {
		TestSupport.installMaps();
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Opens "Negozi e Volantini" from the drawer. */
	private static GoogleMap openMap(ActivityMain a) {
		ListView drawer = (ListView) a.findViewById(R.id.list_slidermenu);
		// A real row view is built and passed, so the click carries the same view a touch would.
		drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
		TestSupport.settle();
		return map(a);
	}

	private static GoogleMap map(ActivityMain a) {
		FragmentMapsShops f = (FragmentMapsShops) a.getSupportFragmentManager().findFragmentByTag("negozi");
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.shops_map)).getMap();
	}

	/** A task that a background task starts runs only once the others and the main thread are done, as a busy device may. */
	private void late() {
		// A task executed on the main thread goes straight to the pool; one executed from any
		// other thread waits in held until idle releases it. The override lasts for the rest of
		// the test.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (Looper.myLooper() == Looper.getMainLooper())
				tasks.execute(r);
			else
				held.add(r);
		});
	}

	/** Waits until the condition holds and no background task is left. */
	private void idle(BooleanSupplier condition) {
		TestSupport.idleUntil(() -> {
			// The pool counts as done only with no task running and none queued.
			boolean done = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
			// Releases a single held task and keeps waiting, so each released task and its
			// main-thread follow-up finish before the next one goes out.
			if (done && !held.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
				tasks.execute(held.poll());
				return false;
			}
			// Passes only once held is empty and the condition holds; two held tasks take at least
			// two releasing passes.
			return done && held.isEmpty() && condition.getAsBoolean();
		});
		// Runs the delayed commits that the drained tasks posted.
		TestSupport.settle();
	}

	private static Marker marker(GoogleMap map, String city) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(city))
				return m;
		// Fails with the city's name when no marker has that title.
		throw new AssertionError(city);
	}

	private static List<String> dialogs() {
		List<String> shown = new ArrayList<String>();
		// Progress dialogs extend AlertDialog, so they are excluded here and only prompts'
		// messages are collected.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				shown.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return shown;
	}

	/** Opens the info window of a shop's marker and clicks it; returns the detail it opens. */
	private static FragmentPdvDetail openDetail(ActivityMain a, GoogleMap map, String city) {
		// The fake map returns the popup view it shows, and its title must match the marker
		// clicked.
		View popup = map.showInfoWindow(marker(map, city));
		assertEquals(city, ((TextView) popup.findViewById(R.id.maps_balloon_title)).getText().toString());
		popup.performClick();
		TestSupport.settle();
		// The detail is found by its tag rather than by the frame, because the caller holds the
		// fragment itself.
		return (FragmentPdvDetail) a.getSupportFragmentManager().findFragmentByTag("PdvDetail");
	}

	@Test
	public void mapDrawsTheDownloadedShopsAndRefreshes() throws Exception {
		// With GPS off, the app asks once to enable location, which dialogs checks below.
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityMain a = TestSupport.startMain();
		GoogleMap map = openMap(a);
		idle(() -> map.getMarkers().size() == 7);

		Marker moved = marker(map, "Matera");
		assertEquals("Via Nuova Inventata 7", moved.getSnippet());
		// The marker icon is the app's pin drawable.
		assertEquals(R.drawable.pin, moved.getIcon().getResourceId());
		// drawn twice (bundled list, then downloaded), the location prompt once
		assertEquals(List.of("Vuoi abilitare la localizzazione del tuo device mobile tramite gps?"), dialogs());

		Marker first = map.getMarkers().get(0);
		shadowOf(a).clickMenuItem(R.id.refresh_pdv);
		// A refresh redraws every marker, so the count stays at 7 while the first marker is a new
		// object.
		TestSupport.idleUntil(() -> map.getMarkers().size() == 7 && map.getMarkers().get(0) != first);

		String data = System.getProperty("backend.data");
		// The backend reads its data from the directory this property names; a name that points
		// nowhere makes the fetch fail.
		System.setProperty("backend.data", "missing");
		try {
			shadowOf(a).clickMenuItem(R.id.refresh_pdv);
			// A failed fetch shows the fetch-error toast and leaves the seven markers drawn.
			TestSupport.idleUntil(() -> app.getString(R.string.error_fetch_pdv).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(7, map.getMarkers().size());

			// a list whose shops lack their fields leaves the stored shops as they were
			Path broken = Files.createTempDirectory("backend");
			// A header and a single row with only ID and city; the map then clears all its
			// markers.
			Files.write(broken.resolve("shops.txt"), List.of("ID|Citta", "1|Bari"));
			System.setProperty("backend.data", broken.toString());
			shadowOf(a).clickMenuItem(R.id.refresh_pdv);
			idle(() -> map.getMarkers().isEmpty());
		} finally {
			// Restored in finally because the property is shared by every later test in the
			// process.
			System.setProperty("backend.data", data);
		}
		// Although the map went empty, the PDV table still holds the seven shops from the last
		// good download.
		assertEquals(7, DatabaseUtils.queryNumEntries(AppDbHelper.getInstance(app).getReadableDatabase(), "PDV"));
	}

	/** A searched place and the stored shops' load that come back after the user has left the app are dropped. */
	@Test
	public void answersComingBackAfterTheMapIsGoneAreDropped() throws Exception {
		// The controller is needed to pause, stop and destroy the activity while answers are
		// pending.
		ActivityController<ActivityMain> controller = TestSupport.launch();
		ActivityMain a = controller.get();
		GoogleMap map = openMap(a);
		idle(() -> map.getMarkers().size() == 7);
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItemSearchAction search = (MenuItemSearchAction) menu.findItem(R.string.menu_item_search_action_menu_text).getActionView();
		// The place search posts its answer to this handler as message 0; reading it by reflection
		// lets the test see that answer queued but not yet handled.
		Handler found = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentByTag("negozi"), "geocodingHandler");
		search.setText("Pisticci");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Polls up to 500 times, 20ms apart, while the main looper is not run, so the answer stays
		// queued.
		for (int i = 0; i < 500 && !found.hasMessages(0); i++)
			Thread.sleep(20);
		// Destroying with the answer still queued means settle delivers it to a map that is gone;
		// the test passes if nothing throws.
		controller.pause().stop().destroy();
		TestSupport.settle();

		controller = TestSupport.launch();
		// Every AsyncTask now waits in held, so the shops load that openMap starts cannot run
		// before the activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		openMap(controller.get());
		controller.pause().stop().destroy();
		// Releases the held load after destruction; its result must be dropped without touching
		// the destroyed screen.
		idle(() -> true);
	}

	@Test
	public void offlineMapShowsTheBundledShops() {
		TestSupport.offline();
		ActivityMain a = TestSupport.startMain();
		// The Home button opens the shops map directly, without the drawer.
		a.findViewById(R.id.sfoglia_volantino).performClick();
		TestSupport.settle();
		GoogleMap map = map(a);
		// Offline, the six bundled shops are drawn.
		idle(() -> map.getMarkers().size() == 6);

		// The bundled address for this city differs from the downloaded one, which shows that the
		// bundled list is the one in use.
		assertEquals("Via Inventata 5", marker(map, "Matera").getSnippet());
		// Offline, only the connectivity prompt appears, and no location prompt.
		assertEquals(List.of("Attivare la connettivit\u00e0 internet per ricevere dati aggiornati."), dialogs());
	}

	@Test
	public void infoWindowOpensThatShopsDetail() {
		ActivityMain a = TestSupport.startMain();
		GoogleMap map = openMap(a);
		idle(() -> map.getMarkers().size() == 7);
		FragmentPdvDetail detail = openDetail(a, map, "Matera");

		// The detail receives the whole shop as a serializable argument under PDV_EXTRA.
		Pdv pdv = (Pdv) detail.getArguments().getSerializable(FragmentPdvDetail.PDV_EXTRA);
		assertEquals("Via Nuova Inventata 7", pdv.Indirizzo);
		assertEquals("MATERA", ((TextView) detail.getView().findViewById(R.id.pdv_detail_main_title)).getText().toString());
	}

	/** A later start reads the list the first start wrote: each shop once, with its hours, under its province. */
	@Test
	public void laterStartReadsTheShopsFromTheDatabase() throws Exception {
		// Tasks that background tasks start, such as follow-up work after the load, run only after
		// everything else.
		late();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.1);
		here.setLongitude(16.8);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Offline, the first start reads the six bundled shops and stores them.
		TestSupport.offline();
		ActivityMain first = TestSupport.startMain();
		GoogleMap firstMap = openMap(first);
		idle(() -> firstMap.getMarkers().size() == 6);
		first.finish();

		// startMain clears AppDbHelper's cached singleton and list, so this start has to read the
		// shops back from the database.
		ActivityMain a = TestSupport.startMain();
		GoogleMap map = openMap(a);
		idle(() -> !map.getMarkers().isEmpty());
		// Exactly six markers after the first appears means each stored shop is read once, with
		// none doubled.
		assertEquals(6, map.getMarkers().size());
		FragmentPdvDetail detail = openDetail(a, map, "Matera");
		// The opening hours survive being stored and read back.
		assertEquals("08.30-13.00, 17.00-20.30", ((Pdv) detail.getArguments().getSerializable(FragmentPdvDetail.PDV_EXTRA)).Orari);

		a.onBackPressed();
		TestSupport.settle();
		shadowOf(a).clickMenuItem(R.id.list_pdv);
		TestSupport.settle();
		ListView all = null;
		// The categorized page is found by the raw argument key and value, and the last match
		// wins.
		for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("FragmentPdvsList").getChildFragmentManager().getFragments())
			if ("MODE_CATEGORIZED".equals(f.getArguments().getString("MODE")))
				all = ((ListFragment) f).getListView();
		// Six shops under two province headers give eight rows.
		assertEquals(6 + 2, all.getAdapter().getCount());
	}
}
