// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import aa.bb.cc.net.ServerApi;

import java.security.MessageDigest;
import java.util.HashMap;

public class GameSdk {
	private static GameSdk _instance;

	public int extraInt;
	public String extraString;
	public String versionName;
	public String versionCode;
	Context context;

	public static GameSdk getSingletonInstance() {
		if (_instance == null)
			_instance = new GameSdk();
		return _instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	private PackageInfo packageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * versionName is the package's; other keys are the application's meta-data.
	 */
	public String getConfig(String key) {
		if ("versionName".equals(key))
			return packageInfo().versionName;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? "" : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getVersionCode() {
		return String.valueOf(packageInfo().versionCode);
	}

	public String getChannelId() {
		return getConfig("CHANNEL_ID");
	}

	/**
	 * Hex SHA-1 of the certificate text.
	 */
	public static String encodeSignature(String signature) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.getBytes("utf-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static void putValue(String key, String value) {
		PrefStore.getInstance().put(key, value);
	}

	/**
	 * The server is not rebuilt: every request is answered with no data.
	 */
	public void sendRequest(HashMap command, String postbackKey) {
		ServerApi.getInstance().deliver(postbackKey, null);
	}

	public static void onEnterGame() {
	}
}
