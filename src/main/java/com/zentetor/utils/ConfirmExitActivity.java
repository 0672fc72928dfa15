package com.zentetor.utils;

import android.app.Activity;
import android.widget.Toast;

import com.zentetor.mobile.R;

/**
 * Implements a custom onBackPressed that closes the application when back is
 * pressed twice in a 3 seconds interval
 */
public class ConfirmExitActivity extends Activity {

	private long backTime = 0;

	private Toast toast = null;

	@Override
	public void onBackPressed() {

		// True on the first press, since backTime starts at 0, and whenever more than 3000 ms have
		// passed since the last warning.
		if (backTime < System.currentTimeMillis() - 3000) {

			toast = Toast.makeText(this, getString(R.string.press_back_again_to_exit_text), Toast.LENGTH_SHORT);
			Utils.showToastFor(toast, 3000);
			backTime = System.currentTimeMillis();
		}
		else {
			// Dismisses the warning so it does not stay on screen after the activity closes.
			if (toast != null) {
				toast.cancel();
			}
			super.onBackPressed();
		}
	}
}
