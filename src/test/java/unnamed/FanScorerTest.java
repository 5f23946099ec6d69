package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.MidletRunner;

/**
 * Hands are built in Board.rows for seat 1, won through tryPlayTile and commit as the table does.
 * Tile codes: 0-8, 9-17 and 18-26 are the three suits, 27-30 the winds, 31-33 the dragons.
 */
@RunWith(MidletRunner.class)
public class FanScorerTest {
    private static final long CHOW = 0x8000_0000_0000L, CONCEALED_KONG = 0x7000_0000_0000L,
            KONG = 0x5000_0000_0000L, SUIT_1 = 0x1_0000_0000_0000L;

    private Table table;
    private Board seat;

    private void newTable() throws Exception {
        Play play = new Play();
        play.frames(1);
        table = play.table();
        seat = table.seats[1];
        for (Board board : table.seats) {
            board.clearAll();
            board.balance = 10000;
        }
        table.turnSeat = 1;
    }

    /** Seat 1 holds the melds and the tiles; true if the tile, drawn or discarded by seat 0, wins. */
    private boolean tryWin(int tile, boolean selfDrawn, long[] melds, int... tiles) throws Exception {
        newTable();
        Play.hand(seat, tiles);
        for (long meld : melds) {
            seat.history[seat.historyLength++] = meld;
            seat.committed = true;
        }
        if (selfDrawn) {
            seat.dirty = true;
            seat.pendingIndex = tile;
            seat.findSequence(); // the player's draw is checked for ready first
        } else {
            table.seats[0].stack[table.seats[0].stackSize++] = (byte) tile;
        }
        return seat.tryPlayTile();
    }

    /** Wins as tryWin does and returns the flagged fans, in order. */
    private String win(int tile, boolean selfDrawn, long[] melds, int... tiles) throws Exception {
        assertTrue(tryWin(tile, selfDrawn, melds, tiles));
        seat.commit();
        String fans = "";
        for (int fan = 1; fan <= 81; fan++)
            if (table.tileSet.fanFlags[fan] > 0)
                fans += (fans.isEmpty() ? "" : " ") + fan;
        return fans;
    }

    private static final long[] NONE = {};

    @Test
    public void theFourWinShapesAndHandsThatDoNotWin() throws Exception {
        win(8, true, NONE, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8);
        assertEquals(1, seat.hits);
        win(5, true, NONE, 0, 0, 2, 2, 4, 4, 9, 9, 12, 12, 27, 27, 5);
        assertEquals(2, seat.hits);
        win(33, true, NONE, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33);
        assertEquals(3, seat.hits);
        win(31, false, NONE, 0, 3, 6, 10, 13, 16, 20, 23, 26, 27, 28, 29, 30);
        assertEquals(4, seat.hits);
        assertFalse(tryWin(8, true, NONE, 0, 1, 3, 4, 9, 13, 17, 19, 22, 27, 28, 31, 32));
        assertEquals(0, seat.hits);
        // With a meld, seven pairs is no longer a win.
        assertFalse(tryWin(5, true, new long[] { CHOW | 0x111L << 24 }, 0, 0, 2, 2, 9, 9, 12, 12, 27, 27));
    }

    @Test
    public void honourFansAndWhatTheyExclude() throws Exception {
        // big four winds, four concealed pungs, terminals and honours, one suit with honours,
        // concealed self-drawn, single wait, self-drawn; no wind pungs, no all pungs
        assertEquals("1 12 18 49 56 79 80",
                win(0, true, NONE, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 0));
        // big three dragons, three concealed pungs, one suit with honours, concealed, single wait
        assertEquals("2 33 49 62 79", win(0, false, NONE, 31, 31, 31, 32, 32, 32, 33, 33, 33, 1, 2, 3, 0));
    }

    @Test
    public void suitAndTerminalFans() throws Exception {
        // one suit, pure straight, concealed self-drawn, concealed, four of a kind spread over
        // groups, terminal pung, self-drawn; no all-simples, no connected six beside the straight
        assertEquals("22 28 56 62 64 73 80", win(8, true, NONE, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8));
        // one suit with honours, concealed, two concealed pungs, connected six
        assertEquals("49 62 66 71", win(27, false, NONE, 0, 1, 2, 3, 4, 5, 6, 6, 6, 8, 8, 27, 27));
        // reversible tiles, and the same hand with a pung of 1 bamboo, which is not reversible
        assertEquals("40 62 66 79", win(31, false, NONE, 1, 1, 1, 9, 10, 11, 11, 12, 13, 16, 16, 16, 31));
        assertEquals("62 66 73 75 79", win(31, false, NONE, 0, 0, 0, 9, 10, 11, 11, 12, 13, 16, 16, 16, 31));
    }

    @Test
    public void runFans() throws Exception {
        // concealed, all chows, two-suit same run, connected six, no honours
        assertEquals("62 63 70 71 76", win(3, false, NONE, 0, 1, 2, 4, 5, 9, 10, 11, 20, 21, 22, 13, 13));
        // mixed triple chow, concealed, two-suit same run, connected six, closed wait
        assertEquals("41 62 70 71 78", win(14, false, NONE, 1, 2, 3, 10, 11, 12, 19, 20, 21, 13, 15, 30, 30));
        // mixed straight, concealed, two-suit same run, terminal chows
        assertEquals("39 62 70 72", win(26, false, NONE, 18, 19, 20, 12, 13, 14, 6, 7, 8, 24, 25, 30, 30));
        // pure shifted chows 1-2-3, 2-3-4, 3-4-5, concealed, two-suit same run, one suit missing
        assertEquals("30 62 70 75", win(4, false, NONE, 0, 1, 2, 1, 2, 3, 2, 3, 9, 10, 11, 30, 30));
    }

    @Test
    public void pungAndKongFans() throws Exception {
        // four concealed pungs, mixed shifted pungs, concealed self-drawn, terminal pung, single
        // wait, self-drawn; no all pungs
        assertEquals("12 42 56 73 79 80", win(30, true, NONE, 0, 0, 0, 10, 10, 10, 20, 20, 20, 27, 27, 27, 30));
        // three concealed pungs counted from the hand
        assertEquals("33 42 62 73 78", win(13, false, NONE, 0, 0, 0, 10, 10, 10, 20, 20, 20, 12, 14, 30, 30));
        // a concealed kong and a pung in hand, a concealed kong, a melded kong, a terminal kong
        assertEquals("66 67 73 74 78", win(13, false,
                new long[] { CONCEALED_KONG | 0xF0L, KONG | SUIT_1 | 0xF00L }, 12, 14, 20, 20, 20, 30, 30));
    }

    @Test
    public void pairAndKnittedFansSeeTheWinningTile() throws Exception {
        // seven pairs reads nothing that the search for groups left behind
        assertEquals("19 62 75 80", win(5, true, NONE, 0, 0, 2, 2, 4, 4, 9, 9, 12, 12, 27, 27, 5));
        assertEquals("7 18 62 80", win(33, true, NONE, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33));
        // knitted straight completed by a suit tile, and seven honours completed by an honour
        assertEquals("34 35 62", win(26, false, NONE, 0, 3, 6, 10, 13, 16, 20, 23, 27, 28, 29, 30, 31));
        assertEquals("20 62 80", win(33, true, NONE, 0, 3, 6, 10, 13, 20, 23, 27, 28, 29, 30, 31, 32));
    }

    @Test
    public void waitFans() throws Exception {
        assertEquals("62 77", win(2, false, NONE, 0, 1, 12, 13, 14, 19, 20, 21, 24, 25, 26, 30, 30));
        assertEquals("62 78", win(1, false, NONE, 0, 2, 12, 13, 14, 19, 20, 21, 24, 25, 26, 30, 30));
        assertEquals("62 79", win(30, false, NONE, 0, 1, 2, 12, 13, 14, 19, 20, 21, 24, 25, 26, 30));
    }

    @Test
    public void theResultListRangeAndTheCreditsOfASelfDrawnWin() throws Exception {
        win(8, true, NONE, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8);
        FanScorer scorer = table.tileSet;
        assertEquals(7, scorer.fanCount);
        assertEquals(22, scorer.minFan);
        assertEquals(80, scorer.maxFan);
        assertEquals(56, scorer.lastPageFan); // the first of the last five
        assertEquals(24 + 16 + 4 + 2 + 2 + 1 + 1, scorer.totalScore);
        assertEquals((8 + 50) * 300, seat.score);
        for (int other : new int[] { 0, 2, 3 }) {
            assertEquals(-(8 + 50) * 100, table.seats[other].score);
            assertEquals(10000 - (8 + 50) * 100, table.seats[other].balance);
        }
    }

    @Test
    public void noFanOnlyWhenNothingElseScoresAndTheDiscarderPaysMore() throws Exception {
        assertEquals("43", win(12, false, new long[] { CHOW | 0x111L << 8 },
                13, 14, 23, 24, 25, 6, 7, 8, 27, 27));
        FanScorer scorer = table.tileSet;
        assertEquals(43, scorer.minFan);
        assertEquals(43, scorer.lastPageFan);
        assertEquals(8, scorer.totalScore);
        assertEquals(3200, seat.score);
        assertEquals(-1600, table.seats[0].score);
        assertEquals(-800, table.seats[2].score);
        assertEquals(-800, table.seats[3].score);
    }

    @Test
    public void theTileHelpers() {
        assertEquals(0x010L, FanScorer.removeGroup(0x131L, 0x111L));
        assertEquals(0x10L, FanScorer.removeGroup(0xF0L, 0x70L));
        assertEquals(0x1L, FanScorer.removeGroup(0x7L, 0x3L));
        assertEquals(0x100L, FanScorer.removeTile(0x300L, 2));
        assertEquals(0x10L, FanScorer.removeTile(0x10L, 2));
        assertEquals(0x30L, FanScorer.addTile(0x10L, 1));
        assertEquals(0xF0L, FanScorer.addTile(0xF0L, 1));
        for (int tile = 0; tile < 34; tile++) {
            int code = FanScorer.toTileCode(tile);
            assertEquals(tile, FanScorer.tileIndex(code >> 4, code & 15));
        }
        assertEquals(0x15, FanScorer.toTileCode(13));
        assertEquals(0x42, FanScorer.toTileCode(32));
        assertEquals(-1, FanScorer.tileIndex(5, 1));
        assertEquals(9, FanScorer.findNearestGap(1L << 9, 0, 33));
        assertEquals(-1, FanScorer.findNearestGap(0, 0, 33));
    }

    @Test
    public void theCountsTheOtherSeatsChooseBy() throws Exception {
        newTable();
        Play.hand(seat, 0, 0, 1, 1, 1, 2, 2, 2, 2, 9, 18, 27, 31);
        assertEquals(4, FanScorer.countRuns(seat, false)); // 0x3, 0x7 and 0xF give 1, 1 and 2 pairs
        assertEquals(-1, FanScorer.countRuns(seat, true));
        assertEquals(5, FanScorer.countIsolated(seat));
        // A hand one tile from a win costs less than the same hand with a lone tile swapped in.
        Play.hand(seat, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 13);
        int ready = PuzzleSolver.evaluate(seat);
        Play.hand(seat, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 31, 13);
        assertTrue(ready < PuzzleSolver.evaluate(seat));
        // Another hand one tile from a win costs the same, though its pairs are not in row 0.
        Play.hand(seat, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 27, 31, 31);
        assertEquals(ready, PuzzleSolver.evaluate(seat));
    }
}
