/*
 * Orders Pdv entries by the natural ordering of their Provincia values; a null Provincia on the
 * first argument throws.
 */
package com.velveria.mydespar.adapters;

import com.velveria.mydespar.entity.Pdv;

import java.util.Comparator;

public class ShopsProvinciaComparator implements Comparator<Pdv> {

	@Override
	public int compare(Pdv shop1, Pdv shop2) {
		return shop1.Provincia.compareTo(shop2.Provincia);
	}

}
