// Stand-in for Play Asset Delivery's AssetPackState (the library is not served here): one pack's reported state.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
	private final String name;
	private final int status, errorCode;
	private final long done, total;

	AssetPackState(String name, int status, int errorCode, long done, long total) {
		this.name = name;
		this.status = status;
		this.errorCode = errorCode;
		this.done = done;
		this.total = total;
	}

	public String name() {
		return name;
	}

	public int status() {
		return status;
	}

	public int errorCode() {
		return errorCode;
	}

	public long bytesDownloaded() {
		return done;
	}

	public long totalBytesToDownload() {
		return total;
	}
}
