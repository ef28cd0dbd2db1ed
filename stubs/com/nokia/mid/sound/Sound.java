/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves.
 * The phone's speaker is a device and is not rebuilt: nothing is played,
 * so getState() never reports SOUND_PLAYING.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return 0;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }
}
