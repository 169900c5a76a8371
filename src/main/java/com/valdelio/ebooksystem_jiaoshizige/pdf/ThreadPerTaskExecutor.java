/*
 * Runs every submitted task on a new, unpooled thread, with no limit on how many run at once.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor
{
	public void execute(Runnable r)
	{
		new Thread(r).start();
	}
}
