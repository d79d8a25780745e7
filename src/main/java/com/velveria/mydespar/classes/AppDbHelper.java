/*
 * Keeps the app's local SQLite store of shops (the PDV table), along with a fidelity card table
 * and a settings table, and mirrors the shop list in a static in-memory list. getInstance hands
 * out the one instance that owns the database, and the static pdvList and provinceCount are shared
 * by every caller and rewritten by the background tasks. Shop rows come in through
 * refreshPdvArrayAndDb, fed either from a bundled asset file or from a JSONObject passed to
 * updatePdvToDbAsync. FetchPdvArrayTask reads them back sorted by province and city. Each async
 * operation reports to its listener interface from onPostExecute on the main thread.
 */
package com.velveria.mydespar.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.velveria.mydespar.entity.Pdv;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.FileIO;
import com.velveria.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME="mydespar.db";
	private Context ctxt=null;
	private static AppDbHelper singleton=null;
	/**
	 * Holds the last shop list built from JSON or read from the database, and stays null until one
	 * of those runs. fetchPdvArrayAsync treats any non-null value as a usable cache.
	 */
	private static ArrayList<Pdv> pdvList;
	/**
	 * Counts the distinct Provincia values in PDV: shops in provinces A, A and B give 2. It is
	 * recomputed after each insert run and after each full read.
	 */
	private static int provinceCount;
	public static int GetProvinceCount() { return provinceCount; }
	public static ArrayList<Pdv> GetPdvList() { return pdvList; }
	
	private AppDbHelper(Context ctxt) {
		super(ctxt, DATABASE_NAME, null, Constants.DB_SCHEMA_VERSION);
		this.ctxt = ctxt;
	}
	
	public static synchronized AppDbHelper getInstance(Context ctxt) {
		if (singleton==null) {
			// Stores the application context rather than the caller's, so the single instance does
			// not keep an Activity reachable; calls after the first one ignore their argument.
			singleton=new AppDbHelper(ctxt.getApplicationContext());
		}
		return(singleton);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.d(getClass().getSimpleName(), "Starting DB creation");
			// All four tables and the seed row are created in one transaction, so a failure in any
			// statement rolls back the whole schema when endTransaction runs in the finally block.
			db.beginTransaction();
			// This is already the newest schema, with Foto, FIDELITYCARD and SETTINGS included, so
			// a fresh install never needs onUpgrade.
			db.execSQL("CREATE TABLE PDV (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"Insegna TEXT, Citta TEXT, Indirizzo TEXT, Provincia TEXT, Cluster TEXT, " +
					"Telefono TEXT, Mq INTEGER, Orari TEXT, GiorniApertura TEXT, " +
					"PresenzaRepartiFreschi TEXT,  AccettazioneBuoniPasto TEXT, " +
					"AccettazioneCC TEXT, Lat TEXT, Lng TEXT, Foto TEXT" +
					");");
			db.execSQL("CREATE TABLE DATI (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"PdvUpdateTs TEXT" +
					");");
			db.execSQL("CREATE TABLE FIDELITYCARD (_id INTEGER PRIMARY KEY, " +
	        			"Number TEXT" +
	        		");");
			db.execSQL("CREATE TABLE SETTINGS (_id INTEGER PRIMARY KEY, " +
        			"Title TEXT, Value TEXT" +
        			");");

			//First Open for a new install
			ContentValues cv2=new ContentValues();
			// Row _id 1 holds the flag that checkFirstAppUsage reads and then clears; the value
			// "1" means the flag has not been used yet.
			cv2.put("_id", 1);
			cv2.put("Title", "First Open");
			cv2.put("Value", "1");
			db.insert("SETTINGS", "Title", cv2);

            db.setTransactionSuccessful();
            Log.d(getClass().getSimpleName(), "OK DB creation");
        }
        finally {
        	db.endTransaction();
            Log.d(getClass().getSimpleName(), "Finish DB creation");
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(getClass().getSimpleName(), "Upgrading db from version " + oldVersion + " to " + newVersion);
		//UPGRADES
		if (oldVersion == 1 && newVersion >= 2) {
			db.execSQL("ALTER TABLE PDV ADD COLUMN Foto TEXT");
		}
		if (oldVersion < 3 && newVersion >= 3) {
			db.execSQL("CREATE TABLE FIDELITYCARD (_id INTEGER PRIMARY KEY, " +
        			"Number TEXT" +
        			");");
		}
		// This block needs newVersion to be exactly 4. After it runs, checkFirstAppUsage returns
		// true once, just as after a fresh install.
		if (oldVersion < 4 && newVersion == 4) {
			db.execSQL("CREATE TABLE SETTINGS (_id INTEGER PRIMARY KEY, " +
        			"Title TEXT, Value TEXT" +
        			");");

			//First Open for an existing install
			ContentValues cv2=new ContentValues();
			cv2.put("_id", 1);
			cv2.put("Title", "First Open");
			cv2.put("Value", "1");
			db.insert("SETTINGS", "Title", cv2);
		}
		//NEXT UPGRADES MUST BE LISTED AFTER
		
	}

	/*
	 * SETTINGS
	 */
	public boolean checkFirstAppUsage() {
		boolean value = false;
		// Runs on the calling thread and writes to the database. The first call sees Value "1",
		// sets it to "0" and returns true, and every later call returns false.
		SQLiteDatabase db = getWritableDatabase();
	    Cursor c = db.rawQuery("Select Value From SETTINGS where _id = 1", null);
	    c.moveToFirst();
	    
	    // Reads the single SETTINGS row with _id 1 that onCreate or onUpgrade inserted.
	    String v = c.getString(0);
	    c.close();
	    
	    if (v.equals("1")) {
	    	value = true;
	    	
	    	final String filter="_id=1";
        	ContentValues cv=new ContentValues();
        	cv.put("Value", "0");

        	db.update("SETTINGS", cv, filter, null);
	    	
	    }
	    	    
	    return value;
	}

	/*
	 * PDV - Start
	 */

	public void fillDbWithBundledPdvJsonAsync(DbFilledWithBundledPdvListener myFilledWithBundledPdvListener) {
		// Reading, parsing and inserting happen off the main thread, and the listener is called
		// afterwards on the main thread even when parsing failed.
		Utils.executeAsyncTask(new FillDbWithBundledPdvJsnTask(myFilledWithBundledPdvListener));
	}

    private class FillDbWithBundledPdvJsnTask extends AsyncTask<Void, Void, Void> {
    	DbFilledWithBundledPdvListener listener;

		FillDbWithBundledPdvJsnTask(DbFilledWithBundledPdvListener myListener) { listener = myListener; }

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the bundled JSON array from assets; as with the network data, the shop payload
			// is the element at index 1.
			String jsonText = FileIO.readTextFileFromAssets(ctxt, Constants.PDV_DATA_FILE);
			JSONArray jArray = null;
			try {
				jArray = new JSONArray(jsonText);
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				return null; 
			}
			try {
				JSONObject json = jArray.getJSONObject(1);
				// Rows are added to whatever PDV already holds, with no delete and no transaction
				// here, unlike UpdatePdvToDbTask.
				refreshPdvArrayAndDb(json);
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void params) {
			if (listener != null) { listener.dbFilledWithBundledPdv(); }
		}
    }
    
    public interface DbFilledWithBundledPdvListener {
    	public void dbFilledWithBundledPdv();
    }

	public void fetchPdvArrayAsync(Boolean ignoreCached, PdvArrayFetchedListener myFetchedPdvArrayListener) {
		// With a cached list the listener fires synchronously on the caller's thread before this
		// method returns; otherwise it fires later from onPostExecute.
		if (pdvList != null && !ignoreCached) { myFetchedPdvArrayListener.fetchedPdvArray(); }
		else {
			Utils.executeAsyncTask(new FetchPdvArrayTask(myFetchedPdvArrayListener));
		}
	}
	
    private class FetchPdvArrayTask extends AsyncTask<Void, Void, Void> {
    	private PdvArrayFetchedListener listener = null;
    	
		FetchPdvArrayTask(PdvArrayFetchedListener myListener) { listener = myListener; }
    	
		@Override
		protected Void doInBackground(Void... unused) {
	    	
		    // The column order in this SELECT fixes the indexes 0 to 15 used below, so adding or
		    // moving a column means renumbering every getter.
		    Cursor result = getWritableDatabase().rawQuery("SELECT " +
		    		"_id, Insegna,Citta,Indirizzo,Provincia,Cluster, " +
					"Telefono,Mq,Orari,GiorniApertura,PresenzaRepartiFreschi," +
					"AccettazioneBuoniPasto, AccettazioneCC,Lat,Lng, " +
					"Foto " +
					"FROM PDV order by Provincia, Citta", null);
	    	
			// Replaces the shared list with a new one sized to the row count, then fills it in the
			// query's sort order.
			pdvList = new ArrayList<Pdv>(result.getCount());
	    	while (result.moveToNext()) {
		    	Pdv pdv = new Pdv();

		    	pdv.ID = result.getInt(0);
		    	pdv.Insegna = result.getString(1);
		    	pdv.Citta = result.getString(2);
		    	pdv.Indirizzo = result.getString(3);
		    	pdv.Provincia = result.getString(4);
		    	pdv.Cluster = result.getString(5);
		    	pdv.Telefono = result.getString(6);
		    	pdv.Mq = result.getInt(7);
		    	pdv.Orari = result.getString(8);
		    	pdv.GiorniApertura = result.getString(9);
		    	pdv.PresenzaRepartiFreschi = result.getString(10);
		    	pdv.AccettazioneBuoniPasto = result.getString(11);
		    	pdv.AccettazioneCC = result.getString(12);
		    	// Lat and Lng are TEXT columns, so getDouble converts the stored text to a number.
		    	pdv.LatLng.Lat = result.getDouble(13);
		    	pdv.LatLng.Lng = result.getDouble(14);
		    	pdv.Foto = result.getString(15);
		    	
				pdvList.add(pdv);
	    	}

	    	result.close();
			// Counts distinct provinces with a grouped subquery, the same query that
			// refreshPdvArrayAndDb uses.
			provinceCount = (int) DatabaseUtils.longForQuery(getWritableDatabase(), "Select count(*) from (select Provincia from PDV group by Provincia)", null);
			
			return null;
		}
		
		public void onPostExecute(Void unused) {
			listener.fetchedPdvArray();
		}
    }

    public interface PdvArrayFetchedListener {
    	public void fetchedPdvArray();
    }
    
    public void updatePdvToDbAsync(UpdatePdvToDbListener myListener, JSONObject jObject) {
	    // The JSONObject is passed as the AsyncTask parameter and arrives as jsonArray[0] in
	    // doInBackground.
	    Utils.executeAsyncTask(new UpdatePdvToDbTask(myListener), jObject);
    }
    
    private class UpdatePdvToDbTask extends AsyncTask<JSONObject, Void, Void> {
    	private UpdatePdvToDbListener listener = null;
    	
    	public UpdatePdvToDbTask(UpdatePdvToDbListener myListener) { listener = myListener; }
    	
    	protected Void doInBackground(JSONObject... jsonArray) {
    		// the stored shops are replaced only by a list that could be read
    		SQLiteDatabase db = getWritableDatabase();
    		// getWritableDatabase returns the helper's cached connection, so the inserts
    		// refreshPdvArrayAndDb makes on this thread join this transaction. When pdvList is
    		// null the delete is undone together with them.
    		db.beginTransaction();
    		try {
    			db.delete("PDV", null, null);
    			refreshPdvArrayAndDb(jsonArray[0]);
    			if (pdvList != null)
    				db.setTransactionSuccessful();
    		} finally {
    			db.endTransaction();
    		}
    		
    		return null;
    	}
    	
    	public void onPostExecute(Void unused) {
    		// Runs on the main thread whether or not the transaction committed.
    		listener.pdvToDbUpdated();
    	}
    }
    
    private void refreshPdvArrayAndDb(JSONObject jsonObj) {
		// Pdv.jsonToPdvArray decides the outcome. When it returns null the shared list becomes
		// null, nothing is inserted and provinceCount keeps its old value.
		pdvList = Pdv.jsonToPdvArray(jsonObj);

		if (pdvList != null) { 
			// Each shop becomes one row. _id is not set, so AUTOINCREMENT assigns it, and the row
			// id that insert returns is not stored back into the Pdv.
			for (Pdv pdv : pdvList) { 
				ContentValues cv=new ContentValues();
				cv.put("Insegna", pdv.Insegna);
				cv.put("Citta", pdv.Citta);
				cv.put("Indirizzo", pdv.Indirizzo);
				cv.put("Provincia", pdv.Provincia);
				cv.put("Cluster", pdv.Cluster);
				cv.put("Telefono", pdv.Telefono);
				cv.put("Mq", pdv.Mq);
				cv.put("Orari", pdv.Orari);
				cv.put("GiorniApertura", pdv.GiorniApertura);
				cv.put("PresenzaRepartiFreschi", pdv.PresenzaRepartiFreschi);
				cv.put("AccettazioneBuoniPasto", pdv.AccettazioneBuoniPasto);
				cv.put("AccettazioneCC", pdv.AccettazioneCC);
				cv.put("Lat", pdv.LatLng.Lat);
				cv.put("Lng", pdv.LatLng.Lng);
				cv.put("Foto", pdv.Foto);
				
				getWritableDatabase().insert("PDV", "Insegna", cv);
			}
			
		    Cursor c = getWritableDatabase().rawQuery("Select count(*) as provinceCount from (select Provincia from PDV group by Provincia)", null);
		    c.moveToFirst();
		    provinceCount = c.getInt(0);
		    c.close();
		}
    }

    public interface UpdatePdvToDbListener {
    	public void pdvToDbUpdated();
    }
	/*
	 * PDV - End
	 */

}
