/*
 * Runs the loading screen shown before the game starts. onCreate binds the panels, progress bars
 * and text views, restores the saved version name and code, and creates the ResourceLoader with
 * this activity as its ActivityHost. The loader then drives the screen through the host methods.
 * Chiefly this is dispatch, whose string commands set GameSdk fields, toggle panels, show stage
 * text and progress, start the verify request, or open the game activity and finish. Download
 * callbacks move the progress bar and size text, while requestUpdate and installApk send the
 * update request and hand a downloaded APK to the system installer. Every view field is set in
 * onCreate, so host calls must come after it.
 */
package aa.bb.cc.scene;

import aa.bb.cc.core.GameSdk;
import aa.bb.cc.core.PrefStore;
import aa.bb.cc.core.callback.ActivityHost;
import aa.bb.cc.net.ServerApi;
import aa.bb.cc.loader.ResourceLoader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianfengdwc.dianfeng.R;
import com.pelvonia.hyperion.activity.TwitcalMain;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class ABActivity extends Activity implements ActivityHost
{
	ResourceLoader resourceLoader;
	private GameSdk sdk;
	private RelativeLayout bgPanel;
	private RelativeLayout updatePanel;
	private TextView versionText;
	private RelativeLayout processPanel;
	private ProgressBar downloadProgress;
	private ProgressBar stageProgress;
	private TextView statusText;
	private TextView sizeText;
	private TextView infoText;
	/**
	 * Six stage labels, looked up by stage id in the stage command; they are assigned at the end
	 * of onCreate.
	 */
	private String[] stageNames;

	private String fileName;
	/**
	 * Chooses the onDownloadProgress display: true shows the file name with a percent plus KB
	 * sizes, false shows only the percent.
	 */
	private boolean showBytes;
	
	
	/**
	 * Reads the first signing certificate of this package as a char string and passes it through
	 * GameSdk.encodeSignature; if the package lookup fails it returns an empty string.
	 */
	private String getSignature()
	{	
	    try
	    {
	        Signature sign = getPackageManager().getPackageInfo(getPackageName(), 64).signatures[0];
	        return GameSdk.encodeSignature(sign.toCharsString());
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        return "";
	    }
	}

	// Handles commands keyed by the hash of the action name; returns 2 when handled, 3 when unknown.
	@Override
	public final int dispatch(String action, Vector data, Vector ret){
	    int nRet = 0;
	    // Each case reads its arguments from data by position and casts them, so a short vector or
	    // a wrong type throws instead of returning a code.
	    switch(action.hashCode()){
	        case 661446523:{
	            sdk.extraInt = (Integer)data.get(0);
	            nRet = 2;
	            
	            break;
	        } 
	        case 876063599:{
	            ret.add(sdk.extraInt);
	            nRet = 2;
	            
	            break;
	        } 
	        case 1342178205:{
	            GameSdk.putValue((String)data.get(0), (String)data.get(1));
	            nRet = 2;
	            
	            break;
	        } 
	        case -905798227:{
	            sdk.extraString = (String)data.get(0);
	            nRet = 2;
	            
	            break;
	        } 
	        case -1211129254:{
	            showBytes = (Boolean)data.get(0);
	            nRet = 2;
	            
	            break;
	        } 
	        case -193610057:{
	            ServerApi.getInstance();
	            // The listener is registered under VERIFY_RES before the request goes out with
	            // that same key, so the reply can reach it.
	            ServerApi.register("VERIFY_RES", new VerifyResultCallback(this));

	            sdk.getChannelId();
	            String code = sdk.getVersionCode();
	            java.util.HashMap data0 = new HashMap();
	            data0.put("channel_id", sdk.getChannelId());
	            data0.put("code", code);
	            data0.put("package_name", getPackageName());
	            java.util.HashMap cmd0 = new HashMap();
	            cmd0.put("action", "Verify");
	            // The channel id, version code and package name travel as a JSON string inside the
	            // param entry.
	            JSONObject json0 = new JSONObject(data0);
	            cmd0.put("param", json0.toString());
	            sdk.sendRequest(cmd0, "VERIFY_RES");
	            
	            // Marks the loader as verifying until VerifyResultCallback replaces the state with
	            // the reply.
	            resourceLoader.setVerifyState(true);
	            
	            break;
	        } 
	        case -1719311866:{
	            setPanelVisible(true);
	            nRet = 2;
	            
	            break;
	        } 
	        case -75151821:{
	            ret.add(getSignature());
	            nRet = 2;
	            break;
	        } 
	        case -905799463:{
	            fileName = (String)data.get(0);
	            statusText.setText(fileName);
	            nRet = 2;
	            
	            break;
	        } 
	        case -991333527:{
	            boolean pb = (Boolean)data.get(0);
	            
	            // True shows the update panel and hides the process panel; false does the reverse.
	            updatePanel.setVisibility(pb ? View.VISIBLE : View.INVISIBLE);
	            processPanel.setVisibility(pb ? View.INVISIBLE : View.VISIBLE);
	            nRet = 2;
	            
	            break;
	        } 
	        case -1805469338:
	        {
	            int stageId = (Integer)data.get(0);
	            // The id is clamped to 0..5, so id 7 shows the last label and id -1 shows the
	            // first.
	            String stageText = stageNames[Math.max(0, Math.min(stageId, stageNames.length-1))];
	            infoText.setText(stageText);
	            
	            // Stage progress by the same clamped index: for example, stage 2 gives 80 and
	            // stage 9 gives 100.
	            int[] nums = {10, 30, 80, 90, 95, 100};
	            int stagePercent = nums[Math.max(0, Math.min(stageId, stageNames.length-1))];
	            stageProgress.setProgress(stagePercent >= 100 ? 100 : stagePercent);
	            
	            nRet = 2;
	            break;
	        }
	        case -1417297444:{
	            GameSdk.onEnterGame();
	            // This activity finishes after starting the game activity, so back does not return
	            // to the loading screen.
	            this.startActivity(new Intent(this, TwitcalMain.class));
	            finish();
	            nRet = 2;
	            break;
	        }
	        default:{
	            nRet = 3;
	            break;
	        }
	    }
	    return nRet;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.script_ad_adactivity);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		sdk = GameSdk.getSingletonInstance();
		sdk.init(getApplicationContext());
		
		bgPanel = (RelativeLayout) findViewById(R.id.Panel_bg);
		// The background is hidden as soon as it is found and stays off until the show command
		// arrives through dispatch.
		setPanelVisible(false);
		updatePanel = (RelativeLayout) findViewById(R.id.script_ad_Panel_update);
		processPanel = (RelativeLayout) findViewById(R.id.script_ad_Panel_process);
		stageProgress = (ProgressBar) findViewById(R.id.script_ad_LoadingBar_2);
		versionText = (TextView) findViewById(R.id.script_ad_Text_v);
		downloadProgress = (ProgressBar) findViewById(R.id.script_ad_LoadingBar_1);
		statusText = (TextView) findViewById(R.id.script_ad_Text_1);
		sizeText = (TextView) findViewById(R.id.script_ad_Text_kb);
		updatePanel.setVisibility(View.INVISIBLE);
		PrefStore prefs = PrefStore.getInstance();
		String versionName = sdk.getConfig("versionName");
		// A stored value wins over the config value, and both are written back, so the first-run
		// version persists across launches.
		sdk.versionName = prefs.get("versionName", versionName);
		
		String versionCode = sdk.getVersionCode();
		sdk.versionCode = prefs.get("versionCode", versionCode);
		prefs.put("versionName", sdk.versionName);
		prefs.put("versionCode", sdk.versionCode);
		// For example, name "1.0" and code "12" show as "1.0.12".
		versionText.setText(sdk.versionName + "." + sdk.versionCode);
		infoText = (TextView)findViewById(R.id.script_ad_Text_info);
		// The loader is created only after every view but the stage labels is bound, because it
		// reports back through this host.
		resourceLoader = new ResourceLoader(this, "1.bin", "main", null);
		stageNames = new String[]{
		    "初始化游戏中...", 
		    "检测更新中...", 
		    "登录游戏中...", 
		    "获取游戏配置中...", 
		    "加载游戏所需资源中...", 
		    "正在进入游戏..."
		};

	}
	
	 @Override
    public final void setDownloadPercent(final int percent)
    {
        downloadProgress.setProgress(percent);
    }
	
	private void setPanelVisible(boolean isVisible)
	{
		bgPanel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
    public final Context getContext()
    {
        return this;
    }

    @Override
    public final void requestUpdate(final String code, final String verName, final String appInfo, final String apkCode, String postbackKey)
    {
        // Builds the update parameters as JSON under param and sends them with postbackKey, the
        // key under which the reply is delivered.
        final HashMap updateInfo = new HashMap();
        updateInfo.put("code", code);
        updateInfo.put("verName", verName);
        updateInfo.put("apk_code", apkCode);
        updateInfo.put("package_name", getPackageName());
        updateInfo.put("mm_channel_id", "1111111");
        updateInfo.put("channel_ver", sdk.versionName);
        updateInfo.put("sp_type", "1_1_1");
        updateInfo.put("phone_sp_type", Integer.valueOf(1));
        updateInfo.put("channel_id", sdk.getChannelId());
        updateInfo.put("game_genre", "");
        updateInfo.put("channel_name", sdk.getConfig("CHANNEL_NAME"));
        updateInfo.put("app_info", appInfo);
        final HashMap cmd = new HashMap();
        cmd.put("action", "Update");
        cmd.put("param", (new JSONObject(updateInfo)).toString());
        sdk.sendRequest(cmd, postbackKey);
    }
	@Override
    public final void onDownloadProgress(long currentProgress, long maxProgress, int percent)
    {
        // The bar uses its own ratio: 512000 of 1024000 bytes gives 50. A maxProgress of 0 throws
        // ArithmeticException.
        int target = (int)(currentProgress * 100L / maxProgress);
        downloadProgress.setProgress(target);
        if (showBytes)
        {
            statusText.setText(fileName + "   " + percent + "%");
            
            // The long division truncates before Math.floor, so 512000 bytes shows as "500.0KB".
            String currentKilobytes = String.valueOf(Math.floor(currentProgress / 1024L));
            String maxKilobytes = String.valueOf(Math.floor(maxProgress / 1024L));
            sizeText.setText(currentKilobytes + "KB/" + maxKilobytes + "KB");
        }
        else
        {
            sizeText.setText(percent + "%");
        }
    }
	@Override
	public final void onDismiss()
	{
	}
	
	@Override
    public final void installApk(final String filePath)
    {
        // A file URI with the APK MIME type opens the system package installer on that file.
        final Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        startActivity(installIntent);
    }
}
