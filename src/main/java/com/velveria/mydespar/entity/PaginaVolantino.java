/*
 * Holds one flyer page: its number plus thumbnail and full-image strings for smartphone and
 * tablet, read and written through plain getters and setters. It is Serializable, so pages can
 * travel inside a serialized Volantino page list.
 */
package com.velveria.mydespar.entity;

import java.io.Serializable;

public class PaginaVolantino implements Serializable{
	private static final long serialVersionUID = -6403286355623089236L;
	private String numero;
	private String thumb_smartphone;
	private String thumb_tablet;
	private String image_smartphone;
	private String image_tablet;
	
	/**
	 * Leaves every field null until a setter fills it.
	 */
	public PaginaVolantino(){}
	
	/**
	 * The arguments go in the order number, smartphone thumb, tablet thumb, smartphone image,
	 * tablet image. All five are String, so swapping two still compiles.
	 */
	public PaginaVolantino(String numero, String thumb_smartphone, String thumb_tablet, String image_smartphone, String image_tablet) {
		this.numero = numero;
		this.thumb_smartphone = thumb_smartphone;
		this.thumb_tablet = thumb_tablet;
		this.image_smartphone = image_smartphone;
		this.image_tablet = image_tablet;
	}

	public String getImage_smartphone() {
		return image_smartphone;
	}

	public String getImage_tablet() {
		return image_tablet;
	}

	public String getNumero() {
		return numero;
	}

	public String getThumb_smartphone() {
		return thumb_smartphone;
	}

	public String getThumb_tablet() {
		return thumb_tablet;
	}

	public void setImage_smartphone(String image_smartphone) {
		this.image_smartphone = image_smartphone;
	}

	public void setImage_tablet(String image_tablet) {
		this.image_tablet = image_tablet;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public void setThumb_smartphone(String thumb_smartphone) {
		this.thumb_smartphone = thumb_smartphone;
	}

	public void setThumb_tablet(String thumb_tablet) {
		this.thumb_tablet = thumb_tablet;
	}
	
}
