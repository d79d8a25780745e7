/*
 * Hosts the navigation drawer and swaps screens inside frame_container. The drawer list is built
 * from the sections in MyDesparApplication.MenuEntries, and each click goes through displayView.
 * That method either replaces the content fragment, with a delayed commit and a later clean-up,
 * opens a browser, or starts the prize catalogue fetch, whose result comes back in
 * OnFetchCatalogoPremiTaskCompleted. currentMenuId is shared by displayView, navigateTo and
 * onBackPressed to track the screen on show. The delayed runnables live on handler, which
 * onDestroy clears.
 */
package com.velveria.mydespar.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;
import com.velveria.mydespar.adapters.MenuAdapter;
import com.velveria.mydespar.classes.FetchCatalogoPremiTask;
import com.velveria.mydespar.fragments.FragmentHome;
import com.velveria.mydespar.fragments.FragmentMapsShops;
import com.velveria.mydespar.fragments.FragmentSaldoPremi;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.Connection;
import com.velveria.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends SherlockFragmentActivity 
	implements FetchCatalogoPremiTask.OnFetchCatalogoPremiTaskCompletedListener {
	
	public static final String ON_BACK_RETURN_TO_HOME = "ON_BACK_RETURN_TO_HOME";
	public static final String HOME_ALREADY_OPEN_STR = "HOME_ALREADY_OPEN";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Tag of the screen currently shown, and also the tag its fragment was added under. It is null
	 * until the first display.
	 */
	private String currentMenuId;
	private MenuAdapter adapter;
	private FetchCatalogoPremiTask fetchCatalogoPremiTask;
	/**
	 * Spinner created anew for each catalogue load and hidden when the fetch callback runs.
	 */
	private ProgressBar pb;
	/**
	 * Created on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		setContentView(R.layout.activity_main);

		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		adapter = new MenuAdapter(this);
		// Adds one section per key, with the key as a header string followed by that key's
		// entries. Headers therefore take up list positions too, and clicking one yields a String
		// item. Section order follows the iteration order of the map's key set.
		for (String key : MyDesparApplication.MenuEntries.keySet()) {
			Log.d("Key menu", key);
			ArrayAdapter<MyDesparApplication.MenuEntry> listadapter = new ArrayAdapter<MyDesparApplication.MenuEntry>(
					this, R.layout.row_menu_item,
					MyDesparApplication.MenuEntries.get(key));
			adapter.addSection(key, listadapter);
		}

		mDrawerList.setAdapter(adapter);
		// enabling action bar app icon and behaving it as toggle button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Ties the drawer to the action bar home icon. The title switches to mDrawerTitle, the
		// activity title captured at creation, while the drawer is open, and back to mTitle when
		// it closes. The options menu is rebuilt on each switch.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.menu_drawer_image, R.string.app_name,
				R.string.app_name) {

			@SuppressLint("NewApi")
			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				bringDrawerToFront();
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				bringDrawerToFront();
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
				bringDrawerToFront();
				super.onDrawerStateChanged(newState);
			}

			private void bringDrawerToFront()
			{
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Only the first creation shows home. On recreation the fragment manager restores the
		// content. The title is read from adapter item 1 and cast to MenuEntry, so the home entry
		// must sit at position 1, just after the first section header.
		if (savedInstanceState == null) {
			displayView("home", 1);
		}
	}

	private void closeSideMenu() {
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ActivityMain",
				"ActivityMain onOptionsItemSelected: " + item);
		// The home icon toggles the drawer. The item is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Remembered so that closing the drawer restores this title rather than the drawer title.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after state restore so that the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Adapter items are either section header strings, which are only logged, or MenuEntry
			// objects.
			Object item = adapter.getItem(position);
			if (item instanceof String) {
				Log.d("ActivityMain", "Clicked on section " + item);
			} else {
				MyDesparApplication.MenuEntry menuEntry = (MyDesparApplication.MenuEntry) item;
				Log.d("ActivityMain", "Clicked on "
						+ menuEntry.Id);
				// display view for selected nav drawer item
				displayView(menuEntry.Id, position);
			}
		}
	}

	/**
	 * Displaying fragment view for selected nav drawer list item
	 * */
	public void displayView(final String stringId, final int position) {
		Log.d("Menu click", "Menu click position: " + stringId);
		this.printFragmentsStack();
		Fragment fragment = null;
		// Picking the screen already shown only closes the drawer and loads nothing.
		if (stringId.equals(currentMenuId)) {
			this.closeSideMenu();
		} else {
			// home, negozi, saldo and contattaci build a fragment. catalogo starts the fetch. sito
			// and facebook open the browser and return without changing currentMenuId or closing
			// the drawer.
			if (stringId == "home") {
				fragment = new FragmentHome();
			} else if (stringId == "negozi") {
				fragment = new FragmentMapsShops();
			} else if (stringId == "saldo") {
				fragment = new FragmentSaldoPremi();
			} else if (stringId == "catalogo") {
				this.loadCatalogoPremi();
				return;
			} else if (stringId == "sito") {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.store.example"));
				startActivity(browserIntent);
				return;
			} else if (stringId == "contattaci") {
				fragment = new ActivityContatti();
			} else if (stringId == "facebook") {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/examplepage"));
				startActivity(browserIntent);
				return;
			} 

			// update selected item and title, then close the drawer
			if (fragment != null) {
				currentMenuId = stringId;
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				
				final FragmentTransaction ft = fragmentManager.beginTransaction();
				// Other screens slide in with pop animations set as well. Home gets the reverse
				// enter and exit animations only.
				if (!stringId.equals("home")) {
					ft.setCustomAnimations(R.anim.slide_right_to_left, // enter
							R.anim.slide_left_to_right, // exit
							R.anim.slide_left_to_right_reverse, // popEnter
							R.anim.slide_right_to_left_reverse // popExit
					);
				} else {
					ft.setCustomAnimations(
							R.anim.slide_left_to_right_reverse, // enter
							R.anim.slide_right_to_left_reverse // exit
					);
				}
				// The fragment is tagged with the menu id, so clearAllFragmentsButHome and
				// onBackPressed can find it by tag.
				ft.replace(R.id.frame_container, fragment, stringId);

				// The commit runs 250 ms later on the main thread. commitAllowingStateLoss avoids
				// the exception a plain commit throws if state was saved in the meantime.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ft.commitAllowingStateLoss();
					}
				}, 250L);
				
				// At 950 ms, after the commit, every fragment except home and the new screen is
				// removed. For example, going from saldo to negozi drops any fragment still tagged
				// saldo and keeps home and negozi.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("FRAGMENT HOME", "DELAYED CLEAR FRAGMENTS");
						printFragmentsStack();
						clearAllFragmentsButHome(stringId);
						printFragmentsStack();
					}
				}, 950L);

				// update selected item and title, then close the drawer
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				this.setTitle(((MyDesparApplication.MenuEntry) adapter.getItem(position)).Text);
				mDrawerLayout.closeDrawer(mDrawerList);				
			} else {
				// error in creating fragment
				Log.e("MainActivity", "Error in creating fragment");
			}
		}
	}
	
	/**
	 * Adds the fragment on top of the current content instead of replacing it, and records a back
	 * stack entry under the tag so Back pops it. The tag also becomes currentMenuId.
	 */
	public void navigateTo(Fragment fragment, String tag, boolean onBackReturnToHome)
	{
		currentMenuId = tag;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(
				R.anim.slide_right_to_left, // enter
				R.anim.slide_left_to_right, // exit
				R.anim.slide_left_to_right_reverse, // popEnter
				R.anim.slide_right_to_left_reverse // popExit
		);
		ft.add(R.id.frame_container, fragment, tag).addToBackStack(tag).commit();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Log.d("FRAGMENT STACK", "!!!!!ONBACKPRESSED!!!!!!!!!!!!!");				
		printFragmentsStack();
		FragmentManager fm = getSupportFragmentManager();
		// With back stack entries, the superclass pops the top one. The loop then tries to set
		// currentMenuId again from a visible fragment, looking at entries from index 1 onward.
		if (fm.getBackStackEntryCount() > 0) {
			Log.d("FRAGMENT STACK", "HO FRAGMENTI IN BACK STACK");
			super.onBackPressed();
			for (int i = 1; i < fm.getBackStackEntryCount(); i++)
			{
				Log.d("onBackPressed", "BACKSTACK ENTRY: " + i + ": " + fm.getBackStackEntryAt(i).getName());
				Fragment foundFragment = fm.findFragmentById(fm.getBackStackEntryAt(i).getId());
				if (foundFragment != null) {
					Log.d("onBackPressed", foundFragment.getTag());
					if (foundFragment.isVisible()) {
						this.currentMenuId = foundFragment.getTag();
						break;
					}
                }
			}
			return;
		}
		else {
			Log.d("FRAGMENT STACK", "----NON--- HO FRAGMENTI IN BACK STACK");
			// With no back stack, Back from any other screen goes to home. On home it falls to the
			// default behaviour, which leaves the activity.
			if (this.isCurrentFragmentTheHome() == false ) {
				printFragmentsStack();				
				displayView("home", 1);
				setTitle(R.string.app_name);
			} else {
				Log.d(this.getClass().getName(), "onBackPressed on Home");
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Scans every fragment the manager holds, skipping null slots, and returns true on the first
	 * FragmentHome found.
	 */
	private boolean isCurrentFragmentTheHome() {
		Log.d(this.getClass().getName(), "isCurrentFragmentTheHome?");
		FragmentManager fm = getSupportFragmentManager();
		for(Fragment f: fm.getFragments()) {
			if (f == null) {
				continue;
			}
			Log.d(this.getClass().getName(), "isCurrentFragmentTheHome: " + f.getClass().getSimpleName());
			if (f.getClass() == FragmentHome.class) {
				return true;
			}
		}
		Log.d(this.getClass().getName(), "isCurrentFragmentTheHome: NO ");				
		return false;
	}
	
	/**
	 * Metodo per la cancellazione di tutti i fragment tranne che in home
	 * come nel caso di un back nel navigation drawer menu
	 */
	public void clearAllFragmentsButHome(String excludeFragmentWithName) {
		Log.d("FRAGMENT STACK", "clearAllFragmentsButHome");
		FragmentManager fm = getSupportFragmentManager();
		if (fm == null || fm.getFragments() == null) {
			return;
		}
		for (Fragment f: fm.getFragments()) {			
			if (f == null) {
				continue;
			}
			if (f.getTag().equals("home")) {
				continue;
			}
			else {
				String name = f.getTag();
				Log.d("FRAGMENT STACK", "clearAllFragmentsButHome: " + name);				
				if (name.equals(excludeFragmentWithName)) {
					Log.d("FRAGMENT STACK", "excluding " + excludeFragmentWithName);
					continue;
				}
				try {
					Log.d("FRAGMENT STACK", "removing " + f.getClass().getSimpleName());
					
					fm.beginTransaction().remove(f).commit();
				} catch (Exception ex) {
					Log.d("FRAGMENT STACK", "clearAllFragmentsButHome error: " + ex.toString());				
				}
			}
		}
		fm.executePendingTransactions();
	}
	
	/**
	 * Only writes the back stack names and ids to the log.
	 */
	public void printFragmentsStack() {
		FragmentManager fm = getSupportFragmentManager();
		Log.d("FRAGMENT STACK", "PRINT FRAGMENT STACK");
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
		    FragmentManager.BackStackEntry e = fm.getBackStackEntryAt(i);
		    Log.d("FRAGMENT STACK", "Fragment " + i + ": " + e.getName() + ", " + e.getClass().getSimpleName() + " - " + String.valueOf(e.getId()));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle refresh its indicator after a configuration change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// the delayed commit and clean-up of a screen chosen just before must not run on a destroyed activity
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	

	private void loadCatalogoPremi() {
		closeSideMenu();
		
		pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		pb.setIndeterminate(true);
		pb.setVisibility(View.VISIBLE);
		final float density = getResources().getDisplayMetrics().density;
		// The spinner is 100 dp square, converted to pixels by screen density; a density of 2.0
		// gives 200 by 200 pixels.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (density * 100), (int) (density * 100));
		params.gravity = Gravity.CENTER;
		this.addContentView(pb, params);
		
		// When offline, no task runs and the same callback reports failure with null, so the
		// spinner is still hidden.
		if (Connection.isOnline(this)) {
			fetchCatalogoPremiTask = new FetchCatalogoPremiTask(this, this);
			Utils.executeAsyncTask(fetchCatalogoPremiTask);
		} else {
			OnFetchCatalogoPremiTaskCompleted(null);
		}
	}

	@Override
	public void OnFetchCatalogoPremiTaskCompleted(JSONObject json) {
		// pb is always set in loadCatalogoPremi before this callback can run.
		pb.setVisibility(View.GONE);
		if (json != null) {
			try {
				// RC is the record count. Zero means there is no active catalogue, so a dialog is
				// shown and nothing is opened.
				int totalRecordCount = json.getInt("RC");
				if (totalRecordCount == 0) {
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// on Home there is nothing to go back to: the app stays open
							if (!isCurrentFragmentTheHome())
								onBackPressed();
						}
					};					
					AlertDialog.Builder b = new AlertDialog.Builder(this)
				       .setMessage("Nessun catalogo premi attualmente attivo.")
				       .setTitle("Attenzione")       
				       .setPositiveButton("Ok", dialogListener);
					b.show();					
				} else {
					// Only the first catalogue entry is used. Its PdfLr path is resolved against
					// the site base to make the download URI.
					String pdf = json.getJSONArray("Catalogo").getJSONObject(0).getString("PdfLr");
					Uri uri = Uri.parse("http://www.store.example/" + pdf);
					String[] parts = pdf.split("/");
					// The local file name is the last path segment: "files/cat/premi.pdf" gives
					// "premi.pdf", and a path with no slash is used whole.
					String nomeCatalogoPdf = parts[parts.length - 1];
					String outputFilePath = Constants.SDCARD_PATH + "/" + nomeCatalogoPdf;
					// ActivityVolantino receives the remote URI as data, along with the local
					// output path and the screen title as extras.
					Intent intent = new Intent(this, ActivityVolantino.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra("OUTPUT_FILE_PATH", outputFilePath);
					intent.putExtra("ACTIVITY_TITLE", "Catalogo Premi");
					intent.setData(uri);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "Si è verificato un errore durante l'esecuzione della richiesta.", Toast.LENGTH_LONG).show();
			}			
		} else {
			Log.e(this.getClass().getSimpleName(), "Errore durante il fetch degli catalogoPremi");
			Toast.makeText(this, "Si è verificato un errore durante l'esecuzione della richiesta.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same as picking home in the drawer, using the same position-1 title lookup.
	 */
	public void goToHome() {
		displayView("home", 1);
	}

}
