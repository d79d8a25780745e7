/*
 * Abstract base type for support-library fragments; it declares no members.
 */
package com.velveria.mydespar.fragments;

import android.support.v4.app.Fragment;

abstract class FragmentBase extends Fragment {
}
