/*
 * Stand-in for the Facebook SDK's ProfileTracker: tracks from construction until stopTracking, and
 * is told each change of the current Profile.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<>();

    public ProfileTracker() {
        synchronized (tracking) {
            tracking.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        List<ProfileTracker> copy;
        synchronized (tracking) {
            copy = new ArrayList<>(tracking);
        }
        for (ProfileTracker t : copy) t.onCurrentProfileChanged(oldProfile, currentProfile);
    }
}
