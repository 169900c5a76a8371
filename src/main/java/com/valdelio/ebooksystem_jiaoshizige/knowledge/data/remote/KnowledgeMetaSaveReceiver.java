/*
 * Runs the catalogue fetch and save on a new thread when its broadcast arrives, keeping the
 * broadcast open with goAsync until that work ends.
 */
package com.valdelio.ebooksystem_jiaoshizige.knowledge.data.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local.KnowledgeManager;

/**
 * The housekeeping alarm: fetches the book catalogue and saves it.
 */
public class KnowledgeMetaSaveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					KnowledgeManager.getInstance(context).saveCatalogue(context);
				} finally {
					// In finally so the pending broadcast is finished even when saving throws.
					result.finish();
				}
			}
		}).start();
	}
}
