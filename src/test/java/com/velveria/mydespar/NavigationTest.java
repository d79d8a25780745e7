/*
 * Robolectric tests of ActivityMain's navigation: drawer entries and their titles, the action bar
 * home button toggling the drawer, the back stack, the showcase shown on first start only, screen
 * choices made just before leaving or rotating, and the intents started by the contacts and link
 * entries. The helpers read the fragment in frame_container as the current screen. tap clicks a
 * drawer row and then runs frames, which settles pending work and draws the window three times so
 * the drawer's slide can finish before anything is checked.
 */
package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.espian.showcaseview.ShowcaseView;
import com.velveria.mydespar.activities.ActivityContatti;
import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.fragments.FragmentHome;
import com.velveria.mydespar.fragments.FragmentMapsShops;
import com.velveria.mydespar.fragments.FragmentPdvDetail;
import com.velveria.mydespar.fragments.FragmentSaldoPremi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static Fragment screen(ActivityMain a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private static String title(ActivityMain a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static ListView drawer(ActivityMain a) {
		return (ListView) a.findViewById(R.id.list_slidermenu);
	}

	private static void tap(ActivityMain a, int position) {
		ListView list = drawer(a);
		// Passes a row view built by the adapter, so the click listener gets a real view rather
		// than null.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		frames(a);
	}

	/** Lets the delayed commits run and draws the window, so the drawer's slide settles. */
	private static void frames(ActivityMain a) {
		View d = a.getWindow().getDecorView();
		for (int i = 0; i < 3; i++) {
			TestSupport.settle();
			// The bitmap is thrown away; only the draw pass matters. Bitmap.createBitmap rejects a
			// zero width or height, so the decor view must already be laid out.
			d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	private static boolean drawerOpen(ActivityMain a) {
		return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer(a));
	}

	private static void homeButton(ActivityMain a) {
		// Simulates the action bar's home tap by handing onOptionsItemSelected a menu item with id
		// android.R.id.home.
		a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, "home"));
		frames(a);
	}

	private static boolean showcaseShown(Activity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof ShowcaseView)
				return true;
		return false;
	}

	private static ShadowApplication app() {
		// The shadow records started activities, and getNextStartedActivity pops them, so each one
		// can be read only once.
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void homeOpensTheShopsAndShowsTheShowcaseOnlyOnTheFirstStart() {
		ActivityMain a = TestSupport.startMain();
		assertTrue(showcaseShown(a));
		// The first start records hasShot1000 in the showcase preferences.
		assertTrue(a.getSharedPreferences(ShowcaseView.PREFS_NAME, 0).getBoolean("hasShot1000", false));

		a.findViewById(R.id.sfoglia_volantino).performClick();
		frames(a);
		assertTrue(screen(a) instanceof FragmentMapsShops);
		assertEquals(2, drawer(a).getCheckedItemPosition());
		assertEquals("Negozi e Volantini", title(a));

		// A second activity built on the same application and preferences opens on Home and shows
		// no showcase.
		ActivityMain later = Robolectric.buildActivity(ActivityMain.class).setup().get();
		TestSupport.settle();
		assertTrue(screen(later) instanceof FragmentHome);
		assertFalse(showcaseShown(later));
	}

	@Test
	public void eachDrawerEntryOpensItsScreenWithItsTitle() {
		ActivityMain a = TestSupport.startMain();
		// Each row holds a drawer position, the expected screen class and the expected title.
		// Position 8's screen is a fragment whose class is ActivityContatti. Home comes last, so
		// the loop ends where it began.
		Object[][] entries = { { 2, FragmentMapsShops.class, "Negozi e Volantini" },
				{ 4, FragmentSaldoPremi.class, "Il tuo saldo punti" }, { 8, ActivityContatti.class, "Contattaci" },
				{ 1, FragmentHome.class, "Home" } };
		for (Object[] e : entries) {
			tap(a, (Integer) e[0]);
			assertEquals(e[1], screen(a).getClass());
			assertEquals(e[2], title(a));
			assertEquals(e[0], drawer(a).getCheckedItemPosition());
		}
	}

	@Test
	public void homeButtonTogglesTheDrawerAndTheOpenEntryOrAHeaderChangeNothing() {
		ActivityMain a = TestSupport.startMain();
		Fragment home = screen(a);
		homeButton(a);
		assertTrue(drawerOpen(a));
		// Entry 3 leaves the drawer open, the screen unchanged and no activity started.
		tap(a, 3);
		assertTrue(drawerOpen(a));
		assertSame(home, screen(a));
		assertNull(app().getNextStartedActivity());
		// Tapping Home, the entry already open, closes the drawer but keeps the same fragment
		// instance.
		tap(a, 1);
		assertFalse(drawerOpen(a));
		assertSame(home, screen(a));
		homeButton(a);
		homeButton(a);
		assertFalse(drawerOpen(a));
	}

	@Test
	public void backPopsANavigatedScreenThenShowsHomeThenLeaves() {
		ActivityMain a = TestSupport.startMain();
		tap(a, 8);
		Fragment contacts = screen(a);
		// A minimal shop with only the fields set here, which is enough for the detail screen to
		// open.
		Pdv pdv = new Pdv();
		pdv.Citta = pdv.Provincia = "Bari";
		pdv.Indirizzo = "Via Roma 1";
		pdv.Insegna = "MYDESPAR";
		pdv.Foto = "";
		Bundle args = new Bundle();
		args.putSerializable(FragmentPdvDetail.PDV_EXTRA, pdv);
		Fragment detail = new FragmentPdvDetail();
		detail.setArguments(args);
		// Pushed on top of contacts, so two back presses are needed to reach Home.
		a.navigateTo(detail, "PdvDetail", false);
		frames(a);
		assertSame(detail, screen(a));

		a.onBackPressed();
		frames(a);
		assertSame(contacts, screen(a));
		// From contacts, back goes to Home, checks drawer entry 1 and keeps the activity alive;
		// only the press after that finishes it.
		a.onBackPressed();
		frames(a);
		assertTrue(screen(a) instanceof FragmentHome);
		assertEquals(1, drawer(a).getCheckedItemPosition());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** A screen chosen just before the app is left opens there on return; one chosen just before a rotation is dropped. */
	@Test
	public void screenChosenJustBeforeLeavingOrRotating() {
		ActivityController<ActivityMain> controller = TestSupport.launch();
		// Clicks without settling, then stops with saved state before any pending commit has run;
		// after the return the balance screen is shown.
		drawer(controller.get()).performItemClick(null, 4, 4);
		controller.pause().saveInstanceState(new Bundle()).stop();
		TestSupport.settle();
		controller.restart().start().resume();
		frames(controller.get());
		assertTrue(screen(controller.get()) instanceof FragmentSaldoPremi);

		// Entry 8 clicked just before a recreate is lost, so the balance screen is still shown.
		drawer(controller.get()).performItemClick(null, 8, 8);
		controller.recreate();
		frames(controller.get());
		assertTrue(screen(controller.get()) instanceof FragmentSaldoPremi);
	}

	@Test
	public void contactsDialTheNumberOrWarnAndMailTheAddress() {
		ActivityMain a = TestSupport.startMain();
		tap(a, 8);
		a.findViewById(R.id.contatti_btn_email).performClick();
		// The email button starts a chooser that wraps an ACTION_SEND carrying the address and the
		// subject.
		Intent chooser = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("contatti@store.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("My Despar: Richiesta di contatto dall'App Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// From here on, a start with no matching activity fails, so the phone button must warn
		// with an Attenzione alert and start nothing.
		app().checkActivities(true);
		a.findViewById(R.id.contatti_btn_telefono).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Attenzione", shadowOf(alert).getTitle().toString());
		assertNull(app().getNextStartedActivity());

		alert.dismiss();
		// Registers a dialer for ACTION_DIAL on tel data; CATEGORY_DEFAULT is needed because
		// implicit intents passed to startActivity match only filters that carry it.
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.addActivityIfNotPresent(dialer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("tel");
		pm.addIntentFilterForActivity(dialer, filter);
		a.findViewById(R.id.contatti_btn_telefono).performClick();
		Intent dial = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:000 0000000", dial.getDataString());
		// The dial starts without a new alert: the latest alert is still the one dismissed above.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void siteAndFacebookOpenTheirPagesEveryTime() {
		ActivityMain a = TestSupport.startMain();
		// Home's fragment is kept to check that entries 7 and 9, which must start their page on
		// every tap, never replace the screen.
		Fragment home = screen(a);
		for (int p : new int[] { 7, 7, 9 })
			tap(a, p);
		// the shadow hands back the last started activity first
		for (String page : new String[] { "https://www.facebook.com/examplepage", "http://www.store.example",
				"http://www.store.example" }) {
			Intent view = app().getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(page, view.getDataString());
		}
		tap(a, 1);
		assertSame(home, screen(a));
	}
}
