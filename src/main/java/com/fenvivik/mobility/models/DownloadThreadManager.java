/*
 * Keeps at most one DownloadContentTask per registration ID and decides, when a download is
 * requested, whether to start the new task or keep the existing one. A new task is stored and
 * executed when no task is mapped, when the mapped one is pending or when it is done. A running
 * task is left alone and the new one is dropped. Cancelling removes a running task from the map,
 * and finished removes an entry by ID. The class is bound as a singleton, so all injected users
 * share this map.
 */
package com.fenvivik.mobility.models;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.google.inject.Singleton;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.tasks.DownloadContentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class DownloadThreadManager {

	/**
	 * Keyed by registrationId, with one task per ID.
	 */
	protected Map<Long, DownloadContentTask> holder = new HashMap<Long, DownloadContentTask>();

	public void startDownload(Registration registration,
			DownloadContentTask downloadContentTask) {
		Long id = registration.registrationId;

		Logx.d(getClass().toString(),
				"NWP - About to download id " + registration.registrationId);

		// Null when nothing is mapped for this ID, which is why exists() is checked first.
		DownloadContentTask contentTask = getDownload(id);
		if (!exists(contentTask)) {
			Logx.d(getClass().toString(),
					"NWP - Does not exist - Starting it now");

			holder.put(id, downloadContentTask);
			runTask(downloadContentTask, registration);
		} else if (isPending(contentTask)) {
			Logx.d(getClass().toString(),
					"NWP - Exists and pending - Starting it now");
			holder.put(id, downloadContentTask);
			runTask(downloadContentTask, registration);
		} else if (isRunning(contentTask)) {
			Logx.d(getClass().toString(),
					"NWP - Exists but already running - Ignoring it now");
		} else if (isDone(contentTask)) {
			Logx.d(getClass().toString(),
					"NWP - Exists but already finished - Replacing and starting a new one now");
			holder.put(id, downloadContentTask);
			runTask(downloadContentTask, registration);
		}
	}

	@SuppressLint("NewApi")
	private void runTask(DownloadContentTask downloadContentTask,
			Registration registration) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// lets several downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadContentTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, registration);
		} else {
			downloadContentTask.execute(registration);
		}
	}

	public void cancelDownload(Registration registration) {
		cancelDownload(registration.registrationId);
	}

	private boolean exists(DownloadContentTask alreadyStarted) {
		return alreadyStarted != null;
	}

	public boolean running(long registrationId) {
		return isRunning(getDownload(registrationId));
	}

	private boolean isPending(DownloadContentTask alreadyStarted) {
		return (exists(alreadyStarted) && alreadyStarted.isPending());
	}

	private boolean isRunning(DownloadContentTask alreadyStarted) {
		return (exists(alreadyStarted) && alreadyStarted.isRunning());
	}

	private boolean isDone(DownloadContentTask alreadyStarted) {
		return (exists(alreadyStarted) && alreadyStarted.isDone());
	}

	public DownloadContentTask getDownload(Long registrationId) {
		return holder.get(registrationId);
	}

	public void finished(Registration registration) {
		finished(registration.registrationId);
	}

	public void cancelAllDownloads() {
		// Keys are copied first because cancelDownload removes entries from holder, which would
		// break iteration over keySet itself.
		ArrayList<Long> regIds = new ArrayList<Long>();
		for (Long registrationId : holder.keySet()) {
			regIds.add(registrationId);
		}
		for (Long regId : regIds) {
			cancelDownload(regId);
		}
	}

	private void cancelDownload(Long registrationId) {
		Logx.d(getClass().toString(), "Canceling download for regId "
				+ registrationId);

		DownloadContentTask contentTask = getDownload(registrationId);
		// Only running tasks are cancelled; pending or done entries stay in the map.
		if (isRunning(contentTask)) {
			contentTask.cancel(true);
			// Besides interrupting the task with cancel(true), the notifier's cancelled flag is
			// set too.
			contentTask.getNotifier().setCancelled();
			finished(registrationId);
		}
	}

	private void finished(Long registrationId) {
		holder.remove(registrationId);
	}

}
