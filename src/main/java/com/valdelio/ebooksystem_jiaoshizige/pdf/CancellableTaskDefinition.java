/*
 * Contract for a background task that yields a result and supports cleanup and cancellation.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

public interface CancellableTaskDefinition<Params, Result>
{
	Result doInBackground(Params... params);
	void doCleanup();
	void doCancel();
}
