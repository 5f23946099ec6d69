package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Gamelet;

/**
 * Stops the MIDlet's own loop, then drives a new GameCanvas one frame at a time as that loop
 * does: the lights, then a paint, which runs the game's update. Chance comes from a fixed seed.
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
        screen = (GameScreen) get(canvas, "screen");
        set(GameScreen.class, "rnd", new Random(7));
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

    /** Presses each key in turn and checks the owner's field after each. */
    void keys(Object owner, String field, int[] keys, int[] values) {
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(values[i], get(owner, field));
        }
    }

    void until(int state) {
        for (int i = 0; i < 500 && screen.state != state; i++)
            frames(1);
        assertEquals(state, screen.state);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Steps from the start to the main menu. */
    Play atMenu() {
        until(GameScreen.STATE_INTRO);
        key('5');
        frames(1);
        return this;
    }

    Table table() {
        return (Table) get(screen, "table");
    }

    int phase() {
        return (Integer) get(table(), "phase");
    }

    /** Starts a game from the menu. */
    Table start() {
        atMenu().key('5');
        until(GameScreen.STATE_IN_GAME);
        return table();
    }

    /** Plays on, passing up claims, to the player's next turn. */
    Table toPlayersTurn() {
        Table table = table();
        for (int i = 0; i < 500 && !(table.turnSeat == 0 && phase() == 1); i++) {
            if (phase() == table.choicePhase)
                key(SOFT_RIGHT);
            frames(1);
        }
        assertEquals(1, phase());
        assertEquals(0, table.turnSeat);
        return table;
    }

    void untilPhase(int phase) {
        for (int i = 0; i < 500 && phase() != phase; i++)
            frames(1);
        assertEquals(phase, phase());
    }

    /** Gives the seat these tiles (codes 0-33) as its whole concealed hand, with nothing drawn. */
    static void hand(Board seat, int... tiles) {
        for (int i = 0; i < 5; i++)
            seat.rows[i] = 0;
        for (int tile : tiles) {
            int code = FanScorer.toTileCode(tile);
            seat.setBit(code >> 4, code & 15);
        }
        seat.handSize = FanScorer.countTiles(seat);
        seat.dirty = false;
        seat.pendingIndex = -1;
        seat.action = 0;
    }

    /** Seats 1-3 get hands that can claim no tile of the first two suits. */
    static void quietOthers(Table table) {
        for (int seat = 1; seat < 4; seat++)
            hand(table.seats[seat], 18, 19, 20, 22, 24, 26, 27, 28, 29, 30, 31, 32, 33);
    }

    /** Sets the tile that the wall gives next. */
    static void nextFromWall(Table table, int tile) {
        ((byte[]) get(table.tileSet, "tiles"))[(Integer) get(table.tileSet, "frontIndex")] = (byte) tile;
    }

    /** Seat 3 discards the tile, as its turn would end, and the turn passes to the player. */
    static void seatThreeDiscards(Table table, int tile) {
        table.setTurn(3);
        table.seats[3].push(tile);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
