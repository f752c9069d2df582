/*
 * Forwards each system UI visibility change to the main thread by posting a VpnTask.
 */
package unnamed;

import android.view.View;

import local.zallator.zallator_preview.ZallatorVpnService;

/**
 * Reports system UI visibility changes of the decor view to the Dart side, on the main thread.
 */
public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final BaseActivity plugin;

    public SystemUiListener(BaseActivity plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Posted rather than run inline, so the work runs on mainHandler's thread in the order the
        // changes arrive.
        ZallatorVpnService.mainHandler.post(new VpnTask(this, visibility, 0));
    }
}
