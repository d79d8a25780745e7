/*
 * Visitor base that declares handlers for text and choice click results.
 */
package eu.pelbevel.apis.mupdf.jni;

abstract class PassClickResultVisitor {
	public abstract void visitText(PassClickResultText result);
	public abstract void visitChoice(PassClickResultChoice result);
}
