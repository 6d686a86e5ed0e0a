/*
 * Plays one local audio file at a time through a lazily created singleton. startPlay always stops
 * and releases the current player first, so two players never overlap.
 */
package com.game.adapter;

import android.media.MediaPlayer;

/**
 * 播放本地音频文件, 同时只播放一个: a new startPlay replaces the one playing.
 */
public class AudioTrackManager {
    private static AudioTrackManager instance;
    private MediaPlayer mPlayer;

    public static synchronized AudioTrackManager getInstance() {
        if (instance == null) {
            instance = new AudioTrackManager();
        }
        return instance;
    }

    public synchronized void startPlay(String localFile) {
        // stopPlay is reentrant from this synchronized method, and it releases the earlier player
        // before a new one is built.
        stopPlay();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(localFile);
            player.prepare();
            player.start();
            // mPlayer is assigned only after start succeeds. On failure the new player is released
            // and mPlayer stays null.
            mPlayer = player;
        } catch (Exception e) {
            SdkManager.log("startPlay fail " + localFile + " " + e);
            player.release();
        }
    }

    public synchronized void stopPlay() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }
}
