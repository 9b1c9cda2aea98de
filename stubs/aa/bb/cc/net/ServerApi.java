// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.net;

import java.util.HashMap;
import java.util.Map;

public class ServerApi {
	private static final ServerApi _instance = new ServerApi();
	private static final Map<String, ResponseListener> _listeners = new HashMap<String, ResponseListener>();

	public static ServerApi getInstance() {
		return _instance;
	}

	public static void register(String key, ResponseListener listener) {
		_listeners.put(key, listener);
	}

	public static void unregister(String key) {
		_listeners.remove(key);
	}

	/**
	 * Hands a reply to the listener registered under the key, if any.
	 */
	public void deliver(String key, Object data) {
		ResponseListener listener = _listeners.get(key);
		if (listener != null)
			listener.onResult(new ApiResponse(data));
	}
}
