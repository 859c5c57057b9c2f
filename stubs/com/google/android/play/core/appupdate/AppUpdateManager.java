// Stand-in for Play Core's AppUpdateManager (the app store is not rebuilt): it answers that no update is
// available. Only a test's own call to setUpdateAvailable offers one; the immediate flow then "starts"
// by becoming visible here.
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private int availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private boolean immediateFlowVisible;

    /** For tests only: the store offers an update to the given version. */
    public void setUpdateAvailable(int availableVersionCode) {
        availability = UpdateAvailability.UPDATE_AVAILABLE;
    }

    public boolean isImmediateFlowVisible() {
        return immediateFlowVisible;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Tasks.forResult(new AppUpdateInfo(availability));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(updateType)) return false;
        immediateFlowVisible = true;
        return true;
    }
}
