/*
 * Robolectric tests of the loyalty balance screen reached through drawer entry 4 of ActivityMain.
 * They cover card checks and their alerts, the card remembered in the FIDELITYCARD table (also on
 * a database upgraded from version 1), the gift gallery and its filter, and the state kept across
 * recreation. Each test starts the main activity through TestSupport and drives it by clicks. The
 * helpers wait on main-looper work with TestSupport.idleUntil or advance the looper clock with
 * idleFor.
 */
package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.classes.AppDbHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardTest {
	/**
	 * The activity under test; it is reassigned after every recreate, since the old instance's
	 * views are gone.
	 */
	private ActivityMain a;

	/** Opens "Il tuo saldo punti" from the drawer and lets it read the remembered card. */
	private void open() {
		((ListView) a.findViewById(R.id.list_slidermenu)).performItemClick(null, 4, 4);
		TestSupport.settle();
		// This condition looks only at wall-clock time, so the wait lasts about 300 ms whatever
		// the screen does.
		long end = System.currentTimeMillis() + 300;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Types the card, taps the check button and lets the answer and the balance's animations run. */
	private void check(String card) {
		((EditText) a.findViewById(R.id.saldoPremiTxtFidelity)).setText(card);
		a.findViewById(R.id.saldoPremiBtnCheck).performClick();
		// The progress bar leaving VISIBLE marks the answer as handled; idleFor then moves the
		// paused main looper's clock 4 seconds so delayed steps run.
		TestSupport.idleUntil(() -> a.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	/** Taps a control that loads gifts and waits for the gallery's new pages. */
	private ViewPager loadGifts(int control) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Kept so a new adapter can be spotted by identity: counts alone would not do, since two
		// filters can both give 2 gifts.
		Object old = pager.getAdapter();
		a.findViewById(control).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Requiring page(0) to be non-null also waits for the first page fragment to be created,
		// not just for the adapter.
		TestSupport.idleUntil(() -> pager.getAdapter() != old && page(0) != null);
		return pager;
	}

	private View page(int position) {
		// FragmentPagerAdapter tags its page fragments android:switcher:<pager id>:<position>, and
		// here they sit in the child manager of the fragment tagged saldo; a page not yet created
		// gives null.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("saldo").getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f == null ? null : f.getView();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void knownCardShowsBalanceAndCatalogue() {
		a = TestSupport.startMain();
		open();
		check("2000000000015");

		// This card is expected to give a balance of 1250 and the 2025 catalogue title.
		assertEquals("1250", text(a.getWindow().getDecorView(), R.id.saldoPremiTxtSaldo));
		assertEquals("Catalogo Premi\nRaccolta punti 2025", text(a.getWindow().getDecorView(), R.id.saldoPremiTxtTitoloCatalogo));
		assertTrue(a.findViewById(R.id.saldoPremiBtnGoToGifts).isEnabled());
	}

	@Test
	public void shortUnknownAndBrokenCardsGiveTheirAlerts() {
		a = TestSupport.startMain();
		open();
		((EditText) a.findViewById(R.id.saldoPremiTxtFidelity)).setText("200000000001");
		// The number typed above has twelve digits, one fewer than the other cards: the alert
		// appears on the click itself, with no idling, and the progress bar stays invisible.
		a.findViewById(R.id.saldoPremiBtnCheck).performClick();
		assertEquals("Attenzione", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar1).getVisibility());

		check("2000000000008");
		assertEquals("Il numero di Carta Fidelity inserito non \u00e8 stato riconosciuto.", alert());

		check("2000000000091");
		// Searches every shown dialog rather than just the latest, and matches only the start of
		// the message, so the order of dialogs and any trailing text don't matter.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Si \u00e8 verificato un errore durante l'esecuzione della richiesta")));
		assertEquals("0", text(a.getWindow().getDecorView(), R.id.saldoPremiTxtSaldo));
	}

	@Test
	public void rememberedCardIsFilledInUntilUnchecked() {
		a = TestSupport.startMain();
		open();
		// Remember is ticked before the check, so the card that passes gets stored.
		a.findViewById(R.id.saldoPremiChkRemember).performClick();
		check("2000000000022");
		((ListView) a.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
		// Drawer entry 1 was opened just above; coming back builds the balance screen anew, so it
		// must reload the stored card.
		TestSupport.settle();
		open();
		CheckBox remember = (CheckBox) a.findViewById(R.id.saldoPremiChkRemember);
		// The checkbox is ticked only once the stored card has been read back, which happens after
		// the screen opens.
		TestSupport.idleUntil(() -> remember.isChecked());
		assertEquals("2000000000022", ((EditText) a.findViewById(R.id.saldoPremiTxtFidelity)).getText().toString());

		remember.performClick();
		// Unticking removes the stored card, so the FIDELITYCARD row count drops to 0.
		TestSupport.idleUntil(() -> DatabaseUtils.queryNumEntries(AppDbHelper.getInstance(a).getReadableDatabase(), "FIDELITYCARD") == 0);
	}

	/** The database of the first version's install, upgraded on start, remembers the card too. */
	@Test
	public void installOfTheFirstVersionRemembersTheCardAfterTheUpgrade() {
		// Builds a version-1 database by hand, with only the PDV and DATI tables and no
		// FIDELITYCARD table, before the app first opens it.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("mydespar.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
		old.execSQL("CREATE TABLE PDV (_id INTEGER PRIMARY KEY AUTOINCREMENT, Insegna TEXT, Citta TEXT, Indirizzo TEXT, "
				+ "Provincia TEXT, Cluster TEXT, Telefono TEXT, Mq INTEGER, Orari TEXT, GiorniApertura TEXT, "
				+ "PresenzaRepartiFreschi TEXT, AccettazioneBuoniPasto TEXT, AccettazioneCC TEXT, Lat TEXT, Lng TEXT)");
		old.execSQL("CREATE TABLE DATI (_id INTEGER PRIMARY KEY AUTOINCREMENT, PdvUpdateTs TEXT)");
		// The stored version 1 is what the app's helper compares with its own version when it
		// opens this file.
		old.setVersion(1);
		old.close();
		a = TestSupport.startMain();
		open();
		a.findViewById(R.id.saldoPremiChkRemember).performClick();
		check("2000000000022");
		// One row in FIDELITYCARD shows that the table exists after the upgrade and that the card
		// was saved into it.
		TestSupport.idleUntil(() -> DatabaseUtils.queryNumEntries(AppDbHelper.getInstance(a).getReadableDatabase(), "FIDELITYCARD") == 1);
	}

	@Test
	public void giftsGalleryShowsEachGiftWithItsDetails() {
		a = TestSupport.startMain();
		open();
		check("2000000000015");
		ViewPager pager = loadGifts(R.id.saldoPremiBtnGoToGifts);
		assertEquals(4, pager.getAdapter().getCount());

		assertEquals("--  \nGRATIS CON 300 PUNTI", text(page(0), R.id.giftTxtSubtitle));
		((CirclePageIndicator) a.findViewById(R.id.indicator)).setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
		// Waits for page 1 to exist and for both its brand and gift images to be loaded before
		// reading it.
		TestSupport.idleUntil(() -> page(1) != null && ((ImageView) page(1).findViewById(R.id.giftImgBrand)).getDrawable() != null
				&& ((ImageView) page(1).findViewById(R.id.giftImgGift)).getDrawable() != null);
		View gift = page(1);
		assertEquals("Set coltelli da cucina", text(gift, R.id.giftTxtTitle));
		// The contribution is matched loosely around 5,00, so the currency symbol and the spacing
		// around it don't matter.
		assertTrue(text(gift, R.id.giftTxtSubtitle).matches("400 PUNTI \\+ .*5,00.*\nGRATIS CON 900 PUNTI"));

		gift.findViewById(R.id.giftBtnInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tre coltelli in acciaio con ceppo in legno.", text(info.getWindow().getDecorView(), R.id.giftDetailTxtDescription));
		info.findViewById(R.id.giftDetailBtnClose).performClick();
		assertFalse(info.isShowing());
	}

	@Test
	public void segmentControlFiltersTheGifts() {
		a = TestSupport.startMain();
		open();
		check("2000000000015");
		loadGifts(R.id.saldoPremiBtnGoToGifts);

		// Con contributo keeps 2 gifts, led by the knife set; Senza contributo keeps the other 2,
		// led by the mug; Tutti brings all 4 back, since 2 + 2 = 4.
		assertEquals(2, loadGifts(R.id.optionConContributo).getAdapter().getCount());
		assertEquals("Set coltelli da cucina", text(page(0), R.id.giftTxtTitle));
		assertEquals(2, loadGifts(R.id.optionSenzaContributo).getAdapter().getCount());
		assertEquals("Tazza colazione", text(page(0), R.id.giftTxtTitle));
		assertEquals(4, loadGifts(R.id.optionTutti).getAdapter().getCount());
	}

	@Test
	public void noReachableGiftGivesTheSadAlert() {
		a = TestSupport.startMain();
		open();
		// A card whose points reach no gift: the gifts button gives an alert titled :( instead of
		// a gallery.
		check("2000000000039");
		a.findViewById(R.id.saldoPremiBtnGoToGifts).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(":(", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void recreatedScreenKeepsItsGiftsState() {
		ActivityController<ActivityMain> controller = TestSupport.launch();
		a = controller.get();
		open();
		check("2000000000015");
		// Recreate gives a new activity; the balance and the catalogue title must come back
		// without checking the card again.
		a = controller.recreate().get();
		TestSupport.settle();
		assertEquals("1250", text(a.getWindow().getDecorView(), R.id.saldoPremiTxtSaldo));
		assertEquals("Catalogo Premi\nRaccolta punti 2025", text(a.getWindow().getDecorView(), R.id.saldoPremiTxtTitoloCatalogo));
		loadGifts(R.id.saldoPremiBtnGoToGifts);
		loadGifts(R.id.optionConContributo);

		// sent to the background and back, the gallery loads the same gifts again
		ViewPager shown = (ViewPager) a.findViewById(R.id.pager);
		Object old = shown.getAdapter();
		// A full background cycle with saved state but the same instance; the filter stays on Con
		// contributo, so 2 gifts load again.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		TestSupport.idleUntil(() -> shown.getAdapter() != old && shown.getAdapter().getCount() == 2 && page(0) != null);
		assertEquals("Set coltelli da cucina", text(page(0), R.id.giftTxtTitle));
		shown.setCurrentItem(1);

		a = controller.recreate().get();
		TestSupport.settle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// The recreated screen rebuilds the pager, which must reach 2 gifts with page 1 created
		// before the checks run.
		TestSupport.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && page(1) != null);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.id.optionConContributo, ((RadioGroup) a.findViewById(R.id.saldoPremiSegmentControl)).getCheckedRadioButtonId());
		assertEquals("Il tuo saldo attuale \u00e8: 1250 punti.", text(a.getWindow().getDecorView(), R.id.saldoPremiLblSaldoTitolo));
	}
}
