/*
 * Reads the installed package's own versionCode from the package manager. It returns 0 if that
 * package info cannot be found.
 */
package com.jalvador.maike.Tools;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionTool {

	/**
	 * 获取当前安装版本号
	 * @param context
	 * @return versionCode
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
