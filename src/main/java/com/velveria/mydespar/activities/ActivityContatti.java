/*
 * Contact screen with two buttons. Phone opens the dialer with the number from resources filled
 * in. Email hands the address from resources and a subject built from the app name to
 * Utils.sendEmail.
 */
package com.velveria.mydespar.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.velveria.mydespar.R;
import com.velveria.utils.Utils;

public class ActivityContatti extends SherlockFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ActivityContatti", "onCreateView");
		View v = inflater.inflate(R.layout.activity_contatti, container, false);
		v.findViewById(R.id.contatti_btn_telefono).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + getString(R.string.contatti_tel)));
				
				try {
					// ACTION_DIAL only opens the dialer and does not place the call. If no app can
					// handle it, startActivity throws, and the exception is turned into an alert.
					startActivity(callIntent);
				} catch (Exception e) {
					Utils.showAlertDialog(getSherlockActivity(), "Attenzione", "Il dispositivo non supporta le chiamate.");
				}
			}
		});
		v.findViewById(R.id.contatti_btn_email).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.sendEmail(v.getContext(), 
						new String[] { getString(R.string.contatti_email) },
						getString(R.string.app_name) + ": Richiesta di contatto dall'App Android",
						getString(R.string.app_name) + ": Richiesta di contatto dall'App Android",
						"");
			}
		});
		return v;
	}

}
