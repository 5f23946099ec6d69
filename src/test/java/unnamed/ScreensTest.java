/*
 * Walks the menu screens of a fresh GameCanvas frame by frame through Play: the logo and intro,
 * the main menu, paged help, about, and the in-game options. Each test builds its own Play, so key
 * presses and frame counts alone decide the state read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import game.MidletRunner;

@RunWith(MidletRunner.class)
public class ScreensTest {
    @Test
    public void logoSlidesInAndOutThenTheIntroBlinksWithItsSoundAndLightUntilAKey() throws Exception {
        Play play = new Play();
        play.until(GameScreen.STATE_BUSINESS_LOGO_IN);
        play.until(GameScreen.STATE_BUSINESS_LOGO_SLIDE);
        play.until(GameScreen.STATE_BUSINESS_LOGO_OUT);
        play.until(GameScreen.STATE_INTRO);
        assertSame(Play.get(play.screen.sndintro, "snd"), Play.get(SoundEffect.class, "activeSound"));
        assertEquals(1, ((Sound) Play.get(play.screen.sndintro, "snd")).loops); // played once
        boolean lit = false, dark = false;
        for (int i = 0; i < 8; i++) {
            // The counter reads 1 on entry and wraps at eight, so the eighth check expects 8 & 7,
            // which is 0.
            assertEquals(i + 1 & 7, play.screen.animationTime);
            play.frames(1);
            Thread.sleep(60);
            lit |= DeviceControl.lightLevel == 100;
            dark |= DeviceControl.lightLevel == 0;
        }
        assertTrue(lit && dark);
        // Three more frames without a key must leave the intro in place.
        play.frames(3);
        assertEquals(GameScreen.STATE_INTRO, play.screen.state);
        play.key('1');
        play.until(GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void theMainMenuMovesOverItsFourEntriesStopsAtTheEndsAndOpensOne() throws Exception {
        Play play = new Play().atMenu();
        // UP at the top and DOWN at the bottom leave the index unchanged, and '2' and '8' move it
        // like UP and DOWN.
        play.keys(play.screen, "menuIndex",
                new int[] { Play.UP, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, '2', '8' },
                new int[] { 0, 1, 2, 3, 3, 2, 3 });
        play.key(Play.UP);
        play.key(Play.UP);
        // From entry 3, two UPs reach entry 1, and the left soft key opens it as '5' does.
        play.key(Play.SOFT_LEFT);
        play.until(GameScreen.STATE_HELP);
    }

    @Test
    public void helpPagesTheLinesOfMjEightAPageAndGoesBack() throws Exception {
        Play play = new Play().atMenu();
        play.key(Play.DOWN);
        play.key('5');
        play.until(GameScreen.STATE_HELP);
        // The 20 help entries at eight a page round up to three pages.
        assertEquals(3, Play.get(play.screen, "pageCount"));
        // Paging clamps: LEFT on page 0 and RIGHT on page 2 change nothing, and '6' and '4' act as
        // RIGHT and LEFT.
        play.keys(play.screen, "page", new int[] { Play.LEFT, Play.RIGHT, '6', Play.RIGHT, '4', '4', '4' },
                new int[] { 0, 1, 2, 2, 1, 0, 0 });
        play.key(Play.SOFT_RIGHT);
        play.until(GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void aboutShowsItsLinesAndTheRightSoftKeyGoesBack() throws Exception {
        Play play = new Play().atMenu();
        play.key(Play.DOWN);
        play.key(Play.DOWN);
        play.key('5');
        play.until(GameScreen.STATE_ABOUT);
        // '5' does not leave the about screen; only the right soft key does.
        play.key('5');
        play.frames(2);
        assertEquals(GameScreen.STATE_ABOUT, play.screen.state);
        play.key(Play.SOFT_RIGHT);
        play.until(GameScreen.STATE_MAIN_MENU);
    }

    @Test
    public void optionsContinueSwitchTheSoundAndQuitToANewGame() throws Exception {
        Play play = new Play();
        Table table = play.start();
        play.toPlayersTurn();
        play.frames(6);
        assertEquals(1, table.drawState);
        play.key(Play.SOFT_LEFT);
        play.until(GameScreen.STATE_OPTIONS);
        // This pixel is dark on the options screen, and after continuing the game is painted there
        // again.
        assertEquals(0, play.pixel(5, 70));
        play.key('5');
        play.until(GameScreen.STATE_IN_GAME);
        assertTrue(play.pixel(5, 70) != 0);

        play.key(Play.SOFT_LEFT);
        play.until(GameScreen.STATE_OPTIONS);
        // The second entry switches sound off: gain 0, no active sound, and a play request starts
        // none.
        play.key(Play.DOWN);
        play.key('5');
        assertEquals(0, SoundEffect.gain);
        assertNull(Play.get(SoundEffect.class, "activeSound"));
        play.screen.sndclick.playSound();
        assertNull(Play.get(SoundEffect.class, "activeSound"));
        // On the same entry the left soft key turns sound back on at full gain and plays the
        // click.
        play.key(Play.SOFT_LEFT);
        assertEquals(SoundEffect.maxGain, SoundEffect.gain);
        assertSame(Play.get(play.screen.sndclick, "snd"), Play.get(SoundEffect.class, "activeSound"));

        // Seat 1's balance is cut, so the new game reached through the third entry and the main
        // menu must restore 10000 for every seat.
        table.seats[1].balance = 5;
        play.key(Play.DOWN);
        play.key('5');
        play.until(GameScreen.STATE_MAIN_MENU);
        play.key('5');
        play.until(GameScreen.STATE_IN_GAME);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(10000, table.seats[seat].balance);
            assertEquals(13, FanScorer.countTiles(table.seats[seat]));
        }
    }
}
