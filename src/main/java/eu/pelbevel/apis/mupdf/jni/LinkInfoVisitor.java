/*
 * Visitor base that declares one handler for each link kind: internal, external and remote.
 */
package eu.pelbevel.apis.mupdf.jni;

public abstract class LinkInfoVisitor {

	public abstract void visitInternal (LinkInfoInternal li);

	public abstract void visitExternal(LinkInfoExternal li);

	public abstract void visitRemote(LinkInfoRemote li);
}
