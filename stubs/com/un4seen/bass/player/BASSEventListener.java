// Stand-in for the callbacks of the BASS audio engine's player (com.un4seen.bass, not served by
// any registry here), as RadioService's listener receives them.
package com.un4seen.bass.player;

public interface BASSEventListener {
    void onStartPlayback();

    void onStartConnecting();

    void onStopPlayback();

    void onMetaInfo(String artist, String track);

    void onError();

    void onComplete();

    void onBuffering(long progress);

    void onInitCompleted();

    void onReleased();
}
