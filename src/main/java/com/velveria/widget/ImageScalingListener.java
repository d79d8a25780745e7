/*
 * Callback interface through which an implementer receives a single float scale value.
 */
package com.velveria.widget;

public interface ImageScalingListener
{
	public void onScale(float scale);
}
