package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundEffect;

public class Gamelet extends MIDlet {
    public static Gamelet instance = null;
    public GameCanvas canvas;

    public void startApp() {
        // Set before the loop thread starts, because GameCanvas.run exits through this field by
        // calling notifyDestroyed.
        instance = this;
        // A resume after pauseApp calls startApp again: the canvas, its loop thread and the sound
        // setting carry on as they were.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        SoundEffect.gain = SoundEffect.maxGain;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        (new Thread(canvas)).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
    }
}
