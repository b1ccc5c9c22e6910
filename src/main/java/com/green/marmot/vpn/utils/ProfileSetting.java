package com.green.marmot.vpn.utils;

import com.green.marmot.SkyLinkInit;
import com.green.marmot.vpn.database.Profile;

/**
 * Holds the profile the home screen edits; every change is written to the database at once.
 */
public class ProfileSetting {
    private Profile profile;

    public void setProfile(Profile profile) {
        SkyLinkInit.getProfileManager().updateProfile(profile);
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Reloads the held profile from the database; nothing happens when none is held or its row is
     * gone.
     */
    public void refreshProfile() {
        if (profile != null) {
            Profile fresh = SkyLinkInit.getProfileManager().getProfile(profile.id);
            if (fresh != null) {
                profile = fresh;
            }
        }
    }
}
