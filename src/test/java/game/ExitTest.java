/*
 * Presses through the intro and main menu on the live canvas, then checks the MIDlet stops being
 * the emulator's current one.
 */
package game;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import unnamed.GameScreen;

@RunWith(MidletRunner.class)
public class ExitTest {
    @Test
    public void theMenusLastEntryEndsTheMidlet() throws Exception {
        GameScreen screen = GameletTest.screen();
        GameletTest.waitFor(screen, GameScreen.STATE_INTRO);
        // '5' leaves the intro, three downs (-2) reach the fourth menu entry, and '5' opens it.
        int[] keys = { '5', -2, -2, -2, '5' };
        for (int key : keys) {
            Gamelet.instance.canvas.keyPressed(key);
            Thread.sleep(300);
        }
        // Polls for up to about 2 s.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Gamelet.instance; i++)
            Thread.sleep(20);
        assertNotSame(Gamelet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
