/*
 * Plays rounds on a fresh GameCanvas through Play and checks the table's rules by reading the
 * seats' rows, meld history and discard stacks. Most tests reach the player's turn, overwrite the
 * hands, and then have a seat discard, which opens a claim panel whose claimFlags bits read 1
 * chow, 2 pung, 4 kong, 8 ready and 16 win. Rows hold one nibble per tile with copies as low bits,
 * so 0x1, 0x3, 0x7 and 0xF mean one to four copies; tile 9 is nibble 1 of row 1 and tile 13 is
 * nibble 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import game.MidletRunner;

/** Tile codes: 0-8, 9-17 and 18-26 are the three suits, 27-30 the winds, 31-33 the dragons. */
@RunWith(MidletRunner.class)
public class TableTest {
    private Play play;
    private Table table;
    private Board me;

    /**
     * Returns the seat's latest discard; a discard taken by a claim reads -1 here.
     */
    private static int top(Board seat) {
        return seat.stack[seat.stackSize - 1];
    }

    /** Starts a game and plays to the player's first turn; then the player holds these tiles. */
    private void atPlayersTurn(int... hand) throws Exception {
        // Hands are set only after the deal and the first turns so that dealing cannot overwrite
        // them, and the others are quieted first so that none claims the player's discards from
        // the first two suits.
        play = new Play();
        play.start();
        table = play.toPlayersTurn();
        me = table.mySeat;
        Play.quietOthers(table);
        Play.hand(me, hand);
    }

    @Test
    public void startingGivesCreditsShufflesDealsRollsAndTheDealerDraws() throws Exception {
        Play play = new Play().atMenu();
        Table table = play.table();
        table.winner = 2; // the last winner of an earlier game
        play.key('5');
        play.until(GameScreen.STATE_IN_GAME);
        byte[] wall = (byte[]) Play.get(table.tileSet, "tiles");
        int[] copies = new int[34];
        boolean shuffled = false;
        // 136 tiles give four copies of each of the 34 codes, and the wall counts as shuffled once
        // any slot differs from i % 34.
        for (int i = 0; i < 136; i++) {
            copies[wall[i]]++;
            shuffled |= wall[i] != i % 34;
        }
        assertTrue(shuffled);
        for (int tile = 0; tile < 34; tile++)
            assertEquals(4, copies[tile]);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals(10000, table.seats[seat].balance);
            assertEquals(13, FanScorer.countTiles(table.seats[seat]));
        }
        // The dealer, seat 3, ends in phase 1 with a pending drawn tile while every handSize stays
        // 13, so the drawn tile is kept apart from the hand.
        assertEquals(2, play.phase());
        play.untilPhase(3);
        play.untilPhase(1);
        assertEquals(3, table.roundNumber);
        assertEquals(3, table.turnSeat);
        assertTrue(table.seats[3].dirty && table.seats[3].pendingIndex >= 0);
        for (int seat = 0; seat < 4; seat++)
            assertEquals(13, table.seats[seat].handSize);
    }

    @Test
    public void thePlayerMovesTheCursorAroundTheHandAndDiscards() throws Exception {
        atPlayersTurn(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        me.dirty = true;
        me.pendingIndex = 13;
        play.frames(1);
        // The cursor wraps over the 13 hand tiles: LEFT from 0 gives 12 and RIGHT from 12 gives 0.
        // '6' and '4' act as RIGHT and LEFT.
        play.keys(table, "cursorIndex", new int[] { Play.LEFT, Play.RIGHT, '6', '4', Play.RIGHT },
                new int[] { 12, 0, 1, 0, 1 });
        // '5' throws tile 1 from under the cursor and the drawn 13 joins the hand, so the hand
        // keeps 13 tiles.
        play.key('5');
        assertEquals(1, top(me));
        assertEquals(13, FanScorer.countTiles(me));
        assertEquals(0x100000L, me.rows[1] & 0xF00000L); // the drawn tile joined the hand
        assertEquals(1, table.turnSeat);

        play.toPlayersTurn();
        int drawn = me.pendingIndex;
        // '3' throws the drawn tile itself and leaves the hand as it was.
        play.key('3');
        assertEquals(drawn, top(me));
        assertEquals(13, FanScorer.countTiles(me));
    }

    @Test
    public void theOtherSeatsDiscardByThemselvesClaimAndWin() throws Exception {
        Play play = new Play();
        play.start();
        Table table = play.toPlayersTurn();
        Board me = table.mySeat, right = table.seats[1], across = table.seats[2], left = table.seats[3];
        // The player's '3' throws 17. Right then draws 33 and must let a dragon go, which across
        // pungs from its pairs. Left then draws 30, pairing its lone 30 beside three runs and a
        // pung of 28.
        Play.hand(me, 0, 1, 2, 4, 5, 6, 9, 10, 12, 13, 14, 15, 16);
        me.dirty = true;
        me.pendingIndex = 17;
        Play.hand(right, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 31, 32);
        Play.hand(across, 18, 19, 20, 22, 24, 26, 27, 31, 31, 32, 32, 33, 33);
        Play.hand(left, 9, 10, 11, 12, 13, 14, 15, 16, 17, 28, 28, 28, 30);
        byte[] wall = (byte[]) Play.get(table.tileSet, "tiles");
        int front = (Integer) Play.get(table.tileSet, "frontIndex");
        wall[front] = 33; // the seat on the right draws a third lone dragon
        wall[front + 1] = 30; // the seat on the left draws its winning tile
        // This is reset so the check below sees only the duration set by the win.
        DeviceControl.vibraDuration = 0;
        play.key('3');

        play.until(GameScreen.STATE_ROUND_RESULT);
        // The seat on the right let go of one of its lone dragons, and the seat across claimed it.
        assertEquals(0x1111111110L, right.rows[0]);
        assertEquals(0x30L, right.rows[1]);
        assertEquals(2, FanScorer.countBits(right.rows[4]));
        assertEquals(-1, top(right));
        // Shifting by 48 gives row 4, the dragons, and bits 44-47 hold 1, the pung kind. Two hand
        // tiles go to the pung and one is discarded, so 13 - 2 - 1 = 10.
        assertEquals(4, across.history[1] >> 48);
        assertEquals(0x1000L, across.history[1] >> 32 & 0xF000L);
        assertEquals(10, FanScorer.countTiles(across));
        // The seat on the left drew its winning tile and every other seat pays it.
        assertEquals(3, table.winner);
        assertTrue(left.score > 0);
        assertTrue(me.score < 0 && right.score < 0 && across.score < 0);
        assertEquals(150, DeviceControl.vibraDuration);
    }

    @Test
    public void theChoicePanelOffersAChowWithARunChoice() throws Exception {
        // Tiles 1, 2, 4 and 5 let a discarded 3 finish a chow three ways, so only the chow bit is
        // set and '5' opens the run choice in phase 6.
        atPlayersTurn(1, 2, 4, 5, 18, 20, 22, 24, 26, 27, 28, 29, 30);
        Play.seatThreeDiscards(table, 3);
        assertEquals(table.choicePhase, play.phase());
        assertEquals(1, Play.get(table, "claimFlags"));
        play.key('5');
        assertEquals(6, play.phase());
        play.keys(table, "selectedRank", new int[] { Play.RIGHT, '6', Play.RIGHT, '4' },
                new int[] { 3, 4, 4, 3 });
        play.key(Play.SOFT_LEFT);
        // 0x111 << 12 marks nibbles 3, 4 and 5 of row 0, which are tiles 2, 3 and 4. Row 0 keeps
        // only tiles 1 and 5, at nibbles 2 and 6.
        assertEquals(0x8000_0000_0000L | 0x111L << 12, me.history[1]);
        assertEquals(0x1000100L, me.rows[0]);
        assertEquals(-1, top(table.seats[3]));
        // After a chow the player owes a discard: the turn is the player's, in phase 1, and the
        // hand is dirty.
        assertEquals(1, play.phase());
        assertEquals(0, table.turnSeat);
        assertTrue(me.dirty);
    }

    @Test
    public void theChoicePanelMovesAmongTheOfferedClaimsAndCancels() throws Exception {
        // Three 9s let the discarded 9 make a pung or a kong, so claimFlags is 2 | 4 and the
        // cursor slots clamp between 1 and 2.
        atPlayersTurn(0, 2, 4, 6, 9, 9, 9, 13, 15, 17, 27, 28, 29);
        Play.seatThreeDiscards(table, 9);
        assertEquals(6, Play.get(table, "claimFlags"));
        play.keys(table, "cursorSlot", new int[] { Play.LEFT, Play.RIGHT, '6', '4' },
                new int[] { 1, 2, 2, 1 });
        // The right soft key declines: no meld is added, seat 3's discard stays on its stack, and
        // the player draws as usual.
        play.key(Play.SOFT_RIGHT);
        assertEquals(1, play.phase());
        assertEquals(1, me.historyLength);
        assertTrue(me.dirty && me.pendingIndex >= 0);
        assertEquals(9, top(table.seats[3]));
    }

    @Test
    public void aKongTakesTheDiscardAndDrawsFromTheBackOfTheWall() throws Exception {
        atPlayersTurn(0, 2, 4, 6, 9, 9, 9, 13, 15, 17, 27, 28, 29);
        byte[] wall = (byte[]) Play.get(table.tileSet, "tiles");
        Play.seatThreeDiscards(table, 9);
        play.key(Play.RIGHT);
        play.key('5');
        // This is the kong kind in row 1 with 0xF, four 9s. Three leave the hand, leaving 10, and
        // the replacement comes from slot 135, the back of the wall.
        assertEquals(0x5000_0000_0000L | 0x10000_0000_0000L | 0xF0L, me.history[1]);
        assertEquals(10, FanScorer.countTiles(me));
        assertEquals(wall[135], me.pendingIndex);
        assertEquals(-1, top(table.seats[3]));
        assertEquals(0, table.turnSeat);
    }

    @Test
    public void aConcealedKongAfterAPungKeepsTheHandOpenAndShowsItsTiles() throws Exception {
        // Beside a melded pung of 9s, the next wall tile 4 makes a fourth 4, so seat 3's 33 offers
        // only the kong.
        atPlayersTurn(4, 4, 4, 11, 13, 19, 21, 27, 29, 31);
        me.history[me.historyLength++] = 0x1000_0000_0000L | 0x10000_0000_0000L | 0x70L;
        me.committed = true;
        Play.nextFromWall(table, 4);
        Play.seatThreeDiscards(table, 33);
        assertEquals(4, Play.get(table, "claimFlags"));
        play.key('5');
        // A concealed kong of four 4s sits at nibble 5 of row 0, and committed stays true because
        // the pung had already opened the hand.
        assertEquals(0x7000_0000_0000L | 0xF00000L, me.history[2]);
        assertTrue(me.committed);
        play.frames(1);
        assertEquals(0xF8F8E8, play.pixel(24, 124)); // the tile laid face down
        assertEquals(0xF8F8E8, play.pixel(44, 124)); // and the one at the far end
    }

    @Test
    public void aPungTakesTheDiscardAndThePlayerDiscardsNext() throws Exception {
        atPlayersTurn(0, 2, 4, 6, 9, 9, 11, 13, 15, 17, 27, 28, 29);
        Play.seatThreeDiscards(table, 9);
        // With only two 9s the pung bit is set alone, so the left soft key takes it directly,
        // leaving 13 - 2 = 11 tiles.
        assertEquals(2, Play.get(table, "claimFlags"));
        play.key(Play.SOFT_LEFT);
        assertEquals(0x1000_0000_0000L | 0x10000_0000_0000L | 0x70L, me.history[1]);
        assertEquals(11, FanScorer.countTiles(me));
        assertEquals(0, table.turnSeat);
        // After a pung the player discards without drawing, and the turn then passes to seat 1.
        play.key('5');
        assertEquals(0, top(me));
        assertEquals(1, table.turnSeat);
    }

    @Test
    public void thePlayersWinOnADiscardComesBeforeAnotherSeatsPung() throws Exception {
        // The player waits on 13 and seat 2 holds a pair of 13, so both want the same discard.
        atPlayersTurn(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 13);
        Play.hand(table.seats[2], 13, 13, 18, 19, 20, 22, 24, 26, 27, 28, 29, 30, 31);
        table.setTurn(1);
        table.seats[1].push(13); // the seat on the right discards the player's winning tile
        // Only the win bit is offered, and seat 2 has added no meld, so the player's win comes
        // first.
        assertEquals(16, Play.get(table, "claimFlags"));
        assertEquals(13, top(table.seats[1]));
        assertEquals(1, table.seats[2].historyLength);
        play.key('5');
        play.until(GameScreen.STATE_ROUND_RESULT);
        assertEquals(0, table.winner);
        assertEquals(1, me.side);
    }

    @Test
    public void afterReadyOnlyTheDrawnTileIsDiscarded() throws Exception {
        atPlayersTurn(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 13);
        // With the hand ready and 32 next from the wall, seat 3's 33 offers only the ready bit, 8.
        Play.nextFromWall(table, 32);
        Play.seatThreeDiscards(table, 33);
        assertEquals(8, Play.get(table, "claimFlags"));
        play.key('5');
        // Declaring sets action to 1, and the first discard after it sets action to 2.
        assertEquals(1, me.action);
        play.key('3'); // a dragon, whose bit lies past the 32 bits of an int
        assertEquals(32, top(me));
        assertEquals(2, me.action);

        Play.quietOthers(table);
        Play.nextFromWall(table, 30);
        Play.seatThreeDiscards(table, 32);
        assertEquals(1, play.phase());
        // After ready the cursor leaves the hand at -1, so '5' can only throw the drawn 30, and
        // row 1 stays at three 9s and one 13.
        play.key(Play.LEFT);
        assertEquals(-1, Play.get(table, "cursorIndex"));
        play.key('5');
        assertEquals(30, top(me));
        assertEquals(0x100070L, me.rows[1]);
    }

    @Test
    public void aWinShowsTheCaptionsThenTheFansThenTheLeaderBoard() throws Exception {
        // Four 0s, tiles 1 to 7 and two 8s; the drawn 8 completes the hand, and seat 3's 33 opens
        // a panel offering win, ready and kong.
        atPlayersTurn(0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8);
        Play.nextFromWall(table, 8);
        Play.seatThreeDiscards(table, 33);
        assertEquals(16 | 8 | 4, Play.get(table, "claimFlags"));
        play.key(Play.RIGHT);
        play.key(Play.RIGHT);
        play.key('5');
        play.until(GameScreen.STATE_ROUND_RESULT);
        FanScorer scorer = table.tileSet;
        assertEquals(0, table.winner);
        assertSame(Play.get(play.screen.sndalarm, "snd"), Play.get(SoundEffect.class, "activeSound"));
        assertEquals(0, ((Sound) Play.get(play.screen.sndalarm, "snd")).loops); // looped until stopped
        assertTrue(scorer.fanCount > 5);
        assertEquals(1, scorer.fanFlags[22]); // one suit
        assertEquals(1, scorer.fanFlags[28]); // the straight
        assertEquals(1, scorer.fanFlags[80]); // self-drawn
        // 8 plus the fan total, times 300, since each of the three other seats pays 100 a point on
        // a self-drawn win.
        assertEquals((8 + scorer.totalScore) * 300, me.score);
        assertEquals(10000 + me.score, me.balance);

        play.key(Play.DOWN);
        assertEquals(scorer.minFan, Play.get(play.screen, "firstFan"));
        play.frames(6);
        assertEquals(1, play.screen.animationTime);
        // fanCount DOWNs are more than the list can scroll, so firstFan stops at lastPageFan, and
        // as many '2' presses bring it back to minFan.
        for (int i = 0; i < scorer.fanCount; i++)
            play.key(Play.DOWN);
        assertEquals(scorer.lastPageFan, Play.get(play.screen, "firstFan"));
        for (int i = 0; i < scorer.fanCount; i++)
            play.key('2');
        assertEquals(scorer.minFan, Play.get(play.screen, "firstFan"));
        play.key(Play.SOFT_LEFT);
        play.until(GameScreen.STATE_LEADER_BOARD);
    }

    @Test
    public void theNextRoundKeepsAWinningDealerElseMovesOnAndTheWindTurnsAtSeatThree() throws Exception {
        Play play = new Play();
        Table table = play.start();
        // Each row reads winner, round, expected next round and wind. Seat 1 winning round 1 keeps
        // the deal, otherwise the round moves on, and reaching seat 3 from wind 0 turns the wind
        // to 1.
        int[][] rounds = { { 1, 1, 1, 0 }, { 0, 1, 2, 0 }, { 0, 2, 3, 1 } }; // winner, round, next, wind
        for (int[] round : rounds) {
            table.winner = round[0];
            table.roundNumber = round[1];
            table.windNumber = 0;
            play.screen.setState(GameScreen.STATE_LEADER_BOARD);
            play.frames(1);
            play.key(Play.SOFT_LEFT);
            assertEquals(GameScreen.STATE_IN_GAME, play.screen.state);
            assertEquals(round[2], table.roundNumber);
            // The new round's dealer seat is its round number, and the round opens in phase 2.
            assertEquals(round[2], table.turnSeat);
            assertEquals(round[3], table.windNumber);
            assertEquals(2, play.phase());
        }
    }

    @Test
    public void anEmptyWallDrawsTheRoundAndAKeyDealsTheNext() throws Exception {
        Play play = new Play();
        play.start();
        Table table = play.toPlayersTurn();
        Play.quietOthers(table);
        // A front index of 136 leaves the wall empty, so the draw after the player's '3' discard
        // ends the round.
        Play.set(table.tileSet, "frontIndex", 136);
        play.key('3');
        play.until(GameScreen.STATE_DRAW_ROUND);
        play.frames(3);
        assertEquals(GameScreen.STATE_DRAW_ROUND, play.screen.state);
        play.key('1');
        assertEquals(GameScreen.STATE_IN_GAME, play.screen.state);
        assertEquals(0, table.roundNumber);
        assertEquals(2, play.phase());
        // After the deal and one replacement tile, the front stops where the back has taken.
        assertTrue(table.tileSet.nextReplacementTile() >= 0);
        // 52 dealt tiles, one from the back and 83 from the front account for all 136, so the next
        // front draw returns -1.
        for (int i = 0; i < 136 - 52 - 1; i++)
            assertTrue(table.tileSet.nextTile() >= 0);
        assertEquals(-1, table.tileSet.nextTile());
    }

    @Test
    public void aSeatOutOfCreditsEndsTheGame() throws Exception {
        Play play = new Play();
        Table table = play.start();
        // Runs first with seat 2 broke and then with seat 0, each time with seat 1 as the winner.
        for (int broke = 2; broke >= 0; broke -= 2) {
            table.seats[broke].balance = 0;
            table.winner = 1;
            play.screen.setState(GameScreen.STATE_LEADER_BOARD);
            play.frames(1);
            play.key(Play.SOFT_LEFT);
            play.until(GameScreen.STATE_GAME_OVER);
            // '5' does not leave the game-over screen; only the right soft key returns to the
            // menu.
            play.key('5');
            play.frames(2);
            assertEquals(GameScreen.STATE_GAME_OVER, play.screen.state);
            play.key(Play.SOFT_RIGHT);
            play.until(GameScreen.STATE_MAIN_MENU);
            assertFalse(table.seats[1].balance <= 0);
        }
    }
}
