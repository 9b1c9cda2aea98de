/*
 * Takes the verify reply, unregisters VERIFY_RES so only one reply is handled, and passes the
 * reply map, or false when absent, to the loader.
 */
package aa.bb.cc.scene;

import aa.bb.cc.net.ApiResponse;
import aa.bb.cc.net.ResponseListener;
import aa.bb.cc.net.ServerApi;

import java.util.HashMap;

final class VerifyResultCallback implements ResponseListener
{
    private ABActivity activity;
    VerifyResultCallback(ABActivity activity)
    {
        this.activity = activity;
    }
    @Override
    public final void onResult(ApiResponse response)
    {
        HashMap data = (HashMap)response.getData();
        ServerApi.getInstance();
        ServerApi.unregister("VERIFY_RES");
        activity.resourceLoader.setVerifyState(data == null ? false : data);
    }
}
