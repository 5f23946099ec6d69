package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game logic runs inside paint. The loop thread requests a repaint, waits for it to finish, then
 * spins until the frame period ends.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private long frameDelay = 70;
    public static int width;
    public static int height;
    public int pressedKey;
    public int heldKey;
    public int releasedKey;
    public int idleTicks;
    private GameScreen board = new GameScreen(this);
    private boolean stopped;
    private static long pulseStart;
    private static long pulseEnd;
    private static boolean lightOn;
    private static int pulseMode;
    public static boolean vibrationEnabled = true;

    public GameCanvas() {
        width = getWidth();
        height = getHeight();
        // The value 0x0FFFFFFF marks a key slot as empty.
        pressedKey = 0x0FFFFFFF;
        heldKey = 0x0FFFFFFF;
        releasedKey = 0x0FFFFFFF;
        idleTicks = 0;
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        try {
            while (!stopped) {
                updateLights();
                // The deadline is taken before painting, so a frame lasts about 70 ms. If paint
                // takes longer than that, no wait follows.
                long time = System.currentTimeMillis() + frameDelay;
                repaint();
                serviceRepaints();
                while (time > System.currentTimeMillis())
                    Thread.yield();
            }
        } catch (Exception e) {
        }
        ((MIDlet)Gamelet.instance).notifyDestroyed();
    }

    private void update() {
        // While scrollOffset is not negative, each frame only calls initBoard. Input stays queued
        // and nothing is drawn.
        if (board.scrollOffset < 0) {
            board.changeState();
            processInput();
            board.update();
        } else
            board.initBoard();
        System.gc();
    }

    private void processInput() {
        board.keyPressed(pressedKey);
        // A press is delivered once. heldKey is passed every frame, with idleTicks counting frames
        // since the press, until a release clears it.
        pressedKey = 0x0FFFFFFF;
        idleTicks++;
        board.pointerPressed(heldKey, idleTicks);
        if (releasedKey != 0x0FFFFFFF) {
            board.keyReleased(releasedKey);
            releasedKey = 0x0FFFFFFF;
            heldKey = 0x0FFFFFFF;
        }
    }

    public void paint(Graphics g) {
        if (board == null)
            return;
        long startTime = System.currentTimeMillis();
        update();
        long renderTime = System.currentTimeMillis() - startTime;
        if (board.scrollOffset < 0)
            board.paint(g);
    }

    public void keyPressed(int keyCode) {
        pressedKey = keyCode;
        heldKey = keyCode;
        idleTicks = 0;
    }

    public void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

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

    /**
     * Mode 1 toggles the light each time a period ends, reusing that period's length. Mode 2
     * relights it for 1000 ms. Other modes do nothing.
     */
    public static void updateLights() {
        switch (pulseMode) {
        case 1: {
            if (pulseEnd <= System.currentTimeMillis()) {
                if (lightOn)
                    lightsOff(pulseEnd - pulseStart);
                else
                    lightsOn(pulseEnd - pulseStart);
            }
            break;
        }
        case 2: {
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

    public static void vibrate(int duration, int amplitude) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(duration, amplitude);
            } catch (Exception e) {
                // The first failure turns vibration off for the rest of the session.
                vibrationEnabled = false;
            }
        }
    }
}
