/*
 * Filename filter accepting names that end in a dot plus the given extension, case-sensitively;
 * e.g. "pdf" accepts "a.pdf" but not "apdf".
 */
package com.velveria.utils;

import java.io.File;
import java.io.FilenameFilter;

public class OnlyExt implements FilenameFilter {

    String ext;

    public OnlyExt(String ext) {
        this.ext = "." + ext;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(ext);
    }
}
