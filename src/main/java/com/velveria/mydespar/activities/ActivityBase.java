/*
 * Declares an empty activity type on ActionBarSherlock's fragment activity, adding nothing.
 */
package com.velveria.mydespar.activities;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ActivityBase extends SherlockFragmentActivity {

}
