/*
 * Streams a URL to fileDir+fileName on a new background thread. The listener gets startLoading on
 * the caller's thread, then progress and a final success, cancel or error callback posted to the
 * main looper. Set the listener before calling execute. Cancel only raises a flag that the copy
 * loop checks before each read.
 */
package com.jalvador.maike.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

/**
 * 在后台线程下载文件，在主线程回调 DownLoadListener
 */
public class DownLoadActor {
	private final String downLoadUrl;
	private final String fileDir;
	private final String fileName;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DownLoadListener listener;
	/**
	 * Written by cancel on any thread and read by the download thread, hence volatile.
	 */
	private volatile boolean canceled;

	public DownLoadActor(String downLoadUrl, String fileDir, String fileName) {
		this.downLoadUrl = downLoadUrl;
		this.fileDir = fileDir;
		this.fileName = fileName;
	}

	public void setDownLoadListener(DownLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始下载
	 */
	public void execute() {
		listener.startLoading(downLoadUrl);
		new Thread(this::download).start();
	}

	/**
	 * 取消下载
	 */
	public void cancel() {
		canceled = true;
	}

	private void download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downLoadUrl)
					.openConnection();
			long length = conn.getContentLength();
			new File(fileDir).mkdirs();
			try (InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(fileDir + fileName)) {
				byte[] buffer = new byte[8192];
				long count = 0;
				int progress = 0;
				int len;
				while (!canceled && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					count += len;
					// Whole percent of the declared length: 50000 of 100000 bytes gives 50. An
					// unknown length (-1) stays at 0, so nothing is posted.
					int p = length > 0 ? (int) (count * 100 / length) : 0;
					// Posts once per whole-percent rise rather than once per buffer.
					if (p > progress) {
						progress = p;
						handler.post(() -> listener.downLoading(p));
					}
				}
			}
			handler.post(() -> {
				// The flag is read when this runs on the main thread. A cancel arriving after the
				// last read still reports canceled, and the partly or fully written file is left
				// in place.
				if (canceled) {
					listener.downloadCanceled();
				} else {
					listener.downLoadSuccess(fileDir, fileName);
				}
			});
		} catch (Exception e) {
			handler.post(() -> listener.downloadError(e));
		}
	}
}
