/*
 * Holds a final changed flag; its acceptVisitor method has an empty body.
 */
package eu.pelbevel.apis.mupdf.jni;

class PassClickResult {
	public final boolean changed;

	public PassClickResult(boolean _changed) {
		changed = _changed;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
	}
}
