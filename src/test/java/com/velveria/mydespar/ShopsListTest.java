/*
 * Drives the shops map, its two-tab list and a shop's detail screen under Robolectric, and checks
 * what each screen shows. Every test starts with openShops, which sets the shared activity and map
 * fields that the helpers read. menu replays the action bar's menu calls, and top reads the
 * fragment in the main frame. page clicks a tab and then finds that tab's list fragment by its
 * MODE argument, and rows renders each of its rows through texts. A shop's detail is reached
 * either from a list row or from a marker's info window through detail.
 */
package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.fragments.FragmentListPdv;
import com.velveria.mydespar.fragments.FragmentMapsShops;
import com.velveria.mydespar.fragments.FragmentPdvDetail;
import com.velveria.mydespar.fragments.FragmentPdvsList;
import com.velveria.utils.TouchImageViewActivity;
import com.velveria.widget.MenuItemSearchAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopsListTest {

	/**
	 * The application's LocationManager is the one whose shadow is given fixes, both before start
	 * and while a screen is open.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by openShops, so every helper that reads fragments, menus or views needs openShops
	 * to have run first in the test.
	 */
	private ActivityMain activity;
	private GoogleMap map;

	@Test
	public void listFromMenuSortsNearbyByDistanceAndAllByProvince() {
		// The fix sits at the first listed shop, so that shop heads the nearby tab at 0km and the
		// rest follow in increasing distance.
		openShops(40.6664, 16.6043);
		menu(R.id.list_pdv);
		FragmentPdvsList list = (FragmentPdvsList) top();
		// texts keeps only visible TextViews, so the tab strip yields exactly its two labels in
		// order.
		assertEquals(List.of("VICINO A TE", "TUTTI I NEGOZI"), texts(list.getView().findViewById(R.id.swipey_tabs)));
		// Each row reads as city, province, address and rounded distance joined by spaces.
		List<String> near = rows(list, 0);
		assertEquals(List.of("Matera Matera Via Nuova Inventata 7 0km", "Altamura Bari Viale Fittizio 200 18km",
				"Pisticci Matera Via Campione 18 31km"), near.subList(0, 3));
		// Rows 3 to 5 are not pinned; index 6 holds the farthest shop at 67km.
		assertEquals("Monopoli Bari Piazza Prova 3 67km", near.get(6));
		// The all-shops tab groups by province, with a one-word header row before each group's
		// shops and no distance. Seven shops plus three headers give ten rows.
		assertEquals(List.of("Bari", "Bari Bari Via dell'Esempio 10", "Altamura Bari Viale Fittizio 200", "Monopoli Bari Piazza Prova 3",
				"Matera", "Matera Matera Via Nuova Inventata 7", "Policoro Matera Corso Immaginario 44", "Pisticci Matera Via Campione 18",
				"Taranto", "Massafra Taranto Via Modello 25"), rows(list, 1));
		// page clicks tab 1 again, so the list read here is the same one checked just above.
		ListView lv = page(list, 1).getListView();
		// Index 2 is Altamura, the second row under the first header; clicking the view the
		// adapter builds fires that row's click handler.
		lv.getAdapter().getView(2, null, lv).performClick();
		// The detail is committed through the main looper, so it is run before top is read.
		TestSupport.settle();
		assertEquals("ALTAMURA", text(top().getView(), R.id.pdv_detail_main_title));
	}

	@Test
	public void listOpenedBeforeAnyFixFillsItsTabsWhenTheFixArrives() {
		// A zero latitude makes openShops set no last fix, so the list opens with no position at
		// all.
		openShops(0, 0);
		menu(R.id.list_pdv);
		FragmentPdvsList list = (FragmentPdvsList) top();
		// The fix arrives after the list is open, so only a list still listening for updates can
		// fill its tabs from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.39, 16.559));
		TestSupport.settle();
		assertEquals(List.of("VICINO A TE", "TUTTI I NEGOZI"), texts(list.getView().findViewById(R.id.swipey_tabs)));
		// The fix lies at the Pisticci shop, so that shop now heads the nearby tab at 0km.
		assertEquals("Pisticci Matera Via Campione 18 0km", rows(list, 0).get(0));
	}

	@Test
	public void listLeftBeforeAnyFixNoLongerWaitsForIt() {
		openShops(0, 0);
		menu(R.id.list_pdv);
		// The list is left before any fix arrives, so a fix delivered later must not bring the
		// list back over the map.
		activity.onBackPressed();
		TestSupport.settle();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.39, 16.559));
		TestSupport.settle();
		assertTrue(top() instanceof FragmentMapsShops);
	}

	@Test
	public void searchedPlaceListsShopsByDistanceFromIt() {
		// This fix does not put any shop at 0km, so the distances below come from the searched
		// place rather than from the device.
		openShops(40.35, 18.17);
		// menu(0) builds the menu without selecting an item, only to reach the search field, which
		// is the action view of the item with that id.
		MenuItemSearchAction search = (MenuItemSearchAction) menu(0).findItem(R.string.menu_item_search_action_menu_text).getActionView();
		search.setText("Atlantide");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The place lookup runs in the background; a name it cannot resolve ends in an error toast
		// and no list opens.
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Impossibile effettuare la ricerca in questo momento: luogo non trovato", ShadowToast.getTextOfLatestToast());
		search.setText("Pisticci");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A resolved place opens the list asynchronously, so the test waits for the list to become
		// top and then runs its delayed commits.
		TestSupport.idleUntil(() -> top() instanceof FragmentPdvsList);
		TestSupport.settle();
		FragmentPdvsList list = (FragmentPdvsList) top();
		// With a searched place, the first tab's label changes from the nearby label to the
		// search-results one.
		assertEquals(List.of("RISULTATI DELLA RICERCA", "TUTTI I NEGOZI"), texts(list.getView().findViewById(R.id.swipey_tabs)));
		// Distances are measured from the searched place: Pisticci itself at 0km, then Policoro at
		// 22km.
		assertEquals(List.of("Pisticci Matera Via Campione 18 0km", "Policoro Matera Corso Immaginario 44 22km"), rows(list, 0).subList(0, 2));
	}

	@Test
	public void shopDetailShowsTheShopItsPhotoAndFlyer() {
		// The same fix as the first test, so Altamura shows the 18km seen in the list there.
		openShops(40.6664, 16.6043);
		View v = detail("Altamura");
		// The first four visible texts are title, province, address and distance.
		assertEquals(List.of("ALTAMURA", "Bari", "Viale Fittizio 200", "18km"), texts(v).subList(0, 4));
		// The pin and its icon show here because a fix gives the shop a distance; with no fix they
		// are GONE.
		assertEquals(View.VISIBLE, v.findViewById(R.id.pdv_detail_pin).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.pdv_detail_icon).getVisibility());
		ViewGroup tabs = (ViewGroup) v.findViewById(R.id.fixed_icon_tabs);
		assertEquals(3, tabs.getChildCount());
		ImageView photo = (ImageView) v.findViewById(R.id.pdv_detail_foto);
		// The photo and the flyer button are loaded in the background, so the test waits until
		// both are present.
		TestSupport.idleUntil(() -> photo.getDrawable() != null && v.findViewById(R.id.pdv_detail_apri_volantino).isShown());
		assertFalse(v.findViewById(R.id.pdv_detail_no_volantino).isShown());
		// Clicking the photo starts the zoom activity with the path of an image file already
		// written, which must be non-empty.
		photo.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TouchImageViewActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(new File(started.getStringExtra("IMAGE_PATH_EXTRA")).length() > 0);
		// The second icon tab fills the info text and the third fills the opening hours, each
		// after its click is settled.
		tabs.getChildAt(1).performClick();
		TestSupport.settle();
		assertTrue(text(v, R.id.pdv_detail_text_info).contains("Telefono: 000 0000002"));
		tabs.getChildAt(2).performClick();
		TestSupport.settle();
		// The opening days and hours are joined by a newline.
		assertEquals("Giorni di apertura: Dal Luned\u00ec alla Domenica\nOrari di apertura: 08.00-21.00", text(v, R.id.pdv_detail_text_orari));
	}

	@Test
	public void shopDetailWithoutFixOrFlyer() {
		openShops(0, 0);
		// With no fix, the distance view is GONE, so texts yields only title, province and
		// address.
		View v = detail("Matera");
		assertEquals(List.of("MATERA", "Matera", "Via Nuova Inventata 7"), texts(v).subList(0, 3));
		assertEquals(View.GONE, v.findViewById(R.id.pdv_detail_pin).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.pdv_detail_distance).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.pdv_detail_icon).getVisibility());
		// This shop has no flyer even online, so the no-flyer view appears and the open-flyer
		// button stays hidden.
		TestSupport.idleUntil(() -> v.findViewById(R.id.pdv_detail_no_volantino).isShown());
		assertFalse(v.findViewById(R.id.pdv_detail_apri_volantino).isShown());
		// Once offline, Altamura, which showed a flyer button above, shows the no-flyer view
		// instead, so the flyer depends on the network.
		TestSupport.offline();
		View a = detail("Altamura");
		assertTrue(a.findViewById(R.id.pdv_detail_no_volantino).isShown());
		assertFalse(a.findViewById(R.id.pdv_detail_apri_volantino).isShown());
	}

	/** Opens a shop's detail from its marker's info window. */
	private View detail(String city) {
		// Shows the info window of each marker titled with the city, then clicks the map's info
		// window, which opens the detail screen.
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(city))
				m.showInfoWindow();
		map.clickInfoWindow();
		// The detail commit is delayed, so settling is needed before top is a FragmentPdvDetail.
		TestSupport.settle();
		return ((FragmentPdvDetail) top()).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Play services and Maps installed, a last fix (or none); opens the shops map and waits for the downloaded list's markers. */
	private void openShops(double lat, double lng) {
		TestSupport.installMaps();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Zero latitude stands for no fix, so a real fix at latitude 0 cannot be set through this
		// helper.
		if (lat != 0)
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
		// startMain clears AppDbHelper's statics first; drawer position 2 is the shops entry, the
		// third row in StartTest's list.
		activity = TestSupport.startMain();
		((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
		TestSupport.settle();
		// The map screen is added under the tag "negozi"; the map itself lives in its child
		// fragment.
		Fragment maps = activity.getSupportFragmentManager().findFragmentByTag("negozi");
		map = ((SupportMapFragment) maps.getChildFragmentManager().findFragmentById(R.id.shops_map)).getMap();
		// Seven markers means the downloaded list is drawn; offline, the bundled list gives six.
		TestSupport.idleUntil(() -> map.getMarkers().size() == 7);
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Builds the options menu as the action bar does and selects an item; returns the menu. */
	private RoboMenu menu(int id) {
		// The menu is created and prepared in the order the action bar uses, so items hidden or
		// changed while preparing match the real screen.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// An id of 0 skips selection, letting a caller take the menu just for its search view.
		if (id != 0)
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		TestSupport.settle();
		return menu;
	}

	private Fragment top() {
		// May be null while no fragment is in the main frame.
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Only TextViews that are VISIBLE themselves are kept; a group's own visibility is not
		// checked, so a visible child of a hidden group is still collected.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The rows of a tab of the list, each as the texts it shows. */
	private List<String> rows(FragmentPdvsList list, int tab) {
		ListView lv = page(list, tab).getListView();
		List<String> out = new ArrayList<String>();
		// Each row is built fresh with no view to recycle, and its visible texts are joined by
		// single spaces.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(String.join(" ", texts(lv.getAdapter().getView(i, null, lv))));
		return out;
	}

	/**
	 * Clicking the tab first makes its page fragment exist before the child fragments are
	 * searched.
	 */
	private FragmentListPdv page(FragmentPdvsList list, int tab) {
		((ViewGroup) list.getView().findViewById(R.id.swipey_tabs)).getChildAt(tab).performClick();
		TestSupport.settle();
		// Tab 0 is matched to the nearby mode and any other tab to the categorized mode; null
		// entries in the fragment list are skipped.
		for (Fragment f : list.getChildFragmentManager().getFragments())
			if (f != null && f.getArguments().getString(FragmentListPdv.MODE).equals(tab == 0 ? FragmentListPdv.MODE_NEARBY : FragmentListPdv.MODE_CATEGORIZED))
				return (FragmentListPdv) f;
		// Fails the test when no page fragment has that tab's mode.
		throw new AssertionError("no page " + tab);
	}
}
