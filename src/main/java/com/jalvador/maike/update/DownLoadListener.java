/*
 * Callbacks from DownLoadActor. startLoading runs on whichever thread calls execute.
 */
package com.jalvador.maike.update;

/**
 * 下载回调，均在主线程调用
 */
public interface DownLoadListener {

	void startLoading(String downLoadUrl);

	void downLoading(int progress);

	void downLoadSuccess(String fileDir, String fileName);

	void downloadError(Exception e);

	void downloadCanceled();
}
