/*
 * Caches the five views of a store list row, looking each one up by ID once from the row given to
 * the constructor.
 */
package com.velveria.mydespar.entity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveria.mydespar.R;

public class ViewHolder {
	// CACHE - conterrà i riferimenti a tutti gli elementi necessari
	
	public TextView name = null;
	public TextView cityProv = null;
	public TextView address = null;
	public TextView distance = null;
	public LinearLayout container = null;
	/**
	 * findViewById returns null when the row lacks an ID, and each cast assumes the layout uses
	 * these exact widget types.
	 */
	public ViewHolder(View row)
	{
		this.container = (LinearLayout)row.findViewById(R.id.row_pdvs_container);
		this.name = (TextView)row.findViewById(R.id.row_pdvs_pdv_name);
		this.cityProv = (TextView)row.findViewById(R.id.row_pdvs_pdv_city_prov);
		this.address = (TextView)row.findViewById(R.id.row_pdvs_pdv_address);
		this.distance = (TextView)row.findViewById(R.id.row_pdvs_pdv_distance);
	}
}
