// Stand-in for the loader SDK (aa.bb.cc), which no registry serves. Its server is not rebuilt: the
// "Verify" licence check is always refused, and no loader script is run.
package aa.bb.cc.core.callback;

import android.content.Context;

import java.util.Vector;

public interface ActivityHost {
	int dispatch(String action, Vector data, Vector ret);

	void setDownloadPercent(int percent);

	Context getContext();

	void requestUpdate(String code, String verName, String appInfo, String apkCode, String postbackKey);

	void onDownloadProgress(long currentProgress, long maxProgress, int percent);

	void onDismiss();

	void installApk(String filePath);
}
