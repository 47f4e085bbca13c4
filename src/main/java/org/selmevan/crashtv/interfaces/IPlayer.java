/*
 * Contract for a stream player: play a URL, pause, resume, stop, cancel a pending restart, switch
 * decoder or audio track, and report parse state, type name and playing state.
 */
package org.selmevan.crashtv.interfaces;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.AudioTrack;

public interface IPlayer {

    void playUrl(String url);
    void pause();
    void resume();
    void stopRestartHandler();
    void setDecoder(int decoder);
    void stop();
    void onMediaParsed();

    boolean isMediaParsed();

    String getPlayerType();

    ArrayList<AudioTrack> getAudioTracks();

    void setAudioTrack(int trackId);

    boolean isPlaying();
}
