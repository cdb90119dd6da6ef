/*
 * Immutable holder pairing a library flag with an integer playback progress value; both are fixed
 * at construction and exposed only through getters.
 */
package com.fenneren.btv.api.body;

public final class RecordingRequestBody {

    private final boolean library;
    private final int playbackProgress;

    public RecordingRequestBody(boolean library, int playbackProgress) {
        this.library = library;
        this.playbackProgress = playbackProgress;
    }

    public final boolean getLibrary() {
        return library;
    }

    public final int getPlaybackProgress() {
        return playbackProgress;
    }
}
