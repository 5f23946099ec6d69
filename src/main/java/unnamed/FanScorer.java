/*
 * Deals a shuffled 136-tile wall to four seats, decides whether a seat's hand forms a winning
 * shape, then scores it by flagging numbered fans and settling points among the seats. Each hand
 * row is one long with four bits per tile value, and each four-bit count fills from bit 0 upward;
 * the add, remove and group helpers keep counts in that form. checkWinPatterns stores the hand,
 * sets its hits to the shape found and leaves the pair and groups in hand.history. calculateFan
 * reads the hand stored by the last checkWinPatterns call, rebuilds handPatterns, runs the fan
 * rules in a fixed order over the shared fanFlags array, sums fanScores and updates every seat's
 * score and balance.
 */
package unnamed;

// Fan scoring: dealing tiles, counting fans
public class FanScorer {
    /**
     * The wall holds four copies of each raw code 0 to 33, in the order left by the shuffle in
     * dealTiles. Entries stay raw codes; toTileCode turns one into the row and value form when
     * needed.
     */
    private byte[] tiles;
    /**
     * Next slot nextTile reads. It counts up from 0, and dealing the 52 starting tiles leaves it
     * at 52.
     */
    private int frontIndex;
    /**
     * One past the last free slot at the back. nextReplacementTile lowers it before each read, so
     * front and back draws move toward each other and never read the same slot.
     */
    private int backIndex;
    /**
     * Indexed by fan number minus 1 and read for every flagged fan in computeFanRange.
     */
    public byte[] fanScores;
    /**
     * Seat being judged. Only checkWinPatterns assigns it, so calculateFan and every fan rule read
     * the hand given to the latest checkWinPatterns call.
     */
    private Board hand;
    /**
     * One entry per fan number 1 to 81: 1 once its rule fires, 0 when it has not, and -1 when an
     * earlier rule has excluded it. The rules never read or write index 0.
     */
    public byte[] fanFlags = new byte[128];
    /**
     * Each rule adds one here when it sets its own flag to 1. calculateFan resets it to 0 before
     * the rules run.
     */
    public int fanCount;
    // Per suit row: 4 bits per tile value, value 1 starting at bit 4
    private long[] handPatterns = new long[5];
    /**
     * True when the pick's value is the pair's value in the pair's row and hand.rows holds one
     * copy of it there. checkLastTileWin sets it, and rules 52 and 79 read it.
     */
    private boolean winByLastTile;
    public int minFan;
    public int maxFan;
    public int lastPageFan;
    /**
     * Sum of fanScores over the flagged fans, set by computeFanRange.
     */
    public int totalScore;
    /**
     * Read by settleScores: the base is added to the fan total, and every amount is scaled by
     * multiplier. A worked example is at settleScores.
     */
    public int baseScore = 8;
    public int multiplier = 100;

    public static String fanNames = "\u5927\u56db\u559c  \u5927\u4e09\u5143  \u7eff\u4e00\u8272  \u4e5d\u83b2\u5b9d\u706f \u56db\u6760   \u8fde\u4e03\u5bf9  \u5341\u4e09\u5e7a  \u6e05\u5e7a\u4e5d  \u5c0f\u56db\u559c  \u5c0f\u4e09\u5143  \u5b57\u4e00\u8272  \u56db\u6697\u523b  \u4e00\u8272\u53cc\u9f99\u4f1a\u4e00\u8272\u56db\u540c\u987a\u4e00\u8272\u56db\u8282\u9ad8\u4e00\u8272\u56db\u6b65\u9ad8\u4e09\u6760   \u6df7\u5e7a\u4e5d  \u4e03\u5bf9   \u4e03\u661f\u4e0d\u9760 \u5168\u53cc\u523b  \u6e05\u4e00\u8272  \u4e00\u8272\u4e09\u540c\u987a\u4e00\u8272\u4e09\u8282\u9ad8\u5168\u5927   \u5168\u4e2d   \u5168\u5c0f   \u6e05\u9f99   \u4e09\u8272\u53cc\u9f99\u4f1a\u4e00\u8272\u4e09\u6b65\u9ad8\u5168\u5e26\u4e94  \u4e09\u540c\u523b  \u4e09\u6697\u523b  \u5168\u4e0d\u9760  \u7ec4\u5408\u9f99  \u5927\u4e8e\u4e94  \u5c0f\u4e8e\u4e94  \u4e09\u98ce\u523b  \u82b1\u9f99   \u63a8\u4e0d\u5012  \u4e09\u8272\u4e09\u540c\u987a\u4e09\u8272\u4e09\u8282\u9ad8\u65e0\u756a\u548c  \u5999\u624b\u56de\u6625 \u6d77\u5e95\u635e\u6708 \u6760\u4e0a\u5f00\u82b1 \u62a2\u6760\u548c  \u78b0\u78b0\u548c  \u6df7\u4e00\u8272  \u4e09\u8272\u4e09\u6b65\u9ad8\u4e94\u95e8\u9f50  \u5168\u6c42\u4eba  \u53cc\u6697\u6760  \u53cc\u7bad\u523b  \u5168\u5e26\u5e7a  \u4e0d\u6c42\u4eba  \u53cc\u660e\u6760  \u548c\u7edd\u5f20  \u7bad\u523b   \u5708\u98ce\u523b  \u95e8\u98ce\u523b  \u95e8\u524d\u6e05  \u5e73\u548c   \u56db\u5f52\u4e00  \u53cc\u540c\u523b  \u53cc\u6697\u523b  \u6697\u6760   \u65ad\u5e7a   \u4e00\u822c\u9ad8  \u559c\u76f8\u9022  \u8fde\u516d   \u8001\u5c11\u526f  \u5e7a\u4e5d\u523b  \u660e\u6760   \u7f3a\u4e00\u95e8  \u65e0\u5b57   \u8fb9\u5f20   \u574e\u5f20   \u5355\u9493   \u81ea\u6478   \u82b1\u724c   ";

    public FanScorer(){
        tiles = new byte[136];
    }
    /**
     * Fills the wall, shuffles it, resets both draw ends and gives each of the four seats 13 tiles
     * from the front. A seat's cells keep the raw code, while setBit gets the row and value from
     * toTileCode, so each dealt tile is stored in both forms.
     */
    public void dealTiles(Board[] seats){
        int index = 0;
        for(int i=0; i<4; ++i){
            for(byte j=0; j<34; ++j) tiles[index++] = j;
        }
        for(int i=0; i<tiles.length; ++i){
            // Each slot is swapped once with a slot chosen by GameScreen.randomInt(0, 135). Swaps
            // only reorder the wall, so the four copies of every code stay in it.
            int r = GameScreen.randomInt(0, 135);
            byte temp = tiles[i]; tiles[i] = tiles[r]; tiles[r] = temp;
        }
        frontIndex = 0;
        backIndex = 136;
        for(int i=0; i<4; ++i){
            seats[i].clearAll();
            for(int j=0; j<13; ++j){
                int tile = toTileCode(tiles[frontIndex]);
                seats[i].cells[j] = tiles[frontIndex];
                ++frontIndex;
                // tile >> 4 is the row and tile & 0x0F the value. Example: raw code 30 gives tile
                // code 0x34, which is row 3, value 4.
                seats[i].setBit(tile >> 4, tile & 0x0F);
            }
        }
    }
    /**
     * Returns -1 once the front reaches backIndex, as the slots from there up are already taken.
     */
    public int nextTile(){
        if(frontIndex >= backIndex)
            return -1;
        byte code = tiles[frontIndex];
        ++frontIndex;
        // Returns the raw code 0 to 33, not the tile code that toTileCode would give.
        return code;
    }
    /**
     * Draws from the back. backIndex is lowered before the read, so the first call reads slot 135.
     * When both ends are equal, that slot is still free, because nextTile reads only below
     * backIndex. Once the front has passed the back, the call returns -1 and backIndex stays
     * lowered.
     */
    public int nextReplacementTile(){
        --backIndex;
        if(frontIndex > backIndex)
            return -1;
        return tiles[backIndex];
    }
    /**
     * Takes as many copies off every nibble as the group holds there, so each count stays filled
     * from bit 0 upward. Example: 0x131 minus the run 0x111 gives 0x010, a nibble 0x7 minus 0x1
     * gives 0x3, and 0xF minus the triplet 0x7 gives 0x1. Callers check that the whole group is
     * present before calling.
     */
    public static long removeGroup(long pattern, long group){
        for(int value=0; value<=9; ++value)
            for(int copies=countBits(group >> (value << 2) & 0x0F); copies>0; --copies)
                pattern = removeTile(pattern, value);
        return pattern;
    }
    /**
     * Clears the highest set bit of the value's four-bit count, which takes off one copy: 0x7
     * becomes 0x3. The mask starts at the top bit of the nibble; for value 2 that is bit 11. An
     * empty count is returned unchanged.
     */
    public static long removeTile(long pattern, int index){
        long mask = (((long)1 << ((index+1) << 2)) >> 1);
        for(int i=0; i<4; ++i){
            if((pattern & mask) != 0)
                return (pattern & ~mask);
            mask >>= 1;
        }
        return pattern;
    }
    /**
     * Sets the lowest clear bit of the value's count, which adds one copy: 0x3 becomes 0x7. A full
     * count 0xF is returned unchanged, so a fifth copy is dropped.
     */
    public static long addTile(long pattern, int index){
        long mask = ((long)1 << (index << 2));

        for(int i=0; i<4; ++i){
            if((pattern & mask) <= 0)
                return (pattern | mask);
            mask <<= 1;
        }
        return pattern;
    }
    /**
     * Maps a raw code 0 to 33 to (row << 4) + value. Codes 0 to 26 become rows 0 to 2 with values
     * 1 to 9, and codes 27 to 30 become row 3 with values 1 to 4. Codes 31 to 33 move to row 4
     * with values 1 to 3. Example: 32 has kind 3 and remainder 5, which becomes row 4 value 2,
     * giving 0x42.
     */
    public static int toTileCode(int code){
        int kind = code / 9;
        int value = code % 9;
        if(kind > 2 && value >= 4){
            value -= 4; kind = 4;
        }
        return ((kind << 4) + value + 1);
    }
    /**
     * Inverse of toTileCode. Rows 0 to 3 give row * 9 + value - 1, since the shift-and-add
     * computes kind * 9, and row 4 starts at 31. Example: row 2 value 9 gives 26, and row 4 value
     * 3 gives 33. A result of 34 or more, or a row outside 0 to 4, gives -1.
     */
    public static int tileIndex(int kind, int value){
        int index = -1;
        switch (kind){
            case 0: case 1: case 2: case 3:
                index = (kind << 3) + kind + value - 1; break;
            case 4:
                index = 31 + value - 1; break;
        }
        if(index >= 34)
            return -1;
        return index;
    }
    /**
     * Counts set bits by shifting right, and with unary counts this is the number of tiles. The
     * loop runs only while the value is positive, so zero, or any value with bit 63 set, returns
     * 0.
     */
    public static byte countBits(long value){
        byte count = 0;
        while(value > 0){
            count += value & 1;
            value >>= 1;
        }
        return count;
    }
    /**
     * Total tiles in the seat's five rows, since each copy is one bit.
     */
    public static byte countTiles(Board seat){
        byte count = 0;
        for(int i=0; i<5; ++i){
            count += countBits(seat.rows[i]);
        }
        return count;
    }
    /**
     * Picks a random center in left..right and walks outward one bit at a time on both sides,
     * returning the index of the first set bit it meets. When both sides meet a set bit at the
     * same distance, the lower index wins. Returns -1 when pattern has no set bit. Example: bits 2
     * and 9 set and center 6 give 9, which is three steps away against four.
     */
    public static int findNearestGap(long pattern, int left, int right){
        int center = GameScreen.randomInt(left, right);
        long mask1 = ((long)1 << center);
        long mask2 = ((long)1 << center);
        int index1 = center;
        int index2 = center;
        do{
            if((mask1 & pattern) > 0 || (mask2 & pattern) > 0){
                if((mask1 & pattern) > 0)
                    return index1;
                else if((mask2 & pattern) > 0)
                    return index2;
                else
                    return -1;
            }
            mask1 >>= 1;
            mask2 <<= 1;
            --index1;
            ++index2;
        }while(mask1 != 0 || mask2 != 0);

        return -1;
    }
    /**
     * Tries the winning shapes in order and stops at the first that fits. The grouped shape gives
     * hits 1; then, only for a hand that is not committed, seven pairs gives 2, checkHonorSet
     * gives 3 and checkHonorRun gives 4. hits stays 0 when none fits. Groups are written from the
     * caller's historyLength upward, and the length is put back at the end. The entries therefore
     * stay in hand.history for calculateFan, and a failed search leaves the length unchanged.
     */
    public void checkWinPatterns(Board hand){
        this.hand = hand;
        this.hand.hits = 0;
        int hs = this.hand.historyLength;
        boolean win = false;

        if(!win){
            win |= checkStandardHand();
        }
        if(!this.hand.committed){
            if(!win) win |= checkSevenPairs();
            if(!win) win |= checkHonorSet();
            if(!win) win |= checkHonorRun();
        }
        this.hand.historyLength = hs;
    }

    /**
     * Fits when every value held in rows 3 and 4 has a single copy and the suit rows split values
     * 1-4-7, 2-5-8 and 3-6-9 between them. Each pattern goes to one suit row, with one copy per
     * value. The first two loops reject any value in rows 3 or 4 with two or more copies. The last
     * loop moves 0x10010010 (values 1, 4 and 7) up one value per pass. Example: row 0 holding 1,
     * 4, 7, row 1 holding 2, 5, 8 and row 2 holding 3, 6, 9 fits.
     */
    private boolean checkHonorRun(){
        long mask = ((long)0x03 << 4);
        for(int i=0; i<4; ++i){
            if((hand.rows[3] & mask) == mask) return false;
            mask <<= 4;
        }
        mask = ((long)0x03 << 4);
        for(int i=0; i<3; ++i){
            if((hand.rows[4] & mask) == mask) return false;
            mask <<= 4;
        }
        long pattern = 0x10010010L;
        for(int i=7; i<=9; ++i){
            int count = 0;
            for(int j=0; j<3; ++j){
                if((hand.rows[j] & pattern) > 0){
                    // A row that touches the pattern must lie wholly inside it. That also rules
                    // out a second copy, because bit 1 of a count is outside the pattern.
                    if((hand.rows[j] & pattern) != hand.rows[j]) return false;
                    if(count != 0) return false;
                    count++;
                }
            }
            // A pattern that no row meets fails the shape, so each of the three suit rows ends up
            // used once.
            if(count == 0) return false;
            pattern <<= 4;
        }
        hand.hits = 4;
        return true;
    }
    /**
     * Counts distinct values among 1 and 9 of rows 0 to 2, plus every value of rows 3 and 4. Only
     * bit 0 of each count is tested, so a value held twice counts once, and the result is 0 to 13.
     */
    public static int countIsolated(Board seat){
        int count = 0;
        for(int i=0; i<3; ++i){
            count += countBits(seat.rows[i] & (((long)0x01 << 36) | 0x10));
        }
        count += countBits(seat.rows[3] & (0x11110L));
        count += countBits(seat.rows[4] & (0x01110L));
        return count;
    }
    /**
     * Fits when each suit row holds values 1 and 9 and nothing between them, row 3 holds every
     * value 1 to 4, and row 4 every value 1 to 3. Mask 0xFFFFFFF00 covers values 2 to 8 in full.
     * Only presence is tested at values 1 and 9 and in rows 3 and 4, so extra copies there still
     * fit.
     */
    private boolean checkHonorSet(){
        long pattern = 0x1000000010L;
        long mask = 0xFFFFFFF00L;
        for(int i=0; i<3; ++i){
            if((hand.rows[i] & pattern) != pattern) return false;
            if((hand.rows[i] & mask) > 0) return false;
        }
        pattern = 0x11110L;
        if((hand.rows[3] & pattern) != pattern) return false;
        pattern = 0x1110L;
        if((hand.rows[4] & pattern) != pattern) return false;
        hand.hits = 3;
        return true;
    }
    /**
     * Counts the two-bit windows that are both set, scanning every row two bits at a time. Two
     * copies fill one window and four copies fill two. One or three copies leave a lone bit, which
     * returns -1 when exclusive is set. Example: a row with 0x3 at value 2 and 0xF at value 5
     * counts 3.
     */
    public static int countRuns(Board seat, boolean exclusive){
        long mask = 0x03;
        int count = 0;
        for(int i=0; i<5; ++i){
            long code = seat.rows[i];
            while(code > 0){
                long mask2 = code & mask;
                if(mask2 > 0){
                    if(mask2 == mask) ++count;
                    else if(exclusive) return -1;
                }
                code >>= 2;
            }
        }
        return count;
    }
    /**
     * Needs seven full windows and no lone bit, so a value held four times counts as two pairs.
     */
    private boolean checkSevenPairs(){
        if(countRuns(hand, true) == 7){
            hand.hits = 2;
            return true;
        }
        return false;
    }
    /**
     * Looks for one pair plus groups of three. A row whose tile count leaves remainder 1 when
     * divided by 3 cannot be split, and only one row may leave remainder 2; that row has to supply
     * the pair. Rows with remainder 0 are split first: rows 0 to 2 into triplets and runs, rows 3
     * and 4 into triplets only. Then each pair candidate in the remainder-2 row is tried until the
     * rest of that row splits. Example: counts 3, 5, 0, 3, 3 pass the first loop, and the pair
     * comes from row 1.
     */
    private boolean checkStandardHand(){
        byte[] tileCounts = new byte[5];
        int pairSuit = 0;
        for(int i=0; i<5; ++i){
            tileCounts[i] = countBits(hand.rows[i]);
            switch (tileCounts[i] % 3){
                case 1: return false;
                case 2:
                    pairSuit++;
                    if(pairSuit > 1) return false;
                    break;
            }
        }
        // Groups found here stay in history even if a later step fails. checkWinPatterns puts
        // historyLength back in that case.
        for(int i=0; i<5; ++i){
            if(tileCounts[i] % 3 == 0){
                boolean matched;
                if(i < 3) matched = checkSequenceGroup(hand.rows[i], i);
                else matched = checkTriplet(hand.rows[i], i);
                if(!matched) return false;
            }
        }
        for(int s=0; s<5; ++s){
            if(tileCounts[s] % 3 == 2){
                for(int i=nextPairIndex(s, 0); i<10; i=nextPairIndex(s, i)){
                    if(tryCompleteAt(s, i)){
                        hand.hits = 1;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Writes the pair into history[0] as count 0x3 at that value, with the row from bit 48 and no
     * kind bits. It then takes two copies off a copy of the row and checks whether the rest
     * splits. hand.rows itself is not changed, and after a failed try the next candidate
     * overwrites history[0].
     */
    private boolean tryCompleteAt(int suit, int index){
        long original = hand.rows[suit];
        hand.history[0] = 0;
        hand.history[0] = addTile(hand.history[0], index);
        hand.history[0] = addTile(hand.history[0], index);
        hand.history[0] |= ((long)suit << 48);
        long toCheck = original;
        toCheck = removeTile(toCheck, index);
        toCheck = removeTile(toCheck, index);
        boolean matched;
        if(suit < 3) matched = checkSequenceGroup(toCheck, suit);
        else matched = checkTriplet(toCheck, suit);
        return matched;
    }
    /**
     * Scans values index + 1 to 9 of the row for a count of two or more; the extra shift by 4
     * starts the mask at value index + 1. Returns 15 when none is left, which is past the caller's
     * bound of 10. Example: with two copies of 4 and three of 6, calls from 0, 4 and 6 return 4, 6
     * and 15.
     */
    private int nextPairIndex(int suit, int index){
        long mask = ((long)0x0003 << ((index) << 2)) << 4;
        for(int i=index+1; i<=9; ++i){
            if((hand.rows[suit] & mask) == mask){
                return i;
            }
            mask <<= 4;
        }
        return 9+5+1;
    }
    /**
     * Depth-first split of one suit row into triplets and runs. An empty row fits at once.
     * Otherwise each triplet present, then each run present, is tried as the first group through
     * tryPartition. Runs start at values 1 to 7, and the loop counter i is the run's top value.
     */
    private boolean checkSequenceGroup(long pattern, int rowIndex){
        if(pattern == 0) return true;

        long threeSameMask = 0x07 << 4;
        long chiMask = 0x111 << 4;
        for(int i=1; i<10; ++i){
            if((pattern & threeSameMask) == threeSameMask)
                if(tryPartition(pattern, rowIndex, threeSameMask, (long)0x03 << 44)) return true;
            threeSameMask <<= 4;
        }
        for(int i=3; i<10; ++i){
            if((pattern & chiMask) == chiMask)
                if(tryPartition(pattern, rowIndex, chiMask, ((long)0x0A << 44))) return true;
            chiMask <<= 4;
        }
        return false;
    }
    /**
     * Removes the group and recurses on what is left, in the same order of triplets before runs.
     * On success every pushed entry stays. On failure this entry is popped and false goes back, so
     * the caller tries its next choice. The first split found is the one kept. Example: three
     * copies each of 1, 2 and 3 are recorded as three triplets, never as three runs.
     */
    private boolean tryPartition(long pattern, int rowIndex, long mask, long kind){
        // Record the group: tile mask, group kind in bits 44-47, suit from bit 48
        hand.history[hand.historyLength] = mask;
        // Kinds written here are 0x3 for a triplet and 0xA for a run, both with the concealed bit
        // 0x2; the fan rules test individual bits of this kind nibble.
        hand.history[hand.historyLength] |= ((long)rowIndex << 48);
        hand.history[hand.historyLength] |= kind;
        ++hand.historyLength;

        long reduced = removeGroup(pattern, mask);
        if(reduced == 0) return true;

        long threeSameMask = 0x07 << 4;
        long chiMask = 0x111 << 4;
        for(int i=1; i<10; ++i){
            if((reduced & threeSameMask) == threeSameMask)
                if(tryPartition(reduced, rowIndex, threeSameMask, (long)0x03 << 44)) return true;
            threeSameMask <<= 4;
        }
        for(int i=3; i<10; ++i){
            if((reduced & chiMask) == chiMask)
                if(tryPartition(reduced, rowIndex, chiMask, ((long)0x0A << 44))) return true;
            chiMask <<= 4;
        }
        // Popping only on failure leaves history holding exactly the groups of the split that
        // succeeded.
        --hand.historyLength;
        return false;
    }
    /**
     * Rows 3 and 4 split into triplets only. Values 1 to 4 are tried, and tryTriplet carries the
     * recursion.
     */
    private boolean checkTriplet(long pattern, int rowIndex){
        if(pattern == 0) return true;

        long mask = 0x07 << 4;
        for(int i=1; i<5; ++i){
            if((pattern & mask) == mask){
                if(tryTriplet(pattern, rowIndex, mask)) return true;
            }
            mask <<= 4;
        }
        return false;
    }
    /**
     * Uses the same push, recurse and pop scheme as tryPartition, with triplets only and kind 0x3.
     */
    private boolean tryTriplet(long pattern, int rowIndex, long mask){
        hand.history[hand.historyLength] = mask;
        hand.history[hand.historyLength] |= ((long)rowIndex << 48);
        hand.history[hand.historyLength] |= ((long)0x03 << 44);
        ++hand.historyLength;

        long reduced = removeGroup(pattern, mask);
        if(reduced == 0) return true;
        mask = 0x07 << 4;
        for(int i=1; i<5; ++i){
            if((reduced & mask) == mask){
                if(tryTriplet(reduced, rowIndex, mask)) return true;
            }
            mask <<= 4;
        }
        --hand.historyLength;
        return false;
    }
    /**
     * For a standard win (hits 1) the pattern is rebuilt from the pair and the four groups, so the
     * rules see exactly the tiles of those five entries. For other shapes the rows are copied and
     * the pick is added, since the win check took it out of the rows again; those shapes have no
     * groups, so what the search for groups left in history is cleared.
     */
    private void rebuildPatterns(){
        if(hand.hits != 1){
            for(int i=0; i<5; ++i){
                handPatterns[i] = hand.rows[i];
                hand.history[i] = 0;
            }
            int code = toTileCode(hand.pick);
            handPatterns[code >> 4] = addTile(handPatterns[code >> 4], code & 0x0F);
            return;
        }
        for(int i=0; i<5; ++i)
            handPatterns[i] = 0;
        for(int i=0; i<5; ++i){
            long mask = hand.history[i];
            // Keeps only the value counts in bits 4 to 39, dropping the kind nibble at bit 44 and
            // the row at bit 48.
            mask &= 0xFFFFFFFFF0L;
            int rowIndex = (int)(hand.history[i] >> 48);
            int bitIndex = 0;
            int tileValue = 1;
            // Walks the mask one bit at a time; each set bit is one copy at tileValue, which moves
            // up every four bits. Example: a run with 0x1 at values 3, 4 and 5 adds one copy of
            // each, and a pair with 0x3 at value 5 adds two copies.
            while(mask > 0){
                if((mask & 0x10L) != 0){
                    handPatterns[rowIndex] = addTile(handPatterns[rowIndex], tileValue);
                }
                mask >>= 1;
                ++bitIndex;
                if(bitIndex == 4){
                    bitIndex = 0;
                    ++tileValue;
                }
            }
        }
    }
    /**
     * Compares the pick with the pair in history[0] and returns early unless they are in the same
     * row. winByLastTile is set only when the pair holds the pick's value and, of the pair's bits,
     * hand.rows has bit 0 but not bit 1, which means one copy. Example: a pick at row 1 value 5, a
     * pair at row 1 value 5 and one copy of 5 in rows[1] give true. When history[0] is 0, the
     * value test fails.
     */
    private void checkLastTileWin(){
        winByLastTile = false;
        int column = toTileCode(hand.pick);
        int row = column >> 4;
        long mask = ((long)0x01 << ((column & 0x0F) << 2));
        if(row != (hand.history[0] >> 48))
            return;
        if((hand.history[0] & mask) > 0){
            if((hand.rows[row] & hand.history[0]) == mask)
                winByLastTile = true;
        }
    }
    /**
     * minFan and maxFan are the lowest and highest fan indices flagged positive, and totalScore
     * sums their fanScores, which are indexed from 0 for fan 1. checkFanRule43 leaves at least
     * one flag positive, so minFan is set before the second loop. lastPageFan is the first of the
     * last five flagged fans counted from minFan, or the first flagged fan when fanCount is 5 or
     * less. Example: with fanCount 7, lastPageFan lands on the third flagged fan.
     */
    private void computeFanRange(){
        minFan = -1;
        maxFan = -1;
        totalScore = 0;
        for(int i=1; i<=81; ++i){
            if(fanFlags[i] > 0){
                if(minFan < 0) minFan = i;
                maxFan = i;
                totalScore += fanScores[i-1];
            }
        }
        lastPageFan = maxFan;
        int counter = 0;
        for(int i=minFan; i<=81; ++i){
            if(fanFlags[i] > 0){
                ++counter;
                if(counter > fanCount-5){
                    lastPageFan = i;
                    break;
                }
            }
        }
    }
    /**
     * The winner's amount goes to hand.score and each other seat's to its own score. On the
     * own-side branch the winner gets three times base plus total, and each other seat pays base
     * plus total. Otherwise the winner gets three bases plus the total, each other seat pays one
     * base, and the seat at hand.side also pays the total. Example with base 8, total 10 and
     * multiplier 100: 5400 against -1800 three times, or 3400 against -800, -800 and -1800.
     */
    private void settleScores(){
        if(hand.onOwnSide()){
            hand.schedule(5);
            hand.score = (baseScore + totalScore) * 3 * multiplier;

            for(int i=0; i<4; ++i){
                if(i == hand.player)
                    continue;
                hand.game.seats[i].score = -(baseScore+totalScore) * multiplier;
            }
        }else{
            hand.schedule(6);
            hand.score = (baseScore*3 + totalScore) * multiplier;

            for(int i=0; i<4; ++i){
                if(i == hand.player)
                    continue;
                hand.game.seats[i].score = -baseScore * multiplier;
            }
            // Has to come after the loop, because the loop assigns rather than adds and would
            // overwrite this charge.
            hand.game.seats[hand.side].score -= (totalScore * multiplier);
            hand.game.seats[hand.side].schedule(7);
        }

        // score has been overwritten for all four seats above; it is then added into balance,
        // which carries the running total.
        for(int i=0; i<4; ++i){
            hand.game.seats[i].balance += hand.game.seats[i].score;
        }
    }
    /**
     * Order matters. rebuildPatterns and checkLastTileWin fill in what the rules read. A rule
     * excludes another by setting that rule's flag to -1, which only works on rules that have not
     * run yet. checkFanRule43 must run last because it fires only when no other fan is flagged.
     * computeFanRange needs the final flags, and settleScores needs its totalScore.
     */
    public int calculateFan(){
        fanCount = 0;
        for(int i=1; i<=81; ++i){
            // Resetting before any rule runs also lifts every -1 exclusion left from the previous
            // hand.
            fanFlags[i] = 0;
        }
        rebuildPatterns();
        checkLastTileWin();
        checkFanRule1();
        checkFanRule2();
        checkFanRule3();
        checkFanRule4();
        checkFanRule5();
        checkFanRule6();
        checkFanRule7();
        checkFanRule8();
        checkFanRule9();
        checkFanRule10();
        checkFanRule11();
        checkFanRule12();
        checkFanRule13();
        checkFanRule14();
        checkFanRule15();
        checkFanRule16();
        checkFanRule17();
        checkFanRule18();
        checkFanRule19();
        checkFanRule20();
        checkFanRule21();
        checkFanRule22();
        checkFanRule23();
        checkFanRule24();
        checkFanRule25();
        checkFanRule26();
        checkFanRule27();
        checkFanRule28();
        checkFanRule29();
        checkFanRule30();
        checkFanRule31();
        checkFanRule32();
        checkFanRule33();
        checkFanRule34();
        checkFanRule35();
        checkFanRule36();
        checkFanRule37();
        checkFanRule38();
        checkFanRule39();
        checkFanRule40();
        checkFanRule41();
        checkFanRule42();
        checkFanRule44();
        checkFanRule45();
        checkFanRule46();
        checkFanRule47();
        checkFanRule48();
        checkFanRule49();
        checkFanRule50();
        checkFanRule51();
        checkFanRule52();
        checkFanRule53();
        checkFanRule54();
        checkFanRule55();
        checkFanRule56();
        checkFanRule57();
        checkFanRule58();
        checkFanRule59();
        checkFanRule60();
        checkFanRule61();
        checkFanRule62();
        checkFanRule63();
        checkFanRule64();
        checkFanRule65();
        checkFanRule66();
        checkFanRule67();
        checkFanRule68();
        checkFanRule69();
        checkFanRule70();
        checkFanRule71();
        checkFanRule72();
        checkFanRule73();
        checkFanRule74();
        checkFanRule75();
        checkFanRule76();
        checkFanRule77();
        checkFanRule78();
        checkFanRule79();
        checkFanRule80();
        checkFanRule81();
        checkFanRule43();

        computeFanRange();
        settleScores();
        return fanCount;
    }
    /**
     * Fires when row 3 has at least three copies of each value 1 to 4, which is 0x7 in each
     * nibble.
     */
    private void checkFanRule1(){
        if(fanFlags[1] < 0) return;
        boolean found = false;
        found = (handPatterns[3] & 0x77770L) == 0x77770L;
        if(found){
            fanFlags[01] = 01;
            ++fanCount;
            fanFlags[60] = -1;
            fanFlags[61] = -1;
            fanFlags[38] = -1;
            fanFlags[48] = -1;
        }
    }
    /**
     * Fires when row 4 has at least three copies of each value 1 to 3.
     */
    private void checkFanRule2(){
        if(fanFlags[2] < 0) return;
        boolean found = false;
        found = (handPatterns[4] & 0x7770L) == 0x7770L;
        if(found){
            fanFlags[2] = 01;
            ++fanCount;
            fanFlags[54] = -1;
            fanFlags[59] = -1;
        }
    }
    /**
     * Fires when every tile is in the allowed set: rows 1 to 3 empty, row 0 only at values 2, 3,
     * 4, 6 and 8, and row 4 only at value 2. The mask blanks values 1, 5, 7 and 9 in row 0 and
     * values 1 and 3 in row 4.
     */
    private void checkFanRule3(){
        if(fanFlags[3] < 0) return;
        boolean found = false;
        found = (handPatterns[0] & 0xF0F0F000F0L) == 0
                & handPatterns[1] == 0
                & handPatterns[2] == 0
                & handPatterns[3] == 0
                & (handPatterns[4] & 0xF0F0L) == 0;
        if(found){
            fanFlags[3] = 1;
            ++fanCount;
            fanFlags[49] = -1;
        }
    }
    /**
     * Takes one copy of the pick's value off each of rows 0 to 2 in turn. It fires when what is
     * left holds at least three copies of 1 and of 9 and at least one copy of each value 2 to 8.
     * Example: with the pick at value 1, a row with 0xF at value 1 is reduced to 0x7 and can pass.
     */
    private void checkFanRule4(){
        if(fanFlags[4] < 0) return;
        boolean found = false;
        int value = toTileCode(hand.pick) & 0xF;
        for(int i=0; i<3; ++i){
            if((removeTile(handPatterns[i], value) & 0x7111111170L) == 0x7111111170L){
                found = true; break;
            }
        }
        if(found){
            fanFlags[4] = 01;
            ++fanCount;
            fanFlags[22] = -1;
            fanFlags[76] = -1;
        }
    }
    /**
     * Fires when all four group entries carry kind bits 0x1 and 0x4. The search in this class
     * writes only kinds 0x3 and 0xA for groups, and 0 for the pair, so its own entries never carry
     * bit 0x4.
     */
    private void checkFanRule5(){
        if(fanFlags[5] < 0) return;
        boolean found = false;
        found = true;
        for(int i=1; i<5; ++i){
            if((((long)0x05 << 44) & hand.history[i]) != ((long)0x05 << 44)){
                found = false; break;
            }
        }
        if(found){
            fanFlags[5] = 1;
            ++fanCount;
        }
    }
    /**
     * Seven pairs only. Slides each suit row of hand.rows down one value at a time. It fires when
     * seven consecutive values each hold two or more copies, which is 0x3 per nibble in
     * 0x33333330. Example: pairs at 3 to 9 match after two shifts.
     */
    private void checkFanRule6(){
        if(fanFlags[6] < 0) return;
        boolean found = false;
        if(hand.hits != 2) return;
        long pattern = 0x33333330L;
        for(int i=0; i<3; ++i){
            long row = hand.rows[i];
            while (row > 0){
                found = (row & pattern) == pattern;
                if(found) break;
                row >>= 4;
            }
            if(found) break;
        }
        if(found){
            fanFlags[6] = 01;
            ++fanCount;
            fanFlags[19] = -1;
            fanFlags[76] = -1;
            fanFlags[69] = -1;
            fanFlags[22] = -1;
            fanFlags[56] = -1;
            fanFlags[79] = -1;
        }
    }
    /**
     * Fires for the checkHonorSet shape (hits 3).
     */
    private void checkFanRule7(){
        if(fanFlags[7] < 0) return;
        boolean found = false;
        found = hand.hits == 3;
        if(found){
            fanFlags[7] = 1;
            ++fanCount;
            fanFlags[51] = -1;
            fanFlags[56] = -1;
            fanFlags[79] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and no suit row holds values 2 to 8, which leaves only 1
     * and 9. Mask 0x111111100 tests bit 0, and any held count has bit 0 set.
     */
    private void checkFanRule8(){
        if(fanFlags[8] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0x111111100L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[8] = 01;
            ++fanCount;
            fanFlags[48] = -1;
            fanFlags[32] = -1;
            fanFlags[65] = -1;
            fanFlags[76] = -1;
            fanFlags[55] = -1;
        }
    }
    /**
     * Fires when row 3 holds at least two copies of each value 1 to 4 and the pair is in row 3;
     * bit 0x2 of a count is the second copy.
     */
    private void checkFanRule9(){
        if(fanFlags[9] < 0) return;
        boolean found = false;
        found |= (handPatterns[3] & 0x22220L) == 0x22220L;
        found &= hand.history[0] >> 48 == 0x03;
        if(found){
            fanFlags[9] = 1;
            ++fanCount;
            fanFlags[38] = -1;
        }
    }
    /**
     * Fires when row 4 holds at least two copies of each value 1 to 3 and the pair is in row 4.
     */
    private void checkFanRule10(){
        if(fanFlags[10] < 0) return;
        boolean found = false;
        found |= (handPatterns[4] & 0x2220L) == 0x2220L;
        found &= hand.history[0] >> 48 == 0x04;
        if(found){
            fanFlags[10] = 1;
            ++fanCount;
            fanFlags[59] = -1;
            fanFlags[54] = -1;
        }
    }
    /**
     * Fires when rows 0 to 2 are all empty.
     */
    private void checkFanRule11(){
        if(fanFlags[11] < 0) return;
        boolean found = true;
        for(int i=0; i<3; ++i) found &= handPatterns[i] == 0;
        if(found){
            fanFlags[11] = 1;
            ++fanCount;
            fanFlags[48] = -1;
            fanFlags[55] = -1;
        }
    }
    /**
     * Counts group entries that have kind bits 0x1 and 0x2 both set, which every triplet from the
     * search has, and fires on four.
     */
    private void checkFanRule12(){
        if(fanFlags[12] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x03 << 44)) == ((long)0x03 << 44))
                ++count;
        }
        found = count == 4;
        if(found){
            fanFlags[12] = 1;
            ++fanCount;
            fanFlags[48] = -1;
            fanFlags[62] = -1;
        }
    }
    /**
     * Looks only at the pair's row, which reads as row 0 when history[0] was cleared. Fires when
     * that row holds at least two copies of each of 1, 2, 3, 5, 7, 8 and 9.
     */
    private void checkFanRule13(){
        if(fanFlags[13] < 0) return;
        boolean found = false;

        int kind = (int)(hand.history[0] >> 48);
        found = (handPatterns[kind] & 0x3330303330L) == 0x3330303330L;
        if(found){
            fanFlags[13] = 1;
            ++fanCount;
            fanFlags[63] = -1;
            fanFlags[19] = -1;
            fanFlags[22] = -1;
            fanFlags[69] = -1;
            fanFlags[72] = -1;
            fanFlags[76] = -1;
        }
    }
    /**
     * Grouped shape only. Fires when some suit row has four copies of each of three consecutive
     * values, found by sliding 0xFFF0 down one value at a time. It also fires when all four group
     * entries are equal in values, kind and row.
     */
    private void checkFanRule14(){
        if(fanFlags[14] < 0) return;
        boolean found = false;
        if(hand.hits != 1) return;
        long pattern = 0xFFF0L;
        for(int i=0; i<3; ++i){
            long row = handPatterns[i];
            while (row > 0){
                found = (row & pattern) == pattern;
                if(found) break;
                row >>= 4;
            }
            if(found) break;
        }
        if(!found){
            found = hand.history[1] == hand.history[2]
                    && hand.history[1] == hand.history[3]
                    && hand.history[1] == hand.history[4];
        }
        if(found){
            fanFlags[14] = 01;
            ++fanCount;
            fanFlags[24] = -1;
            fanFlags[69] = -1;
            fanFlags[64] = -1;
        }
    }
    /**
     * Needs all four groups in one suit row. ORing their masks gives 0x7 at a value only where a
     * triplet sits. It fires when four consecutive values each have one. Example: triplets at 5,
     * 6, 7 and 8 give 0x7777 from value 5.
     */
    private void checkFanRule15(){
        if(fanFlags[15] < 0) return;
        boolean found = false;
        found = hand.history[1] >> 48 < 0x03
                && hand.history[1] >> 48 == hand.history[2] >> 48
                && hand.history[1] >> 48 == hand.history[3] >> 48
                && hand.history[1] >> 48 == hand.history[4] >> 48;
        if(found){
            long pattern = hand.history[1] | hand.history[2]
                    | hand.history[3] | hand.history[4];
            pattern &= 0xFFFFFFFFF0L;
            found = false;
            while (pattern > 0){
                if((pattern & 0x77770L) == 0x77770L){
                    found = true; break;
                }
                pattern >>= 4;
            }
        }
        if(found){
            fanFlags[15] = 1;
            ++fanCount;
            fanFlags[23] = -1;
            fanFlags[24] = -1;
            fanFlags[48] = -1;
        }
    }
    /**
     * Needs all four groups to be runs in one row. That row's counts, pair included, must then
     * cover one of two templates. 0x1131313110 is counts 1,1,2,1,2,1,2,1,1 over values 1 to 9, the
     * runs starting at 1, 3, 5 and 7. 0x1377310 can sit anywhere: counts 1,2,3,3,2,1 over six
     * values, four runs each starting one higher.
     */
    private void checkFanRule16(){
        if(fanFlags[16] < 0) return;
        boolean found = false;
        found = true;
        int kind = (int)(hand.history[1] >> 48);
        for(int i=1; i<5; ++i){
            if(kind != hand.history[i] >> 48) {
                found = false; break;
            }
            if((hand.history[i] & ((long)0x08 << 44)) != ((long)0x08 << 44)){
                found = false; break;
            }
        }
        if(found){
            long pattern = handPatterns[kind];
            found = (pattern & 0x1131313110L) == 0x1131313110L;
            if(!found) while (pattern > 0){
                if((pattern & 0x1377310L) == 0x1377310L){
                    found = true; break;
                }
                pattern >>= 4;
            }
        }
        if(found){
            fanFlags[16] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires on exactly three group entries with kind bits 0x1 and 0x4 (see rule 5).
     */
    private void checkFanRule17(){
        if(fanFlags[17] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x05 << 44)) == ((long)0x05 << 44))
                ++count;
        }
        found = count == 3;
        if(found){
            fanFlags[17] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when no suit row holds values 2 to 8, at least one suit row is not empty, and row 3 or
     * row 4 is not empty. Testing bits 0 to 2 is enough, because a count filled from bit 0 cannot
     * have bit 3 alone.
     */
    private void checkFanRule18(){
        if(fanFlags[18] < 0) return;
        boolean found = false;
        found = true;
        long pattern = 0x777777700L;
        for(int i=0; i<3; ++i) {
            if ((handPatterns[i] & pattern) > 0) {
                found = false; break;
            }
        }
        if(found){
            found = !(handPatterns[0] == 0
                    && handPatterns[1] == 0
                    && handPatterns[2] == 0);
            found &= !(handPatterns[3] == 0
                    && handPatterns[4] == 0);
        }
        if(found){
            fanFlags[18] = 1;
            ++fanCount;
            fanFlags[48] = -1;
            fanFlags[55] = -1;
        }
    }
    /**
     * Fires for seven pairs (hits 2).
     */
    private void checkFanRule19(){
        if(fanFlags[19] < 0) return;
        boolean found = false;
        found = hand.hits == 2;
        if(found){
            fanFlags[19] = 1;
            ++fanCount;
        }
    }
    /**
     * checkHonorRun shape only. Needs exactly one copy of each value in rows 3 and 4. It then ORs
     * the suit rows and fires when seven consecutive values are present; the three passes test 1
     * to 7, 2 to 8 and 3 to 9.
     */
    private void checkFanRule20(){
        if(fanFlags[20] < 0) return;
        boolean found = false;
        if(hand.hits != 4) return;
        found = true
                & handPatterns[3] == 0x11110L
                & handPatterns[4] == 0x1110L;
        if(found){
            found = false;
            long pattern = handPatterns[0] | handPatterns[1] | handPatterns[2];
            long myMask = 0x11111110L;
            for(int i=7; i<=9; ++i){
                if((pattern & myMask) == myMask){
                    found = true; break;
                }
                myMask <<= 4;
            }
        }
        if(found){
            fanFlags[20] = 1;
            ++fanCount;
            fanFlags[51] = -1;
            fanFlags[56] = -1;
            fanFlags[79] = -1;
            fanFlags[34] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and no suit row holds an odd value; 0xF0F0F0F0F0 blanks
     * values 1, 3, 5, 7 and 9.
     */
    private void checkFanRule21(){
        if(fanFlags[21] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xF0F0F0F0F0L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[21] = 1;
            ++fanCount;
            fanFlags[48] = -1;
            fanFlags[68] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and exactly one suit row holds tiles.
     */
    private void checkFanRule22(){
        if(fanFlags[22] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[4] == 0
                & handPatterns[3] == 0;
        if(found){
            int count = 0;
            for(int i=0; i<3; ++i) if(handPatterns[i] > 0) ++count;
            found = count == 1;
        }
        if(found){
            fanFlags[22] = 1;
            ++fanCount;
            fanFlags[76] = -1;
        }
    }
    /**
     * Fires when exactly three of the four group entries are equal. The XOR is true only when one
     * of the other two matches, so two equal pairs fail, and so do four equal entries. Example: A,
     * A, A, B passes in the first branch, and B, A, A, A in the second.
     */
    private void checkFanRule23(){
        if(fanFlags[23] < 0) return;
        boolean found = false;
        found = hand.history[1] == hand.history[2];
        if(found){
            found = false
                    ^ (hand.history[1] == hand.history[3])
                    ^ (hand.history[1] == hand.history[4]);
        }else{
            found = hand.history[3] == hand.history[4];
            if(found)
                found = false
                        ^ (hand.history[3] == hand.history[1])
                        ^ (hand.history[3] == hand.history[2]);
        }
        if(found){
            fanFlags[23] = 1;
            ++fanCount;
            fanFlags[24] = -1;
        }
    }
    /**
     * For each triplet entry in rows 0 to 2, moves its mask up one value twice and looks for
     * entries in the same row that contain each moved mask. It fires when both are found, as for
     * triplets at 4, 5 and 6 in one row. A run has only 0x1 per value, so it never contains a
     * moved triplet mask.
     */
    private void checkFanRule24(){
        if(fanFlags[24] < 0) return;
        boolean found = false;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 44)) == ((long)0x01 << 44)){
                int kind = (int)(hand.history[i] >> 48);
                if(kind <= 2){
                    long pattern = hand.history[i] & 0xFFFFFFFFF0L;
                    found = true;
                    for(int j=0; j<2; ++j){
                        pattern <<= 4;
                        boolean foundTemp = false;
                        for(int k=1; k<5; ++k){
                            if(kind == hand.history[k] >> 48){
                                if(pattern == (hand.history[k] & pattern)){
                                    foundTemp = true; break;
                                }
                            }
                        }
                        if(!foundTemp){
                            found = false; break;
                        }
                    }
                    if(found) break;
                }
            }
        }
        if(found){
            fanFlags[24] = 1;
            ++fanCount;
            fanFlags[23] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and suit rows hold only values 7 to 9; 0xFFFFFF0 blanks
     * values 1 to 6.
     */
    private void checkFanRule25(){
        if(fanFlags[25] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xFFFFFF0L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[25] = 1;
            ++fanCount;
            fanFlags[76] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and suit rows hold only values 4 to 6; the mask blanks
     * values 1 to 3 and 7 to 9.
     */
    private void checkFanRule26(){
        if(fanFlags[26] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xFFF000FFF0L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[26] = 1;
            ++fanCount;
            fanFlags[68] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and suit rows hold only values 1 to 3; 0xFFFFFF0000 blanks
     * values 4 to 9.
     */
    private void checkFanRule27(){
        if(fanFlags[27] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xFFFFFF0000L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[27] = 1;
            ++fanCount;
            fanFlags[76] = -1;
        }
    }
    /**
     * Builds a 12-bit set with bit row + 4 * block for each group that contains run 1-2-3, 4-5-6
     * or 7-8-9 (blocks 0, 1 and 2). Sliding 0x111 over the set asks for one row holding all three
     * blocks. Example: all three runs in row 1 set bits 1, 5 and 9, which match after one shift.
     */
    private void checkFanRule28(){
        if(fanFlags[28] < 0) return;
        boolean found = false;
        int pattern = 0;
        long mask = (long)0x111 << 4;
        for(int i=0; i<3; ++i){
            for(int j=1; j<5; ++j){
                if((hand.history[j] & mask) == mask){
                    pattern |= (1 << ((int)(hand.history[j] >> 48) + (i << 2)));
                }
            }
            mask <<= 12;
        }
        while(pattern > 0){
            if((pattern & 0x111) == 0x111){
                found = true;
                break;
            }
            pattern >>= 1;
        }
        if(found){
            fanFlags[28] = 1;
            ++fanCount;
            fanFlags[71] = -1;
            fanFlags[72] = -1;
        }
    }
    /**
     * Needs the pair in a suit row. Each of the other two suit rows must then hold at least one
     * copy of each of 1, 2, 3, 7, 8 and 9.
     */
    private void checkFanRule29(){
        if(fanFlags[29] < 0) return;
        boolean found = false;
        long mask = 0x1110001110L;
        int kind = (int)(hand.history[0] >> 48);
        if(kind < 3){
            found = true;
            for(int i=0; i<3; ++i){
                if(i != kind){
                    if((handPatterns[i] & mask) != mask){
                        found = false; break;
                    }
                }
            }
        }
        if(found){
            fanFlags[29] = 1;
            ++fanCount;
            fanFlags[70] = -1;
            fanFlags[72] = -1;
            fanFlags[76] = -1;
            fanFlags[63] = -1;
        }
    }
    /**
     * For each run, gathers the other runs in its row, visiting the other three slots as ((i + k -
     * 1) & 3) + 1; for i = 3 that is 4, 1, 2. With exactly three runs in the row it slides two
     * templates. 0x137310 is counts 1,2,3,2,1, runs each one value higher; 0x11313110 is counts
     * 1,1,2,1,2,1,1, runs each two values higher. Example: runs from 2, 4 and 6 match the second
     * template from value 2.
     */
    private void checkFanRule30(){
        if(fanFlags[30] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                int kind = (int)(hand.history[i] >> 48);
                int count = 1;
                long pattern = hand.history[i];
                for(int k=1; k<4; ++k){
                    int index = (i + k - 1) & 0x03;
                    index++;
                    if((hand.history[index] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                        if(kind == hand.history[index] >> 48){
                            ++count;
                            // Adds a copy at each value of the run, so overlapping runs give the
                            // 0x3 and 0x7 counts that the templates below test.
                            for(int value=1; value<=9; ++value)
                                if((hand.history[index] >> (value << 2) & 1) != 0)
                                    pattern = addTile(pattern, value);
                        }
                    }
                }

                if(count == 3) {
                    pattern &= 0xFFFFFFFFF0L;
                    while (pattern > 0){
                        if((pattern & 0x137310L) == 0x137310L){
                            found = true;
                            break;
                        }else if((pattern & 0x11313110L) == 0x11313110L){
                            found = true;
                            break;
                        }
                        pattern >>= 4;
                    }
                    if(found) break;
                }
            }
        }
        if(found){
            fanFlags[30] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when the pair and all four groups include value 5, tested as bit 20. Rows 3 and 4 have
     * no value 5, so an entry in either fails.
     */
    private void checkFanRule31(){
        if(fanFlags[31] < 0) return;
        boolean found = false;
        found = true;
        for(int i=0; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 20)) != ((long)0x01 << 20)){
                found = false; break;
            }
        }
        if(found){
            fanFlags[31] = 1;
            ++fanCount;
            fanFlags[68] = -1;
        }
    }
    /**
     * Takes the first triplet in rows 0 to 2 as the reference. It then counts each later such
     * triplet that shares a bit with it, which means the same value in any suit row, and fires on
     * exactly three. The pair has no kind bits and is skipped.
     */
    private void checkFanRule32(){
        if(fanFlags[32] < 0) return;
        boolean found = false;
        long pattern = 0;
        int count = 0;
        for(int i=0; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 44)) == ((long)0x01 << 44) && hand.history[i] >> 48 < 3){
                if(pattern == 0){
                    pattern = hand.history[i] & 0xFFFFFFFFF0L;
                    count = 1;
                }else{
                    if((hand.history[i] & pattern) > 0){
                        ++count;
                    }
                }
            }
        }
        found = (count == 3);
        if(found){
            fanFlags[32] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires on exactly three entries with kind bits 0x3.
     */
    private void checkFanRule33(){
        if(fanFlags[33] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x03 << 44)) == ((long)0x03 << 44))
                ++count;
        }
        found = count == 3;
        if(found){
            fanFlags[33] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires for the checkHonorRun shape (hits 4).
     */
    private void checkFanRule34(){
        if(fanFlags[34] < 0) return;
        boolean found = false;
        found = hand.hits == 4;
        if(found){
            fanFlags[34] = 1;
            ++fanCount;
            fanFlags[51] = -1;
            fanFlags[56] = -1;
            fanFlags[79] = -1;
        }
    }
    /**
     * hits 4 only. The OR of the suit rows must equal 0x1111111110, so each value 1 to 9 is
     * present and no row holds a second copy.
     */
    private void checkFanRule35(){
        if(fanFlags[35] < 0) return;
        boolean found = false;
        if(hand.hits != 4) return;
        found = (handPatterns[0] | handPatterns[1] | handPatterns[2]) == 0x1111111110L;
        if(found){
            fanFlags[35] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and suit rows hold only values 6 to 9; 0xFFFFF0 blanks
     * values 1 to 5.
     */
    private void checkFanRule36(){
        if(fanFlags[36] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xFFFFF0L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[36] = 1;
            ++fanCount;
            fanFlags[76] = -1;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and suit rows hold only values 1 to 4; 0xFFFFF00000 blanks
     * values 5 to 9.
     */
    private void checkFanRule37(){
        if(fanFlags[37] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0xFFFFF00000L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[37] = 1;
            ++fanCount;
            fanFlags[76] = -1;
        }
    }
    /**
     * Fires when exactly three group entries lie in row 3.
     */
    private void checkFanRule38(){
        if(fanFlags[38] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] >> 48) == 0x03)
                ++count;
        }
        found = count == 3;
        if(found){
            fanFlags[38] = 1;
            ++fanCount;
        }
    }
    /**
     * Uses the 12-bit set of rule 28. Template 0x924 and its two shifts each have one bit at a
     * row-3 position: 11, 7 or 3. Setting those three bits lets each template ask for three
     * different suit rows across the three blocks. Example: 0x924 needs bits 2, 5 and 8, which are
     * row 2 in block 0, row 1 in block 1 and row 0 in block 2.
     */
    private void checkFanRule39(){
        if(fanFlags[39] < 0) return;
        boolean found = false;
        int pattern = 0;
        long mask = (long)0x111 << 4;
        for(int i=0; i<3; ++i){
            for(int j=1; j<5; ++j){
                if((hand.history[j] & mask) == mask){
                    pattern |= (1 << ((int)(hand.history[j] >> 48) + (i << 2)));
                }
            }
            mask <<= 12;
        }
        pattern |= (1 << 3) | (1 << 7) | (1 << 11);
        int template = 0x924;
        for(int i=0; i<3; ++i){
            if((pattern & template) == template){
                found = true;
                break;
            }
            template >>= 1;
        }
        if(found){
            fanFlags[39] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule40(){
        if(fanFlags[40] < 0) return;
        boolean found = false;
        // Row 0 is barred from 1, 3 and 7, row 1 from 6 and 7, and row 4 from 2 and 3; rows 2 and 3
        // must be empty.
        found = true
                & (handPatterns[0] & 0xF000F0F0L) == 0
                & (handPatterns[1] & 0xFF000000L) == 0
                & handPatterns[2] == 0
                & handPatterns[3] == 0
                & (handPatterns[4] & 0xFF00L) == 0;
        if(found){
            fanFlags[40] = 1;
            ++fanCount;
            fanFlags[75] = -1;
        }
    }
    /**
     * For each run, counts entries with the same value mask in a row that differs from the run's
     * row and from the last row matched. myRow starts at 6, which is outside rows 0 to 4. It fires
     * on two matches, which means the same run in three different rows.
     */
    private void checkFanRule41(){
        if(fanFlags[41] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                long row = (hand.history[i] >> 48);
                long myRow = 0x06;
                int count = 0;
                for(int j=1; j<5; ++j){
                    if(j != i){
                        long temp = hand.history[j] >> 48;
                        if(row != temp && myRow != temp){
                            if((hand.history[j] & 0xFFFFFFFFF0L)
                                    == (hand.history[i] & 0xFFFFFFFFF0L)){
                                ++count;
                                myRow = temp;
                            }
                        }
                    }
                }
                found = count == 2;
                if(found) break;
            }
        }
        if(found){
            fanFlags[41] = 1;
            ++fanCount;
        }
    }
    /**
     * Starting from a triplet in rows 0 to 2, looks for triplets one and two values higher in suit
     * rows not yet used. tempKind holds one bit per row used, starting with the first triplet's
     * row. Example: triplets at 3 in row 0, 4 in row 2 and 5 in row 1 fire.
     */
    private void checkFanRule42(){
        if(fanFlags[42] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 44)) == ((long)0x01 << 44)){
                int kind = (int)(hand.history[i] >> 48);
                if(kind <= 2){
                    int tempKind = 1 << kind;
                    long pattern = hand.history[i] & 0xFFFFFFFFF0L;
                    found = true;
                    for(int j=0; j<2; ++j){
                        pattern <<= 4;
                        boolean foundTemp = false;
                        for(int k=1; k<5; ++k){
                            int k2 = (int)(hand.history[k] >> 48);
                            if(k2 <= 2
                                    && ((tempKind & (1 << k2)) <= 0)
                                    && pattern == (hand.history[k] & pattern)){
                                tempKind |= (1 << k2);
                                foundTemp = true; break;
                            }
                        }
                        if(!foundTemp){
                            found = false; break;
                        }
                    }
                    if(found) break;
                }
            }
        }
        if(found){
            fanFlags[42] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule44(){
        if(fanFlags[44] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[44] = 1;
            ++fanCount;
            fanFlags[80] = -1;
        }
    }
    private void checkFanRule45(){
        if(fanFlags[45] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[45] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule46(){
        if(fanFlags[46] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[46] = 1;
            ++fanCount;
            fanFlags[80] = -1;
        }
    }
    private void checkFanRule47(){
        if(fanFlags[47] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[47] = 1;
            ++fanCount;
            fanFlags[58] = -1;
        }
    }
    /**
     * Fires when all four group entries carry kind bit 0x1, as search triplets do.
     */
    private void checkFanRule48(){
        if(fanFlags[48] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 44)) == ((long)0x01 << 44))
                ++count;
        }
        found = count == 4;
        if(found){
            fanFlags[48] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when row 3 or row 4 holds tiles and exactly one suit row does.
     */
    private void checkFanRule49(){
        if(fanFlags[49] < 0) return;
        boolean found = false;
        found = handPatterns[3] > 0 | handPatterns[4] > 0;
        if(found){
            int count = 0;
            for(int i=0; i<3; ++i) if(handPatterns[i] > 0) ++count;
            found = count == 1;
        }
        if(found){
            fanFlags[49] = 1;
            ++fanCount;
        }
    }
    /**
     * Same search as rule 42 but starting from runs: the run mask moves up one value twice, and
     * each moved run must be in a different suit row. Example: 2-3-4 in row 0, 3-4-5 in row 1 and
     * 4-5-6 in row 2.
     */
    private void checkFanRule50(){
        if(fanFlags[50] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                int kind = (int)(hand.history[i] >> 48);
                if(kind <= 2){
                    int tempKind = 1 << kind;
                    long pattern = hand.history[i] & 0xFFFFFFFFF0L;
                    found = true;
                    for(int j=0; j<2; ++j){
                        pattern <<= 4;
                        boolean foundTemp = false;
                        for(int k=1; k<5; ++k){
                            int k2 = (int)(hand.history[k] >> 48);
                            if(k2 <= 2
                                    && ((tempKind & (1 << k2)) <= 0)
                                    && pattern == (hand.history[k] & pattern)){
                                tempKind |= (1 << k2);
                                foundTemp = true; break;
                            }
                        }
                        if(!foundTemp){
                            found = false; break;
                        }
                    }
                    if(found) break;
                }
            }
        }
        if(found){
            fanFlags[50] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when all five rows hold tiles.
     */
    private void checkFanRule51(){
        if(fanFlags[51] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=0; i<5; ++i){
            if(handPatterns[i] > 0) ++count;
        }
        found = (count == 5);
        if(found){
            fanFlags[51] = 1;
            ++fanCount;
        }
    }
    /**
     * Needs winByLastTile, hand.onOwnSide() false, and kind bit 0x2 clear in all four groups.
     * Every entry the search writes carries that bit, since kinds 0x3 and 0xA both have it.
     */
    private void checkFanRule52(){
        if(fanFlags[52] < 0) return;
        boolean found = false;
        if(winByLastTile && !hand.onOwnSide()){
            found = true;
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x02 << 44)) != 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[52] = 1;
            ++fanCount;
            fanFlags[79] = -1;
        }
    }
    /**
     * Fires on exactly two entries with kind bits 0x1, 0x2 and 0x4 all set.
     */
    private void checkFanRule53(){
        if(fanFlags[53] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x07 << 44)) == ((long)0x07 << 44))
                ++count;
        }
        found = count == 2;
        if(found){
            fanFlags[53] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires on exactly two groups in row 4; rule 59 fires on exactly one.
     */
    private void checkFanRule54(){
        if(fanFlags[54] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] >> 48) == 0x04)
                ++count;
        }
        found = (count == 2);
        if(found){
            fanFlags[54] = 1;
            ++fanCount;
        }
    }
    /**
     * Every entry in rows 0 to 2, pair included, must include value 1 or 9 (bit 0 of nibble 1 or
     * 9); entries in rows 3 and 4 are skipped. Cleared entries read as empty row-0 entries and
     * fail.
     */
    private void checkFanRule55(){
        if(fanFlags[55] < 0) return;
        boolean found = false;
        found = true;

        for(int i=0; i<5; ++i){
            if(hand.history[i] >> 48 < 3){
                if((hand.history[i] & ((long)0x01 << 36 | 0x10)) == 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[55] = 1;
            ++fanCount;
        }
    }
    /**
     * Needs hand.onOwnSide() true and kind bit 0x2 set in all four groups.
     */
    private void checkFanRule56(){
        if(fanFlags[56] < 0) return;
        boolean found = false;
        if(hand.onOwnSide()){
            found = true;
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x02 << 44)) <= 0) {
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[56] = 1;
            ++fanCount;
        }
    }
    /**
     * Masks the low three kind bits and counts entries that read 0x5, which is 0x1 and 0x4 set
     * with 0x2 clear; fires on exactly two. Rule 74 fires on exactly one.
     */
    private void checkFanRule57(){
        if(fanFlags[57] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x07 << 44)) == ((long)0x05 << 44))
                ++count;
        }
        found = count == 2;
        if(found){
            fanFlags[57] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule58(){
        if(fanFlags[58] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[58] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule59(){
        if(fanFlags[59] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] >> 48) == 0x04)
                ++count;
        }
        found = (count == 1);
        if(found){
            fanFlags[59] = 1;
            ++fanCount;
        }
    }
    /**
     * Tests row 3 for at least three copies of value ((windNumber + 1) & 3) + 1. Example:
     * windNumber 0 gives value 2, and windNumber 3 wraps round to value 1.
     */
    private void checkFanRule60(){
        if(fanFlags[60] < 0) return;
        boolean found = false;
        long pattern = 0x07L << 4;
        pattern <<= (((hand.game.windNumber + 1) & 0x03) << 2);
        found = (handPatterns[3] & pattern) == pattern;
        if(found){
            fanFlags[60] = 1;
            ++fanCount;
        }
    }
    /**
     * Same test at value ((windNumber + 5 + player - roundNumber) & 3) + 1. The & 3 keeps the
     * offset in 0 to 3 even for a negative sum. Example: windNumber 0, player 2 and roundNumber 1
     * give 6 & 3 = 2, which is value 3.
     */
    private void checkFanRule61(){
        if(fanFlags[61] < 0) return;
        boolean found = false;
        long pattern = 0x07L << 4;
        pattern <<= ((hand.game.windNumber + 5 + hand.player - hand.game.roundNumber) & 0x03) << 2;
        found = (handPatterns[3] & pattern) == pattern;
        if(found){
            fanFlags[61] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires whenever the hand is not committed.
     */
    private void checkFanRule62(){
        if(fanFlags[62] < 0) return;
        boolean found = false;
        found = !hand.committed;
        if(found){
            fanFlags[62] = 1;
            ++fanCount;
        }
    }
    /**
     * Grouped shape only. The pair must be in a suit row and all four groups must be runs.
     */
    private void checkFanRule63(){
        if(fanFlags[63] < 0) return;
        boolean found = false;
        if(hand.hits != 1) return;
        found = hand.history[0] >> 48 < 3;
        if(found){
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x08 << 44)) != ((long)0x08 << 44)) {
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[63] = 1;
            ++fanCount;
        }
    }
    /**
     * For each suit value held four times, counts it unless one group entry in that row holds the
     * full 0xF count, and fires when any remain. Search entries reach at most 0x7 per value, so a
     * four-copy value spread over several groups, such as a triplet and a run, counts.
     */
    private void checkFanRule64(){
        if(fanFlags[64] < 0) return;
        boolean found = false;
        long pattern = ((long)0x0F << 4);
        int count = 0;
        for(int i=0; i<3; ++i){
            long myPattern = ((long)0x0F << 4);
            for(int k=1; k<=9; ++k){
                if((handPatterns[i] & myPattern) == myPattern){
                    ++count;
                    for(int j=1; j<5; ++j){
                        if(hand.history[j] >> 48 == i){
                            if((hand.history[j] & myPattern) == myPattern){
                                --count;
                                break;
                            }
                        }
                    }
                }
                myPattern <<= 4;
            }
        }
        found = count > 0;
        if(found){
            fanFlags[64] = 1;
            ++fanCount;
        }
    }
    /**
     * Same count as rule 32, but fires on exactly two triplets at one value.
     */
    private void checkFanRule65(){
        if(fanFlags[65] < 0) return;
        boolean found = false;
        long pattern = 0;
        int count = 0;
        for(int i=0; i<5; ++i){
            if((hand.history[i] & ((long)0x01 << 44)) == ((long)0x01 << 44) && hand.history[i] >> 48 < 3){
                if(pattern == 0){
                    pattern = hand.history[i] & 0xFFFFFFFFF0L;
                    count = 1;
                }else{
                    if((hand.history[i] & pattern) > 0){
                        ++count;
                    }
                }
            }
        }
        found = (count == 2);
        if(found){
            fanFlags[65] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires on exactly two entries with kind bits 0x3.
     */
    private void checkFanRule66(){
        if(fanFlags[66] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x03 << 44)) == ((long)0x03 << 44))
                ++count;
        }
        found = count == 2;
        if(found){
            fanFlags[66] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires on exactly one entry with kind bits 0x7.
     */
    private void checkFanRule67(){
        if(fanFlags[67] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x07 << 44)) == ((long)0x07 << 44))
                ++count;
        }
        found = count == 1;
        if(found){
            fanFlags[67] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty and no suit row holds value 1 or 9.
     */
    private void checkFanRule68(){
        if(fanFlags[68] < 0) return;
        boolean found = false;
        found = true
                & handPatterns[3] == 0
                & handPatterns[4] == 0;
        if(found){
            long pattern = 0x1000000010L;
            for(int i=0; i<3; ++i){
                if((handPatterns[i] & pattern) > 0){
                    found = false; break;
                }
            }
        }
        if(found){
            fanFlags[68] = 1;
            ++fanCount;
        }
    }
    /**
     * Grouped shape only. Fires when two group entries are equal in values, kind and row.
     */
    private void checkFanRule69(){
        if(fanFlags[69] < 0) return;
        boolean found = false;
        if(hand.hits != 1) return;
        for(int i=1; i<5; ++i){
            for(int j=1; j<5; ++j){
                if(j != i){
                    if(hand.history[j] == hand.history[i]){
                        found = true; break;
                    }
                }
            }
            if(found) break;
        }
        if(found){
            fanFlags[69] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when some run has an entry with the same value mask in another row.
     */
    private void checkFanRule70(){
        if(fanFlags[70] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                long row = (hand.history[i] >> 48);
                for(int j=1; j<5; ++j){
                    if(j != i){
                        long temp = hand.history[j] >> 48;
                        if(row != temp){
                            if((hand.history[j] & 0xFFFFFFFFF0L)
                                    == (hand.history[i] & 0xFFFFFFFFF0L)){
                                found = true;
                                break;
                            }
                        }
                    }
                }
                if(found) break;
            }
        }
        if(found){
            fanFlags[70] = 1;
            ++fanCount;
        }
    }
    /**
     * Pairs each run in rows 0 to 2 with every other entry of its row, ORs their masks and slides
     * 0x1111110, which is six consecutive values. Setting i and j to 100 ends both loops on a
     * match. Example: runs 2-3-4 and 5-6-7 match from value 2.
     */
    private void checkFanRule71(){
        if(fanFlags[71] < 0) return;
        boolean found = false;

        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x08 << 44)) == ((long)0x08 << 44)){
                int kind = (int)(hand.history[i] >> 48);
                if(kind <= 2){
                    for(int j=1; j<5; ++j){
                        if(i == j) continue;
                        if(kind == hand.history[j] >> 48){
                            long pattern = hand.history[i] | hand.history[j];
                            pattern &= 0xFFFFFFFFF0L;
                            long myPattern = 0x1111110L;
                            while (pattern > 0) {
                                if ((myPattern & pattern) == myPattern) {
                                    found = true;
                                    j = 100;
                                    i = 100;
                                    break;
                                }
                                pattern >>= 4;
                            }
                        }
                    }
                }
            }
        }

        if(found){
            fanFlags[71] = 1;
            ++fanCount;
        }
    }
    /**
     * For each suit row, starts from values 1, 2, 3, 7, 8 and 9, then subtracts each group in that
     * row whose values all lie in what is left. It fires when nothing is left. A triplet's 0x7
     * count never fits inside the single bits left, and a repeated run finds its bits already
     * taken. Example: runs 1-2-3 and 7-8-9 subtract 0x1110 and 0x1110000000 and leave 0.
     */
    private void checkFanRule72(){
        if(fanFlags[72] < 0) return;
        boolean found = false;
        long finalPattern = 0x1110001110L;
        for(int i=0; i<3; ++i){
            long myMask = finalPattern;
            for(int j=1; j<5; ++j){
                if(i == hand.history[j] >> 48){
                    if((hand.history[j] & myMask) == (hand.history[j] & 0xFFFFFFFFF0L)){
                        myMask -= (hand.history[j] & 0xFFFFFFFFF0L);
                    }
                }
            }
            if(myMask == 0) {
                found = true; break;
            }
        }
        if(found){
            fanFlags[72] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when some group in rows 0 to 2 has exactly 0x7 at value 1 and nothing at value 9, or
     * the reverse. A run over 1, 2, 3 has only 0x1 at value 1 and does not count.
     */
    private void checkFanRule73(){
        if(fanFlags[73] < 0) return;
        boolean found = false;
        int count = 0;
        long pattern = 0x7000000070L;
        for(int i=1; i<5; ++i){
            if(hand.history[i] >> 48 < 3){
                long fourPattern = (hand.history[i] & pattern);
                if(fourPattern == ((long)0x07 << 4) || fourPattern == (pattern - ((long)0x07 << 4))){
                    ++count;
                }
            }
        }
        found = count > 0;
        if(found){
            fanFlags[73] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule74(){
        if(fanFlags[74] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=1; i<5; ++i){
            if((hand.history[i] & ((long)0x07 << 44)) == ((long)0x05 << 44))
                ++count;
        }
        found = count == 1;
        if(found){
            fanFlags[74] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when exactly two suit rows hold tiles.
     */
    private void checkFanRule75(){
        if(fanFlags[75] < 0) return;
        boolean found = false;
        int count = 0;
        for(int i=0; i<3; ++i) if(handPatterns[i] > 0) ++count;
        found = count == 2;
        if(found){
            fanFlags[75] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when rows 3 and 4 are empty.
     */
    private void checkFanRule76(){
        if(fanFlags[76] < 0) return;
        boolean found = false;
        found = true & handPatterns[3] == 0 & handPatterns[4] == 0;
        if(found){
            fanFlags[76] = 1;
            ++fanCount;
        }
    }
    /**
     * Only for a pick of value 3 or 7. Fires when a run in the pick's row covers 1-2-3 (or 7-8-9)
     * and no run there covers 2-3-4 or 3-4-5 (or 6-7-8 or 5-6-7). The 0x0A kind test passes runs
     * only, because triplets lack bit 0x8.
     */
    private void checkFanRule77(){
        if(fanFlags[77] < 0) return;
        boolean found = false;
        int column = toTileCode(hand.pick);
        int row = column >> 4;
        int rel = column & 0x0F;
        if(rel == 3){
            long mask = ((long)0x01 << ((rel) << 2));
            mask |= (mask >> 4) | (mask >> 8);
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[i] >> 48) == row){
                    if((hand.history[i] & mask) == mask){
                        found = true; break;
                    }
                }
            }
            if(found){
                for(int i=0; i<2; ++i){
                    mask <<= 4;
                    for(int j=1; j<5; ++j){
                        if((hand.history[j] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[j] >> 48) == row){
                            if((hand.history[j] & mask) == mask){
                                found = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if(rel == 7){
            long mask = ((long)0x01 << ((rel) << 2));
            mask |= (mask << 4) | (mask << 8);
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[i] >> 48) == row){
                    if((hand.history[i] & mask) == mask){
                        found = true; break;
                    }
                }
            }
            if(found){
                for(int i=0; i<2; ++i){
                    mask >>= 4;
                    for(int j=1; j<5; ++j){
                        if((hand.history[j] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[j] >> 48) == row){
                            if((hand.history[j] & mask) == mask){
                                found = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if(found){
            fanFlags[77] = 1;
            ++fanCount;
        }
    }
    /**
     * For a pick of value 2 to 8, fires when a run in the pick's row has the pick in its middle
     * and no run there starts or ends at the pick. Example: pick 5 needs 4-5-6 and no 3-4-5 or
     * 5-6-7. The end checks are skipped at 2 and 8, where such runs cannot exist.
     */
    private void checkFanRule78(){
        if(fanFlags[78] < 0) return;
        boolean found = false;
        int column = toTileCode(hand.pick);
        int row = column >> 4;
        int tile = column & 0x0F;
        if(tile > 1 && tile < 9){
            long mask = ((long)0x01 << ((tile) << 2));
            mask |= (mask << 4) | (mask >> 4);
            for(int i=1; i<5; ++i){
                if((hand.history[i] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[i] >> 48) == row){
                    if((hand.history[i] & mask) == mask){
                        found = true; break;
                    }
                }
            }
            if(found){
                if(tile > 2){
                    long mask2 = ((long)0x01 << ((tile) << 2));
                    mask2 |= (mask2 >> 8) | (mask2 >> 4);
                    for(int i=1; i<5; ++i){
                        if((hand.history[i] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[i] >> 48) == row){
                            if((hand.history[i] & mask2) == mask2){
                                found = false; break;
                            }
                        }
                    }
                }
                if(tile < 8){
                    long mask2 = ((long)0x01 << ((tile) << 2));
                    mask2 |= (mask2 << 8) | (mask2 << 4);
                    for(int i=1; i<5; ++i){
                        if((hand.history[i] & ((long)0x0A << 44)) == ((long)0x0A << 44) && (hand.history[i] >> 48) == row){
                            if((hand.history[i] & mask2) == mask2){
                                found = false; break;
                            }
                        }
                    }
                }
            }
        }
        if(found){
            fanFlags[78] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when winByLastTile is set.
     */
    private void checkFanRule79(){
        if(fanFlags[79] < 0) return;
        boolean found = false;
        if(winByLastTile){
            fanFlags[79] = 1;
            ++fanCount;
        }
    }
    /**
     * Fires when hand.onOwnSide() is true.
     */
    private void checkFanRule80(){
        if(fanFlags[80] < 0) return;
        boolean found = false;
        if(hand.onOwnSide()){
            fanFlags[80] = 1;
            ++fanCount;
        }
    }
    private void checkFanRule81(){
        if(fanFlags[81] < 0) return;
        boolean found = false;
        if(found){
            fanFlags[81] = 1;
            ++fanCount;
            fanFlags[46] = -1;
        }
    }
    /**
     * Fires only when no other rule has a positive flag, which is why it runs last; flags at -1 do
     * not count.
     */
    private void checkFanRule43(){
        if(fanFlags[43] < 0) return;
        boolean found = false;

        found = true;
        for(int i=1; i<=81; ++i){
            if(fanFlags[i] > 0){
                found = false; break;
            }
        }
        if(found){
            fanFlags[43] = 1;
            ++fanCount;
        }
    }
}
