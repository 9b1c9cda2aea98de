/*
 * Only inflates its own layout; it holds no state and calls nothing else.
 */
package aa.bb.cc.scene;

import android.app.Activity;
import android.os.Bundle;

import com.dianfengdwc.dianfeng.R;

public class CDActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.script_ad_twoactivity);
	}
}
