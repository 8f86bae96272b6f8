// Stand-in for Play Asset Delivery's AssetPackManager: the Play Store that delivers packs is absent here.
// The store's packs are the subfolders of the folder named by the system property "assetpacks.dir".
// fetch copies a held pack into <files dir>/assetpacks/<name> in a few steps on the main looper, telling the
// listeners PENDING, DOWNLOADING (bytes so far) and COMPLETED; cancel stops it (CANCELED); a pack the store does
// not hold fails the fetch task with PACK_UNAVAILABLE. No pack ever waits for Wi-Fi.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
	private static final long STEP_MS = 300;
	private final File root, parts;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Fetch> fetching = new ConcurrentHashMap<>();
	private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();

	AssetPackManager(Context context) {
		root = new File(context.getFilesDir(), "assetpacks");
		parts = new File(context.getFilesDir(), "assetpacks.part");
	}

	public void registerListener(AssetPackStateUpdateListener listener) {
		listeners.add(listener);
	}

	public AssetPackLocation getPackLocation(String name) {
		File dir = new File(root, name);
		return !badName(name) && dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
	}

	// An empty name, or one that names no single folder, is no pack.
	private static boolean badName(String name) {
		return name.isEmpty() || name.startsWith(".") || name.contains("/");
	}

	public Task<AssetPackStates> fetch(List<String> names) {
		String store = System.getProperty("assetpacks.dir");
		for (String name : names) {
			if (store == null || badName(name) || !new File(store, name).isDirectory())
				return Tasks.forException(new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE));
		}
		Map<String, AssetPackState> result = new HashMap<>();
		for (String name : names) {
			if (getPackLocation(name) != null) {
				report(name, AssetPackStatus.COMPLETED, 0, 0);
			} else if (!fetching.containsKey(name)) {
				Fetch job = new Fetch(name, new File(store, name));
				fetching.put(name, job);
				report(name, AssetPackStatus.PENDING, 0, job.total);
				main.post(job);
			}
			result.put(name, states.get(name));
		}
		return Tasks.forResult(new AssetPackStates(result));
	}

	public AssetPackStates cancel(List<String> names) {
		Map<String, AssetPackState> result = new HashMap<>();
		for (String name : names) {
			Fetch job = fetching.get(name);
			if (job != null) job.cancelled = true;
			if (states.containsKey(name)) result.put(name, states.get(name));
		}
		return new AssetPackStates(result);
	}

	public Task<Void> removePack(String name) {
		if (!badName(name)) delete(new File(root, name));
		return Tasks.forResult(null);
	}

	public Task<Integer> showCellularDataConfirmation(Activity activity) {
		return Tasks.forException(new AssetPackException(AssetPackErrorCode.NETWORK_UNRESTRICTED));
	}

	private void report(String name, int status, int error, long total) {
		Fetch job = fetching.get(name);
		final AssetPackState state = new AssetPackState(name, status, error,
				status == AssetPackStatus.COMPLETED ? total : job == null ? 0 : job.done, total);
		states.put(name, state);
		main.post(() -> {
			for (AssetPackStateUpdateListener l : listeners) l.onStateUpdate(state);
		});
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	// One step per STEP_MS: each copies about a quarter of the pack into a part folder; the last installs it.
	private class Fetch implements Runnable {
		final String name;
		final File src, part;
		final ArrayDeque<String> files = new ArrayDeque<>();
		long done, total;
		boolean started;
		volatile boolean cancelled;

		Fetch(String name, File src) {
			this.name = name;
			this.src = src;
			part = new File(parts, name);
			list(src, "");
		}

		private void list(File dir, String rel) {
			File[] children = dir.listFiles();
			if (children == null) return;
			for (File f : children) {
				if (f.isDirectory()) {
					list(f, rel + f.getName() + "/");
				} else {
					files.add(rel + f.getName());
					total += f.length();
				}
			}
		}

		@Override
		public void run() {
			try {
				if (cancelled) throw new IOException("cancelled");
				if (!started) {
					delete(part);
					part.mkdirs();
					started = true;
				} else if (files.isEmpty()) {
					File dest = new File(root, name);
					delete(dest);
					root.mkdirs();
					if (!part.renameTo(dest)) throw new IOException("cannot install " + dest);
					fetching.remove(name);
					report(name, AssetPackStatus.COMPLETED, 0, total);
					return;
				}
				long end = done + Math.max(1, total / 4);
				while (!files.isEmpty() && done < end) {
					String rel = files.poll();
					File to = new File(part, rel);
					to.getParentFile().mkdirs();
					Files.copy(new File(src, rel).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
					done += to.length();
				}
				report(name, AssetPackStatus.DOWNLOADING, 0, total);
				main.postDelayed(this, STEP_MS);
			} catch (IOException e) {
				delete(part);
				report(name, cancelled ? AssetPackStatus.CANCELED : AssetPackStatus.FAILED,
						cancelled ? 0 : AssetPackErrorCode.INTERNAL_ERROR, total);
				fetching.remove(name);
			}
		}
	}
}
