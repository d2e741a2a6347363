// Stand-in for the Gensee SDK's recording downloader (the SDK is not served by any registry). It really
// downloads: recording vodId is read through java.net.URL from the address in the system property
// gensee.vod.source (file: or http:), into the download folder, one at a time. The task list is kept in
// a small file there, so that a later instance finds what was left. Callbacks come on the main thread.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {
	public static final String SOURCE_PROPERTY = "gensee.vod.source";
	private static final String LIST_FILE = "vod-downloads.list";

	public interface OnDownloadListener {
		void onDLPrepare(String vodId);

		void onDLStart(String vodId);

		void onDLPosition(String vodId, int pos);

		void onDLFinish(String vodId, String localPath);

		void onDLStop(String vodId);

		void onDLError(String vodId, int errorCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final List<VodDownLoadEntity> tasks = new ArrayList<VodDownLoadEntity>();
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private final OnDownloadListener listener;
	private final File dir;
	private boolean autoNext;
	private boolean released;
	private VodDownLoadEntity current;

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, LIST_FILE)))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\t");
				VodDownLoadEntity task = new VodDownLoadEntity(f[0]);
				task.nStatus = Integer.parseInt(f[1]);
				task.nPercent = Integer.parseInt(f[2]);
				task.nLength = Long.parseLong(f[3]);
				tasks.add(task);
			}
		} catch (FileNotFoundException e) {
			// no list yet
		} catch (IOException e) {
			Log.w("VodDownLoader", "task list unreadable", e);
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(tasks);
	}

	/** 0 queued; 5 empty id; 1 already waiting or downloading; 6 no source address; 3 no download folder. */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty())
			return 5;
		VodDownLoadEntity task = find(vodId);
		if (task != null && (task == current || queue.contains(task)))
			return 1;
		String source = System.getProperty(SOURCE_PROPERTY);
		if (source == null || source.isEmpty())
			return 6;
		if (!dir.isDirectory() && !dir.mkdirs())
			return 3;
		if (task == null) {
			task = new VodDownLoadEntity(vodId);
			tasks.add(task);
		}
		task.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(task);
		save();
		next();
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity task = find(vodId);
		if (task == null || (task != current && !queue.remove(task)))
			return;
		if (task == current)
			current = null;
		task.nStatus = VodDownLoadStatus.STOP.getStatus();
		save();
		post(() -> listener.onDLStop(vodId));
		if (autoNext)
			next();
	}

	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			VodDownLoadEntity task = find(vodId);
			if (task == null)
				continue;
			if (task == current)
				current = null;
			queue.remove(task);
			tasks.remove(task);
			new File(dir, vodId).delete();
		}
		save();
		if (autoNext)
			next();
	}

	/** Stops the transfer with no further callback; each status stays as it stands. */
	public synchronized void release() {
		released = true;
		current = null;
		queue.clear();
		worker.shutdownNow();
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity task : tasks)
			if (task.downLoadId.equals(vodId))
				return task;
		return null;
	}

	private synchronized void next() {
		if (released || current != null || queue.isEmpty())
			return;
		VodDownLoadEntity task = current = queue.poll();
		task.nStatus = VodDownLoadStatus.BEGIN.getStatus();
		save();
		post(() -> listener.onDLPrepare(task.downLoadId));
		worker.execute(() -> transfer(task));
	}

	private void transfer(VodDownLoadEntity task) {
		String vodId = task.downLoadId;
		File file = new File(dir, vodId);
		try {
			String source = System.getProperty(SOURCE_PROPERTY);
			URLConnection connection = new URL(new URL(source.endsWith("/") ? source : source + "/"), vodId)
					.openConnection();
			long length = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream()) {
				task.nLength = length;
				if (!update(task, VodDownLoadStatus.START, 0, () -> listener.onDLStart(vodId)))
					return;
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					long done = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						synchronized (this) { // nothing is written once the task is stopped or released
							if (task != current)
								return;
							out.write(buffer, 0, n);
						}
						done += n;
						int percent = length > 0 ? (int) (done * 100 / length) : 0;
						if (percent != task.nPercent
								&& !update(task, VodDownLoadStatus.START, percent, () -> listener.onDLPosition(vodId, percent)))
							return;
					}
				}
			}
			update(task, VodDownLoadStatus.FINISH, 100, () -> listener.onDLFinish(vodId, file.getPath()));
		} catch (IOException e) {
			int code = e instanceof FileNotFoundException ? 4 : 0;
			update(task, VodDownLoadStatus.FAILED, task.nPercent, () -> listener.onDLError(vodId, code));
		}
	}

	/** Records a step of the running task and reports it; false once the task is no longer running. */
	private synchronized boolean update(VodDownLoadEntity task, VodDownLoadStatus status, int percent, Runnable callback) {
		if (task != current)
			return false;
		task.nStatus = status.getStatus();
		task.nPercent = percent;
		save();
		post(callback);
		if (status == VodDownLoadStatus.FINISH || status == VodDownLoadStatus.FAILED) {
			current = null;
			if (autoNext)
				handler.post(this::next);
		}
		return true;
	}

	private void post(Runnable callback) {
		handler.post(() -> {
			if (!released)
				callback.run();
		});
	}

	private void save() {
		try (Writer out = new FileWriter(new File(dir, LIST_FILE))) {
			for (VodDownLoadEntity task : tasks)
				out.write(task.downLoadId + "\t" + task.nStatus + "\t" + task.nPercent + "\t" + task.nLength + "\n");
		} catch (IOException e) {
			Log.w("VodDownLoader", "task list not saved", e);
		}
	}
}
