/*
 * Fetches shop data with an HTTP GET while a progress dialog is shown, then gives the listener the
 * JSONObject at index 1 of the returned top-level array. The dialog opens in onPreExecute,
 * doInBackground downloads and parses, and onPostExecute closes the dialog and reports on the main
 * thread.
 */
package com.velveria.mydespar.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velveria.mydespar.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchPdvTask extends AsyncTask<Void, Void, JSONObject> {
    public interface OnFetchPdvTaskCompleted {
        public void OnFetchPdvTaskCompleted(JSONObject pdvArray);
    }
    
    Exception ex = null;
    private OnFetchPdvTaskCompleted listener;
    static JSONObject json = null;
    private ProgressDialog waitDialog;
    
    public FetchPdvTask(Context appContext, OnFetchPdvTaskCompleted myListener) {
    	ctxt = appContext;
        listener = myListener;
    }

    @Override
    protected void onPreExecute() {
    	// The dialog is indeterminate and cancelable; cancelling it closes only the dialog while
    	// the download keeps running.
    	waitDialog = ProgressDialog.show(ctxt, ctxt.getString(R.string.loading), ctxt.getString(R.string.loading_pdv), true, true);
    }

    @Override
    protected JSONObject doInBackground(Void... unused) {
        json = null;
        try {
    		String url = "https://app-backend.example/_pages/GetLocationData.aspx?c=mydespar&v=1";
        	json = getPdvJson(url);
        }
        catch(Exception ex) {
        	this.ex = ex;
        }
        
        return json;
    }
    
    @Override
    protected void onPostExecute(JSONObject json) {
    	try {
    		waitDialog.dismiss(); 
    		waitDialog = null;
    	} 
    	catch (Exception ex2) { 
    		
    	}
    	
        // When an exception occurs the listener is not called, and the user sees only the toast. A
        // JSON parse failure is only logged, so it reaches this point as a null result with ex
        // still null.
        if (ex == null) { 
            listener.OnFetchPdvTaskCompleted(json); 
        }
        else {
            Log.e(getClass().getSimpleName(), "Exception fetching data", ex);

            Toast.makeText(ctxt.getApplicationContext(), R.string.error_fetch_pdv, Toast.LENGTH_LONG).show();
        }
    }
    
    private JSONObject getPdvJson(String fullUrl) throws IOException {
        JSONObject jObj = null;
        BufferedReader reader=null;
        
        try { 
            URL url= new URL(fullUrl);
            HttpURLConnection c=(HttpURLConnection)url.openConnection(); 
            c.setRequestMethod("GET"); 
            // Each blocking read may wait up to 15000 ms; a timeout throws and ends in the toast
            // branch.
            c.setReadTimeout(15000); 
            c.connect(); 
            reader= new BufferedReader(new InputStreamReader(c.getInputStream())); 
            StringBuilder buf=new StringBuilder(); 
            String line=null; 
            
            while ((line=reader.readLine()) != null)
            { 
            	buf.append(line); 
            } 
            
            try { 
            	// The response must be a JSON array with at least two elements, and
            	// getJSONObject(1) takes the second one. A shorter array throws JSONException,
            	// which is logged and leaves jObj null.
            	JSONArray jArray = new JSONArray(buf.toString());
                jObj = jArray.getJSONObject(1); 
            }
            catch (JSONException e) { 
	            Log.e("JSON Parser", "Error parsing data " + e.toString()); 
            }
        }
        finally { 
	        if (reader != null) { 
	        	reader.close(); 
	        } 
        } 
    
        return jObj;
	 }
	
	private Context ctxt;
}
