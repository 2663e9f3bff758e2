/*
 * Maps start intents to playback calls on the AudioService base by their soundboard action
 * strings, ignoring null intents and unknown actions. PLAY on a track that is already playing
 * first seeks to the start, so playing again restarts the sound. The playback event hooks are left
 * empty, and the action getters return strings that must match those tested in onStartCommand.
 * When the player is prepared, the state becomes Playing, the notification shows the track with a
 * playing label, and playback starts.
 */
package com.brivitro.usahits;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Soundboard service provides separate playback functionality.
 *
 */
public class SoundboardService extends AudioService {

    @Override
    final void play(Intent playIntent) {
        // The seek is tried only when the player reports SEEK_TO support; otherwise play is called
        // without seeking.
        if (state == PlaybackState.Playing && player != null && player.supports(PlaybackFeature.SEEK_TO)) {
            // play media from beginning
            player.seekTo(0);
        }
        super.play(playIntent);
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackEnd() {
    }

    @Override
    protected final void onSourceChanged(String newSource) {
    }

    @Override
    protected final void onSourceChangedAt(String newSource, long position) {
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    final int getPrimaryKind() {
        return 1;
    }

    @Override
    final int getSecondaryKind() {
        return 2;
    }

    /**
     * Each action getter returns the same literal that onStartCommand compares against, so
     * changing one means changing both.
     */
    @Override
    public final String getPlayAction() {
        return "com.brivitro.usahits.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.brivitro.usahits.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.brivitro.usahits.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.brivitro.usahits.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.brivitro.usahits.soundboard.action.REWIND";
    }

    @Override
    final void onAudioFocusGained() {
        // Focus is requested only when not already held, and the state changes only if the request
        // succeeds; with no rescheduler it stays unchanged.
        if (focus != FocusState.Focused) {
            if (rescheduler != null) {
                if (rescheduler.requestFocus(3)) {
                    focus = FocusState.Focused;
                }
            }
        } // if focus
    }

    // binder for clients of this service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // State is set to Playing before the notification text is built and play is called.
        setState(PlaybackState.Playing);
        String text = getNowPlaying() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(text);
        play();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brivitro.usahits.soundboard.action.PLAY".equals(action)) {
                play(intent); // start playback of current soundboard track
            } else if ("com.brivitro.usahits.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.brivitro.usahits.soundboard.action.SKIP".equals(action)) {
                next();
            } else if ("com.brivitro.usahits.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.brivitro.usahits.soundboard.action.REWIND".equals(action)) {
                previous();
            } else if ("com.brivitro.usahits.soundboard.action.URL".equals(action)) {
                schedule(intent);
            } else if ("com.brivitro.usahits.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pausePossiblyUntilLater();
            } else if ("com.brivitro.usahits.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
        // intent is started.
        return START_NOT_STICKY;
    }
}
