package com.zentetor.utils;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zentetor.mobile.R;

/**
 * Implements a custom onBackPressed that closes the application when back is
 * pressed twice in a 3 seconds interval
 */
public class ConfirmExitFragmentActivity extends FragmentActivity {

	private long backTime = 0;

	private Toast toast = null;

	@Override
	public void onBackPressed() {

		// The first press, or one more than 3000 ms after the previous warning, only shows the
		// warning and starts a new window.
		if (backTime < System.currentTimeMillis() - 3000) {

			toast = Toast.makeText(this, getString(R.string.press_back_again_to_exit_text), Toast.LENGTH_SHORT);
			Utils.showToastFor(toast, 3000);
			backTime = System.currentTimeMillis();
		}
		else {
			// Cancels the still-visible warning before the default back handling finishes the
			// activity.
			if (toast != null) {
				toast.cancel();
			}
			super.onBackPressed();
		}
	}
}
