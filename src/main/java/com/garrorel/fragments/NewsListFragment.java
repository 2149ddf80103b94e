/*
 * An empty support-library Fragment subclass that adds no behaviour of its own.
 */
package com.garrorel.fragments;

import android.support.v4.app.Fragment;

public class NewsListFragment extends Fragment {
}
