/*
 * A PassClickResult subtype that hands its changed flag to the parent and routes visitors to
 * visitChoice.
 */
package eu.pelbevel.apis.mupdf.jni;

class PassClickResultChoice extends PassClickResult {

	public PassClickResultChoice(boolean _changed) {
		super(_changed);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitChoice(this);
	}
}
