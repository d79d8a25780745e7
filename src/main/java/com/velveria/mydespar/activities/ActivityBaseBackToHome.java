/*
 * Base for screens whose action bar Up button returns to ActivityMain. FLAG_ACTIVITY_CLEAR_TOP
 * clears the activities above it, and this activity then finishes itself. Any other item returns
 * false, whatever the superclass returned.
 */
package com.velveria.mydespar.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class ActivityBaseBackToHome extends ActivityBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
		    Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		    finish();
		    return true;
		default:
			return false;
		}
	}

}
