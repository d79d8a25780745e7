/*
 * Runs a three-stage loyalty-card screen. Stage 1 is a form for the card number, stage 2 slides in
 * the point balance and the catalogue title, and stage 3 slides in a paged gift gallery filtered
 * by a segmented control. A search starts a FetchDataTask, which reads JSON over HTTP off the main
 * thread and passes it to onDataFetched or onGiftsDataFetched; these store the balance, titles and
 * gifts in fields and then run the animated transition. layoutState holds the stage:
 * setLayoutState places the panels for it without animation after each layout pass, while
 * showBalance and showGits animate from one stage to the next. Small AsyncTasks keep the card
 * number in a one-row database table.
 */
package com.velveria.mydespar.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;
import com.velveria.mydespar.adapters.FragmentGiftsGalleryAdapter;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.entity.Gift;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSaldoPremi extends SherlockFragment {
	/**
	 * Bundle keys written by onSaveInstanceState and read back by getValuesFromSavedInstance; each
	 * value must use the same key in both places.
	 */
	private static final String LAYOUT_STATE = "LAYOUT_STATE";
	private static final String CAT_TITLE = "CAT_TITLE";
	private static final String CAT_SUBTITLE = "CAT_SUBTITLE";
	private static final String FIDELITY_BALANCE = "FIDELITY_BALANCE";
	private static final String GIFTS_TYPE = "GIFTS_TYPE";
	private static final String GIFTS_GALLERY_PAGE = "GIFTS_GALLERY_PAGE";
	
	private RadioGroup segmentTipoPremi;
	private CheckBox chkRememberMe;
	private EditText txtFidelityNumber;
	
	private ImageView imgFidelityCard;
	private Button btnGoToGifts;
	private PageIndicator giftsGalleryIndicator;
	
	/**
	 * Chooses both the URL that FetchDataTask builds and the callback its onPostExecute calls.
	 */
	public enum FetchTypeEnum{
		GET_SALDO,
		GET_GIFS
	}
	
	/**
	 * Gift filter. The char is sent as the t parameter of the gift request and is also the value
	 * saved in the Bundle, so getFromUrlValue must map it back to a constant.
	 */
	public enum GiftsTypeEnum{
		ALL("ALL", 't'),
		WITH_CONTRIBUTE("WITH_CONTRIBUTE", 'c'),
		WITHOUT_CONTRIBUTE("WITHOUT_CONTRIBUTE", 'g');
		
		private String stringValue;
		private char urlValue;
		
		private GiftsTypeEnum(String toString, char urlValue){
			stringValue=toString;
			this.urlValue = urlValue;
		}
		
		public char getUrlValue(){
			return urlValue;
		}
		
		/**
		 * Linear search over the constants; returns null when no constant carries the given char.
		 */
		public static GiftsTypeEnum getFromUrlValue(char urlValue){
		    for (GiftsTypeEnum g: GiftsTypeEnum.values()) {
		    	if(g.getUrlValue() == urlValue)
		    		return g;
		    }
		    return null;
		}
	};
	
	private TextView txtSaldo;
	private TextView lblSaldoTitolo;
	/**
	 * Point balance from the last balance response. It is also sent as b in the gift request, so
	 * it must be set before stage 3 loads gifts.
	 */
	private int fidelityBalance = 0;
	private int numberOfGifts;
	/**
	 * Placeholder text shown until a balance response sets the real title and subtitle.
	 */
	private String catalogTitle = "Titolo catalogo";
	private String catalogSubtitle = "Sottotitolo catalogo";
	private ViewPager giftsGalleryPager;
	private FragmentGiftsGalleryAdapter giftsGalleryAdapter;
	private ImageView viewBgFidelity;
	
	/**
	 * Current stage: 1 shows the form, 2 the balance, 3 the gift gallery. It is restored from the
	 * Bundle and reapplied by setLayoutState after layout.
	 */
	private int layoutState = 1;
	/**
	 * Gallery page that reloadGifsGallery applies after a load; -1 leaves the pager on page 0.
	 */
	private int giftsGalleryPagerCurrentPage = -1;
	
	private int animStartVal;
	private int animEndVal;
	/**
	 * Static, so it is shared by every instance. addAccessoryViews sets it, and it serves as the
	 * gallery's top margin and as the background's final height in stage 3.
	 */
	private static int offsetGalleryEnd;
	
	private View viewContainerSaldo;
	private View viewContainerTitoloCatalogo;
	private View viewGoToGifts;
	private View viewContainerGallery;
	private View viewContainerInnerGifsGallery;
	private View btnCheck;
	private View viewContForm;
	
	/**
	 * True while a gallery load started by restore or resume is in flight. It stops the segment
	 * listener from starting a second load when setupInputElementsForState checks the stored
	 * option. onGiftsDataFetched clears it.
	 */
	private boolean ignoreSegmentClick = false;
	
	private ArrayList<Gift> gifts;
	
	private boolean respondToClicks = true;
	/**
	 * Set in onDestroy and cleared in onResume. showBalance does nothing while it is set, because
	 * a response can arrive after the fragment is gone.
	 */
	private boolean isDestroyed = false;
	/**
	 * The gift request in flight, or null. loadGiftsGalleryJson cancels it before starting another
	 * one.
	 */
	FetchDataTask taskGifts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the screen width is below the threshold, the host activity is locked to portrait.
		Point s = Utils.GetScreenSize(this.getActivity());
		if(s.x < Constants.MIN_WIDTH_ORIENTATION_TRIGGER) {
			Log.d(this.getClass().getSimpleName(), "onCreate SIZE TOO SMALL REQUEST PORTRAIT");
			 this.getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(this.getClass().getSimpleName(), "onCreateView");
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.activity_saldo_premi, container, false);
		
		ImageView bgImage = (ImageView)v.findViewById(R.id.saldoPremiBgFidelity);
		//center the background image horizontally on the screen.
		
		Point s = Utils.GetScreenSize(this.getActivity());
		// Shifts the background left by half of how much wider it is than the screen, so its
		// middle lines up with the screen's middle. For example, an 800 px bitmap on a 480 px
		// screen gives a translate of -160.
		Matrix matrix = bgImage.getImageMatrix();
		matrix.postScale(1, 1);
		Drawable blankDrawable = this.getSherlockActivity().getResources().getDrawable(R.drawable.bg_fidelity);
		Bitmap bitmap = ((BitmapDrawable)blankDrawable).getBitmap();
		matrix.postTranslate(-(bitmap.getWidth()-s.x)/2, 0);
		// The same matrix is then set as the image matrix under ScaleType.MATRIX, which is what
		// offsets the drawing inside the ImageView.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bgImage.setScaleType(ImageView.ScaleType.MATRIX);
		bgImage.setImageMatrix(matrix);
		bgImage.setImageBitmap(bitmap);	
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a fixed entry ahead of the superclass state; nothing in this class reads it back.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	    Log.d("FRAGMENT SALDO", "FRAGMENT SALDO onSaveInstanceState");
	    
	    // Drops the adapter's page fragments before state is saved. After a restore in stage 3,
	    // the gallery is rebuilt from a new fetch by reloadGifsGallery.
	    if(giftsGalleryAdapter != null)
	    	giftsGalleryAdapter.removeAllfragments();
	    
	    outState.putInt(LAYOUT_STATE, layoutState);
	    outState.putString(CAT_TITLE, catalogTitle);
	    outState.putString(CAT_SUBTITLE, catalogSubtitle);
	    outState.putInt(FIDELITY_BALANCE, fidelityBalance);
	    // getGiftsType reads the segment control, or returns ALL before addAccessoryViews has
	    // found it. It throws IllegalArgumentException when no option is checked.
	    outState.putChar(GIFTS_TYPE, this.getGiftsType().getUrlValue());
	    
	    // The page index is saved only once the pager exists, that is, after a gallery has loaded
	    // at least once.
	    if(giftsGalleryPager != null)
	    	outState.putInt(GIFTS_GALLERY_PAGE, giftsGalleryPager.getCurrentItem());
	}
	
	/**
	 * Restores the fields saved by onSaveInstanceState. It runs at the end of onActivityCreated,
	 * before onResume builds the sliding panels.
	 */
	private void getValuesFromSavedInstance(Bundle savedInstanceState){
		if(savedInstanceState == null)
			return;	
		
		// Falls back to stage 1 when the key is absent.
		layoutState = savedInstanceState.getInt(LAYOUT_STATE, 1);
		catalogTitle = savedInstanceState.getString(CAT_TITLE);
	    catalogSubtitle = savedInstanceState.getString(CAT_SUBTITLE);
	    fidelityBalance = savedInstanceState.getInt(FIDELITY_BALANCE);
		// Only stage 3 needs network data again; stage 2 is rebuilt entirely from the restored
		// balance and titles.
		if(layoutState == 3){
			ignoreSegmentClick = true;
			giftsGalleryType = GiftsTypeEnum.getFromUrlValue(savedInstanceState.getChar(GIFTS_TYPE));
			giftsGalleryPagerCurrentPage = savedInstanceState.getInt(GIFTS_GALLERY_PAGE);
			// onResume repeats this call in stage 3, and loadGiftsGalleryJson cancels this task if
			// it is still running at that point.
			loadGiftsGalleryJson(giftsGalleryType);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		Log.d(this.getClass().getSimpleName(), "FRAGMENT SALDO PREMI onActivityCreated");
		View v = getView();
		
		txtFidelityNumber = (EditText)v.findViewById(R.id.saldoPremiTxtFidelity);
		chkRememberMe = (CheckBox)v.findViewById(R.id.saldoPremiChkRemember);
		// Unchecking the box deletes the stored number at once. Checking it saves nothing until
		// doSearch runs.
		chkRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(!isChecked){
					removeRecordFromDb();
				}					
			}				
		});
		// Fills the number field and the checkbox from the database in the background.
		checkRecordFromDb();		
		
		Button btnCheck = (Button)v.findViewById(R.id.saldoPremiBtnCheck);
		btnCheck.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A card number must have at least 13 characters; shorter input only shows an
				// alert and starts no request.
				if(txtFidelityNumber.getText().length() < 13)
					Utils.showAlertDialog(getActivity(), "Attenzione", "Inserire un numero di Carta Fedeltà corretto.");
				else	
					doSearch();
			}
		});
		
		// Runs last, after the views and listeners above exist.
		getValuesFromSavedInstance(savedInstanceState);
	}

	private void doSearch(){
		hideKeyboard();		
		// The save and the balance fetch are separate AsyncTasks; Utils.executeAsyncTask decides
		// how they are scheduled.
		if(chkRememberMe.isChecked()){
			saveRecordToDb();
		}
		
		FetchDataTask task = new FetchDataTask(FetchTypeEnum.GET_SALDO);
    	Utils.executeAsyncTask(task);
	}
	
	private void hideKeyboard() {
	    // Hide the keyboard
	     InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	     imm.hideSoftInputFromWindow(txtFidelityNumber.getWindowToken(), 0);
	}
	
	private void removeRecordFromDb(){
		RemoveRecordFromDbTask rt = new RemoveRecordFromDbTask();
		Utils.executeAsyncTask(rt);		
	}
	
	private void saveRecordToDb(){
		SaveRecordToDbTask rt = new SaveRecordToDbTask();
		Utils.executeAsyncTask(rt);		
	}
	
	private void checkRecordFromDb(){
		CheckRecordFromDbTask rt = new CheckRecordFromDbTask();
		Utils.executeAsyncTask(rt);		
	}
	
	/**
	 * Handles the balance response, which needs PointBalance, Titolo and Sottotitolo. A missing or
	 * mistyped key lands in the JSONException branch with a generic alert and no stage change. A
	 * null json is reported as an unrecognised card number.
	 */
	public void onDataFetched(JSONObject json){
		if(json != null){			
			try {
				fidelityBalance = json.getInt("PointBalance");
				catalogTitle = json.getString("Titolo");
				catalogSubtitle = json.getString("Sottotitolo");
				
				showBalance();
				
			} catch (JSONException e) {
				alertErrorFetchingData();
			}
			
		}else{
			Log.e(this.getClass().getSimpleName(), "Errore durante il fetch dei dati");
			Utils.showAlertDialog(getActivity(), "Attenzione", "Il numero di Carta Fidelity inserito non è stato riconosciuto.");	
		};
	}
	
	/**
	 * Handles the gift list. RC is the gift count: zero shows a low-balance notice and leaves any
	 * previous gallery untouched. Otherwise each Premi element becomes a Gift and the pager is
	 * rebuilt.
	 */
	public void onGiftsDataFetched(JSONObject json){
		// These are reset before the data is checked, so segment changes start loads again even
		// after a bad response.
		taskGifts = null;	
		ignoreSegmentClick = false;
		
		if(json != null){			
			try {
				numberOfGifts = json.getInt("RC");
				if(numberOfGifts != 0){
					JSONArray premi = json.getJSONArray("Premi");
					if(gifts != null){
						gifts.clear();
					}
					// RC only sets the initial capacity; the loop adds one Gift per element of the
					// Premi array, whatever RC says.
					gifts = new ArrayList<Gift>(numberOfGifts);
					
					for (int i = 0; i < premi.length(); i++)
				       gifts.add(new Gift(premi.getJSONObject(i)));
					
					reloadGifsGallery();
				}
				else
					Utils.showAlertDialog(getActivity(), ":(", "Il tuo saldo punti attuale non ti permette di ricevere alcun premio. Continua ad accumulare punti.");		
				
			} catch (JSONException e) {
				alertErrorFetchingData();
			}
		} else{
			Log.e(this.getClass().getSimpleName(), "Errore durante il fetch dei dati");
			Utils.showAlertDialog(getActivity(), "Attenzione", "Si è verificato un errore durante il caricamento dei dati dei premi.");	
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isDestroyed = false;
		Log.d(this.getClass().getSimpleName(), "onResume");
		
		// Reattaches the panels and, after the next layout pass, reapplies layoutState.
		addAccessoryViews();
		// In stage 3 the gifts for the stored type are fetched again, and segment clicks are
		// ignored until they arrive.
		if(layoutState == 3){
			ignoreSegmentClick = true;
			loadGiftsGalleryJson(giftsGalleryType);
		}
	}
	
	
	
	/**
	 * Finds the base layout's views and inflates the four sliding panels into the main
	 * RelativeLayout. The null checks keep a later onResume on the same instance from adding
	 * duplicates.
	 */
	private void addAccessoryViews(){
		View v = getView();
		
		//Accessory views
		offsetGalleryEnd = Utils.UnitToDip(50, getActivity());
		
		RelativeLayout viewMainCont = (RelativeLayout)v.findViewById(R.id.saldoPremiMainView);
		viewContForm = v.findViewById(R.id.saldoPremiContForm);
		viewBgFidelity = (ImageView)v.findViewById(R.id.saldoPremiBgFidelity);
		btnCheck = v.findViewById(R.id.saldoPremiBtnCheck);
		imgFidelityCard = (ImageView)v.findViewById(R.id.saldoPremiImgFidelity);
		
		if(viewContainerSaldo == null){
			viewContainerSaldo = View.inflate(getActivity(), R.layout.view_saldo_punti_cont_saldo, null);
			viewContainerSaldo.setBackgroundColor(Color.TRANSPARENT);
			// The fixed id lets setLayoutState place the catalogue-title panel BELOW this panel.
			viewContainerSaldo.setId(1);
			viewMainCont.addView(viewContainerSaldo);
		}
				
		txtSaldo = (TextView)viewContainerSaldo.findViewById(R.id.saldoPremiTxtSaldo);
		lblSaldoTitolo = (TextView)viewContainerSaldo.findViewById(R.id.saldoPremiLblSaldoTitolo);
		
		if(viewContainerTitoloCatalogo == null){
			viewContainerTitoloCatalogo = View.inflate(getActivity(), R.layout.view_saldo_punti_titolo_catalogo, null);
			viewMainCont.addView(viewContainerTitoloCatalogo);
		}
		setCatalogueTitleLabel(viewContainerTitoloCatalogo, catalogTitle, catalogSubtitle);
		
		
		if(viewGoToGifts == null){
			viewGoToGifts = View.inflate(getActivity(), R.layout.view_saldo_punti_btn_go_to_gifts, null);
			viewMainCont.addView(viewGoToGifts);
		}
		btnGoToGifts = (Button)viewGoToGifts.findViewById(R.id.saldoPremiBtnGoToGifts);
		
		
		if(viewContainerGallery == null){
			viewContainerGallery = View.inflate(getActivity(), R.layout.view_saldo_punti_cont_gallery, null);
			viewMainCont.addView(viewContainerGallery);
		}
		segmentTipoPremi = (RadioGroup)viewContainerGallery.findViewById(R.id.saldoPremiSegmentControl);	
		viewContainerInnerGifsGallery = viewContainerGallery.findViewById(R.id.saldoPremiInnerContainerGiftsGallery);
		
		// Waits for a layout pass so that widths and heights are measured, then removes itself so
		// setLayoutState runs once per call. The removal method was renamed in Jelly Bean, hence
		// the version branch.
		ViewTreeObserver vto = viewContainerSaldo.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
		        ViewTreeObserver obs = viewContainerSaldo.getViewTreeObserver();
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
		            obs.removeOnGlobalLayoutListener(this); 
		        }else { 
		            obs.removeGlobalOnLayoutListener(this);
		        }
		        setLayoutState(layoutState);
		    } 
		});
	}
	
	
	private GiftsTypeEnum getGiftsType(){
		GiftsTypeEnum type;
		if(segmentTipoPremi == null)
			type = GiftsTypeEnum.ALL;
		else{
			int checkedId =  segmentTipoPremi.getCheckedRadioButtonId();
			if(checkedId == R.id.optionTutti) 
				type = GiftsTypeEnum.ALL;
			else if(checkedId == R.id.optionConContributo)
				type = GiftsTypeEnum.WITH_CONTRIBUTE;
			else if(checkedId ==  R.id.optionSenzaContributo)
				type = GiftsTypeEnum.WITHOUT_CONTRIBUTE;
			else	
				throw (new IllegalArgumentException("Segment control invalid value"));
		}
		
		return type;
	}
	
	/**
	 * For stage 2 or above it disables the search form. Stage 2 also enables the go-to-gifts
	 * button; stage 3 disables that button and wires the segment control. Stage 1 changes nothing,
	 * so nothing here enables the form again.
	 */
	private void setupInputElementsForState(int state){
		Log.d("disableInputElementsInPreviousStateOf", "disableInputElementsInPreviousStateOf: " + state);
		
		if(state != 1 && state >= 2){
			btnCheck.setEnabled(false);
			chkRememberMe.setEnabled(false);
			txtFidelityNumber.setEnabled(false);
		}
		
		if(state == 2){
			btnGoToGifts.setEnabled(true);
			btnGoToGifts.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					Log.d(this.getClass().getSimpleName(), "btnGoToGifts CLICK");
					showGits();					
				}
			});
		}
		else if(state == 3){
			btnGoToGifts.setEnabled(false);
			segmentTipoPremi.setEnabled(true);
			// A user change resets the page to 0 and loads the newly selected type. The listener
			// is replaced each time this runs.
			segmentTipoPremi.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(!ignoreSegmentClick){
						Log.d(this.getClass().getSimpleName(), "segmentTipoPremi check change on: " + checkedId);
						giftsGalleryPagerCurrentPage = 0;
						loadGiftsGalleryJson(getGiftsType());
					}
				}
			});
			
			// Checking the stored option can fire the listener above; on the restore and resume
			// paths ignoreSegmentClick is true, so no extra load starts. While giftsGalleryType is
			// still null, no option is checked here.
			if(giftsGalleryType == GiftsTypeEnum.ALL)
				segmentTipoPremi.check(R.id.optionTutti);
			else if(giftsGalleryType == GiftsTypeEnum.WITH_CONTRIBUTE)
				segmentTipoPremi.check(R.id.optionConContributo);
			else if(giftsGalleryType == GiftsTypeEnum.WITHOUT_CONTRIBUTE)
				segmentTipoPremi.check(R.id.optionSenzaContributo);
		}
	}
	
	/**
	 * Places every panel for a stage without animation. Each panel is first parked one screen
	 * width to the right, then the panels belonging to the stage are moved back to margin 0. It
	 * runs after layout, so the heights read below are measured values.
	 */
	private void setLayoutState(int state){
		layoutState = state;
		RelativeLayout.LayoutParams layoutParams;
		
		Point s = Utils.GetScreenSize(this.getActivity());
		int frameW = s.x;
		
		Log.d(this.getClass().getSimpleName(), "GO TO LAYOUT STATE: " + state + " Screen: " + s.x + " x " + s.y);
		
		//Hide txtSaldo
		layoutParams = new RelativeLayout.LayoutParams(frameW, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A left margin of +width paired with a right margin of -width keeps the panel's full
		// width while pushing it off the right edge. On a 720 px screen the values are 720 and
		// -720.
		layoutParams.leftMargin = frameW;
		layoutParams.rightMargin = -frameW;		
		viewContainerSaldo.setLayoutParams(layoutParams);
		
		//Hide txtTitoloCatalogo
		layoutParams = new RelativeLayout.LayoutParams(frameW, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = frameW;
		layoutParams.rightMargin = -frameW;
		layoutParams.addRule(RelativeLayout.BELOW, viewContainerSaldo.getId());
		layoutParams.topMargin = Utils.UnitToDip(4, getActivity());
		viewContainerTitoloCatalogo.setLayoutParams(layoutParams);
		
		//Hide btnGoToGifts
		layoutParams = new RelativeLayout.LayoutParams(frameW, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = frameW;
		layoutParams.rightMargin = -frameW;
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, btnCheck.getId());
		viewGoToGifts.setLayoutParams(layoutParams);
		
		//Hide container premi
		layoutParams = new RelativeLayout.LayoutParams(frameW, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = frameW;
		layoutParams.rightMargin = -frameW;
		layoutParams.topMargin = offsetGalleryEnd;
		viewContainerGallery.setLayoutParams(layoutParams);
		
		// Stages 2 and 3 both hide the form and bring the balance panel on screen.
		if(state >= 2){			
			viewContForm.setVisibility(View.INVISIBLE);
			btnCheck.setVisibility(View.INVISIBLE);
			txtFidelityNumber.setVisibility(View.INVISIBLE);
			chkRememberMe.setVisibility(View.INVISIBLE);
			
			layoutParams = (RelativeLayout.LayoutParams) viewContainerSaldo.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			viewContainerSaldo.setLayoutParams(layoutParams);
		}
		
		if(state == 2){
			Log.d(this.getClass().getSimpleName(), "SET LAYOUT STATE 2");
	
			txtSaldo.setText(String.valueOf(fidelityBalance));
			
			layoutParams = (RelativeLayout.LayoutParams) viewContainerTitoloCatalogo.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			viewContainerTitoloCatalogo.setLayoutParams(layoutParams);
			
			setCatalogueTitleLabel(viewContainerTitoloCatalogo, catalogTitle, catalogSubtitle);
			
			// The background ends under the title panel: its height is the title's top margin plus
			// the heights of the title and balance panels.
			int bgH = layoutParams.topMargin + viewContainerTitoloCatalogo.getHeight() + viewContainerSaldo.getHeight();
			viewBgFidelity.getLayoutParams().height = bgH;
			
			layoutParams = (RelativeLayout.LayoutParams) viewGoToGifts.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			viewGoToGifts.setLayoutParams(layoutParams);
			
			setupInputElementsForState(2);
		}
		else if(state == 3){
			txtSaldo.setVisibility(View.INVISIBLE);
			layoutParams = (RelativeLayout.LayoutParams) viewContainerGallery.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = offsetGalleryEnd;
			viewContainerGallery.setLayoutParams(layoutParams);
			
			// Stage 3 shrinks the background to the gallery's top offset, the same end value that
			// showGits animates to.
			viewBgFidelity.getLayoutParams().height = offsetGalleryEnd;
			lblSaldoTitolo.setText(String.format("Il tuo saldo attuale è: %d punti.", fidelityBalance));
			lblSaldoTitolo.setTextSize(16);
			
			layoutParams = (RelativeLayout.LayoutParams) imgFidelityCard.getLayoutParams();
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin += 1000; //Keeps the card off screen
			imgFidelityCard.setLayoutParams(layoutParams);			
			
			// The inner gallery container sits in a LinearLayout, so it takes LinearLayout
			// parameters rather than RelativeLayout ones.
			LinearLayout.LayoutParams layoutParamsLinear = (LinearLayout.LayoutParams) viewContainerInnerGifsGallery.getLayoutParams();
			layoutParamsLinear.leftMargin = 0;
			layoutParamsLinear.rightMargin = 0;
			viewContainerInnerGifsGallery.setLayoutParams(layoutParamsLinear);
			
			setupInputElementsForState(3);
		}
	}
	
	@Override
	public void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Animates stage 1 into stage 2. The form and search button slide left, the title panel slides
	 * in after 400 ms, the background shrinks to end under the title, and the balance panel slides
	 * in. When that slide ends, the number counts up and the go-to-gifts panel follows. The start
	 * offsets set the order.
	 */
	private void showBalance() {
		if(!isDestroyed){		
			setupInputElementsForState(2);
			layoutState = 2;
			
			final View v = getView();
					
			Point s = Utils.GetScreenSize(this.getActivity());
			int frameW = s.x;
						
			setCatalogueTitleLabel(viewContainerTitoloCatalogo, catalogTitle, catalogSubtitle);
			
			final Interpolator easing;
			TranslateAnimation anim;
			
			easing = new MVAccelerateDecelerateInterpolator();
			// fillAfter keeps the form at its end position, because a TranslateAnimation moves
			// only the drawing, not the layout.
			anim = new TranslateAnimation(0,-viewContForm.getWidth(),0,0);
			anim.setDuration(500);
			anim.setFillAfter(true);
			anim.setInterpolator(easing);
			viewContForm.startAnimation(anim);
			
			// Moves the button by half of (its width plus the screen width); for a centred 200 px
			// button on a 720 px screen that is 460 px, which puts its right edge exactly at the
			// left edge of the screen.
			anim = new TranslateAnimation(0,-(btnCheck.getWidth() + frameW)/2,0,0);
			anim.setDuration(400);
			anim.setFillAfter(true);
			anim.setInterpolator(easing);
			anim.setStartOffset(100);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}				
				@Override
				public void onAnimationRepeat(Animation arg0) {}				
				@Override
				public void onAnimationEnd(Animation arg0) {}
			});
			btnCheck.startAnimation(anim);
			
			animEndVal = 0;
			animStartVal = ((RelativeLayout.LayoutParams) viewContainerTitoloCatalogo.getLayoutParams()).leftMargin;		
			animateViewParams("x", viewContainerTitoloCatalogo, animStartVal, animEndVal, 500, 400, easing);
			
			ViewTreeObserver vto = viewContainerSaldo.getViewTreeObserver(); 
			// Runs after the next layout so the title panel's bottom edge is known. The background
			// then shrinks from its current height to that edge over 700 ms, after 500 ms. For
			// example, from 900 to 300, at progress 0.5 the height is 900 - 300 = 600.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			    @SuppressLint("NewApi")
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
			    	final View bgView = viewBgFidelity;
			    	final int bgH1 = viewContainerTitoloCatalogo.getHeight() + viewContainerTitoloCatalogo.getTop();
			    	final int initialHeight = bgView.getHeight();
			    	final Animation a = new Animation() {
			    	    @Override
			    	    protected void applyTransformation(float interpolatedTime, Transformation t) {
			    	        bgView.getLayoutParams().height = 
			    	        	initialHeight - (int)((initialHeight - bgH1) * interpolatedTime) ;
			    	        bgView.requestLayout();			    	        
			    	    }
			    	    @Override
			    	    public boolean willChangeBounds() {
			    	        return true;
			    	    }
			    	};			    	
			    	
			    	a.setDuration(700);
			    	a.setStartOffset(500);
			    	a.setInterpolator(easing);	 
			    	bgView.startAnimation(a);   	
			    	
			        ViewTreeObserver obs = viewContainerSaldo.getViewTreeObserver();
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
			            obs.removeOnGlobalLayoutListener(this); 
			        }else { 
			            obs.removeGlobalOnLayoutListener(this);
			        }
			     } 
			});
							
			// Starts from the parked margin that setLayoutState gave the balance panel.
			int startMargin = ((RelativeLayout.LayoutParams) viewContainerSaldo.getLayoutParams()).leftMargin;
			
			animateViewParams("x", viewContainerSaldo, startMargin, 0, 400, 0, easing, new Callable<Void>(){
	 			@Override
	                public Void call() throws Exception {
	 				Log.v("viewContainerSaldo ANIMATION", "END!!!");	 				
	 				Animation a = new Animation(){	 				    
	 				   @Override
	 				   protected void applyTransformation(float interpolatedTime,
	 				         Transformation t) {
	 					  // The shown value is balance × progress, truncated: 1250 at 0.4 shows
	 					  // 500. The interpolator returns exactly 1 at the end, so the last frame
	 					  // shows the full balance.
	 					  txtSaldo.setText(String.format("%d", (int)(fidelityBalance * interpolatedTime)));
	 				      v.invalidate();
	 				   }	 				   
	 				    @Override 
	 				    public boolean willChangeBounds() { 
	 				    	return false;
	 				    } 
	 				};
	 				
	 				a.setDuration(2500); // in ms
	 				a.setInterpolator(easing);
	 				txtSaldo.startAnimation(a);
	 				
	 				int initValue = ((RelativeLayout.LayoutParams) viewGoToGifts.getLayoutParams()).leftMargin;
	 				// The slide-in starts 2400 ms in, near the end of the 2500 ms count-up.
	 				animateViewParams("x", viewGoToGifts, initValue, 0, 400, 2400, easing);
	 				
	                return null;
	            }});
		}
	}
	
	/**
	 * Animates stage 2 into stage 3. The balance number, title and go-to-gifts panels slide left,
	 * the card drops by its own height, the background shrinks to offsetGalleryEnd, and the
	 * gallery slides in from the right. The first gift load starts only from the background
	 * animation's end callback.
	 */
	private void showGits() {		
		Log.d(this.getClass().getSimpleName(), "SHOW GIFTS");	
		
		setupInputElementsForState(3);
		layoutState = 3;	
		
		View v = getView();
		Interpolator easing = new MVAccelerateDecelerateInterpolator();
						
		animEndVal = -viewContainerSaldo.getWidth();
		animStartVal = ((RelativeLayout.LayoutParams) viewContainerSaldo.getLayoutParams()).leftMargin;		
		// The start and end values come from the balance panel, but the target is txtSaldo, so
		// only the number slides away while the panel and its label stay.
		animateViewParams("x", txtSaldo, animStartVal, animEndVal, 500, 200, easing);	
		
		View target = viewContainerTitoloCatalogo;
		animEndVal = -target.getWidth();
		animStartVal = ((RelativeLayout.LayoutParams) target.getLayoutParams()).leftMargin;		
		animateViewParams("x", target, animStartVal, animEndVal, 500, 400, easing);
		
		target = imgFidelityCard;
		animStartVal = ((RelativeLayout.LayoutParams) target.getLayoutParams()).topMargin;
		// The card moves down by exactly its own height, for example from a top margin of 40 to 40
		// + 260 = 300.
		animEndVal = animStartVal + target.getHeight();
		animateViewParams("y", target, animStartVal, animEndVal, 500, 200, easing);
		
		target = viewGoToGifts;
		animStartVal = ((RelativeLayout.LayoutParams) target.getLayoutParams()).leftMargin;
		animEndVal = -v.getWidth();
		animateViewParams("x", target, animStartVal, animEndVal, 500, 0, easing);
				
		target = viewBgFidelity;
		int start = target.getHeight();		
		animateViewParams("height", target, start, offsetGalleryEnd, 500, 800, easing, new Callable<Void>(){
 			@Override
                public Void call() throws Exception {			
				lblSaldoTitolo.setText(String.format("Il tuo saldo attuale è: %d punti", fidelityBalance));
				lblSaldoTitolo.setTextSize(16);
				// If this check changes the selection, the segment listener also starts a load.
				// The call below cancels that task through loadGiftsGalleryJson and starts its
				// own.
				segmentTipoPremi.check(R.id.optionTutti);		
				loadGiftsGalleryJson(GiftsTypeEnum.ALL);
				return null;
			}});		
		
		animEndVal = 0;
		animStartVal = ((RelativeLayout.LayoutParams) viewContainerGallery.getLayoutParams()).leftMargin;		
		// Starts after 800 ms, together with the background shrink, and lasts 800 ms.
		animateViewParams("x", viewContainerGallery, animStartVal, animEndVal, 800, 800, easing);
	}
		
	/**
	 * Same as the overload below, with no end callback.
	 */
	private void animateViewParams(final String animateParam, final View target, final int startValue, final int endValue,
			int duration, int delay, Interpolator easing){
		animateViewParams(animateParam, target, startValue, endValue, duration, delay, easing, null);
	}
	
	/**
	 * Animates layout parameters rather than the drawing, so the view really moves and siblings
	 * positioned relative to it follow. "x" sets the left margin and its negative as the right
	 * margin, "y" does the same with top and bottom, and "height" sets the height. Each frame's
	 * value is start + (end - start) × progress, truncated: from 720 to 0 at progress 0.25 gives
	 * 540.
	 */
	private void animateViewParams(final String animateParam, final View target, final int startValue, final int endValue,
			int duration, int delay, Interpolator easing, final Callable<Void> callbackOnEnd){
		Animation a = null;
		
		if(animateParam == "x"){
			a = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			        ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).leftMargin = (int) (startValue + (endValue - startValue) * interpolatedTime);
			        ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).rightMargin = -(int) (startValue + (endValue - startValue) * interpolatedTime);
			        target.requestLayout();
			    }
			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};
		}
		else if(animateParam == "y"){
			a = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			        ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).topMargin = (int) (startValue + (endValue - startValue) * interpolatedTime);
			        ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).bottomMargin = -(int) (startValue + (endValue - startValue) * interpolatedTime);
			        target.requestLayout();
			    }
			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			}; 
		}
		else if(animateParam == "height"){
			a = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			    	 int newHeight = (int) (startValue + (endValue - startValue) * interpolatedTime);
	                 target.getLayoutParams().height = newHeight;
			         target.requestLayout();
			    }
				    
			    @Override 
			    public boolean willChangeBounds() { 
			    	return true;
			    } 
			};
		}
	
		a.setDuration(duration);
		a.setStartOffset(delay);
		a.setInterpolator(easing);	 
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {  }
		    @Override
		    public void onAnimationRepeat(Animation animation) {    }
		    @Override
		    public void onAnimationEnd(Animation animation) {
		    	// The callback runs on the UI thread when the animation ends; any exception it
		    	// throws is only printed.
		    	if(callbackOnEnd != null){
  					try {
  						callbackOnEnd.call();
					} catch (Exception e) {
						e.printStackTrace();
					}	 				 
	 			}
		    }
		});	
		

		target.startAnimation(a);
		target.invalidate();
	}
	
	/**
	 * Quintic ease-in-out. The input is doubled; the first half maps to 0.5·(2t)^5 and the second
	 * to 0.5·((2t-2)^5 + 2). So 0.25 gives 0.015625, 0.5 gives 0.5, 0.75 gives 0.984375 and 1
	 * gives exactly 1.
	 */
	public class MVAccelerateDecelerateInterpolator implements Interpolator {
		@Override
		public float getInterpolation (float t) {
			  t *= 2f;
			  if (t < 1)
			    t = 0.5f * t * t * t * t * t;
			  else {
			    t = t - 2;  
			    t = 0.5f * (t * t * t * t * t + 2);
			  }
			  return t;
		  }
	}
	
	/**
	 * Puts the title and subtitle on two lines, with the subtitle at 1.8 times the size. The title
	 * spans 0 to its length and the subtitle starts after the newline; for "Gifts" and "Spring"
	 * the spans are 0–5 and 6–12.
	 */
	private void setCatalogueTitleLabel(View viewContainerTitolo, String title, String subTitle){
		TextView txtTitoloCatalogo = (TextView)viewContainerTitolo.findViewById(R.id.saldoPremiTxtTitoloCatalogo);
		
		String text = new StringBuilder().append(title).append("\n").append(subTitle).toString();
        Spannable span = new SpannableString(text);
        span.setSpan(new RelativeSizeSpan(1.f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.8f), title.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTitoloCatalogo.setText(span);
        txtTitoloCatalogo.forceLayout();
	}
	
	/**
	 * Generic failure dialog; its single button only dismisses it.
	 */
	private void alertErrorFetchingData(){
		AlertDialog.Builder alertBuilder;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}	        
	    };	        
	    alertBuilder = new AlertDialog.Builder(getActivity());
	    alertBuilder.setMessage("Si è verificato un errore durante l'esecuzione della richiesta. Si prega di riprovare.")
	    	.setPositiveButton("Ok", dialogListener)
	    	.show();	
	}
	
	/**
	 * Starts a gift request and cancels any request still running. The shared HTTP client's
	 * connections are shut down and a new client is created, which makes the old task's read fail.
	 * A cancelled AsyncTask does not reach onPostExecute, so that failure shows no alert.
	 */
	private void loadGiftsGalleryJson(GiftsTypeEnum giftsType){
		if(taskGifts != null){
			taskGifts.cancel(true);
			MyDesparApplication.HttpClient.getConnectionManager().shutdown();
			MyDesparApplication.HttpClient = new DefaultHttpClient();
		}
			
		// Stored so that onResume and setupInputElementsForState can reuse the last requested
		// type.
		giftsGalleryType = giftsType;
		taskGifts = new FetchDataTask(FetchTypeEnum.GET_GIFS);
		taskGifts.giftsType = giftsType;
    	Utils.executeAsyncTask(taskGifts);		
	}
	
	/**
	 * Last requested gift type; null until the first gift load is requested.
	 */
	private GiftsTypeEnum giftsGalleryType;
	
	/**
	 * Builds a new adapter around the current gifts and attaches it through the child fragment
	 * manager. The pager and indicator are looked up once and then reused. The pager goes to page
	 * 0, then to the remembered page if one is set: the saved page after a restore, or 0 after a
	 * segment change.
	 */
	private void reloadGifsGallery(){
		Log.e(this.getClass().getSimpleName(), "!!!!!!reloadGifsGallery!!!!!!!!!");
		if(giftsGalleryAdapter != null)
			giftsGalleryAdapter.removeAllfragments();
		
		giftsGalleryAdapter = new FragmentGiftsGalleryAdapter(getChildFragmentManager());
		giftsGalleryAdapter.Gifts = gifts;
		if(giftsGalleryPager == null)
			giftsGalleryPager = (ViewPager) viewContainerInnerGifsGallery.findViewById(R.id.pager);
	    giftsGalleryPager.setAdapter(giftsGalleryAdapter);
	    giftsGalleryPager.setCurrentItem(0);
	    
	    
	    if(giftsGalleryIndicator == null)
	    	giftsGalleryIndicator = (CirclePageIndicator) viewContainerInnerGifsGallery.findViewById(R.id.indicator);
	    
	    giftsGalleryIndicator.setViewPager(giftsGalleryPager);
	    giftsGalleryIndicator.setCurrentItem(0);
	    
	    if(giftsGalleryPagerCurrentPage != -1)
	    	giftsGalleryPager.setCurrentItem(giftsGalleryPagerCurrentPage);
	}
	
	/**
	 * Each instance makes one request. Its fetch type chooses the URL and the result handler.
	 * doInBackground returns the parsed JSON or null and keeps any failure in ex, which
	 * onPostExecute inspects on the UI thread.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, JSONObject>{
		private FetchTypeEnum fetchType;
		public GiftsTypeEnum giftsType;
		Exception ex = null;
		private ProgressBar progressBar;
		public boolean btnCheckIsEnabled;
		
		private JSONObject json;
		
		public FetchDataTask(FetchTypeEnum fetchType) {
			this.fetchType = fetchType;
		}
		
		@Override
        protected void onPreExecute() {
			progressBar = (ProgressBar) getView().findViewById(R.id.progressBar1);
			progressBar.bringToFront();			
			progressBar.setVisibility(View.VISIBLE);	
			
			if(fetchType == FetchTypeEnum.GET_SALDO){
				// Remembers whether the button was enabled, so onPostExecute won't re-enable a
				// button that a later stage has disabled.
				btnCheckIsEnabled = btnCheck.isEnabled();
				btnCheck.setEnabled(false);
			}
        }
		
		@Override
		protected JSONObject doInBackground(Void... v) {		
			json = null;	
			BufferedReader responseReader = null;
			
			Log.d(this.getClass().getSimpleName(), "FetchDataTask");
			
			try {
				// The balance request sends the URL-encoded card number as f.
				String url;
				if(fetchType == FetchTypeEnum.GET_SALDO)
					url = String.format("%s?f=%s", "http://loyalty.example/_pages/GetFidelityBalance.aspx", URLEncoder.encode(txtFidelityNumber.getText().toString(), "UTF-8"));
				else if(fetchType == FetchTypeEnum.GET_GIFS){
					String imgFmt = null; 
					// Picks the image size folder from the screen density. Low and medium share
					// mdpi, and every other density, higher ones included, gets xhdpi.
					int densityDpi = getResources().getDisplayMetrics().densityDpi;
					switch(densityDpi){
				    	case DisplayMetrics.DENSITY_LOW:
				    	case DisplayMetrics.DENSITY_MEDIUM:
				    		imgFmt = "mdpi";
				    		break;
				    	case DisplayMetrics.DENSITY_HIGH:
				    		imgFmt = "hdpi";
				    		break;
				    	case DisplayMetrics.DENSITY_XHIGH:
				    		imgFmt = "xhdpi";
				    		break;
				    	default:
				    		imgFmt = "xhdpi";
					}
					
					// The gift request sends the balance as b, the filter char as t and the image
					// size as i, for example b=1250&t=c&i=hdpi.
					url = String.format("%s?b=%d&t=%c&i=%s", "http://loyalty.example/_pages/GetListaPremi.aspx", fidelityBalance, giftsType.getUrlValue(), imgFmt);
				}
				
				else throw new IllegalArgumentException("Invalid Fetch Type");
								
				// The client is shared through the application class, and loadGiftsGalleryJson can
				// replace it while a request is running.
				HttpClient httpclient = MyDesparApplication.HttpClient;
				
				// Prepare a request object
			    HttpGet httpget = new HttpGet(url);
			    
			    HttpResponse response;
			    
			    HttpContext localContext = new BasicHttpContext();
			    
			    // Execute the request
			    response = httpclient.execute(httpget, localContext);
			    
			    // Get hold of the response entity
			    HttpEntity entity = response.getEntity();
			    responseReader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			    
			    StringBuilder buf = new StringBuilder();
			    String line;
			    // Lines are concatenated without their line endings before parsing.
			    while ((line = responseReader.readLine()) != null)
			    	buf.append(line);
			    
			    entity.consumeContent();
			    
			    ex = null;
		    	json = MyDesparApplication.parseNSDataAsJson(getActivity(), buf.toString(), ex);
		    	if(ex != null)
			    	throw ex;		
				
				return json;			
			}
		    catch (Exception pe) {
		    	ex = pe;
		    }
			finally{
				// Closes the reader whether the request succeeded or failed.
				if(responseReader != null)
					try {
						responseReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			
		    return json;
			
		}
		
		@Override
        protected void onPostExecute(JSONObject json) {
			progressBar.setVisibility(View.INVISIBLE);
			if(fetchType == FetchTypeEnum.GET_SALDO && btnCheckIsEnabled)
				btnCheck.setEnabled(true);
			
        	// When an exception was stored, neither handler runs. SocketException, such as the one
        	// caused by the shutdown in loadGiftsGalleryJson, is only logged; any other exception
        	// shows the generic alert.
        	if(ex == null){
        		if(fetchType == FetchTypeEnum.GET_SALDO)
        			onDataFetched(json);
        		else if(fetchType == FetchTypeEnum.GET_GIFS)
        			onGiftsDataFetched(json);
        		else throw new IllegalArgumentException();
        	}
        	else{
        		Log.e(this.getClass().getSimpleName(), "Exception fetching data", ex);
        		if(!(ex instanceof SocketException))
        			alertErrorFetchingData();
        	}
              
        }
		
	};
	
	/**
	 * Deletes every row of FIDELITYCARD.
	 */
	private class RemoveRecordFromDbTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
        	AppDbHelper.getInstance(getActivity()).getWritableDatabase().delete("FIDELITYCARD", null, null );
            return null;
        }
        
        @Override
        public void onPostExecute(Void v) {
            Log.d(this.getClass().getSimpleName(), "FidelityCard Record removed from db");
        }
    }
	
	/**
	 * Keeps at most one row: it deletes everything, then inserts id 1 with the current text of the
	 * number field.
	 */
	private class SaveRecordToDbTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... voids) {
        	AppDbHelper.getInstance(getActivity()).getWritableDatabase().delete("FIDELITYCARD", null, null);
        	ContentValues cv = new ContentValues();           
      	    cv.put("Number", txtFidelityNumber.getText().toString());                       
      	    cv.put("_id", 1);    
      	    
      	    Log.d(this.getClass().getSimpleName(), "FidelityCard Record SAVE TO db");
      		AppDbHelper.getInstance(getActivity()).getWritableDatabase().insert("FIDELITYCARD", "_id", cv);
      		Log.d(this.getClass().getSimpleName(), "FidelityCard Record saved to db");
            return null;
        }
        
        @Override
        public void onPostExecute(Void v) {
        	Log.d(this.getClass().getSimpleName(), "FidelityCard Record saved to db");
        }
    }
	
	/**
	 * Looks for the row with id 1. Only a count of exactly one sets found, and the number comes
	 * from column index 1 of the select. onPostExecute then fills the field and checks the box, or
	 * unchecks the box when no row exists, which runs the listener's delete again if the box was
	 * checked.
	 */
	private class CheckRecordFromDbTask extends AsyncTask<Void, Void, Void> {
		private boolean found = false;
		private String fidelityNumber;
		
        protected Void doInBackground(Void... voids) {
        	SQLiteDatabase db = AppDbHelper.getInstance(getActivity()).getWritableDatabase();
        	Cursor c = db.rawQuery("Select _id,Number from FIDELITYCARD where _id=1", null);
      	    
      	    if(c.getCount() == 1){
      	    	c.moveToFirst();
      	    	found = true;
      	    	fidelityNumber = c.getString(1);      	    	
      	    }
      	    c.close();
            return null;
        }
        
        @Override
        public void onPostExecute(Void v) {
        	if(found) {
        		txtFidelityNumber.setText(fidelityNumber);
        		chkRememberMe.setChecked(true);        		
        	} else
        		chkRememberMe.setChecked(false);
        }
    }
}
