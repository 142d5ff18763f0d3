/*
 * Checks whether a server-supplied version code is newer than the installed one, asks the user to
 * confirm, then downloads the APK while showing progress in a custom notification and finally
 * opens the package installer. The single shared instance holds the running DownLoadActor, the
 * NotificationManager and one broadcast receiver. Control runs from checkVersion through the
 * confirm dialog to downloadApkDialogShow, which posts the notification, and then
 * downloadApkDialogThreadStart, whose listener updates or cancels that notification. Clearing the
 * notification broadcasts NOTIFICATION_CANCEL_ACTION, which the receiver turns into a cancel;
 * removeBroadCast then unregisters it and clears downloadActor so another download can start.
 */
package com.jalvador.maike.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalvador.maike.R;
import com.jalvador.maike.Tools.VersionTool;

public class UpdateApp {
	private static UpdateApp instance;
	/**
	 * Notification id passed to every notify and cancel, so each progress update replaces the same
	 * entry.
	 */
	private static final int FLAG = 100;
	private static final String NOTIFICATION_CANCEL_ACTION = "NOTIFICATION_CANCLE_ACTION";
	private DownLoadActor downloadActor;
	private NotificationManager notificationMgr;
	/**
	 * Download directory; the file name is version + "Sales.apk", so version "2.1" is saved as
	 * .../apk/2.1Sales.apk.
	 */
	private final String apkPath = Environment.getExternalStorageDirectory()
			.getPath() + "/com.jalvador.maike/apk/";

	private UpdateApp() {
	}

	/**
	 * Created lazily on first call; every caller shares the same downloadActor and receiver state.
	 */
	public static UpdateApp getInstacne() {
		if (instance == null) {
			instance = new UpdateApp();
		}
		return instance;
	}
	
	/**
	 * 检测更新
	 * @param context
	 * @param versionCode
	 * @param versionName
	 * @param message
	 * @param downloadUrl
	 */
	public void checkVersion(Context context, String versionCode,
			String versionName, String message, String downloadUrl) {
		// versionCode must be a decimal integer or parseInt throws; e.g. "12" against an installed
		// 11 shows the dialog, while 11 or lower shows the toast.
		if (Integer.parseInt(versionCode) > VersionTool
				.getVersionCode(context)) {
			versionNotMatchDialogShow(context, versionName, message,
					downloadUrl);

		} else {
			Toast.makeText(context, "已经是最新版", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示有新版本需要更新
	 * 
	 * @param context
	 * @param version
	 * @param versionTip
	 */
	private void versionNotMatchDialogShow(final Context context,
			final String version, String versionTip, final String URL) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("发现新版本" + version + ",是否更新？").setMessage(versionTip);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// downloadActor stays set until removeBroadCast clears it, so confirming again
				// during a download starts nothing new.
				if (downloadActor == null) {
					downloadApkDialogShow(context, version, URL);
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 显示下载通知并开始下载
	 */
	@SuppressWarnings("deprecation")
	private void downloadApkDialogShow(Context context, String version,
			String URL) {
		notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification reopens the calling activity's class, and SINGLE_TOP reuses it
		// when it is already on top.
		Intent notificationIntent = new Intent(context, context.getClass());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Notification notification = new Notification(R.drawable.maikefeng,
				"正在下载", 100);

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_version);
		contentView.setTextViewText(R.id.n_title, "准备下载");
		contentView.setTextViewText(R.id.n_text, "当前进度：0% ");
		contentView.setProgressBar(R.id.n_progress, 100, 0, false);
		notification.contentView = contentView;
		notification.contentIntent = pendingIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 通知被清除时发送取消下载广播
		Intent cancelIntent = new Intent(NOTIFICATION_CANCEL_ACTION);
		// deleteIntent fires when the user clears the notification, which is how a cancel reaches
		// mBroadcastReceiver.
		notification.deleteIntent = PendingIntent.getBroadcast(context, 0,
				cancelIntent, 0);
		notificationMgr.notify(FLAG, notification);

		downloadApkDialogThreadStart(context, notification, contentView, URL,
				version);
	}

	/**
	 * 安装
	 * 
	 * @param context
	 * @param file
	 *            文件路径
	 */
	@SuppressLint("HandlerLeak")
	private void gotoInstallApk(Context context, String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 在非Activity中开启activity必须设置flag
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The path is fileDir + fileName, so fileDir must end with a separator, as apkPath does.
		intent.setDataAndType(Uri.parse("file://" + file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// The message is handled on the current thread's looper, so the process ends about 100 ms
		// after the installer activity is started.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
			}
		}.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * 开始下载
	 */
	@SuppressLint("HandlerLeak")
	public void downloadApkDialogThreadStart(final Context context,
			final Notification notification, final RemoteViews contentView,
			String apkurl, final String version) {

		// Assigned before execute so both the confirm check and the cancel receiver see the active
		// download.
		downloadActor = new DownLoadActor(apkurl, apkPath, version + "Sales.apk");
		downloadActor.setDownLoadListener(new DownLoadListener() {

			@Override
			public void startLoading(String downLoadUrl) {
				// Registered on the application context, and only once loading has started, so a
				// clear before that point cancels nothing.
				addBroadCast(context);
			}

			@Override
			public void downLoading(int progress) {
				contentView.setTextViewText(R.id.n_title, "正在下载");
				// The bar maximum is 100, so progress is taken as a percentage from 0 to 100.
				contentView.setProgressBar(R.id.n_progress, 100, progress,
						false);
				contentView
						.setTextViewText(R.id.n_text, "当前进度:" + progress + "% ");
				notification.contentView = contentView;
				notificationMgr.notify(FLAG, notification);
			}

			@Override
			public void downLoadSuccess(String fileDir, String fileName) {
				notificationMgr.cancel(FLAG);
				removeBroadCast(context);
				gotoInstallApk(context, fileDir + fileName);
			}

			@Override
			public void downloadError(Exception e) {
				notificationMgr.cancel(FLAG);
				removeBroadCast(context);
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void downloadCanceled() {
				notificationMgr.cancel(FLAG);
				removeBroadCast(context);
			}
		});
		downloadActor.execute();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A cancel broadcast with no active download is ignored.
			if (intent.getAction().equals(NOTIFICATION_CANCEL_ACTION)
					&& downloadActor != null) {
				downloadActor.cancel();
			}

		}

	};

	/**
	 * 取消 广播 取消下载
	 * 
	 * @param context
	 */
	private void removeBroadCast(Context context) {
		if (mBroadcastReceiver != null) {
			try {
				// Unregistering a receiver that was never registered throws
				// IllegalArgumentException, for example when an error is reported before
				// startLoading; it is caught so cleanup continues.
				context.getApplicationContext().unregisterReceiver(
						mBroadcastReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the actor re-enables the confirm button and makes later cancel broadcasts
			// do nothing.
			downloadActor = null;
		}
	}

	/**
	 * 注册 广播 取消下载
	 * 
	 * @param context
	 */
	private void addBroadCast(Context context) {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(NOTIFICATION_CANCEL_ACTION);
		context.getApplicationContext().registerReceiver(mBroadcastReceiver,
				myIntentFilter);
	}
}
