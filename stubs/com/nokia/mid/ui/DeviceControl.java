// Stand-in for the Nokia UI API's DeviceControl (no registry serves that API). The lights and the
// vibrator are a device, so this only keeps the last values it was given.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;
    public static int vibraFrequency;
    public static long vibraDuration;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
