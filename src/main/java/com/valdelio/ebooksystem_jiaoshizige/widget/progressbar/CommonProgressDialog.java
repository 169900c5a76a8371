/*
 * A dialog with no title and a transparent background that shows only a spinner, with an optional
 * time limit. showWithTimeout posts a dismiss task on the main looper. Any dismissal, early or
 * timed, removes that task so it cannot fire during a later show.
 */
package com.valdelio.ebooksystem_jiaoshizige.widget.progressbar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the page while it loads.
 */
public class CommonProgressDialog extends Dialog {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public CommonProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A color of 0 is fully transparent, so only the spinner is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(new ProgressBar(context));
	}

	/**
	 * Shows the spinner and hides it after the given time at the latest.
	 */
	public void showWithTimeout(int timeoutMs) {
		show();
		// Removing the pending task first makes a second call restart the timer instead of leaving
		// the earlier one running.
		handler.removeCallbacks(dismissTask);
		handler.postDelayed(dismissTask, timeoutMs);
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(dismissTask);
		// The guard lets the timed task run after a manual dismiss without error.
		if (isShowing()) {
			super.dismiss();
		}
	}
}
