/*
 * Callback receiving the list of entities produced by a parse.
 */
package com.velveria.mydespar.parsers.xml;

import java.util.List;

public interface OnEntitiesParsed<T> {
    public void onEntitiesResult(List<T> result);
}
