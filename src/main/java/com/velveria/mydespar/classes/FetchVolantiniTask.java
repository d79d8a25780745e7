/*
 * Downloads a JSON array with an HTTP GET on a background thread and passes it to a listener on
 * the main thread. Both connection failures and parse failures are stored in ex. onPostExecute
 * therefore either delivers the array, or delivers null, logs the exception and shows a toast.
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

public class FetchVolantiniTask extends AsyncTask<Void, Void, JSONArray> {
    public interface OnFetchVolantiniTaskCompletedListener {
        public void OnFetchVolantiniTaskCompleted(JSONArray volantiniArray);
    }
    
    Exception ex = null;
    private OnFetchVolantiniTaskCompletedListener listener;
    /**
     * This field is static and shared by all instances, and each run resets it to null first.
     */
    static JSONArray json = null;
    private ProgressDialog waitDialog;
    
    public FetchVolantiniTask(Context appContext, OnFetchVolantiniTaskCompletedListener myListener) {
    	ctxt = appContext;
        listener = myListener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected JSONArray doInBackground(Void... unused) {
        json = null;
        try {
    		String url = "https://app-backend.example/_pages/GetLocationData.aspx?c=mydespar-v&v=1";
        	json = getVolantiniJson(url);
        }
        catch(Exception ex) {
        	this.ex = ex;
        }
        
        return json;
    }
    
    @Override
    protected void onPostExecute(JSONArray json) {
    	try {
    		waitDialog.dismiss(); 
    		waitDialog = null;
    	} 
    	catch (Exception ex2) { 
    		
    	}
    	
        if (ex == null) { 
            // The listener is called on both paths, with null on failure, so callers must handle a
            // null array.
            listener.OnFetchVolantiniTaskCompleted(json); 
        }
        else {
            listener.OnFetchVolantiniTaskCompleted(null); 

            Log.e(getClass().getSimpleName(), "Exception fetching data", ex);

            Toast.makeText(ctxt.getApplicationContext(), R.string.error_fetch_volantini, Toast.LENGTH_LONG).show();
        }
    }
    
    private JSONArray getVolantiniJson(String fullUrl) throws IOException {
        JSONArray jArray = null;
        BufferedReader reader=null;
        
        try { 
            URL url= new URL(fullUrl);
            HttpURLConnection c=(HttpURLConnection)url.openConnection(); 
            c.setRequestMethod("GET"); 
            // Each blocking read may wait up to 15000 ms before it throws.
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
                jArray = new JSONArray(buf.toString()); 
            }
            catch (JSONException e) { 
	            Log.e("JSON Parser", "Error parsing data " + e.toString()); 
	            // Unlike the other fetch tasks, this one stores a parse failure in ex, which sends
	            // onPostExecute to the error branch with its toast.
	            ex = e;
            }
        }
        finally { 
	        if (reader != null) { 
	        	reader.close(); 
	        } 
        } 
    
        return jArray;
	 }
	
	private Context ctxt;
}
