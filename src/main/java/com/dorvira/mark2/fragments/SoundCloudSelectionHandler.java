/*
 * Callback for receiving a SoundCloud track that the user picked.
 */
package com.dorvira.mark2.fragments;

import com.dorvira.android.sharing.SoundCloudManager;

interface SoundCloudSelectionHandler {
        void onTrackSelected(SoundCloudManager.SoundCloudTrack track);
}
