/*
 * Four widget kinds: NONE, TEXT, LISTBOX and COMBOBOX.
 */
package eu.pelbevel.apis.mupdf.jni;

public enum WidgetType {
		NONE, TEXT, LISTBOX, COMBOBOX
}
