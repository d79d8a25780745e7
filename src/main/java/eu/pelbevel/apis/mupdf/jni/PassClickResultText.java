/*
 * A PassClickResult subtype that hands its changed flag to the parent and routes visitors to
 * visitText.
 */
package eu.pelbevel.apis.mupdf.jni;

class PassClickResultText extends PassClickResult {

	public PassClickResultText(boolean _changed) {
		super(_changed);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitText(this);
	}
}
