/*
 * Checks a plain start: the application is the app's own class, Home fills the main frame, the
 * drawer lists its headers and entries in order, and the start writes pdv-data.json into the files
 * directory in the background.
 */
package com.velveria.mydespar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.fragments.FragmentHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsHomeUnderTheDrawer() {
		ActivityMain activity = TestSupport.startMain();

		assertTrue(RuntimeEnvironment.getApplication() instanceof MyDesparApplication);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentHome);
		ListAdapter drawer = ((ListView) activity.findViewById(R.id.list_slidermenu)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < drawer.getCount(); i++)
			rows.add(drawer.getItem(i).toString());
		assertEquals(List.of("My Despar", "Home", "Negozi e Volantini", "Carte Fedelt\u00e0", "Il tuo saldo punti",
				"Catalogo Regali", "Contatti", "Sito web", "Contattaci", "Facebook"), rows);
		// The data file is written off the main thread, so the test waits for it up to idleUntil's
		// 15 second limit.
		TestSupport.idleUntil(() -> new File(activity.getFilesDir(), "pdv-data.json").isFile());
	}
}
