/*
 * Shows the detail screen for one store. It reads a serialized Pdv from the fragment arguments, or
 * builds a placeholder one, and binds its photo, address, distance and HTML info text to the
 * layout. When online, it starts FetchVolantiniTask, and the task calls back into
 * OnFetchVolantiniTaskCompleted. That callback finds the catalogue entry for the store's Cluster,
 * writes its URL into pdv.Volantino, and shows either the open button or the "no volantino"
 * message. Offline, the callback is called directly with null. Three tab pages are detached from
 * the layout by TabNavigationAdapter and hosted in a ViewPager driven by fixed icon tabs.
 */
package com.velveria.mydespar.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.astuetz.viewpager.extensions.FixedTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;
import com.velveria.mydespar.activities.ActivityVolantino;
import com.velveria.mydespar.adapters.FixedIconTabsAdapterFragment;
import com.velveria.mydespar.classes.FetchVolantiniTask;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.Connection;
import com.velveria.utils.TouchImageViewActivity;
import com.velveria.utils.Utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fetch listener so the task started in onActivityCreated reports its JSON result
 * back to this fragment.
 */
public class FragmentPdvDetail extends SherlockFragment implements FetchVolantiniTask.OnFetchVolantiniTaskCompletedListener {

	/**
	 * Set only on the online path; the offline path never creates a task.
	 */
	private FetchVolantiniTask fetchVolantiniTask;

	/**
	 * Argument key under which callers must store the Pdv as a Serializable; a missing value falls
	 * back to placeholder data.
	 */
	public final static String PDV_EXTRA = "PDV_EXTRA";
	// PDV currently displayed
	private Pdv pdv;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	private TabsAdapter mFixedTabsAdapter;
	private FixedTabsView mFixedTabs;

	/**
	 * The refresh, list and search items do not apply on this screen, so they are removed before
	 * the superclass call.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v(getClass().getSimpleName(), "onCreateOptionsMenu");
		menu.removeItem(R.id.refresh_pdv);
		menu.removeItem(R.id.list_pdv);		
		// Removal is by id, and here the id is a string resource value, so it matches only an item
		// added with that same value as its id.
		menu.removeItem(R.string.menu_item_search_action_menu_text);		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.activity_pdv_detail, container, false);
		// Needed so that onCreateOptionsMenu is called for this fragment at all.
		setHasOptionsMenu(true);
		return v;
	}

	/**
	 * Invalidating forces onCreateOptionsMenu to run again, so the item removals also apply when
	 * returning to this screen.
	 */
	public void onResume() {
		super.onResume();
		// Ensure menu is displayed
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * All setup happens here rather than in onCreateView because getView() is non-null at this
	 * point, and both the view lookups and TabNavigationAdapter rely on it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(getClass().getSimpleName(), "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Get the pdv from the fragment arguments
		pdv = (Pdv) getArguments().getSerializable(PDV_EXTRA);

		// Without an argument, the screen is filled with fixed placeholder values so every field
		// below has a non-null string to bind.
		if (pdv == null) {
			// Test data
			pdv = new Pdv();

			pdv.Citta = "Test città";
			pdv.Provincia = "Bari";
			pdv.Indirizzo = "Via test di prova";
			pdv.Foto = "";
			pdv._tempDistance = 15.5;
			pdv.Insegna = "MYDESPAR";
			pdv.PresenzaRepartiFreschi = "SÏ";
			pdv.AccettazioneBuoniPasto = "SÏ";
			pdv.AccettazioneCC = "Visa, MasterCard, American Express";
			pdv.Mq = 6000;
			pdv.Telefono = "0123.456789";
			pdv.Orari = "08.00-13.00, 15.00-21.00";
			pdv.GiorniApertura = "Dal LunedÏ al Sabato";
			pdv.Cluster = "B";
			pdv.Volantino = "http://203.0.113.10/files/sample.pdf";
		}

		View v = getView();

		// Load pdv photo
		pdv.caricaFotoRemota((ImageView) v.findViewById(R.id.pdv_detail_foto),
				(ProgressBar) v.findViewById(R.id.pdv_detail_load_foto_progress));

		((TextView) v.findViewById(R.id.pdv_detail_main_title)).setText(pdv.Citta.toUpperCase(Locale.ITALIAN));
		((TextView) v.findViewById(R.id.pdv_detail_citta_prov)).setText(pdv.Provincia);
		((TextView) v.findViewById(R.id.pdv_detail_indirizzo)).setText(pdv.Indirizzo);

		// Current application instance
		MyDesparApplication app = (MyDesparApplication) getSherlockActivity().getApplicationContext();

		// Distance is recomputed from the application's last known location, overwriting
		// _tempDistance; calcDistance receives a five-slot results array.
		if (app.mCurrentFoundLocation != null) {
			// get distance
			float[] results = new float[5];
			Utils.MvLatLng currLatLng = new Utils.MvLatLng(app.mCurrentFoundLocation.getLatitude(), app.mCurrentFoundLocation.getLongitude());
			pdv._tempDistance = Pdv.calcDistance(currLatLng, pdv, results);
			TextView txtDistance = ((TextView) v.findViewById(R.id.pdv_detail_distance));
			txtDistance.setText(pdv.getTempDistance());
		} else {
			// no location, hide distance
			v.findViewById(R.id.pdv_detail_pin).setVisibility(View.GONE);
			v.findViewById(R.id.pdv_detail_distance).setVisibility(View.GONE);
		}

		// The string comparison is exact and case-sensitive, so the icon stays visible only for
		// that precise insegna value.
		if (!pdv.Insegna.equals("MAXISTORE MYDESPAR"))
			v.findViewById(R.id.pdv_detail_icon).setVisibility(View.GONE);		

		// Text info layout
		String textInfo = String
				.format(Locale.ITALY,
						"<font color=\"#414141\">%s: <b>%s</b><br>%s: <b>%s</b><br>%s: <b>%s</b><br>%s: <b>%s</b></font>",
						getString(R.string.telefono), pdv.Telefono, getString(R.string.presenza_reparti_freschi),
						pdv.PresenzaRepartiFreschi, getString(R.string.accettazione_buoni_pasto), pdv.AccettazioneBuoniPasto,
						getString(R.string.accettazione_cc), pdv.AccettazioneCC);
		// Giorni orari layout
		String textOrari = String.format(Locale.ITALY,
				"<font color=\"#414141\">%s: <b>%s</b><br>%s: <b>%s</b></font>", getString(R.string.giorni_apertura),
				pdv.GiorniApertura, getString(R.string.orari_apertura), pdv.Orari);

		TextView textInfoTV = (TextView) v.findViewById(R.id.pdv_detail_text_info);
		textInfoTV.setText(Html.fromHtml(textInfo));

		TextView textOrariTV = (TextView) v.findViewById(R.id.pdv_detail_text_orari);
		textOrariTV.setText(Html.fromHtml(textOrari));

		// We will check, depending on cluster, if any volantino is available
		ImageView btnApriVolantino = (ImageView) v.findViewById(R.id.pdv_detail_apri_volantino);
		btnApriVolantino.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openVolatino();
			}
		});

		// TextView for no volantini message
		TextView txtNoVolantini = (TextView) v.findViewById(R.id.pdv_detail_no_volantino);

		// Both start hidden; only OnFetchVolantiniTaskCompleted decides which one to show.
		btnApriVolantino.setVisibility(View.GONE);
		txtNoVolantini.setVisibility(View.GONE);

		// Click foto on the main page
		ImageView mainFoto = (ImageView) v.findViewById(R.id.pdv_detail_foto);
		mainFoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showFotoFullScreen();
			}
		});

		// Fetch volantini (before the tab pages are taken out of the layout, where the offline
		// answer below looks its views up)
		if (Connection.isOnline(getSherlockActivity())) {
			// The task receives the view's context and this fragment as its listener;
			// Utils.executeAsyncTask starts it in the background.
			fetchVolantiniTask = new FetchVolantiniTask(this.getView().getContext(), this);
			Utils.executeAsyncTask(fetchVolantiniTask);
		} else {
			// Volantini data did not download
			OnFetchVolantiniTaskCompleted(null);
		}

		// Setup fixed tabs

		// Tab navigation vars
		mPager = (ViewPager) v.findViewById(R.id.pager);

		// Constructing the adapter detaches the three tab views from the layout, so every lookup
		// of those views must happen before this line.
		mPagerAdapter = new TabNavigationAdapter(this, pdv);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// Leaves a 1-pixel gap between adjacent pages.
		mPager.setPageMargin(1);

		mFixedTabs = (FixedTabsView) v.findViewById(R.id.fixed_icon_tabs);
		// Binding the tabs to the same pager keeps the highlighted tab and the shown page in step.
		mFixedTabsAdapter = new FixedIconTabsAdapterFragment(this);
		mFixedTabs.setAdapter(mFixedTabsAdapter);
		mFixedTabs.setViewPager(mPager);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is set on the activity before super.onCreate, and again on the action bar
		// afterwards.
		getSherlockActivity().setTitle(R.string.negozio);
		super.onCreate(savedInstanceState);

		Point s = Utils.GetScreenSize(getActivity());
		// Screens narrower than Constants.MIN_WIDTH_ORIENTATION_TRIGGER pixels are locked to
		// portrait.
		if (s.x < Constants.MIN_WIDTH_ORIENTATION_TRIGGER) {
			Log.d(getClass().getSimpleName(), "onCreate SIZE TOO SMALL REQUEST PORTRAIT");
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSherlockActivity().getSupportActionBar().setTitle(getString(R.string.negozio));

	}

	/**
	 * A null response means no data: either the device was offline or the fetch failed.
	 */
	@Override
	public void OnFetchVolantiniTaskCompleted(JSONArray response) {
		// Do not execute when fragment is destroyed and view does not exist
		if (getView() == null) {
			return;
		}
		if (getView() != null) {
			ProgressBar pb = ((ProgressBar) getView().findViewById(R.id.pdv_detail_load_volantini_progress));
			if (pb != null) {
				pb.setVisibility(View.GONE);
			}
		}

		if (response == null) {
			// no data returned / server error or conn problem
			if (getView().findViewById(R.id.pdv_detail_no_volantino) != null)
				getView().findViewById(R.id.pdv_detail_no_volantino).setVisibility(View.VISIBLE);
		} else {
			// parse the volantino version
			// return data for this pdv cluster
			Boolean foundVolantino = false;

			try {
				// The expected shape is element 0 {"V":{"V":n}} and element 1
				// {"Clusters":[{"Cluster":name,"Volantino":{"Volantino":[{...}]}}]}. optInt yields
				// 0 when "V" is absent, which fails the check unless the constant is 0.
				int version = response.getJSONObject(0).getJSONObject("V").optInt("V");
				if (version == Constants.JSON_VOLANTINI_VERSION) {
					// OK, this app can parse this
					// Look in the second JSONObject
					JSONArray objClusters = response.getJSONObject(1).getJSONArray("Clusters");
					for (int i = 0; i < objClusters.length(); i++) {
						JSONObject cluster = objClusters.getJSONObject(i);
						String clusterName = cluster.getString("Cluster");
						// Matching is case-insensitive, so a cluster named "b" matches pdv.Cluster
						// "B".
						if (clusterName.toLowerCase(Locale.ITALY).equals(pdv.Cluster.toLowerCase(Locale.ITALY))) {
							// Look in cluster
							if (cluster.getJSONObject("Volantino").has("Volantino")) {
								// we have to wrap into array..
								JSONObject volantino = cluster.getJSONObject("Volantino").getJSONArray("Volantino")
										.getJSONObject(0);
								// we have the correct volantino
								// set the volantino to pdv
								// set pdv URL according to the device type
								if (((MyDesparApplication) getActivity().getApplicationContext()).isLargeScreen()) {
									pdv.Volantino = "http://www.store-app.example/" + volantino.getString("VolantinoHr");
								} else {
									pdv.Volantino = "http://www.store-app.example/" + volantino.getString("VolantinoLr");
								}
								foundVolantino = true;
							}
							// The loop stops at the first cluster with a matching name even if it
							// has no Volantino entry, so later entries with the same name are
							// never checked.
							break;
						}
					}
					if (foundVolantino) {
						// Found volantino for pdv
						getView().findViewById(R.id.pdv_detail_no_volantino).setVisibility(View.GONE);
						getView().findViewById(R.id.pdv_detail_apri_volantino).setVisibility(View.VISIBLE);
					} else {
						// Not found volantino for pdv cluster
						getView().findViewById(R.id.pdv_detail_no_volantino).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.pdv_detail_apri_volantino).setVisibility(View.GONE);
					}
				} else {
					// Version mismatch
					throw new JSONException("Version mismatch");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				getView().findViewById(R.id.pdv_detail_no_volantino).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * This shows the expanded image in a new activity.
	 */
	private void showFotoFullScreen() {
		// Opens the full-screen view only after the photo has been saved to a non-empty local
		// path.
		if (pdv.getDownloadedImageFullPath() != null && !pdv.getDownloadedImageFullPath().isEmpty()) {
			Intent intent = new Intent(getSherlockActivity(), TouchImageViewActivity.class);
			intent.putExtra(TouchImageViewActivity.IMAGE_PATH_EXTRA, pdv.getDownloadedImageFullPath());

			startActivity(intent);
		}
	}

	private void openVolatino() {
		// Requires a non-empty URL and a non-empty Cluster; the placeholder Pdv passes this check
		// with its own URL.
		if (pdv.Volantino != null && !pdv.Volantino.isEmpty() && !pdv.Cluster.isEmpty()) {			
			// Now openVolatino
			String volantinoUrl = pdv.Volantino;
			Log.d(getClass().getSimpleName(), "Opening volantino :" + volantinoUrl);
			// Takes everything after the last '/'; for example "a/b/c.pdf" gives "c.pdf", and a
			// string with no '/' is used whole because lastIndexOf returns -1.
			String fileName = pdv.Volantino.substring(pdv.Volantino.lastIndexOf("/") + 1);
			
			Uri volantinoUri = Uri.parse(volantinoUrl);
			String outputFilePath = Constants.SDCARD_PATH + "/" + fileName;

			Intent volantinoIntent = new Intent(getSherlockActivity(), ActivityVolantino.class);
			volantinoIntent.setAction(Intent.ACTION_VIEW);
			// ActivityVolantino gets the remote URL as the intent data and the local destination
			// path on the SD card under the "OUTPUT_FILE_PATH" extra.
			volantinoIntent.putExtra("OUTPUT_FILE_PATH", outputFilePath);
			volantinoIntent.setData(volantinoUri);

			startActivity(volantinoIntent);
		}
	}

	//
	// * Adapter for the tabHost
	//
	private class TabNavigationAdapter extends PagerAdapter {
		/**
		 * Page positions 0, 1 and 2 show these views in this order.
		 */
		private int[] viewsId = { R.id.pdv_detail_tab_volantino, R.id.pdv_detail_tab_info, R.id.pdv_detail_tab_orari };

		/**
		 * The fragment's view must already exist when the constructor runs, because the views are
		 * looked up inside it.
		 */
		protected transient SherlockFragment mContext;
		private View[] views;
		private Pdv mPdv;

		/**
		 * Constructor for NavigationAdapter
		 * 
		 * @param context
		 *            Fragment used to get layout elements
		 * @param pdv
		 *            the Pdv object to present
		 */
		public TabNavigationAdapter(SherlockFragment context, Pdv pdv) {
			this.mContext = context;
			this.mPdv = pdv;

			// Load the views from layout resources only one time
			views = new View[3];
			// An Android View that already has a parent cannot be added to another one; addView
			// throws IllegalStateException. So each view is detached here before a page wraps it.
			for (int i = 0; i < views.length; i++) {
				views[i] = this.mContext.getView().findViewById(viewsId[i]);
				// Remove the views from their parent container
				// This will be added later to the Adapter viewGroup
				// Do it only the first time
				((ViewGroup) views[i].getParent()).removeView(views[i]);
			}
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the RelativeLayout wrapper itself, so identity comparison is
			// enough.
			return view == object;
		}

		/**
		 * Each call wraps the cached view in a new RelativeLayout, first detaching it from any
		 * earlier wrapper, because ViewPager can recreate a page after destroying it.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			if (views[position].getParent() != null) {
				((ViewGroup) views[position].getParent()).removeView(views[position]);
			}
			RelativeLayout v = new RelativeLayout(this.mContext.getView().getContext());

			v.addView(views[position]);

			((ViewPager) container).addView(v, 0);
			return v;

		}

		/**
		 * Only the wrapper is removed; the inner view stays inside it until the next
		 * instantiateItem detaches it.
		 */
		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}
	}

}
