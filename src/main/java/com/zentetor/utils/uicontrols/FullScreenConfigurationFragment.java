package com.zentetor.utils.uicontrols;

import android.support.v4.app.Fragment;

/**
 * All the fragments that can be displayed on full screen mode and need also to show a description in the fragment title must extend this class.
 * This class will usually be extended, as the method that will be used to get the fragment title will be called by the method that shows the fragment.
 */
public abstract class FullScreenConfigurationFragment extends Fragment {

	/**
	 * This method should return the fragment's title to show.
	 * @return a string with the fragment's title to show.
	 */
	public abstract String getFragmentTitle();
}
