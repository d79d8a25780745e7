/*
 * Shows the detail view of one gift. The view holds the title, a styled subtitle with the points
 * and price, gift and brand images that load with their own progress bars, and an info button that
 * opens a dialog with the title and description. The gift reaches the fragment directly through
 * newInstance or, when the system recreates the fragment, from its arguments at the start of
 * onCreateView. Every later step reads the gift field, so that field must be resolved before
 * anything else is built.
 */
package com.velveria.mydespar.fragments;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.velveria.mydespar.R;
import com.velveria.mydespar.entity.Gift;
import com.velveria.utils.Utils;

public final class FragmentGiftDetail extends Fragment {
	private static final String KEY_CONTENT = "FragmentGiftDetail:Content";

	/**
	 * Set by newInstance, or restored from the arguments in onCreateView when the system builds
	 * the fragment through the empty constructor.
	 */
	private Gift gift;
	/**
	 * Both loaders are created again on each onCreateView with the application context, so their
	 * lifetime is not tied to one view.
	 */
	public ImageLoader imageBrandLoader;
	public ImageLoader imageGiftLoader;
	private ProgressBar progressBrand;
	private ProgressBar progressGift;
	

	public FragmentGiftDetail() {
		// Empty constructor required for fragment subclasses
	}
	
	public static FragmentGiftDetail newInstance(Gift gift) {
		FragmentGiftDetail fragment = new FragmentGiftDetail();
		fragment.gift = gift;
		// kept in the arguments too, for the fragment the system recreates with the empty constructor
		Bundle args = new Bundle();
		args.putSerializable(KEY_CONTENT, gift);
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments exist only when the fragment came from newInstance, so the fragment must be
		// created through it.
		if (gift == null)
			gift = (Gift) getArguments().getSerializable(KEY_CONTENT);

		Log.d("FragmentGiftDetail", "CARICO IMMAGINE : " + gift.titolo + " - " + gift.immagine);
		
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.view_saldo_punti_premio, container, false);

		ImageView imgGift = (ImageView) v.findViewById(R.id.giftImgGift);
		ImageView imgBrand = (ImageView) v.findViewById(R.id.giftImgBrand);
		TextView lblTitle = (TextView) v.findViewById(R.id.giftTxtTitle);
		TextView lblSubtitle = (TextView) v.findViewById(R.id.giftTxtSubtitle);
		lblTitle.setText(gift.titolo);
		
		setupLblSubtitle(lblSubtitle);
		
		// Separate loaders let each one keep its own scale type: centered inside for the gift
		// image and fit to end for the brand image.
		imageGiftLoader = new ImageLoader(getActivity().getApplicationContext());
		imageBrandLoader = new ImageLoader(getActivity().getApplicationContext());
	
		progressGift = (ProgressBar) v.findViewById(R.id.giftProgressGift);
		progressBrand = (ProgressBar) v.findViewById(R.id.giftProgressBrand);
		
		Button btnInfo = (Button) v.findViewById(R.id.giftBtnInfo);
		btnInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(getActivity());
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				// The screen size sizes the dialog. On a 1080x1920 screen the title gets width 810
				// (75%) and the container gets height 1152 (60%).
				Point size = Utils.GetScreenSize(getActivity());
				
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.view_saldo_punti_premio_dettaglio);
				
				TextView text = (TextView) dialog.findViewById(R.id.giftDetailLblTitle);
				text.setText(gift.titolo);
				// Layout parameters are changed before dialog.show(), so the first layout already
				// uses these sizes.
				text.getLayoutParams().width = (int) (size.x*0.75f);
				
				text = (TextView) dialog.findViewById(R.id.giftDetailTxtDescription);
				text.setText(gift.descrizione);
				
				LinearLayout l = (LinearLayout) dialog.findViewById(R.id.giftDetailContainer);
				l.getLayoutParams().height = (int) (size.y*0.6f);
				
				
				Button dialogButton = (Button) dialog
						.findViewById(R.id.giftDetailBtnClose);
				// if button is clicked, close the custom dialog

				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
				
			}
		});
		
		imageGiftLoader.DisplayImage(gift.getUrlImmagine(), imgGift, progressGift);
		imageGiftLoader.loadedImageScaleType = ScaleType.CENTER_INSIDE;
		
		imageBrandLoader.DisplayImage(gift.getUrlImmagineMarca(), imgBrand, progressBrand);
		imageBrandLoader.loadedImageScaleType = ScaleType.FIT_END;
		
		return v;
	}
	
	/**
	 * Builds the subtitle as one string and styles its pieces by character offsets. For example,
	 * puntiContributo 500 and puntiGratis 1200 give "500 PUNTI + <price>\nGRATIS CON 1200 PUNTI",
	 * with "500" and the price in bold and the second line at 0.6 size, its count in bold. When
	 * puntiContributo is 0 or negative, the text becomes "--" followed by two spaces and the same
	 * second line.
	 */
	private void setupLblSubtitle(TextView lbl)
	{
		String pezzoGratisCon = "";
		// Stays empty in both branches, so adding its length leaves the offsets unchanged.
		String pezzoEuro = "";
		String pezzoPuntiPiu = "";
		String pezzoPuntiContributo = "";
		String pezzoImportoContributo = "";
		String pezzoPuntiGratis = "";
		if (gift.puntiContributo > 0) {
			pezzoPuntiContributo = String.format("%d",gift.puntiContributo);
			pezzoPuntiPiu = " PUNTI + ";
			pezzoImportoContributo = String.format("%s", gift.getPrezzoFormatted());
			pezzoGratisCon = "\nGRATIS CON ";
			pezzoPuntiGratis = String.format("%d PUNTI", gift.puntiGratis);
		}
		else {
			pezzoPuntiContributo = "--";
			pezzoPuntiPiu = " ";
			pezzoImportoContributo = " ";

			pezzoGratisCon = "\nGRATIS CON ";
			pezzoPuntiGratis = String.format("%d PUNTI", gift.puntiGratis);
		}
		
		String str = String.format("%s%s%s%s%s%s", pezzoPuntiContributo, pezzoPuntiPiu,pezzoImportoContributo,pezzoEuro,pezzoGratisCon,pezzoPuntiGratis);
		Spannable span = new SpannableString(str);
		int start = 0;
		span.setSpan(					
				new StyleSpan(Typeface.BOLD), 
				start,
				pezzoPuntiContributo.length()+start, 
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		start += pezzoPuntiContributo.length();
		start += pezzoPuntiPiu.length();
		span.setSpan(					
				new StyleSpan(Typeface.BOLD), 
				start,
				pezzoImportoContributo.length()+start, 
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		start += pezzoImportoContributo.length();
		start += pezzoEuro.length();
		span.setSpan(
				new RelativeSizeSpan(0.6f),
				start,
				pezzoGratisCon.length()+start,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		start += pezzoGratisCon.length();
		span.setSpan(
				new RelativeSizeSpan(0.6f),
				start,
				pezzoPuntiGratis.length()+start,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The last piece gets both the smaller size and bold over the same range.
		span.setSpan(
				new StyleSpan(Typeface.BOLD),
				start,
				pezzoPuntiGratis.length()+start,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		lbl.setText(span);
		lbl.forceLayout();
	}
}
