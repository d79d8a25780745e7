/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package eu.pelbevel.apis.mupdf.jni;

public class LinkInfoExternal {
}
