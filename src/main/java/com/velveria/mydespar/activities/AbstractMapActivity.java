/*
 * Checks, before a map screen is used, that the Google Maps app is installed and that Google Play
 * services can be used; readyToGo returns true only when both hold. When Maps is missing, a dialog
 * that cannot be cancelled offers to open its store page and then finishes the host activity. A
 * Play services status the user can recover from is shown through ErrorDialogFragment, whose
 * dismissal also finishes the host. Any other status shows a toast and finishes at once. Every
 * path needs the fragment to be attached, because each one reaches the host activity.
 */
package com.velveria.mydespar.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velveria.mydespar.R;

public abstract class AbstractMapActivity extends SherlockFragment 
		implements ActionBarSherlock.OnCreatePanelMenuListener, 
		ActionBarSherlock.OnPreparePanelListener, 
		ActionBarSherlock.OnMenuItemSelectedListener, 
		ActionBarSherlock.OnActionModeStartedListener, 
		ActionBarSherlock.OnActionModeFinishedListener {

	/**
	 * Tag under which readyToGo adds the Play services error dialog to the support fragment
	 * manager.
	 */
	protected static final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AbstractMapActivity", "AbstractMapActivity onCreate");
		super.onCreate(savedInstanceState);
	}



	/**
	 * The package manager throws NameNotFoundException for a package that is not installed, so
	 * reaching the return means Maps is present.
	 */
	public boolean isGoogleMapsInstalled()
	{
		try
		{
			getSherlockActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The listener tries to open the Maps page in the store. Any failure to start it, such as no
	 * app handling market: links, is swallowed, and the host activity is finished either way, so
	 * the map screen is left whatever happens.
	 */
	public DialogInterface.OnClickListener getGoogleMapsListener()
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
				try
				{
					startActivity(in);
				}
				catch(Exception e) {}
				getSherlockActivity().finish();
			}
		};
	}

	/**
	 * Only the SUCCESS branch returns true. In every other branch some UI has already been shown,
	 * and the activity is finished at once or when that UI is dismissed.
	 */
	protected boolean readyToGo() {
		boolean readyToGo=false;
		if (!isGoogleMapsInstalled()) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage("Installare Google Maps V2 per utilizzare questa funzionalità.");
			// The dialog cannot be cancelled, so its only exit is the Install button, whose
			// listener always finishes the activity.
			builder.setCancelable(false);
			builder.setPositiveButton("Installa", getGoogleMapsListener());
			AlertDialog alert = builder.create();
			alert.show();
		}
		else 
		{
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getSherlockActivity());
			if (status == ConnectionResult.SUCCESS) 
			{
				readyToGo=true;
			} 
			else if (GooglePlayServicesUtil.isUserRecoverableError(status)) 
			{
				ErrorDialogFragment.newInstance(status)
				.show(getSherlockActivity().getSupportFragmentManager(),
						TAG_ERROR_DIALOG_FRAGMENT);
			} 
			else 
			{
				// The status is neither success nor recoverable, so the user cannot fix it and the
				// screen is closed.
				Toast.makeText(getActivity(), R.string.no_maps, Toast.LENGTH_LONG).show();
				getSherlockActivity().finish();
			}
		}
		return readyToGo;
	}

	/**
	 * Wraps the Play services error dialog in a DialogFragment. The status travels in the
	 * arguments bundle, which the fragment framework restores if the dialog is recreated.
	 */
	public static class ErrorDialogFragment extends DialogFragment 
	{
		static final String ARG_STATUS="status";

		static ErrorDialogFragment newInstance(int status) 
		{
			Bundle args=new Bundle();
			args.putInt(ARG_STATUS, status);
			ErrorDialogFragment result=new ErrorDialogFragment();

			result.setArguments(args);

			return(result);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int status=getArguments().getInt(ARG_STATUS);

			return(GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0));
		}

		/**
		 * Closing the error dialog also closes the host activity. The null check covers a
		 * dismissal that arrives after the fragment has been detached.
		 */
		@Override
		public void onDismiss(DialogInterface dlg) {
			if (getActivity()!=null) {
				getActivity().finish();
			}
		}
	}

}
