/*
 * Runs every submitted task on its own newly started thread.
 */
package com.velveria.mydespar.activities;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {

	@Override
	public void execute(Runnable r) {
		new Thread(r).start();
	}
}
