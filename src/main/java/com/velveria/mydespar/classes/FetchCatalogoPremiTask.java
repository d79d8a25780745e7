/*
 * Downloads a JSON document with an HTTP GET on a background thread and hands it to a listener on
 * the main thread. doInBackground keeps any thrown exception in ex. getCatalogoPremiJson reads the
 * whole response into one string and passes parsing to MyDesparApplication.parseNSDataAsJson.
 * onPostExecute then either delivers the result, or delivers null and shows a toast.
 */
package com.velveria.mydespar.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchCatalogoPremiTask extends AsyncTask<Void, Void, JSONObject> {
    public interface OnFetchCatalogoPremiTaskCompletedListener {
        public void OnFetchCatalogoPremiTaskCompleted(JSONObject catalogoPremiPdf);
    }
    
    Exception ex = null;
    private OnFetchCatalogoPremiTaskCompletedListener listener;
    /**
     * This field is static, so every instance of the task shares and overwrites the same last
     * result.
     */
    static JSONObject json = null;
    private ProgressDialog waitDialog;
    
    public FetchCatalogoPremiTask(Context appContext, OnFetchCatalogoPremiTaskCompletedListener myListener) {
    	ctxt = appContext;
        listener = myListener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected JSONObject doInBackground(Void... unused) {
        json = null;
        try {
    		String url = "https://app-backend.example/_pages/GetCatalogoPremiPdf.aspx";
        	json = getCatalogoPremiJson(url);
        }
        catch(Exception ex) {
        	this.ex = ex;
        }
        
        return json;
    }
    
    @Override
    protected void onPostExecute(JSONObject json) {
    	try {
    		// Any exception thrown while dismissing is swallowed, so the result still reaches the
    		// listener.
    		waitDialog.dismiss(); 
    		waitDialog = null;
    	} 
    	catch (Exception ex2) { 
    		
    	}
    	
        // ex is set only when doInBackground catches something, such as an IOException from the
        // connection. A JSONException inside getCatalogoPremiJson is only logged, so in that case
        // the listener receives null through this branch.
        if (ex == null) { 
            listener.OnFetchCatalogoPremiTaskCompleted(json); 
        }
        else {
            listener.OnFetchCatalogoPremiTaskCompleted(null); 

            Log.e(getClass().getSimpleName(), "Exception fetching data", ex);

            Toast.makeText(ctxt.getApplicationContext(), R.string.error_fetch_volantini, Toast.LENGTH_LONG).show();
        }
    }
    
    private JSONObject getCatalogoPremiJson(String fullUrl) throws IOException {
        JSONObject jObj = null;
        BufferedReader reader=null;
        
        try { 
            URL url= new URL(fullUrl);
            HttpURLConnection c=(HttpURLConnection)url.openConnection(); 
            c.setRequestMethod("GET"); 
            // Each blocking read may wait up to 15000 ms (15 s); going past that throws and leads
            // to the error branch.
            c.setReadTimeout(15000); 
            c.connect(); 
            reader= new BufferedReader(new InputStreamReader(c.getInputStream())); 
            StringBuilder buf=new StringBuilder(); 
            String line=null; 
            
            // readLine drops line terminators, so the lines are joined with no separators before
            // parsing.
            while ((line=reader.readLine()) != null)
            { 
            	buf.append(line); 
            } 
            
            try {
                jObj = MyDesparApplication.parseNSDataAsJson(ctxt, buf.toString(), ex);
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
