// Stand-in for the Nokia sound API's Sound (no registry serves that API). The speaker is a device,
// so nothing is heard: play and stop only set the state, keep the loop count and tell the listener.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private SoundListener listener;
    private int state = SOUND_STOPPED;
    // How many times the last play was asked to repeat the tone; 0 repeats it until stopped.
    public int loops;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    public void play(int loops) {
        this.loops = loops;
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null)
            listener.soundStateChanged(this, newState);
    }
}
