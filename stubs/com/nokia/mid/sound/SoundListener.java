// Stand-in for the Nokia sound API's SoundListener (no registry serves that API).
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
