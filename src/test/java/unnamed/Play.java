package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Gamelet;

/**
 * Stops the MIDlet's own loop, then drives a new GameCanvas one frame at a time as that loop
 * does: the lights, then a paint, which runs the game's update.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final GameCanvas canvas;
    final GameScreen screen;
    private final Image image = Image.createImage(128, 128);
    private final Graphics g = image.getGraphics();

    Play() throws Exception {
        if (!(Boolean) get(Gamelet.instance.canvas, "stopped")) {
            Gamelet.instance.canvas.stop();
            Thread.sleep(300);
        }
        canvas = new GameCanvas();
        screen = (GameScreen) get(canvas, "board");
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.updateLights();
            canvas.paint(g);
        }
    }

    void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(1);
    }

    void until(int state) {
        for (int i = 0; i < 500 && screen.state != state; i++)
            frames(1);
        assertEquals(state, screen.state);
    }

    /** Steps from the start to the main menu. */
    Play atMenu() {
        until(GameScreen.STATE_INTRO);
        key('5');
        frames(1);
        return this;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    Table table() {
        return (Table) get(screen, "table");
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
