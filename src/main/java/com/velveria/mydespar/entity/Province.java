/*
 * Wraps a list of Provincia entries, each a name and an element count; get throws on an
 * out-of-range position.
 */
package com.velveria.mydespar.entity;

import java.util.ArrayList;

public class Province {
	
	private ArrayList<Provincia> list = new ArrayList<Provincia>();
	
	public void clear(){
		list.clear();
	}
	
	public void add(Provincia provincia){
		list.add(provincia);
	}
	
	public Provincia get(int position){
		return list.get(position);
	}

	public class Provincia{
		public String Nome;
		public int NElementi;
	}
}
