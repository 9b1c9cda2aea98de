// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.loader;

import aa.bb.cc.core.callback.ActivityHost;

/**
 * Keeps what it is handed; the script it names is not run.
 */
public class ResourceLoader {
	private final ActivityHost _host;
	private final String _script;
	private final String _entry;
	private Object _verifyState;

	public ResourceLoader(ActivityHost host, String script, String entry, Object options) {
		_host = host;
		_script = script;
		_entry = entry;
	}

	public void setVerifyState(Object state) {
		_verifyState = state;
	}
}
