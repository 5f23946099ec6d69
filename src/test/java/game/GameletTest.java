/*
 * Checks the startup screens and loaded resources on the live MIDlet, and that a pause and resume
 * keep its canvas. The two static helpers let other tests reach the canvas's private screen and
 * wait on its state while the MIDlet's own loop runs.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.SoundEffect;

@RunWith(MidletRunner.class)
public class GameletTest {
    @Test
    public void startsThroughTheLogoAndIntroToTheMainMenuWithTheResourcesOfMj() throws Exception {
        GameScreen screen = screen();
        waitFor(screen, GameScreen.STATE_BUSINESS_LOGO_IN);
        assertNotNull(screen.imgLogo);
        waitFor(screen, GameScreen.STATE_INTRO);
        assertEquals(20, screen.helpTable.entryCount);
        assertEquals("南家吃牌!", screen.captionTable.stringAt(4));
        assertNotNull(screen.sndintro);
        assertNotNull(screen.sndclick);
        assertNotNull(screen.sndalarm);
        assertEquals(20, screen.spriteImg.getWidth());
        Gamelet.instance.canvas.keyPressed('5');
        waitFor(screen, GameScreen.STATE_MAIN_MENU);

        // A pause and a resume keep the one canvas and its loop, and the sound switched off.
        GameCanvas canvas = Gamelet.instance.canvas;
        // Gain is zeroed first, so the check after resume shows that startApp does not restore it.
        SoundEffect.gain = 0;
        Gamelet.instance.pauseApp();
        Gamelet.instance.startApp();
        assertSame(canvas, Gamelet.instance.canvas);
        assertEquals(0, SoundEffect.gain);
    }

    static GameScreen screen() throws Exception {
        // The class is looked up by name, so it resolves through the test's own loader, which is
        // the MIDlet's.
        Field field = Class.forName("unnamed.GameCanvas").getDeclaredField("screen");
        field.setAccessible(true);
        return (GameScreen) field.get(Gamelet.instance.canvas);
    }

    static void waitFor(GameScreen screen, int state) throws InterruptedException {
        // Polls every 10 ms for up to about 10 s, and the assertion then reports the state
        // reached.
        for (int i = 0; i < 1000 && screen.state != state; i++)
            Thread.sleep(10);
        assertEquals(state, screen.state);
    }
}
