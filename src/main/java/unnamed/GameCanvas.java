/*
 * Runs the game on a full-screen canvas: a thread repaints roughly every frameDelay milliseconds,
 * and each paint first advances the GameScreen and then draws it. Key callbacks only record keys,
 * which reach the screen during the next paint. Static helpers drive backlight pulses, advanced
 * once per frame by updateLights, and vibration. When the loop ends, the MIDlet is destroyed.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Frame length in milliseconds; time spent painting counts toward it.
     */
    private long frameDelay = 70;
    public static int width;
    public static int height;
    public int pressedKey;
    public int heldKey;
    public int releasedKey;
    /**
     * Incremented before keyHeld sees it, so the first frame after a press reports 1.
     */
    public int heldTicks;
    private GameScreen screen = new GameScreen(this);
    private boolean stopped;
    private static long pulseStart;
    private static long pulseEnd;
    private static boolean lightOn;
    /**
     * 0 leaves the lights alone, 1 toggles them each interval, 2 relights them every second.
     */
    private static int pulseMode;
    public static boolean vibrationEnabled = true;

    public GameCanvas() {
        width = getWidth();
        height = getHeight();
        // KEY_NONE marks a key slot as empty.
        pressedKey = GameScreen.KEY_NONE;
        heldKey = GameScreen.KEY_NONE;
        releasedKey = GameScreen.KEY_NONE;
        heldTicks = 0;
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        try {
            while (!stopped) {
                updateLights();
                // The deadline is set before painting, and serviceRepaints waits for paint, where
                // all game logic runs, so a frame that paints longer than frameDelay gets no wait.
                long time = System.currentTimeMillis() + frameDelay;
                repaint();
                serviceRepaints();
                while (time > System.currentTimeMillis())
                    Thread.yield();
            }
        } catch (Exception e) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    private void update() {
        // While scrollOffset is zero or more, only initBoard runs each frame and paint draws
        // nothing.
        if (screen.scrollOffset < 0) {
            screen.changeState();
            processInput();
            screen.update();
        } else
            screen.initBoard();
        System.gc();
    }

    private void processInput() {
        screen.keyPressed(pressedKey);
        // A press is delivered once. heldKey is passed every frame, with heldTicks counting frames
        // since the press, until a release clears it.
        pressedKey = GameScreen.KEY_NONE;
        heldTicks++;
        screen.keyHeld(heldKey, heldTicks);
        if (releasedKey != GameScreen.KEY_NONE) {
            screen.keyReleased(releasedKey);
            releasedKey = GameScreen.KEY_NONE;
            heldKey = GameScreen.KEY_NONE;
        }
    }

    public void paint(Graphics g) {
        if (screen == null)
            return;
        update();
        if (screen.scrollOffset < 0)
            screen.paint(g);
    }

    public void keyPressed(int keyCode) {
        pressedKey = keyCode;
        heldKey = keyCode;
        heldTicks = 0;
    }

    public void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    /**
     * Records the interval that updateLights checks; the lights are set to level 100 at once.
     */
    public static void lightsOn(long duration) {
        pulseStart = System.currentTimeMillis();
        pulseEnd = pulseStart + duration;
        lightOn = true;
        DeviceControl.setLights(0, 100);
    }

    public static void lightsOff(long duration) {
        pulseStart = System.currentTimeMillis();
        pulseEnd = pulseStart + duration;
        lightOn = false;
        DeviceControl.setLights(0, 0);
    }

    public static void updateLights() {
        switch (pulseMode) {
        case 1: {
            // Each toggle reuses the last interval: pulse(500) gives 500 ms on, 500 ms off, and so
            // on, checked once per frame.
            if (pulseEnd <= System.currentTimeMillis()) {
                if (lightOn)
                    lightsOff(pulseEnd - pulseStart);
                else
                    lightsOn(pulseEnd - pulseStart);
            }
            break;
        }
        case 2: {
            // Each expiry relights for another second, so the lights stay on while this mode
            // lasts.
            if (pulseEnd <= System.currentTimeMillis())
                lightsOn(1000);
            break;
        }
        }
    }

    public static void pulse(long duration) {
        pulseMode = 1;
        lightsOn(duration);
    }

    public static void startBlink() {
        pulseMode = 2;
        lightsOn(1000);
    }

    /**
     * The first failure clears vibrationEnabled, so later calls skip the device.
     */
    public static void vibrate(int duration, int amplitude) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(duration, amplitude);
            } catch (Exception e) {
                vibrationEnabled = false;
            }
        }
    }
}
