/*
 * Starts the in-app update check when the launching intent carries update extras. The version
 * code, version name, message and download URL from those extras go to the shared update checker.
 */
package com.jalvador.maike;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvador.maike.update.UpdateApp;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动时带有更新信息则检测更新
		Intent intent = getIntent();
		String versionCode = intent.getStringExtra("versionCode");
		// A plain launch has no versionCode extra, so no check runs and no dialog is shown.
		if (versionCode != null) {
			UpdateApp.getInstacne().checkVersion(this, versionCode,
					intent.getStringExtra("versionName"),
					intent.getStringExtra("message"),
					intent.getStringExtra("downloadUrl"));
		}
	}
}
