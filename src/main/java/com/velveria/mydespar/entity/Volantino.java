/*
 * Holds a flyer's metadata: thumbnails at several sizes, shop ID, file name, remote address, local
 * path and page list. Page images and the PDF are found by listing a folder named after the file
 * name without its extension, under Constants.SDCARD_PATH, filtered by extension through OnlyExt.
 */
package com.velveria.mydespar.entity;

import com.velveria.mydespar.utils.Constants;
import com.velveria.utils.OnlyExt;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Volantino implements Serializable{
	private static final long serialVersionUID = -439754658933176266L;
		
	private String thumb600;
	private String thumb480;
	private String thumb320;
	private String thumb240;
	private String thumb800;
	private String thumb160x210;
	private String thumb30x40;
	
	private int shopId;
	
	private String filename;
	private String url;
	private String localVolantinoPath;
	/**
	 * Starts as an empty list, but setPagine can replace it with any list, including null.
	 */
	private ArrayList<PaginaVolantino> pagine = new ArrayList<PaginaVolantino>();
	
	public String getFilename(){
		return this.filename;
	}
	
	/**
	 * Returns the text before the first dot, so "flyer.v2.pdf" gives "flyer". "." splits into no
	 * parts and gives null. filename must be set first.
	 */
	public String getFilenameWithoutExtension(){
		String[] s = filename.split("\\.");
		if(s.length > 0){
			return s[0];
		}
		return null;
	}
	
	/**
	 * Returns null when the folder is missing or cannot be listed. index must be within 0 to
	 * pages.length-1, or the array access throws.
	 */
	public File getLocalVolantinoImageAtIndex(int index){
		// For filename "week12.pdf" this is the folder week12 under SDCARD_PATH.
		final String PATH = Constants.SDCARD_PATH + File.separator +this.getFilenameWithoutExtension();
		OnlyExt filter = new OnlyExt("png");
		
		File dir = new File(PATH);
		File[] pages = dir.listFiles(filter);
		if (pages == null)
			return null;
		// the listing comes in no set order: sorted by name, index n is the n-th page image
		Arrays.sort(pages);
		return pages[index];
	}
	
	/**
	 * Unlike getLocalVolantinoImageAtIndex, the files come back unsorted, and the result is null
	 * when the folder is absent.
	 */
	public File[] getLocalVolantinoImages(){
		final String PATH = Constants.SDCARD_PATH + File.separator +this.getFilenameWithoutExtension();
		OnlyExt filter = new OnlyExt("png");
		
		File dir = new File(PATH);
		return dir.listFiles(filter);
	}
	
	public File[] getLocalVolantinoPDF(){
		final String PATH = Constants.SDCARD_PATH + File.separator +this.getFilenameWithoutExtension();
		OnlyExt filter = new OnlyExt("pdf");
		
		File dir = new File(PATH);
		return dir.listFiles(filter);
	}
	
	public String getLocalVolantinoPath(){
		return this.localVolantinoPath;
	}

	/**
	 * Returns the live list, so changes made by callers change this flyer's pages.
	 */
	public ArrayList<PaginaVolantino> getPagine() {
		return pagine;
	}
	
	public int getShopId(){
		return this.shopId;
	}

	public String getThumb160x210() {
		return thumb160x210;
	}

	public String getThumb240() {
		return thumb240;
	}

	public String getThumb30x40() {
		return thumb30x40;
	}

	public String getThumb320() {
		return thumb320;
	}

	public String getThumb480() {
		return thumb480;
	}

	public String getThumb600() {
		return thumb600;
	}

	public String getThumb800() {
		return thumb800;
	}

	public String getUrl() {
		return url;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setLocalVolantinoPath(String localVolantinoPath) {
		this.localVolantinoPath = localVolantinoPath;
	}
	
	public void setPagine(ArrayList<PaginaVolantino> pagine) {
		this.pagine = pagine;
	}
	
	public void setShopId(int shopId){
		this.shopId = shopId;
	}

	public void setThumb160x210(String thumb160x210) {
		this.thumb160x210 = thumb160x210;
	}

	public void setThumb240(String thumb240) {
		this.thumb240 = thumb240;
	}

	public void setThumb30x40(String thumb30x40) {
		this.thumb30x40 = thumb30x40;
	}

	public void setThumb320(String thumb320) {
		this.thumb320 = thumb320;
	}

	public void setThumb480(String thumb480) {
		this.thumb480 = thumb480;
	}

	public void setThumb600(String thumb600) {
		this.thumb600 = thumb600;
	}

	public void setThumb800(String thumb800) {
		this.thumb800 = thumb800;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
