/*
 * Lists shops (Pdv) from a serialized list passed in the arguments, in one of two modes read from
 * the MODE argument. In nearby mode, a flat ArrayAdapter list shows each shop's distance. In
 * categorized mode, the list is sorted by province and shows a header row before each province
 * group. Both adapters read the shared pdvArray, cache row views in a ViewHolder stored as the
 * row's tag, and open a tapped shop through openPdvDetail. That method hands the Pdv to a
 * FragmentPdvDetail via ActivityMain.navigateTo. The adapters are built only after pdvArray is set
 * in onActivityCreated.
 */
package com.velveria.mydespar.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.mydespar.R;
import com.velveria.mydespar.activities.ActivityMain;
import com.velveria.mydespar.adapters.ShopsProvinciaComparator;
import com.velveria.mydespar.classes.AppDbHelper;
import com.velveria.mydespar.entity.Pdv;
import com.velveria.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentListPdv extends ListFragment {
	
	public static final String PDV_ARRAY = "PDV_ARRAY";
	public static final String MODE = "MODE";
	public static final String MODE_NEARBY = "MODE_NEARBY";
	public static final String MODE_CATEGORIZED = "MODE_CATEGORIZED";
	/**
	 * Static value, recomputed in onActivityCreated and applied by the adapters to the list's own
	 * layout margins.
	 */
	private static int LAYOUT_MARGIN = 0;
	
	private Mode mode;
	
	private ArrayList<Pdv> pdvArray;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LAYOUT_MARGIN = Utils.UnitToDip(0,getActivity());
		
		
		ListView lv = getListView();
		ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.divider_pdv_list));
		lv.setDivider(color);
		lv.setDividerHeight(2);
		
		// When PDV_ARRAY is present, MODE must be present too, because mode.equals is called on it
		// below. A mode other than the two constants leaves the list without an adapter.
		String mode = getArguments() != null ? getArguments().getString(MODE) : null;
		
		if (getArguments() != null)
		if (getArguments().containsKey(PDV_ARRAY)) {			
			pdvArray = (ArrayList<Pdv>)getArguments().getSerializable(PDV_ARRAY);
			// A key stored with a null value gives an empty list.
			if (pdvArray == null)
				pdvArray = new ArrayList<Pdv>();
		
			if (mode.equals(MODE_CATEGORIZED)) {
				// the headers need the shops in province order, which a list just written from JSON is not in
				pdvArray = new ArrayList<Pdv>(pdvArray);
				Collections.sort(pdvArray, new ShopsProvinciaComparator());
				setListAdapter(new PdvCategorizedAdapter());
			}
			else if (mode.equals(MODE_NEARBY))
				setListAdapter(new PdvAdapter());
		}
	
	}
	
	public enum Mode {Nearby, Categorized}
	
	/**
	 * Caches a row's subviews. position is rewritten on every bind, so a recycled row always
	 * carries the position it currently shows.
	 */
	static class ViewHolder {
		public Integer position;
		
		public TextView name = null;
		public TextView cityProv = null;
		public TextView address = null;
		public TextView distance = null;
		public View container = null;
		public View ico = null;
		
		public ViewHolder(View row)
		{
			container = row.findViewById(R.id.row_pdvs_container);
			name = (TextView) row.findViewById(R.id.row_pdvs_pdv_name);
			cityProv = (TextView) row.findViewById(R.id.row_pdvs_pdv_city_prov);
			address = (TextView) row.findViewById(R.id.row_pdvs_pdv_address);
			distance = (TextView) row.findViewById(R.id.row_pdvs_pdv_distance);
			ico = row.findViewById(R.id.row_pdvs_pdv_icon);
		}
	}
	
	/**
	 * Backed directly by pdvArray. super.getView inflates row_pdvs_list and fills the name view
	 * from the item; the texts are then replaced below.
	 */
	class PdvAdapter extends ArrayAdapter<Pdv> {
		
		private Boolean marginSet = false;
		
		PdvAdapter() {
		      super(getActivity(), R.layout.row_pdvs_list, R.id.row_pdvs_pdv_name, pdvArray);		      
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			
			// Margins are applied once per adapter, on the first row bound. The cast requires the
			// list's parent to use MarginLayoutParams.
			if (!marginSet) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
				mlp.setMargins(LAYOUT_MARGIN, LAYOUT_MARGIN, LAYOUT_MARGIN, LAYOUT_MARGIN);
				marginSet = true;
			}
			
			ViewHolder holder = (ViewHolder) row.getTag();
			if (holder==null)
			{
				holder = new ViewHolder(row);
				row.setTag(holder);
			}
			
			holder.position = position;
			holder.container.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Integer position = ((ViewHolder)v.getTag()).position;
					Log.d(getClass().getSimpleName(), "ON CLICK LISTENER: " + position);
					
					openPdvDetail(pdvArray.get(position));
					
				}
			});
			
			
			Pdv pdv = pdvArray.get(position);
			holder.name.setText(pdv.Citta);
			holder.cityProv.setText(pdv.Provincia);
			holder.address.setText(pdv.Indirizzo);
			holder.distance.setText(pdv.getTempDistance());
			
			Log.d("INSEGNA", pdv.Insegna);
			
			// The icon appears only for shops whose Insegna equals this exact text; Insegna must
			// not be null.
			if (pdv.Insegna.equals("MAXISTORE MYDESPAR"))
				holder.ico.setVisibility(View.VISIBLE);
			else
				holder.ico.setVisibility(View.GONE);
			
			return(row);
		}
	}
	
	
	/**
	 * Mixes province header rows with shop rows. The list of positions is built lazily and then
	 * kept for the adapter's lifetime, so later changes to pdvArray are not reflected.
	 */
	class PdvCategorizedAdapter extends BaseAdapter {
		
		private Boolean marginSet = false;
		// province names (headers) interleaved with indexes into pdvArray
		private ArrayList<Object> map;
		
		@Override
		public int getCount()
		{
			// The count matches the map's size only when AppDbHelper.GetProvinceCount() equals the
			// number of province groups in pdvArray. Otherwise positions past the map's end fail
			// in getItem.
			return pdvArray.size() + AppDbHelper.GetProvinceCount();
			
		}

		@Override
		public Object getItem(int position)
		{
			// Built on the first call. For sorted provinces BO, BO, MO the map becomes ["BO", 0,
			// 1, "MO", 2]. prevProvince starts empty, so the first shop opens a header unless its
			// Provincia is empty.
			if (map==null)
			{
				map = new ArrayList<Object>(getCount());
				
				String prevProvince = "";
				for (int i = 0; i < pdvArray.size(); i++)
				{
					String currProvince = pdvArray.get(i).Provincia;
					if (!currProvince.equals(prevProvince)) {
						map.add(currProvince);
					}
					map.add(i);
					prevProvince = currProvince;
				}				
			}
			
			return map.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
      	public int getViewTypeCount() {
      		return 2;
      	}

      	@Override
      	public int getItemViewType(int position) {
      		// Type 0 is a shop and type 1 is a header. With two view types declared, the ListView
      		// recycles rows only within the same type, so each convertView already has the
      		// matching layout.
      		return (getItem(position) instanceof Integer ? 0 : 1);
      	}
		
		private View getHeaderView(int position, View convertView,
				ViewGroup parent)
		{
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater =
						(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_pdvs_header, parent, false);
			}

			String provinceName = (String)getItem(position);
			TextView title = (TextView)row.findViewById(R.id.row_pdvs_header_title);
			title.setText(provinceName);

			return row;
		}

		@Override
		public View getView(int position, final View convertView, ViewGroup parent)
		{	
			View row;
			// Header rows skip the margin setup and the ViewHolder.
			if (getItemViewType(position) == 1)			
			{
				row = getHeaderView(position, convertView, parent);
			}
			else
			{
				if (!marginSet) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
					mlp.setMargins(LAYOUT_MARGIN, LAYOUT_MARGIN, LAYOUT_MARGIN, LAYOUT_MARGIN);
					marginSet = true;
				}
				
				row = convertView;
				if (row == null) {
					LayoutInflater inflater =
							(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.row_pdvs_list, parent, false);
				}
				
				ViewHolder holder = (ViewHolder) row.getTag();
				if (holder==null)
				{
					holder = new ViewHolder(row);
					row.setTag(holder);
				}
				
				// This is the list position, headers included. getItem turns it into the pdvArray
				// index; in the example above, position 4 gives index 2.
				holder.position = position;
				holder.container.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						
						Integer position = ((ViewHolder)v.getTag()).position;
						Log.d(getClass().getSimpleName(), "ON CLICK LISTENER: " + position);
						
						openPdvDetail(pdvArray.get((Integer) getItem(position)));
					}
				});
				

				Pdv pdv = pdvArray.get((Integer) getItem(position));
				holder.name.setText(pdv.Citta);
				holder.cityProv.setText(pdv.Provincia);
				holder.address.setText(pdv.Indirizzo);
				// Categorized mode shows no distance.
				holder.distance.setVisibility(View.GONE);

				if (pdv.Insegna.equals("MAXISTORE MYDESPAR"))
					holder.ico.setVisibility(View.VISIBLE);
				else
					holder.ico.setVisibility(View.GONE);
			}
			
			return(row);		
		}
	}

	/**
	 * Passes the shop serialized under PDV_EXTRA and asks the host, which must be ActivityMain, to
	 * show the detail fragment under the tag "PdvDetail".
	 */
	private void openPdvDetail (Pdv pdv) {
		Bundle data = new Bundle();
		data.putSerializable(FragmentPdvDetail.PDV_EXTRA, pdv);
		Fragment fragment = new FragmentPdvDetail();
		fragment.setArguments(data);
		((ActivityMain)getActivity()).navigateTo(fragment,"PdvDetail",false);
	}
}
