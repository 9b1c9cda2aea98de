/*
 * Builds the launcher activity from the package's real launch intent under Robolectric, then
 * checks the version label, which of three panels show, and that no other activity was started.
 */
package aa.bb.cc.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dianfengdwc.dianfeng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ABActivityTest {
	@Test
	public void theLauncherShowsTheVersionAndTheProgressPanelAndStaysBehindTheRefusedCheck() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// checks below see the resumed screen.
		Activity loader = Robolectric.buildActivity(ABActivity.class, launch).setup().get();
		// Confirms the manifest's launcher is ABActivity, so the activity built above is the one a
		// device would open.
		assertEquals(ABActivity.class.getName(), launch.getComponent().getClassName());
		// The version name and code from the manifest, as "name.code".
		assertEquals("1.0.1", ((TextView) loader.findViewById(R.id.script_ad_Text_v)).getText().toString());
		assertEquals(View.INVISIBLE, loader.findViewById(R.id.Panel_bg).getVisibility());
		assertEquals(View.INVISIBLE, loader.findViewById(R.id.script_ad_Panel_update).getVisibility());
		assertEquals(View.VISIBLE, loader.findViewById(R.id.script_ad_Panel_process).getVisibility());
		// Null means the launcher started no further activity during setup and stays on top.
		assertNull(shadowOf(loader).getNextStartedActivity());
	}
}
