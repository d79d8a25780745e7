/*
 * Models a store location parsed from a JSON "PDV" array, with its coordinates and attributes in
 * public fields. The sortNearby methods order stores by distance from a reference point and, while
 * comparing, record each store's distance in meters in _tempDistance, which getTempDistance
 * formats as kilometres. caricaFotoRemota downloads the store photo in the background and gets the
 * result back through DownloadFileFromURLCompleted, which shows it in the view passed in and
 * caches the saved path.
 */
package com.velveria.mydespar.entity;

import android.annotation.SuppressLint;
import android.location.Location;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velveria.mydespar.MyDesparApplication;
import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.DownloadFileFromURL;
import com.velveria.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pdv implements Serializable, DownloadFileFromURL.DownloadFileFromURLCompletedListener{

	private static final long serialVersionUID = 6683165594392414602L;

	public Integer ID;
	public String Indirizzo;
	public String Citta;
	public String Orari;
	public String Telefono;
	public String Provincia;
	public String Insegna;
	public String AccettazioneBuoniPasto;
	public String AccettazioneCC;
	public String Cluster;
	public String GiorniApertura;
	public int Mq;
	public String PresenzaRepartiFreschi;
	public String Foto;
	public String Volantino;
	
	/**
	 * Set only as a side effect of sortNearby comparisons; a store that is never compared keeps
	 * its old value, such as 0 when sorting a single element.
	 */
	public double _tempDistance = 0;
	public Utils.MvLatLng LatLng = new Utils.MvLatLng(0, 0);
	
	public int getId(){
		return ID;
	}
	
	/**
	 * Example: 12345 m gives "12km" and 1500 m gives "2km", since the formatter rounds half up.
	 * Zero or negative values give "0km", and values over 9999999 give "-".
	 */
	@SuppressLint("DefaultLocale")
	public String getTempDistance()
	{
		if (_tempDistance <= 0)
			return "0km";
		if (_tempDistance > 9999999) // distanza non valida
			return "-";
		
		return String.format("%1$.0fkm", _tempDistance / 1000.0);
	}
	
	/**
	 * results must have at least one slot; Location.distanceBetween writes the distance in meters
	 * to results[0], which is returned.
	 */
	public static float calcDistance(final Utils.MvLatLng refLatLng, final Pdv pdv, float results[]){
		Location.distanceBetween(refLatLng.Lat, refLatLng.Lng, pdv.LatLng.Lat, pdv.LatLng.Lng, results);
		return results[0];
	}

	/**
	 * Distances are recomputed at every comparison rather than once per store. Equal distances
	 * return 0, and the object sort is stable, so tied stores keep their input order.
	 */
	public static void sortNearby(final Utils.MvLatLng refLatLng, Pdv[] pdvList){
		Arrays.sort(pdvList, new Comparator<Pdv>() {
			// One scratch array per sort call is reused by every comparison, so compare allocates
			// nothing.
			float results[] = new float[5];
			
			@Override
			public int compare(Pdv lhs, Pdv rhs) {
						
				float distDa = calcDistance(refLatLng, lhs, results);
				float distA = calcDistance(refLatLng, rhs, results);
				
				lhs._tempDistance = distDa;
				rhs._tempDistance = distA;
				if (distDa < distA)
					return -1;
				else if (distDa > distA)
					return 1;
				return 0;
			}
		});
	}
	/**
	 * Same ordering and _tempDistance side effect as the array overload, applied to the list in
	 * place.
	 */
	public static void sortNearby(final Utils.MvLatLng refLatLng, ArrayList<Pdv> pdvList){
		Collections.sort(pdvList, new Comparator<Pdv>() {
			float results[] = new float[5];
			
			@Override
			public int compare(Pdv lhs, Pdv rhs) {
						
				float distDa = calcDistance(refLatLng, lhs, results);
				float distA = calcDistance(refLatLng, rhs, results);
				
				lhs._tempDistance = distDa;
				rhs._tempDistance = distA;
				if (distDa < distA)
					return -1;
				else if (distDa > distA)
					return 1;
				return 0;
			}
		});
	}

	/**
	 * Null until caricaFotoRemota has built the address for a store with a photo.
	 */
	public String getFotoUrl() {
		return fotoUrl;
	}

	// ====================================================
	// Opzioni SOLO per il caricamento remoto della foto
	// ====================================================
	private transient ProgressBar caricaFotoRemotaProgressBar;
	/**
	 * Transient: after deserialization the view references are null, while fotoUrl and
	 * downloadedImageFullPath are restored.
	 */
	private transient ImageView caricaFotoRemotaImageView;
	private String fotoUrl; // usato per caricare la foto remota
	private String downloadedImageFullPath;

	/**
	 * A cached path goes straight to the completion handler without downloading again. Otherwise
	 * the folder is picked from screen density, falling back to "high", and the file is saved as
	 * the store ID plus ".jpg", so ID 42 becomes "42.jpg" under Constants.SDCARD_PATH.
	 */
	public void caricaFotoRemota(ImageView pdvImageView, ProgressBar progressBar)
	{
		if (downloadedImageFullPath != null)
			DownloadFileFromURLCompleted(downloadedImageFullPath);
		else
		{
			if (Foto != null && !Foto.isEmpty())
			{
				this.caricaFotoRemotaProgressBar = progressBar;
				this.caricaFotoRemotaImageView = pdvImageView;

				String destFolder = "high"; // fallback
				switch (MyDesparApplication.GetScreenDensity()) {
					case DisplayMetrics.DENSITY_LOW: destFolder="low"; break;
					case DisplayMetrics.DENSITY_MEDIUM: destFolder="medium"; break;
					case DisplayMetrics.DENSITY_HIGH: destFolder="high"; break;
					case DisplayMetrics.DENSITY_XHIGH: destFolder="xhigh"; break;
				}
				
				// recupero la foto del PdV
				fotoUrl = "http://www.store-app.example/public/pdv/"+ destFolder +"/" + Foto;
				String outFileName = ID + ".jpg";
				Utils.executeAsyncTask(new DownloadFileFromURL(null, this, null, getFotoUrl(), Constants.SDCARD_PATH+outFileName));
			}
			else{
				// With no photo name, nothing is downloaded and only the progress bar is hidden.
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	public String getDownloadedImageFullPath(){
		return this.downloadedImageFullPath;
	}

	@Override
	public void DownloadFileFromURLCompleted(String savedFilePathAndName){
		if (this.caricaFotoRemotaProgressBar != null)
			this.caricaFotoRemotaProgressBar.setVisibility(View.GONE);
		if (savedFilePathAndName != null)
		{
			downloadedImageFullPath = savedFilePathAndName;
			if (caricaFotoRemotaImageView != null){
				caricaFotoRemotaImageView.setImageURI(Uri.parse(savedFilePathAndName));
				caricaFotoRemotaImageView = null;
				this.caricaFotoRemotaProgressBar = null;
			}
		}
	}
	
	/**
	 * Every key except Mq is required, and ID, Lat and Lng arrive as strings that are parsed. Any
	 * exception, such as a missing key or a bad number, logs and returns null for the whole list.
	 * An empty array gives an empty list, and Volantino is never filled here.
	 */
	public static ArrayList<Pdv> jsonToPdvArray(JSONObject json){
		try
		{
			JSONArray pdvs = json.getJSONArray("PDV");
			
			ArrayList<Pdv> list = new ArrayList<Pdv>();
			
			for(int i=0; i<pdvs.length(); i++){
				JSONObject c = pdvs.getJSONObject(i);
				
				Pdv pdv = new Pdv();
				
				pdv.ID = Integer.parseInt(c.getString("ID"));
		    	pdv.Indirizzo = c.getString("Indirizzo");
		    	pdv.Citta = c.getString("Citta");
		    	pdv.Orari = c.getString("Orari");
		    	pdv.Telefono = c.getString("Telefono");
		    	pdv.LatLng.Lat = Double.parseDouble(c.getString("Lat"));
		    	pdv.LatLng.Lng = Double.parseDouble(c.getString("Lng"));
		    	pdv.Provincia = c.getString("Provincia");
		    	pdv.Insegna = c.getString("Insegna");
		    	pdv.AccettazioneBuoniPasto = c.getString("AccettazioneBuoniPasto");
		    	pdv.AccettazioneCC = c.getString("AccettazioneCC");
		    	pdv.Cluster = c.getString("Cluster");
		    	pdv.GiorniApertura = c.getString("GiorniApertura");
		    	// optInt gives 0 when Mq is missing or not a number.
		    	pdv.Mq = c.optInt("Mq");
		    	pdv.PresenzaRepartiFreschi = c.getString("PresenzaRepartiFreschi");
		    	pdv.Foto = c.getString("Foto");
		    	
		    	list.add(pdv);
			}
			
			return list;
		}
		catch (Exception ex)
		{
			Log.e("JsonToPdvArray", "Exception interpreting JSON", ex);
			try
			{
				return null;
			} catch (Exception e)
			{ // lascio stare
			}
		}
		return null;
	}
}
