/*
 * Runs one four-seat tile game on screen: it deals hands, steps through a dice animation, a deal,
 * turn play, a claim panel and a rank picker, and draws each stage. The phase field is the shared
 * switch: tick advances timers and AI turns, drawPhase paints the matching screen, and handleKey
 * routes keys, all keyed on that one value. Seats are Board objects that share tileSet and reach
 * back into this table. After a turn ends, nextTurn calls hasClaims to fill claimFlags, which
 * opens the choice panel. If no claim is found, promptNext lets the next seat draw. nextRound or
 * resetRound must run before play, because they set the starting seat and enter dicePhase.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the four seats, the loaded artwork and the turn and phase state; seat 0 is the one driven
 * by keys.
 */
public class Table {

    /**
     * Sheet for the two animated pieces of dicePhase; frames 0..5 are used.
     */
    private TileSheet smallIcons;
    /**
     * Dice animation stage: 0..4 are bounce moves, and 5..30 count hold frames before dealPhase
     * starts.
     */
    private int animStep;
    /**
     * Vertical position during the bounce; from stage 5 it holds a random 0..35 whose /6 and %6
     * pick the two resting frames.
     */
    private int animY;
    /**
     * Top edge of the seat label drawn under seat 0's hand.
     */
    private final int rowY = 124;
    private Image windEastImage;
    private Image windSouthImage;
    /**
     * Index into mySeat.cells under the cursor, or -1 when no cursor is shown; drawSeatLabel draws
     * nothing for -1.
     */
    private int cursorIndex;
    private final int leftWindY = 43;
    private final int topTrayY = 31;
    private final int rightWindY = 39;
    /**
     * Entry n of the resource file spans offsets n..n+1; entries 0..14 lie inside resourceBytes
     * and the rest were read into their own arrays.
     */
    public int[] resourceOffsets;
    /**
     * Holds the first 15 resource entries, sliced on demand by loadImageAt.
     */
    private byte[] resourceBytes;
    /**
     * Scratch result of loadImageAt, read at once by drawWinds.
     */
    private Image seatImage;
    /**
     * Index 0 is the key-driven seat; seats 1..3 run through advanceRound.
     */
    public Board[] seats;
    public Board mySeat;
    public GameScreen game;
    public FanScorer tileSet;
    /**
     * Seat whose turn it is, always kept in 0..3 by masking.
     */
    public int turnSeat;
    /**
     * Ticks spent on the current turn; an AI seat starts stepping once this passes 3.
     */
    public int turnTicks;
    private int dealTicks;
    /**
     * Number of four-tile deals done so far in dealPhase.
     */
    private int dealCount;
    /**
     * Also the starting seat of the round, 0..3.
     */
    public int roundNumber;
    public int windNumber;
    /**
     * Current stage; one of the constants below, or 5, which no branch handles.
     */
    private int phase;
    private final int playPhase = 1;
    private final int dicePhase = 2;
    private final int dealPhase = 3;
    public final int choicePhase = 4;
    private final int rankPhase = 6;
    // 4-bit y offsets of the wind counters, lowest nibble first
    private final long windCounterSteps = 0x9584643443320L;
    /**
     * Counter sheet; drawWindRow and drawWindCounters draw frame row i for the i-th counter.
     */
    private TileSheet windCounters;
    private TileSheet menuIcons;
    /**
     * Bit i enables slot i of the choice panel, 0..4.
     */
    private int claimFlags;
    private TileSheet numberIcons;
    private TileSheet smallTileIcons;
    private TileSheet tileIcons;
    public Image backgroundImage;
    public Image separatorImage;
    /**
     * Random colour chosen per round for clearing the screen and blanking cells.
     */
    private int backgroundColor;
    /**
     * Encoded background image, turned into backgroundImage on the first drawPhase call.
     */
    private byte[] backgroundBytes;
    /**
     * 0 means the full scene is redrawn; 1 means only the bottom strip is redrawn during seat 0's
     * turn.
     */
    public int drawState;
    /**
     * Cycles 0..7 per hand draw; the pending tile shows on 4..7 and is blanked on 0..3.
     */
    private int blinkCounter = 0;
    /**
     * Choice panel slot under the cursor; only moves onto slots enabled in claimFlags.
     */
    private int cursorSlot;
    /**
     * Cycles 0..7 in choicePhase; the selected slot is hidden on 4..7, so it blinks.
     */
    private int flashCounter;
    /**
     * Rank 1..9 picked in rankPhase from the bits of mySeat.choices.
     */
    private int selectedRank;
    /**
     * Cycles 0..7 in rankPhase; the selected rank's marks show only on 0..3.
     */
    private int rankTicks;
    /**
     * Seat that won, or -1 while nobody has.
     */
    public int winner;

    public Table(GameScreen gamecontroller) {
        game = gamecontroller;
        // tileSet must exist before loadResources, which fills its fanScores.
        tileSet = new FanScorer();

        loadResources();
        seats = new Board[4];
        int i;
        for (i = 0; i < 4; i++)
            seats[i] = new Board(this, tileSet, i);

        // Each seat's peer is the seat before it: seat 0's peer is seat 3, seat 1's peer is seat
        // 0.
        for (i = 0; i < 4; i++)
            seats[i].peer = seats[i + 3 & 3];

        mySeat = seats[0];
        turnSeat = 0;
        turnTicks = 0;
    }

    /**
     * nextRound runs with roundNumber 2 and no winner left from an earlier game, so it moves the
     * deal on to seat 3; wind and round are then set to 3.
     */
    public void resetRound() {
        for (int i = 0; i < 4; i++) {
            // Every seat starts a new game with a balance of 10000 and a score of 0.
            seats[i].balance = 10000;
            seats[i].score = 0;
        }

        roundNumber = 2;
        winner = -1;
        nextRound();
        // nextRound has just moved windNumber on because the round wrapped to 3; this overwrites
        // that value.
        windNumber = 3;
        roundNumber = 3;
    }

    public void nextRound() {
        // A fresh table colour for each round.
        backgroundColor = GameScreen.randomInt(0, 0xffffff);
        tileSet.dealTiles(seats);
        // The round advances only when winner differs from roundNumber; otherwise the same
        // starting seat repeats. The wind moves on each time the round wraps to 3. winner
        // must be compared before it is reset below.
        if (winner != roundNumber) {
            roundNumber++;
            roundNumber &= 3;
            if (roundNumber == 3) {
                windNumber++;
                windNumber &= 3;
            }
        }
        // The seat that starts play is the round number, so seat 0 starts round 0.
        turnSeat = roundNumber;
        turnTicks = 0;
        winner = -1;
        // Hides the seat label while the dice roll.
        cursorIndex = -1;
        // Restarts the dice animation from the top of the screen.
        setState(dicePhase);
        game.setState(GameScreen.STATE_IN_GAME);
        game.changeState();
    }

    /**
     * The phase is stored before the switch, so the early return for rankPhase still leaves
     * rankPhase set.
     */
    public void setState(int i) {
        phase = i;
        switch(phase) {
        case playPhase:
          // While seat 0's action is 2 the cursor keeps its value; otherwise it sits on cell 0
          // only on seat 0's turn.
          if (mySeat.action != 2)
                cursorIndex = turnSeat != 0 ? -1 : 0;
            break;

        case dicePhase:
            animY = 0;
            animStep = 0;
            break;

        case dealPhase:
            dealTicks = 0;
            dealCount = 0;
            break;

        case choicePhase:
            // Puts the cursor on the lowest enabled slot; claimFlags 12 gives slot 2. With no bit
            // set the old slot is kept.
            for (int j = 0; j < 5; j++)
                if ((claimFlags & 1 << j) != 0) {
                    cursorSlot = j;
                    break;
                }

            // Vibrates as the panel opens.
            GameCanvas.vibrate(50, 150);
            flashCounter = 0;
            break;

        case rankPhase:
            rankTicks = 0;
            int k;
            // Finds the lowest rank 1..9 set in choices; if none is set, selectedRank is left as
            // it was.
            for (k = 1; k <= 9; k++)
                if ((mySeat.choices & 1 << k) != 0)
                    break;

            if (k > 9)
                return;
            selectedRank = k;
            break;

        case 5:
        default:
            break;
        }
    }

    /**
     * The resource index is (j - 1) * 5 + i, since j += j << 2 multiplies by five. For example,
     * loadImageAt(2, 3) reads entry 12. Entries below 15 are slices of resourceBytes, so i must
     * stay in 0..4 for j up to 3. On any failure seatImage is left null.
     */
    private void loadImageAt(int i, int j) {
        j--;
        j += (j << 2);
        j += i;
        seatImage = null;
        try {
            i = resourceOffsets[j];
            // The entry's length is the gap to the next offset, so offsets must rise.
            j = resourceOffsets[j + 1] - resourceOffsets[j];
            seatImage = Image.createImage(resourceBytes, i, j);
        } catch(Exception ignored) { }
    }

    /**
     * Reads the resource file: an unsigned byte count, that many int offsets, then each entry's
     * bytes in order, followed by three sounds and two string tables that carry their own framing.
     */
    private void loadResources() {
        DataInputStream datainputstream = null;
        // Index of the first entry read on its own; entries 0..14 come in as one block.
        int i = 15;
        try {
            datainputstream = new DataInputStream("".getClass().getResourceAsStream("/mj"));
            int count = datainputstream.readUnsignedByte();
            resourceOffsets = new int[count];
            for (int j = 0; j < count; j++)
                resourceOffsets[j] = datainputstream.readInt();
            // The block length is offset 15, so offsets count from the start of the data section.
            resourceBytes = new byte[resourceOffsets[i]];
            datainputstream.readFully(resourceBytes);
            // Entry 15 is the scoring table kept by tileSet.
            tileSet.fanScores = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(tileSet.fanScores);
            // Each step below reads entry i, whose length is offsets[i + 1] - offsets[i], so the
            // read order must match the entry order 16..29.
            i++;
            byte data[] = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            menuIcons = new TileSheet(Image.createImage(data, 0, data.length), 22, 20);
            i++;
            game.bg = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(game.bg);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            windEastImage = Image.createImage(data, 0, data.length);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            windSouthImage = Image.createImage(data, 0, data.length);
            i++;
            backgroundBytes = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(backgroundBytes);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            smallIcons = new TileSheet(Image.createImage(data, 0, data.length), 19, 22);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            game.imgLogo = Image.createImage(data, 0, data.length);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            game.imgLogoFooter = Image.createImage(data, 0, data.length);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            separatorImage = Image.createImage(data, 0, data.length);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            windCounters = new TileSheet(Image.createImage(data, 0, data.length), 28, 17);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            game.spriteImg = Image.createImage(data, 0, data.length);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            numberIcons = new TileSheet(Image.createImage(data, 0, data.length), 10, 15);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            smallTileIcons = new TileSheet(Image.createImage(data, 0, data.length), 9, 11);
            i++;
            data = new byte[resourceOffsets[i + 1] - resourceOffsets[i]];
            datainputstream.readFully(data);
            tileIcons = new TileSheet(Image.createImage(data, 0, data.length), 7, 10);
            i++;
            // After entry 29 the sounds and string tables are read straight from the stream with
            // no offset lookup.
            game.sndintro = new SoundEffect(datainputstream);
            game.sndclick = new SoundEffect(datainputstream);
            game.sndalarm = new SoundEffect(datainputstream);
            game.helpTable = new StringTable(datainputstream);
            game.captionTable = new StringTable(datainputstream);
        } catch(Exception ignored) { }
        // The stream is closed on both the success path and the failure path.
        GameScreen.closeStream(datainputstream);
        datainputstream = null;
    }

    /**
     * Draws seat 3's stack in columns of four: row i & 3 moves 9 px down and 2 px right, and
     * column i >> 2 moves 7 px left. For i = 5 that is x = 102 + 2 - 7 - 7 + 1 = 91 and y = 62.
     * Negative entries are empty and skipped.
     */
    private void drawRightTiles(Graphics g, int width) {
        int y = 53;
        int deltaY = 9;
        int x = 102;
        int deltaX1 = 2;
        int deltaX2 = -7;
        for (int i = 0; i < width; i++)
            if (seats[3].stack[i] >= 0)
                tileIcons.drawFrame(g, x + (deltaX1 * (i & 3) + deltaX2 * (i >> 2) + deltaX2 + 1), y + deltaY * (i & 3), seats[3].stack[i], 0, 0);

    }

    /**
     * y grows by nibble i of windCounterSteps before counter i is drawn, so the offsets
     * accumulate. A long shift uses only its low six bits, so a count above 16 would start again
     * at nibble 0.
     */
    private void drawWindCounters(Graphics g, int count) {
        int y = 25;
        for (int i = 0; i < count; i++) {
            y += windCounterSteps >> (i << 2) & 15L;
            // Drawn mirrored at x 100, the right-hand copy of drawWindRow.
            windCounters.drawFrame(g, 100, y, 0, i, DirectGraphics.FLIP_HORIZONTAL);
        }

    }

    /**
     * Draws seat 0's stack in two rows 9 px apart from x 19: entries 10 and up on the upper row at
     * y 90, entries 0..9 below at y 100. With width 12, entries 10 and 11 sit at x 19 and 28 on
     * the upper row.
     */
    private void drawBottomTiles(Graphics g, int width) {
        int y = 90;
        int deltaY = 10;
        int x = 19;
        int deltaX = 9;
        for (int i = 10; i < width; i++) {
            if (seats[0].stack[i] >= 0)
                smallTileIcons.drawFrame(g, x, y, seats[0].stack[i], 0, 0);
            x += deltaX;
        }

        x = 19;
        y += deltaY;
        for (int i = 0; i < width && i < 10; i++) {
            if (seats[0].stack[i] >= 0)
                smallTileIcons.drawFrame(g, x, y, seats[0].stack[i], 0, 0);
            x += deltaX;
        }

    }

    /**
     * Draws seat 0's history entries from index 1 on, 23 px apart along a row whose bottom is y
     * 113; entry 0 is never drawn.
     */
    private void drawDiscardRow(Graphics g) {
        int i = 0;
        int gap = 0;
        int spacing = 9;
        for (i = 1; i < mySeat.historyLength; i++) {
            drawMeldTiles(g, smallTileIcons, mySeat.history[i], gap, 113);
            gap += 23;
        }

    }

    private void drawHand(Graphics g, int count, boolean flashVisible) {
        // While a tile is pending, it blinks at (113, 95); on the off half the cell is filled with
        // the table colour.
        if (mySeat.dirty) {
            blinkCounter++;
            blinkCounter &= 7;
            if (blinkCounter > 3)
                numberIcons.drawFrame(g, 113, 95, seats[0].pendingIndex, 0, 0);
            else {
                g.setColor(backgroundColor);
                g.fillRect(113, 95, numberIcons.frameWidth, numberIcons.frameHeight);
            }
        }
        // Rebuilds cells from the hand before drawing; dealPhase passes false and shows cells as
        // they are.
        if (flashVisible)
            mySeat.collectCells();

        int spacing = 10;
        // Right-aligns the hand: cell i lands at width + 1 - 10 * (count - i), so the last cell is
        // at width - 9. The cursor cell is raised 3 px.
        int x = GameCanvas.width + 1;
        for (int i = count - 1; i >= 0; i--) {
            numberIcons.drawFrame(g, x - spacing, 110 - (i != cursorIndex ? 0 : 3), mySeat.cells[i], 0, 0);
            x -= spacing;
        }


    }

    /**
     * Draws seat 2's stack right to left, 7 px apart from x 93: entries 0..9 at y 35 and entries
     * 10 and up at y 43.
     */
    private void drawTopTiles(Graphics g, int width) {
        int y = 35;
        int deltaY = 8;
        int x = 93;
        int spacing = -7;
        for (int i = 0; i < width && i < 10; i++) {
            if (seats[2].stack[i] >= 0) {
                tileIcons.drawFrame(g, x, y, seats[2].stack[i], 0, 0);
            }
            x += spacing;
        }
        x = 93;
        y += deltaY;
        for (int i = 10; i < width; i++) {
            if (seats[2].stack[i] >= 0) {
                tileIcons.drawFrame(g, x, y, seats[2].stack[i], 0, 0);
            }
            x += spacing;
        }
    }

    /**
     * Draws one separator per tile of seat 2's hand, 5 px apart from x 30 at y 27.
     */
    private void drawSeatMarks(Graphics g, int count) {
        int divider = 5;
        int x = 30;
        for (int i = 0; i < count; i++) {
        g.drawImage(separatorImage, x, 27, Graphics.TOP | Graphics.LEFT);
            x += divider;
        }

    }

    /**
     * Mirrors drawRightTiles for seat 1: row i & 3 moves 9 px down and 2 px left, and each column
     * moves 7 px right. For i = 5, x = 25 - 2 + 7 = 30 and y = 62.
     */
    private void drawLeftTiles(Graphics g, int width) {
        int y = 53;
        int deltaY = 9;
        int x = 25;
        int deltaX1 = -2;
        int deltaX2 = 7;
        for (int i = 0; i < width; i++)
            if (seats[1].stack[i] >= 0)
                tileIcons.drawFrame(g, x + (deltaX1 * (i & 3) + deltaX2 * (i >> 2)), y + deltaY * (i & 3), seats[1].stack[i], 0, 0);


    }

    /**
     * Same stacking as drawWindCounters, but at the left edge and unmirrored; scene callers pass
     * seat 1's hand size.
     */
    private void drawWindRow(Graphics g, int count) {
        int y = 25;
        for (int i = 0; i < count; i++) {
            y += windCounterSteps >> (i << 2) & 15L;
            windCounters.drawFrame(g, 0, y, 0, i, 0);
        }

    }

    /**
     * Each side's image is resource (seat - 1) * 5 + cursor. When seat 2's cursor is 2, its image
     * moves 30 px left for an even stackSize and 30 px right for an odd one.
     */
    private void drawWinds(Graphics g) {
        loadImageAt(seats[1].cursor, 1);
        g.drawImage(seatImage, 0, leftWindY, Graphics.BOTTOM | Graphics.LEFT);
        loadImageAt(seats[2].cursor, 2);
        if (seats[2].cursor == 2) {
            g.drawImage(seatImage, (GameCanvas.width >> 1) + ((seats[2].stackSize & 1) * 60 - 30),
                    topTrayY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(seatImage, GameCanvas.width >> 1, topTrayY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        loadImageAt(seats[3].cursor, 3);
        g.drawImage(seatImage, GameCanvas.width - 1, rightWindY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The parameter phase shadows the field, and 0 selects windEastImage. A negative seat, such as
     * cursorIndex -1, draws nothing. The label moves 10 px per slot and shifts 10 px right for
     * each step handSize is below 13.
     */
    private void drawSeatLabel(Graphics g, int seat, int phase) {
        if (seat < 0)
            return;
        int x = 0 + seat * 10 + (13 - mySeat.handSize) * 10;
        if (phase == 0)
        g.drawImage(windEastImage, x, rowY, Graphics.TOP | Graphics.LEFT);
        else
        g.drawImage(windSouthImage, x, rowY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rank r owns bits 4r..4r+3 of meld. Scanning upward, the rank that holds the second set bit
     * is returned, and -1 if fewer than two bits are set. Two copies of rank 3 give 3; single bits
     * at ranks 2 and 5 give 5.
     */
    private int findPairRank(long meld) {
        long probe = 16L;
        int count = 0;

        for (int rank = 1; rank <= 9; rank++) {
            for (int suitIndex = 0; suitIndex < 4; suitIndex++) {
                if ((meld & probe) > 0L) {
                    count++;
                    if (count == 2) {
                        return rank;
                    }
                }
                probe <<= 1;
            }
        }

        return -1;
    }

  /**
   * Bits 44..47 of meld pick the layout and bits 48 and up give the suit. The middle tile sits 2
   * px higher than the two outer ones, which are spaced by frameWidth - 2. Types other than the
   * four listed draw nothing.
   */
  private void drawMeldTiles(Graphics g, TileSheet sheet,
            long meld, int left, int bottom) {
        long meldType = meld & 0xF00000000000L;

        // For three consecutive ranks with one bit each, the second set bit is the middle rank,
        // which type 0x8000 then draws with its neighbours.
        int tileRank = findPairRank(meld);

        int leftX = left;
        int rightX = left + sheet.frameWidth - 2;
        int doubleRightX = rightX + (sheet.frameWidth - 2);
        int outerY = bottom + 2;
        int leftY = bottom;
        int rightY = bottom + 2;

        int meldSuit = (int) (meld >> 48);
        int tileCode = FanScorer.tileIndex(meldSuit, tileRank);
        int type = (int) (meldType >> 32);

        switch (type) {
            case 0x1000:
                sheet.drawFrame(g, leftX, outerY, tileCode, 0, 0);
                sheet.drawFrame(g, doubleRightX, rightY, tileCode, 0, 0);
                sheet.drawFrame(g, rightX, leftY, tileCode, 0, 0);
                break;
            // Four equal tiles: the middle pair is split 3 px either side.
            case 0x5000:
                sheet.drawFrame(g, leftX, outerY, tileCode, 0, 0);
                sheet.drawFrame(g, doubleRightX, rightY, tileCode, 0, 0);
                sheet.drawFrame(g, rightX - 3, leftY, tileCode, 0, 0);
                sheet.drawFrame(g, rightX + 3, leftY, tileCode, 0, 0);
                break;
            // The left tile uses fixed frame 34 instead of the meld's own code, and the middle
            // pair is spread by half a frame width.
            case 0x7000:
                sheet.drawFrame(g, leftX, outerY, 34, 0, 0);
                sheet.drawFrame(g, doubleRightX, rightY, tileCode, 0, 0);
                sheet.drawFrame(g, rightX - (sheet.frameWidth >> 1), leftY, tileCode, 0, 0);
                sheet.drawFrame(g, rightX + (sheet.frameWidth >> 1), leftY, tileCode, 0, 0);
                break;
            // Three consecutive frames around the middle rank's code.
            case 0x8000:
                sheet.drawFrame(g, leftX, outerY, tileCode - 1, 0, 0);
                sheet.drawFrame(g, doubleRightX, rightY, tileCode + 1, 0, 0);
                sheet.drawFrame(g, rightX, leftY, tileCode, 0, 0);
                break;
        }
    }
    /**
     * Lays out the history of the three other seats so the newest meld lands at a fixed spot: seat
     * 1 at (0, 83) with older melds stepping up and right, seat 3 at (111, 83), and seat 2 at (91,
     * 23) with older melds to the left. With seat 1 holding 4 entries, melds 1..3 land at (4, 65),
     * (2, 74) and (0, 83).
     */
    private void drawAllMelds(Graphics g) {
        int meldCount = seats[1].historyLength;
        int stepX = -2;
        int stepY = 9;
        int x = 0 - (meldCount - 2) * stepX;
        int y = 83 - (meldCount - 2) * stepY;
        for (int meldNo = 1; meldNo < meldCount; meldNo++) {
                drawMeldTiles(g, tileIcons, seats[1].history[meldNo], x, y);
                x += stepX;
                y += stepY;
        }

        meldCount = seats[3].historyLength;
        stepX = 2;
        stepY = 9;
        x = 111 - (meldCount - 2) * stepX;
        y = 83 - (meldCount - 2) * stepY;
        for (int meldNo = 1; meldNo < meldCount; meldNo++) {
                drawMeldTiles(g, tileIcons, seats[3].history[meldNo], x, y);
                x += stepX;
                y += stepY;
        }

        meldCount = seats[2].historyLength;
        stepX = 17;
        stepY = 0;
        x = 91 - (meldCount - 2) * stepX;
        y = 23 - (meldCount - 2) * stepY;
        for (int meldNo = 1; meldNo < meldCount; meldNo++) {
                drawMeldTiles(g, tileIcons, seats[2].history[meldNo], x, y);
                x += stepX;
                y += stepY;
        }
    }
        /**
         * Each seat with action 2 gets a white bar with a short red line on its side of the table.
         */
        private void drawTurnMarkers(Graphics g) {
        if (seats[0].action == 2) {
            g.setColor(0xffffff);
            g.fillRoundRect(1, 106, 17, 3, 3, 3);
            g.setColor(0xff0000);
            g.drawLine(8, 107, 11, 107);
        }
        if (seats[1].action == 2) {
            g.setColor(0xffffff);
            g.fillRoundRect(1, 96, 17, 3, 3, 3);
            g.setColor(0xff0000);
            g.drawLine(8, 97, 11, 97);
        }
        if (seats[3].action == 2) {
            g.setColor(0xffffff);
            g.fillRoundRect(110, 96, 17, 3, 3, 3);
            g.setColor(0xff0000);
            g.drawLine(117, 97, 120, 97);
        }
        if (seats[2].action == 2) {
            g.setColor(0xffffff);
            g.fillRoundRect(79, 19, 17, 3, 3, 3);
            g.setColor(0xff0000);
            g.drawLine(86, 20, 89, 20);
        }
    }



    /**
     * Repaints the whole table in back-to-front order, then counts down each seat's caption timer.
     * A caption's phase becomes -1 on the tick its timer reaches 0. Returns true if any timer was
     * still running this frame, and drawPhase uses that to stop full redraws.
     */
    public boolean drawScene(Graphics g) {
        game.clearScreen(g, backgroundColor);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawWinds(g);
        drawTopTiles(g, seats[2].stackSize);
        drawLeftTiles(g, seats[1].stackSize);
        drawRightTiles(g, seats[3].stackSize);
        drawBottomTiles(g, seats[0].stackSize);
        drawDiscardRow(g);
        drawWindRow(g, seats[1].handSize);
        drawWindCounters(g, seats[3].handSize);
        drawHand(g, seats[0].handSize, true);
        drawSeatMarks(g, seats[2].handSize);
        drawAllMelds(g);
        drawTurnMarkers(g);
        drawSeatLabel(g, cursorIndex, 0);
        boolean flag = false;
        for (int i = 0; i < 4; i++) {
            if (seats[i].timer > 0) {
                flag = true;
                seats[i].timer--;
                if (seats[i].timer <= 0) {
                    seats[i].phase = -1;
                }
            }
            game.drawCaption(g, seats[i].phase, i);
        }

        return flag;
    }

    /**
     * backgroundImage is built on first use.
     */
    public void drawPhase(Graphics g) {
        if(backgroundImage == null)
            backgroundImage = Image.createImage(backgroundBytes, 0, backgroundBytes.length);
        switch(phase) {
        case playPhase:
          // On seat 0's turn the full scene is drawn until all captions have expired; after that,
          // only the strip from y 107 down is repainted each frame.
          if (turnSeat == 0) {
                if (drawState == 0) {
                    if (!drawScene(g))
                        drawState = 1;
                } else {
                    g.setColor(backgroundColor);
                    g.fillRect(0, 107, GameCanvas.width, 21);
                    drawBottomTiles(g, seats[0].stackSize);
                    drawDiscardRow(g);
                    drawHand(g, seats[0].handSize, true);
                    drawSeatLabel(g, cursorIndex, 0);
                    drawTurnMarkers(g);
                }
            } else {
                drawScene(g);
            }
            break;

        case dicePhase:
            game.clearScreen(g, backgroundColor);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawWinds(g);
            if(animStep < 5) {
                // Both pieces show random frames while bouncing, with a banner built from
                // windStr's characters for the wind and the round.
                smallIcons.drawFrame(g, 70, animY, GameScreen.randomInt(0, 5), 0, 0);
                smallIcons.drawFrame(g, 43, animY - 12, GameScreen.randomInt(0, 5), 0, 0);
                game.drawBanner(g, new StringBuffer().append(game.windStr.charAt(windNumber & 3)).append("\u98CE").append(game.windStr.charAt(roundNumber & 3)).append("\u5C40").toString(), 50);
            } else {
                // Resting frames come from the random animY: 23 gives frames 3 and 5, and the
                // maximum 35 gives 5 and 5.
                smallIcons.drawFrame(g, 70, 80, animY / 6, 0, 0);
                smallIcons.drawFrame(g, 43, 68, animY % 6, 0, 0);
            }
            // Bounce path: down past 80, up under 40, down past 80, up under 60, down past 80,
            // moving 10 px per frame. Then 26 hold frames take animStep from 5 to 31 before the
            // deal starts.
            switch(animStep) {
            case 0:
                animY += 10;
                if(animY > 80)
                    animStep = 1;
                break;

            case 1:
                animY -= 10;
                if(animY < 40)
                    animStep = 2;
                break;

            case 2:
                animY += 10;
                if(animY > 80)
                    animStep = 3;
                break;

            case 3:
                animY -= 10;
                if(animY < 60)
                    animStep = 4;
                break;

            case 4:
                animY += 10;
                if(animY > 80)
                {
                    animStep = 5;
                    animY = GameScreen.randomInt(0, 35);
                }
                break;

            default:
                animStep++;
                if(animStep > 30)
                    setState(dealPhase);
                break;
            }
            break;

        // During the deal only the hands are drawn, without stacks, melds or captions.
        case dealPhase:
            game.clearScreen(g, backgroundColor);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawWinds(g);
            drawWindRow(g, seats[1].handSize);
            drawWindCounters(g, seats[3].handSize);
            drawHand(g, seats[0].handSize, false);
            drawSeatMarks(g, seats[2].handSize);
            break;

        case rankPhase:
            drawWinHand(g);
            break;

        case choicePhase:
            drawChoicePanel(g);
            break;

        case 5:
        default:
            break;
        }
    }



    /**
     * pending is the top of the previous seat's stack, and suit >> 4 of its toTileCode is the
     * suit. For each rank in choices, the three codes from that rank other than pending are marked
     * with windSouthImage, on the first matching cell only. The selected rank's codes are then
     * drawn over them with windEastImage while rankTicks is 0..3, which makes them blink.
     */
    private void drawWinHand(Graphics g) {
        int y = 41;
        // Minus binds before the shift, so this centres the 110 px panel.
        int x = GameCanvas.width - 110 >> 1;
        menuIcons.drawFrame(g, x, y, 0, 1, 0);
        int pending = mySeat.peer.peek();
        int suit = FanScorer.toTileCode(pending);
        int step = suit >> 4;
        suit &= 15;
        for (int i = 1; i <= 9; i++) {
            if ((mySeat.choices & 1 << i) != 0) {
                int code = FanScorer.tileIndex(step, i);
                for (int j = 0; j < 3; j++) {
                    if (code + j != pending) {
                        for (int k = 0; k < mySeat.handSize; k++)
                            if (mySeat.cells[k] == code + j) {
                                drawSeatLabel(g, k, 1);
                                break;
                            }

                    }
                }

            }
        }

        if (rankTicks < 4) {
            int code = FanScorer.tileIndex(step, selectedRank);
            for (int i = 0; i < 3; i++) {
                if (code + i != pending) {
                    for (int j = 0; j < mySeat.handSize; j++)
                        if (mySeat.cells[j] == code + i) {
                            drawSeatLabel(g, j, 0);
                            break;
                        }

                }
            }

        }
    }


    /**
     * Draws the 110 by 20 panel from row 0 of menuIcons, then row-1 icons for each enabled slot at
     * 22 px steps. The selected slot is skipped on flash ticks 4..7. Below it goes the tile in
     * question inside two discs, plus a fixed banner.
     */
    public void drawChoicePanel(Graphics g) {
        int y = 41;
        int x = GameCanvas.width - 110 >> 1;
        GameScreen.drawRegion(
            g,
            menuIcons.sheet,
            x,
            y,
            0,
            0,
            110,
            20,
            0);
        for (int i = 0; i < 5; i++) {
            if ((claimFlags & 1 << i) != 0 && (cursorSlot != i || flashCounter <= 3)) {
                menuIcons.drawFrame(g, x + i * 22, y, i, 1, 0);
            }
        }
        int code;
        // The tile shown is seat 0's pending tile if one is waiting, else the top of the stack of
        // the seat before turnSeat.
        if (mySeat.dirty)
            code = mySeat.pendingIndex;
        else
            code = seats[turnSeat + 3 & 3].peek();
        // With no tile to show, the discs and the banner are both skipped.
        if (code < 0)
            return;

        g.setColor(0xff1111);
        g.fillArc((GameCanvas.width >> 1) - 10, 65, 20, 20, 0, 360);
        g.setColor(0x1111ff);
        g.fillArc((GameCanvas.width >> 1) - 8, 65 + 2, 16, 16, 0, 360);
        numberIcons.drawFrame(g, (GameCanvas.width >> 1) - 5, 67, code, 0, 0);
        game.drawBanner(g, "\u6309\u53F3\u8F6F\u952E\u53D6\u6D88", 90);
    }

    /**
     * Runs each play tick: an AI seat whose turn it is calls step on every tick once turnTicks
     * passes 3. Every AI seat also picks a random cursor on every fourth tick, which changes the
     * image drawWinds loads for it.
     */
    private void advanceRound() {
        switch (turnSeat) {
                case 1:
                case 2:
                case 3:
                    turnTicks++;
                    if (turnTicks > 3)
                    {
                        seats[turnSeat].step();
                    }
                    break;
        }

        for (int j = 1; j < 4; j++)
            if (seats[j].lastMove == 0) {
                // lastMove counts 3 down to 0 between cursor changes.
                seats[j].cursor = GameScreen.randomInt(0, 4);
                seats[j].lastMove = 3;
            } else {
                seats[j].lastMove--;
            }

    }

    public void tick() {
        switch (phase) {
        case playPhase:
            advanceRound();
            break;

        case dealPhase:
            // A deal happens on every tick, because dealTicks is at least 1 right after the
            // increment. Each deal adds 4 to the handSize of seat (roundNumber + dealCount) & 3,
            // capped at 13. After 16 deals every seat has gone 4, 8, 12, then 13. The 17th deal
            // goes back to the starting seat with no effect, and then that seat draws and play
            // begins.
            dealTicks++;
            if (dealTicks >= 1) {
                dealTicks = 0;
                int j = roundNumber + dealCount & 3;
                seats[j].handSize += 4;
                if (seats[j].handSize > 13)
                    seats[j].handSize = 13;
                dealCount++;
                if (dealCount > 16) {
                    seats[roundNumber].fetchNext();
                    setState(playPhase);
                }
            }
            break;

        case choicePhase:
            flashCounter++;
            flashCounter &= 7;
            return;

        case rankPhase:
            rankTicks++;
            rankTicks &= 7;
            return;

        case dicePhase:
        case 5:
        default:
            return;
        }
    }

    /**
     * Play keys count only on seat 0's turn; the dice and deal phases ignore keys.
     */
    public void handleKey(int keyCode) {
        switch (phase) {
        case playPhase:
          if (turnSeat == 0)
                handleMainKey(keyCode);
            break;

        case choicePhase:
            handleSelectKey(keyCode);
            break;

        case rankPhase:
            handleScoreKey(keyCode);
            break;

        case dicePhase:
        case dealPhase:
        case 5:
        default:
            break;
        }
    }

    /**
     * With action 2, any confirm key puts the pending tile back through releaseCurrent and push,
     * and the cursor is then cleared. Otherwise keys move the cursor or give up a tile.
     */
    private void handleMainKey(int keyCode) {
    if (mySeat.action == 2) {
        switch (keyCode) {
        case GameScreen.KEY_SOFT_RIGHT:
        case GameScreen.KEY_UP:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM5: {
            // pendingIndex is saved first, since releaseCurrent runs before push needs the value.
            int pending = mySeat.pendingIndex;
            mySeat.releaseCurrent();
            mySeat.push(pending);
            break;
        }

        case GameScreen.KEY_SOFT_LEFT:
            game.setState(GameScreen.STATE_OPTIONS);
            break;

        default:
            break;
        }
        cursorIndex = -1;
        return;
    }

    switch (keyCode) {
    case GameScreen.KEY_SOFT_RIGHT:
    case Canvas.KEY_NUM3: {
        // Does nothing when no tile is pending.
        if (mySeat.pendingIndex < 0)
            return;
        int pending = mySeat.pendingIndex;
        mySeat.releaseCurrent();
        mySeat.push(pending);
        handlePendingKey(pending);
        break;
    }

    case GameScreen.KEY_SOFT_LEFT:
        game.setState(GameScreen.STATE_OPTIONS);
        break;

    case GameScreen.KEY_RIGHT:
    case Canvas.KEY_NUM6:
        // The cursor wraps within 0..handSize - 1.
        cursorIndex++;
        if (cursorIndex >= mySeat.handSize) cursorIndex = 0;
        break;

    case GameScreen.KEY_LEFT:
    case Canvas.KEY_NUM4:
        cursorIndex--;
        // Moving left from cell 0 wraps to the last cell.
        if (cursorIndex < 0) cursorIndex = mySeat.handSize - 1;
        break;

    case GameScreen.KEY_UP:
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM5: {
        // Gives up the cell under the cursor by the same release and push as the pending path.
        byte selected = mySeat.cells[cursorIndex];
        mySeat.releaseCurrent();
        mySeat.push(selected);
        handlePendingKey(selected);
        break;
    }

    default:
        break;
    }
}


    /**
     * Only acts while seat 0's action is 1: if bit tile of found is set, markRedo runs; otherwise
     * action drops to 0. Tile 5 tests bit 5.
     */
    private void handlePendingKey(int tile) {
        if (mySeat.action == 1) {
            if ((mySeat.found & 1L << tile) > 0L)
                mySeat.markRedo();
            else
                mySeat.action = 0;
        }
    }

    /**
     * setState(playPhase) comes first so that a following setState(choicePhase) is the phase that
     * stays. Left and right move to the next rank present in choices, and stay put when there is
     * none.
     */
    private void handleScoreKey(int keyCode) {
        switch (keyCode) {
        case GameScreen.KEY_SOFT_LEFT:
        case Canvas.KEY_NUM5:
            setState(playPhase);
            if (selectedRank > 0) {
                mySeat.playRun(selectedRank);
                claimFlags = 0;
                // After the run is played, only the slot-3 check is redone.
                claimFlags |= mySeat.findSequence() ? 8 : 0;
                if (claimFlags > 0)
                    setState(choicePhase);
            }
            break;

        case GameScreen.KEY_RIGHT:
        case Canvas.KEY_NUM6:
            int j = selectedRank + 1;
            do {
                if (j > 9)
                    break;
                if ((mySeat.choices & 1 << j) != 0) {
                    selectedRank = j;
                    break;
                }
                j++;
            } while (true);
            break;

        case GameScreen.KEY_LEFT:
        case Canvas.KEY_NUM4:
            j = selectedRank - 1;
            do {
                if (j < 1)
                    break;
                if ((mySeat.choices & 1 << j) != 0) {
                    selectedRank = j;
                    break;
                }
                j--;
            } while (true);
            break;

        default:
            break;
        }
    }

    /**
     * Soft right closes the panel. Play resumes with promptNext only if no tile is pending, no
     * other seat claims and nobody has won. Confirm runs the action of the selected slot, and may
     * reopen the panel with slots found again.
     */
    private void handleSelectKey(int keyCode) {
        switch (keyCode) {
        case GameScreen.KEY_SOFT_RIGHT:
            setState(playPhase);
            if (!mySeat.dirty && !hasClaims(false) && winner < 0)
                promptNext();
            break;

        case GameScreen.KEY_SOFT_LEFT:
        case Canvas.KEY_NUM5:
            setState(playPhase);
            switch (cursorSlot) {
            case 0:
                // With exactly one rank bit in choices, the run is played at once, using the rank
                // from findNearestGap. With several bits, rankPhase lets the player pick.
                if (FanScorer.countBits((long) mySeat.choices) == 1) {
                    int j = FanScorer.findNearestGap(mySeat.choices, 1, 7);
                    if (j > 0) {
                        mySeat.playRun(j);
                        claimFlags = 0;
                        claimFlags |= mySeat.findSequence() ? 8 : 0;
                        if (claimFlags > 0)
                            setState(choicePhase);
                    }
                } else {
                    setState(rankPhase);
                }
                break;

            case 1:
                // After the action, slots 3 and 2 are found again; if either is set, the panel
                // reopens with the cursor on the lowest.
                mySeat.playPair();
                claimFlags = 0;
                claimFlags |= mySeat.findSequence() ? 8 : 0;
                claimFlags |= mySeat.collectCandidates() ? 4 : 0;
                if (claimFlags > 0)
                    setState(choicePhase);
                break;

            case 2:
                mySeat.tryExtend();
                claimFlags = 0;
                claimFlags |= mySeat.findSequence() ? 8 : 0;
                claimFlags |= mySeat.collectCandidates() ? 4 : 0;
                if (claimFlags > 0)
                    setState(choicePhase);
                break;

            case 3:
                mySeat.markPending();
                break;

            case 4:
                mySeat.commit();
                break;
            }
            break;

        case GameScreen.KEY_RIGHT:
        case Canvas.KEY_NUM6:
            // Moves to the next enabled slot to the right, or stays put if there is none.
            for (int j = cursorSlot + 1; j < 5; j++)
                if ((claimFlags & 1 << j) != 0) {
                    cursorSlot = j;
                    break;
                }

            break;

        case GameScreen.KEY_LEFT:
        case Canvas.KEY_NUM4:
            for (int j = cursorSlot - 1; j >= 0; j--)
                if ((claimFlags & 1 << j) != 0) {
                    cursorSlot = j;
                    break;
                }

            break;

        default:
            break;
        }
    }

    /**
     * If hasClaims is true but claimFlags is 0, another seat claimed and the panel stays closed.
     * With no claim at all, the turn goes on only if winner is negative.
     */
    public void nextTurn() {
        turnSeat++;
        turnSeat &= 3;
        turnTicks = 0;
        drawState = 0;
        // Same cursor rule as setState's play case.
        if (mySeat.action != 2)
            cursorIndex = turnSeat != 0 ? -1 : 0;
        if(hasClaims(true)) {
            if(claimFlags > 0)
                setState(choicePhase);
        } else
            if(winner < 0) {
                promptNext();
                return;
        }
    }

    /**
     * Seat 0 draws a tile and is offered slot 3 (bit 8), slot 2 (bit 4) and slot 4 (bit 16); the
     * panel opens if any is set. Any other seat takes its turn through advance.
     */
    private void promptNext() {
        if(turnSeat == 0) {
            mySeat.fetchNext();
            claimFlags = 0;
            claimFlags |= mySeat.findSequence() ? 8 : 0;
            claimFlags |= mySeat.collectCandidates() ? 4 : 0;
            // The win check comes last: a win that is taken scores the groups it found.
            claimFlags |= mySeat.tryPlayTile() ? 16 : 0;
            if (claimFlags > 0) {
                setState(choicePhase);
                return;
            }
        } else {
            seats[turnSeat].advance();
        }
    }

    /**
     * Claims are checked in priority passes over turnSeat, turnSeat + 1 and turnSeat + 2, and the
     * call starts by clearing claimFlags. Bit i of claimFlags enables choice-panel slot i: 16
     * comes from tryPlayTile, 6 from collectCandidates, 2 from canDouble and 1 from hasChoices.
     * Seat 0 contributes only when flag is true. A claim by another seat returns true at once with
     * claimFlags 0; a win that seat 0 can claim keeps the others from a kong or pung.
     */
    private boolean hasClaims(boolean flag) {
        claimFlags = 0;
        int j;
        // First pass, for wins. With turnSeat 2 the seats checked are 2, 3 and 0; the seat before
        // turnSeat is never checked.
        for(j = 0; j < 3; j++)
        {
            int k = j + turnSeat & 3;
            if(k == 0)
            {
                if(flag && mySeat.tryPlayTile())
                {
                    claimFlags |= 0x10;
                    break;
                }
            } else
            if(seats[k].tryCommit())
                return true;
        }

        // Second pass. Seat 0 first tries the bit-6 claim and then the bit-2 claim; other seats
        // may claim here only if seat 0 has set nothing.
        for(j = 0; j < 3; j++)
        {
            int l = j + turnSeat & 3;
            if(l == 0)
            {
                if(!flag)
                    continue;
                if(mySeat.collectCandidates())
                {
                    claimFlags |= 6;
                    break;
                }
                if(mySeat.canDouble())
                {
                    claimFlags |= 2;
                    break;
                }
            } else
            if(claimFlags == 0 && (seats[l].tryExtend() || seats[l].tryTriple()))
                return true;
        }

        // Last pass, for the seat whose turn it is only: seat 0 gets slot 0 from hasChoices, and
        // another seat may claim through tryExtendRun.
        if(turnSeat == 0)
        {
            if(flag && mySeat.hasChoices())
                claimFlags |= 1;
        } else
        if(claimFlags == 0 && seats[turnSeat].tryExtendRun())
            return true;
        return claimFlags > 0;
    }


    /**
     * Sets the turn directly, with no claim checks. Unlike nextTurn, the cursor is reset even
     * while seat 0's action is 2.
     */
    public void setTurn(int turn) {
        turnSeat = turn & 3;
        turnTicks = 0;
        drawState = 0;
        cursorIndex = turnSeat != 0 ? -1 : 0;
    }

    /**
     * Only switches the game to its draw-round state.
     */
    public void shake()  {
        game.setState(GameScreen.STATE_DRAW_ROUND);
    }

    /**
     * Summary screen for one seat. The header joins windStr's characters for wind, round and the
     * player with fixed text. Each history entry from index 1 on then draws one small tile per set
     * bit in the rank field (bits 4..39), 9 px apart along one row. The hand is right-aligned at y
     * 15, and the pending tile at (113, 0).
     */
    public void drawPlayerInfo(Graphics g, Board player) {
        g.drawString(new StringBuffer().append(game.windStr.charAt(windNumber & 3)).append("\u98CE").append(game.windStr.charAt(roundNumber & 3)).append("\u5C40").append('\t').append(game.windStr.charAt(player.player)).append("\u5BB6\u80E1").toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = 15;
        int col = 0;
        int x = 0;
        int spacing = 9;
        for (int meldNo = 1; meldNo < player.historyLength; meldNo++) {
            // Suit comes from bits 48 and up, as in drawMeldTiles.
            int suit = (int)(player.history[meldNo] >> 48);
            long meld = player.history[meldNo];
            long firstBit = 1L;
            for (int rank = 1; rank <= 9; rank++) {
                long bit = 1L << (rank << 2);
                for (int copy = 0; copy < 4; copy++) {
                    if ((bit & meld) > 0L) {
                        int code = FanScorer.tileIndex(suit, rank);
                        smallTileIcons.drawFrame(g, x, y + 3, code, 0, 0);
                        x += spacing;
                    }
                    bit <<= 1;
                }

            }

        }

        // Cells are rebuilt from the hand before they are drawn.
        player.collectCells();
        int step = 10;
        int cellX = GameCanvas.width + 1;
        for (int cell = player.handSize - 1; cell >= 0; cell--) {
            numberIcons.drawFrame(g, cellX - step, y, player.cells[cell], 0, 0);
            cellX -= step;
        }

        numberIcons.drawFrame(g, 113, 0, player.pendingIndex, 0, 0);
    }

}
