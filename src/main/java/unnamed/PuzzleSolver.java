/*
 * Computes a cost figure for a Board of five packed rows, each a long read as 4-bit nibbles. Every
 * row is reduced to counts[1], counts[2] and counts[3]: rows 0 to 2 by a depth-first search that
 * removes triple and pair patterns, rows 3 and 4 by reading nibbles 1 to 4 directly. solveCounts
 * turns those counts into per-index cost tables, and minCost combines the five rows' tables into
 * one minimum. evaluate also stores a pattern tally in matchCount.
 */
package unnamed;

public class PuzzleSolver {
    /**
     * Cost tables indexed by tile, filled by solveCounts; -1 marks an index that was not solved,
     * and minCost skips it. After solving, common holds the shared part of the two costs and
     * primary and secondary what is left of each.
     */
    private int[] primary = new int[15];
    private int[] secondary = new int[15];
    private int[] common = new int[15];
    private byte[] counts = new byte[5];
    /**
     * Counts as loaded for the last solve; solveCounts restores counts from here before each
     * index, so every index is costed from the same start.
     */
    public byte[] savedCounts = new byte[5];
    private int maxTriples;
    private int maxPairs;
    public static int matchCount;
    /**
     * One solver per board row, shared by every evaluate call, which overwrites their tables.
     */
    private static PuzzleSolver[] instances = new PuzzleSolver[5];

    private void solveCounts(int maxTile) {
        for (int j = 0; j < 15; j++)
            primary[j] = secondary[j] = common[j] = -1;
        for (int j = 0; j < 5; j++)
            savedCounts[j] = counts[j];
        // packed 2-bit code per tile index; 0 skips the index
        int codes = 0x31C71C71;
        for (int tile = 0; tile <= maxTile; tile++) {
            if ((codes >> (tile << 1) & 3) == 0)
                continue;
            for (int k = 0; k < 5; k++)
                counts[k] = savedCounts[k];
            primary[tile] = secondary[tile] = common[tile] = 0;
            int scale = tile / 3;
            // Raises counts[3] to tile / 3 by upgrading a counts[2] entry (cost 1), else a
            // counts[1] entry (cost 2), else adding one outright (cost 3), all charged to
            // secondary; those tile / 3 entries are then taken out.
            while (counts[3] < scale) {
                if (counts[2] > 0) { --counts[2]; ++counts[3]; ++secondary[tile]; }
                else if (counts[1] > 0) { --counts[1]; ++counts[3]; secondary[tile] += 2; }
                else { ++counts[3]; secondary[tile] += 3; }
            }
            counts[3] -= scale;
            // An index coded 3 needs one more unit: a counts[2] entry is used free, else a
            // counts[3] entry costs 1 to primary, else a counts[1] entry or nothing costs 1 or 2
            // to secondary.
            if ((codes >> (tile << 1) & 3) == 3) {
                if (counts[2] > 0) { --counts[2]; }
                else if (counts[3] > 0) { --counts[3]; ++primary[tile]; }
                else if (counts[1] > 0) { --counts[1]; ++secondary[tile]; }
                else { secondary[tile] += 2; }
            }
            // Leftovers are charged to primary by weight. Example with counts[1]=1, counts[2]=1,
            // counts[3]=0, tile 3 and a code other than 3: the pair is upgraded (secondary 1),
            // counts[3] returns to 0, primary becomes 1, common is 1, and both primary and
            // secondary end at 0.
            primary[tile] += counts[1] + counts[2] * 2 + counts[3] * 3;
            common[tile] = Math.min(secondary[tile], primary[tile]);
            secondary[tile] -= common[tile];
            primary[tile] -= common[tile];
        }
    }

    /**
     * Nibbles 1 to 4 with value 1, 3 or 7 add to counts[1], counts[2] or counts[3]; other values
     * add nothing. Indices above 12 stay at -1.
     */
    private void loadCountsWide(long row, int maxRun) {
        for (int j = 0; j < 5; j++) counts[j] = 0;
        for (int j = 1; j <= 4; j++) {
            switch ((int)(row >> (j << 2) & 7)) {
            case 1 : { ++counts[1]; break; }
            case 3 : { ++counts[2]; break; }
            case 7 : { ++counts[3]; break; }
            }
        }
        solveCounts(Math.min(maxRun + 1, 12));
    }

    /**
     * Same reading as loadCountsWide, but indices above 9 stay at -1.
     */
    private void loadCountsNarrow(long row, int maxRun) {
        for (int j = 0; j < 5; j++) counts[j] = 0;
        for (int j = 1; j <= 4; j++) {
            switch ((int)(row >> (j << 2) & 7)) {
            case 1 : { ++counts[1]; break; }
            case 3 : { ++counts[2]; break; }
            case 7 : { ++counts[3]; break; }
            }
        }
        solveCounts(Math.min(maxRun + 1, 9));
    }

    private void loadCountsAndSolve(long row, int maxRun, int maxPass) {
        for (int j = 0; j < 5; j++) counts[j] = 0;
        fillCounts(row, maxPass);
        solveCounts(maxRun + 1);
    }

    private void fillCounts(long row, int maxPass) {
        maxTriples = 0;
        // counts[3] is the most triples removable and counts[2] the pairs from the last searchPairs
        // run. counts[1] is what remains of countBits after both are charged.
        searchTriples(row, 0, 0);
        counts[2] = (byte)maxPairs;
        counts[3] = (byte)maxTriples;
        counts[1] = (byte)(FanScorer.countBits(row) - counts[2] * 2 - counts[3] * 3);
    }

    /**
     * Tries pair patterns: value 3 in one nibble, bit 0 of two neighbouring nibbles, or bit 0 of
     * two nibbles one apart. Each branch removes its pattern through FanScorer.removeGroup, and
     * maxPairs keeps the deepest chain.
     */
    private void searchPairs(long row, long seed, int depth) {
        if (seed > 0) {
            row = FanScorer.removeGroup(row, seed);
            if (depth > maxPairs) maxPairs = depth;
        }
        if (row <= 0) return;
        long seedOff = 0x00000030;
        for (int k = 1; k < 10; k++) {
            if ((row & seedOff) == seedOff) {
                searchPairs(row, seedOff, depth + 1);
            }
            seedOff <<= 4;
        }
        seedOff = 0x00000110;
        long seedOff2 = 0x00001010;
        for (int k = 1; k <= 8; k++) {
            if ((row & seedOff) == seedOff) {
                searchPairs(row, seedOff, depth + 1);
            }
            if ((row & seedOff2) == seedOff2) {
                searchPairs(row, seedOff2, depth + 1);
            }
            seedOff <<= 4;
            seedOff2 <<= 4;
        }
    }

    /**
     * Tries triple patterns: value 7 in one nibble, or bit 0 of three neighbouring nibbles from
     * 1-3 up to 7-9. At each node at least as deep as the best so far, maxPairs is reset and
     * searched again, so it ends as the value from the last such node visited.
     */
    private void searchTriples(long row, long seed, int depth) {
        if (seed > 0) {
            row = FanScorer.removeGroup(row, seed);
            if (depth > maxTriples) maxTriples = depth;
        }
        if (row > 0) {
            long seedOff = 0x00000070;
            for (int k = 1; k < 10; k++) {
                if ((row & seedOff) == seedOff) {
                    searchTriples(row, seedOff, depth + 1);
                }
                seedOff <<= 4;
            }
            seedOff = 0x00001110;
            for (int k = 3; k < 10; k++) {
                if ((row & seedOff) == seedOff) {
                    searchTriples(row, seedOff, depth + 1);
                }
                seedOff <<= 4;
            }
        }
        if (depth >= maxTriples) {
            maxPairs = 0;
            searchPairs(row, 0, 0);
        }
    }

    /**
     * Rows 0 to 2: for t from 1 to 9, counts a hit when nibble t+2 has bit 0 set and bit 1 clear
     * while nibbles t, t+1, t+3 and t+4 have bit 0 clear. Rows 3 and 4: counts nibbles 1 to 4
     * whose value is exactly 1.
     */
    private static void countMatches(Board board) {
        int fullMatch = 0;
        for (int j = 0; j < 3; j++)
            for (int t = 1; t <= 9; t++)
                if ((board.rows[j] & 0x11311L << (t << 2)) == 0x100L << (t << 2))
                    ++fullMatch;
        for (int j = 3; j < 5; j++)
            for (int t = 1; t <= 4; t++)
                if ((board.rows[j] & 0x000FL << (t << 2)) == 0x0001L << (t << 2))
                    ++fullMatch;
        matchCount = fullMatch;
    }

    public static int evaluate(Board board) {
        if (instances[0] == null)
            for (int i = 0; i < 5; i++)
                instances[i] = new PuzzleSolver();
        countMatches(board);
        byte tileCount = FanScorer.countTiles(board);
        for (int i = 0; i < 3; i++)
            instances[i].loadCountsAndSolve(board.rows[i], tileCount, i);
        instances[3].loadCountsWide(board.rows[3], tileCount);
        instances[4].loadCountsNarrow(board.rows[4], tileCount);
        return minCost(tileCount);
    }

    // tries every split of maxTile + 1 over the five solvers and keeps the cheapest
    private static int minCost(int maxTile) {
        // Returned unchanged when every split is rejected.
        int bestCost = 100;
        for (int c0 = 0; c0 <= maxTile + 1; c0++) {
            // set once a tile coded 3 has been picked; each nested loop starts from its own copy,
            // so a sibling value does not inherit the flag
            boolean excludeFlag = false;
            if (instances[0].common[c0] < 0) continue;
            if (((0x31C71C71 >> (c0 << 1)) & 3) == 3) excludeFlag = true;
            for (int c1 = 0; c1 <= maxTile + 1 - c0; c1++) {
                if (instances[1].common[c1] < 0) continue;
                boolean excludeFlag1 = excludeFlag;
                if (((0x31C71C71 >> (c1 << 1)) & 3) == 3) {
                    if (excludeFlag1) continue;
                    excludeFlag1 = true;
                }
                for (int c2 = 0; c2 <= maxTile + 1 - c0 - c1; c2++) {
                    if (instances[2].common[c2] < 0) continue;
                    boolean excludeFlag2 = excludeFlag1;
                    if (((0x31C71C71 >> (c2 << 1)) & 3) == 3) {
                        if (excludeFlag2) continue;
                        excludeFlag2 = true;
                    }
                    for (int c3 = 0; c3 <= maxTile + 1 - c0 - c1 - c2; c3++) {
                        if (instances[3].common[c3] < 0) continue;
                        boolean excludeFlag3 = excludeFlag2;
                        if (((0x31C71C71 >> (c3 << 1)) & 3) == 3) {
                            if (excludeFlag3) continue;
                            excludeFlag3 = true;
                        }
                        // c4 takes the remainder, so each tried split sums to exactly maxTile + 1:
                        // maxTile 4 with c0 to c3 of 1, 0, 2, 0 gives c4 = 2.
                        int c4 = maxTile + 1 - c0 - c1 - c2 - c3;
                        if (instances[4].common[c4] < 0) continue;
                        if (((0x31C71C71 >> (c4 << 1)) & 3) == 3) {
                            if (excludeFlag3) continue;
                            excludeFlag3 = true;
                        }
                        // Only common and secondary are summed; primary does not enter the cost.
                        int cost = 0;
                        cost += instances[0].common[c0] + instances[1].common[c1] + instances[2].common[c2] + instances[3].common[c3] + instances[4].common[c4];
                        cost += instances[0].secondary[c0] + instances[1].secondary[c1] + instances[2].secondary[c2] + instances[3].secondary[c3] + instances[4].secondary[c4];
                        if (bestCost > cost)
                            bestCost = cost;
                    }
                }
            }
        }
        return bestCost;
    }
}
