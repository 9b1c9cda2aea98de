// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
	private static PrefStore _instance;

	public static PrefStore getInstance() {
		if (_instance == null)
			_instance = new PrefStore();
		return _instance;
	}

	private SharedPreferences preferences() {
		return GameSdk.getSingletonInstance().context.getSharedPreferences("aa.bb.cc.prefs", Context.MODE_PRIVATE);
	}

	public String get(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public void put(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
