/*
 * Contract for a seekable video player: play, pause, resume, stop, seek and report progress,
 * switch decoder or audio track, and report parse state, type name and playing state.
 */
package org.selmevan.crashtv.interfaces;

import java.util.ArrayList;

import org.selmevan.crashtv.objects.AudioTrack;

public interface IVideoPlayer {

    void onMediaParsed();
    boolean isMediaParsed();

    void playUrl(String url);
    void pause();
    void resume();
    void seekTo(int position);
    void stop();
    void setDecoder(int decoder);

    ArrayList<AudioTrack> getAudioTracks();

    void setAudioTrack(int trackId);

    String getPlayerType();

    int getProgress();

    boolean isPlaying();

}
