/*
 * Builds a gift from one JSON object, storing points, contribution amount, text and image file
 * names in public fields. It also formats the contribution as currency and turns each image name
 * into an address by appending it to a fixed base.
 */
package com.velveria.mydespar.entity;

import com.velveria.utils.Utils;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift implements Serializable{
	private static final long serialVersionUID = -9157091911344875952L;
	
	public int id;
	public String titolo;
	public int puntiGratis;
	public int puntiContributo;
	public BigDecimal importoContributo;
	public String descrizione;
	public String immagine;
	public String immagineMarca;
	
	/**
	 * Keys are read in order. If one is missing, the JSONException is printed, and that field and
	 * every later one keep their defaults (0 or null).
	 */
	public Gift(JSONObject json){
		try {
			this.id = json.getInt("ID");
			this.titolo = json.getString("Titolo");
			this.puntiGratis = json.getInt("PuntiGratis");
			this.puntiContributo = json.getInt("Punti");
			// The comma is swapped for a dot before parsing, so "2,50" becomes 2.5 and then
			// BigDecimal 2.5. A non-numeric value throws NumberFormatException, which this catch
			// does not handle.
			this.importoContributo = new BigDecimal(Double.toString(Double.parseDouble(json.getString("Contributo").replace(",", "."))));
			this.descrizione = json.getString("Descrizione");
			this.immagine = json.getString("Immagine");
			this.immagineMarca = json.getString("ImmagineMarca");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getPrezzoFormatted(){
		return Utils.FormatCurrency(importoContributo, 2);
	}
	
	public String getUrlImmagine(){
		return String.format("%s/%s", "http://www.store-app.example//public/fidelityPremi/", this.immagine);
	}
	public String getUrlImmagineMarca(){
		return String.format("%s/%s", "http://www.store-app.example//public/fidelity-marche/", this.immagineMarca);
	}
}
