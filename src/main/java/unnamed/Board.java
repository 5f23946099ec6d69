/*
 * Keeps one seat's hand as per-suit nibble counts in rows, plus its discard stack and a history of
 * its sets, and decides that seat's moves. resolve and advance check three things in order: a win
 * on the drawn or discarded tile, then a held tile whose removal lets some tile win, then a set of
 * four. step picks a discard by action, and push removes it and passes the turn. Claims read the
 * previous seat's top discard through game.seats or peer. Trial wins add a tile to rows, let
 * tracker.checkWinPatterns set hits, then restore rows. dirty marks that the seat holds an extra
 * tile and must discard.
 */
package unnamed;

public class Board {

	/**
	 * Bounds both the tile indices probed (0 to 33) and the length of the discard stack.
	 */
	public final int capacity = 34;

	public int cursor;
	public int lastMove;
	public int balance;

	public int score;

	/**
	 * Set by schedule together with timer; each move passes its own number (1 run, 2 pair, 3 four,
	 * 4 redo).
	 */
	public int phase;

	public int handSize;

	public int timer;

	/**
	 * Next free history slot; clearAll sets it to 1, so slot 0 stays empty and every history scan
	 * starts at 1.
	 */
	public int historyLength;

	/**
	 * Tile index drawn or replaced but kept out of rows, -1 when none; methods that test the full
	 * hand add it with setBit and take it out again.
	 */
	public int pendingIndex;

	public int stackSize;

	public int player;

	/**
	 * 0 discards the computed best tile, 1 (set by markPending) discards from found, 2 (set by
	 * markRedo) discards the pending tile; any value above 0 also turns off the claim checks.
	 */
	public int action;

	/**
	 * Tile index last tested by tryPlayTile; commit copies it into pendingIndex.
	 */
	public int pick;

	/**
	 * True while the seat holds an extra tile and must discard; arm, playRun and playPair set it,
	 * push clears it.
	 */
	public boolean dirty;

	/**
	 * Set by claims on another seat's tile; computeMode then keeps mode 1.
	 */
	public boolean committed;

	public Board peer;

	public FanScorer tracker;

	public Table game;

	/**
	 * Filled by collectCells with one tile index per held copy.
	 */
	public byte[] cells;

	/**
	 * Discard pile of tile indices; clearAll fills it with -1.
	 */
	public byte[] stack;

	/**
	 * Each entry holds the suit from bit 48 up, a flag nibble at bits 44 to 47 (0x1 triple, 0x5
	 * open or extended four, 0x7 concealed four, 0x8 run) and the set's rank bits below.
	 */
	public long[] history;

	// Result of the last win-pattern check; nonzero on a match.
	public int hits;

	/**
	 * Seat whose tile tryPlayTile last tested: this seat for a drawn tile, else the previous seat.
	 */
	public int side;

	/**
	 * Bit i is set by hasChoices when a run starting at rank i can be made, i from 1 to 7.
	 */
	public int choices;

	public long candidates;

	// One row per suit, four bits per rank.
	public long[] rows;

	public long found;

	/**
	 * 1 scores each discard with PuzzleSolver, 2 and 3 use fixed nibble patterns; computeMode
	 * chooses it.
	 */
	private int mode;

	private long bestMask = 0L;

	private long[] scratch = new long[5];

	public Board(Table owner, FanScorer session, int id) {
		game = owner;
		player = id;

		rows = new long[5];
		history = new long[5];
		stack = new byte[capacity];
		tracker = session;

		cells = new byte[20];
	}

	/**
	 * Marks the top discard as taken, so peek returns -1 for it; stackSize is not changed.
	 */
	public void pop() {
		if (stackSize == 0) {
			return;
		}

		stack[stackSize - 1] = -1;
	}

	public int peek() {
		if (stackSize == 0) {
			return -1;
		}

		return stack[stackSize - 1];
	}

	public boolean tryCommit() {
		if (tryPlayTile()) {
			commit();
			return true;
		}

		return false;
	}

	/**
	 * Only in mode 1: claims the previous seat's discard with a held pair through playPair.
	 */
	public boolean tryTriple() {
		if (mode != 1)
			return false;

		if (canDouble()) {
			playPair();
			return true;
		}

		return false;
	}

	/**
	 * Only in mode 1: plays the tile FanScorer.findNearestGap picks from candidates, then resolve
	 * deals with the replacement tile that playTile drew.
	 */
	public boolean tryExtend() {
		if (mode != 1)
			return false;

		if (collectCandidates()) {
			int tile = FanScorer.findNearestGap(candidates, 0, 33);
			if (tile >= 0) {
				playTile(FanScorer.toTileCode(tile));
				resolve();
				return true;
			}
		}

		return false;
	}

	public boolean tryExtendRun() {
		if (mode != 1)
			return false;

		if (hasChoices()) {
			int run = FanScorer.findNearestGap(choices, 1, 7);
			if (run > 0) {
				playRun(run);
				return true;
			}
		}

		return false;
	}

	/**
	 * A negative tile is ignored, so a step that found no choice discards nothing and keeps the
	 * turn.
	 */
	public void push(int tile) {
		if (tile < 0) {
			return;
		}

		// Tile codes carry the suit from bit 4 up and the rank in the low four bits, e.g. code
		// 0x25 is suit 2, rank 5.
		int code = FanScorer.toTileCode(tile);
		int suit = code >> 4;
		int rank = code & 15;

		clearBit(suit, rank);
		stack[stackSize] = (byte) (tile);
		stackSize++;

		dirty = false;
		clearPending();
		handSize = FanScorer.countTiles(this);

		game.nextTurn();
	}

	/**
	 * A win comes first; a winning wait only sets action 1 for the next step; a four is tried
	 * last.
	 */
	public void resolve() {
		if (tryPlayTile()) {
			commit();
			return;
		}

		if (findSequence()) {
			markPending();
			return;
		}

		if (tryExtend())
			return;
	}

	public void advance() {
		fetchNext();
		resolve();
	}

	/**
	 * Example: a hand with no committed sets and a countIsolated of 9 gets mode 3 even if it also
	 * has four runs.
	 */
	private void computeMode() {
		mode = 1;

		if (committed)
			return;

		int ia = FanScorer.countIsolated(this);

		if (ia >= 9) {
			mode = 3;
			return;
		}

		int chains = FanScorer.countRuns(this, false);
		if (chains >= 4) {
			mode = 2;
			return;
		}
	}

	private void computeMask() {
		for (int i = 0; i < 5; i++) {
			scratch[i] = 0;
		}

		bestMask = 0;

		switch (mode) {
		case 3: {
			// Find and mark the isolated tiles.

			// 0 to 2 are the 0-indexed rows representing suits.
			for (int i = 0; i < 3; i++) {
				scratch[i] = rows[i];
				// Ranks 2 to 8 are kept whole, but ranks 1 and 9 lose their lowest bit, so they
				// are marked only when a higher bit of their nibble is set.
				scratch[i] &= 0x00efffffffe0L;
			}

			// Rows 3 and 4 keep only the upper three bits of ranks 1 to 4 and 1 to 3.
			scratch[3] = rows[3] & 0xeeee0;

			scratch[4] = rows[4] & 0xeee0;

			for (int i = 0; i < 5; i++) {
				long mask = 0xf0L;

				for (int k = 1; k < 10; k++) {
					long result = mask & scratch[i];
					if (result > 0) {
						bestMask |= (1L << FanScorer.tileIndex(i, k));
					}
					mask <<= 4;
				}
			}

			break;
		}

		case 2: {
			long nibbleMask = 0xf0;
			long threeCopies = 0x70;
			long oneCopy = 0x10;

			for (int i = 0; i < 5; i++) {
				long row = rows[i];
				int rank = 1;
				while (row > 0) {
					long test = nibbleMask & row;

					// Only nibbles equal to exactly 0x7 or 0x1 are marked; a nibble of 0x3 or 0xf
					// is not.
					if (test == threeCopies || test == oneCopy) {
						bestMask |= (1L << FanScorer.tileIndex(i, rank));
					}

					row >>= 4;
					rank++;
				}
			}

			break;
		}

		default: {
			scoreCandidates();
			break;
		}
		}
	}

	/**
	 * Removes one copy of each held tile kind, asks PuzzleSolver.evaluate for a value (lower wins)
	 * and restores the copy, so rows ends unchanged. Ties keep the lowest PuzzleSolver.matchCount,
	 * and every tile tied on both goes into bestMask. A value of 100 or more is never marked.
	 */
	private void scoreCandidates() {
		int bestValue = 100;

		int tiePriority = 0;

		for (int i = 0; i < 5; i++) {
			long hold = rows[i];
			int rank = 1;
			while (hold > 0) {
				long test = hold & 0x10;

				if (test > 0) {
					// Evaluate the hand without this tile.
					clearBit(i, rank);

					int value = PuzzleSolver.evaluate(this);

					// A new best also falls through to the equality test below, so the same tile
					// gets marked there.
					if (value < bestValue) {
						bestValue = value;
						bestMask = 0;
						tiePriority = PuzzleSolver.matchCount;
					}

					if (value == bestValue) {
						if (tiePriority > PuzzleSolver.matchCount) {
							tiePriority = PuzzleSolver.matchCount;
							bestMask = 0;
						}

						if (tiePriority == PuzzleSolver.matchCount) {
							bestMask |= (1L << FanScorer.tileIndex(i, rank));
						}
					}

					setBit(i, rank);
				}

				hold >>= 4;
				rank++;
			}
		}
	}

	private int bestChoice() {
		computeMode();
		computeMask();
		return FanScorer.findNearestGap(bestMask, 0, 33);
	}

	private int lastPick() {
		return FanScorer.findNearestGap(found, 0, 33);
	}

	/**
	 * Puts the drawn tile into rows but keeps pendingIndex, so step can choose it; push then
	 * clears pendingIndex.
	 */
	public void releaseCurrent() {
		if (pendingIndex >= 0) {
			int code = FanScorer.toTileCode(pendingIndex);
			setBit(code >> 4, code & 15);
		}
	}

	public void step() {
		releaseCurrent();

		int insert = -1;

		switch (action) {
		case 0:
			insert = bestChoice();
			break;

		case 1:
			insert = lastPick();
			// action 2 makes the following step discard the drawn tile itself.
			markRedo();
			break;

		case 2:
			insert = pendingIndex;
			break;
		}

		push(insert);
	}

	public void setBit(int suit, int rank) {
		rows[suit] = FanScorer.addTile(rows[suit], rank);
	}

	public void clearBit(int suit, int rank) {
		rows[suit] = FanScorer.removeTile(rows[suit], rank);
	}

	/**
	 * A rank nibble of 0x3 yields that tile index twice; returns the number of entries written.
	 */
	public int collectCells() {
		long row = 0;
		int count = 0;
		long bit = 1L;

		for (int suit = 0; suit < 5; suit++) {
			row = rows[suit];

			for (int rank = 1; rank <= 9; rank++) {
				bit = 1L << (rank << 2);

				for (int i = 0; i < 4; i++) {
					if ((bit & row) > 0) {
						cells[count] = (byte) FanScorer.tileIndex(suit, rank);
						count++;
					}
					bit <<= 1;
				}
			}
		}

		return count;
	}

	public boolean hasChoices() {
		if (action > 0)
			return false;
		if (game.turnSeat != player)
			return false;
		if (dirty)
			return false;

		long allowance;

		final int lowerBound = 1;
		final int upperBound = 7;

		int idx = peer.peek();
		if (idx < 0)
			return false;

		int code = FanScorer.toTileCode(idx);
		int suit = code >> 4;

		if (suit > 2)
			return false;

		int place = code & 15;

		long bitwiseOne = FanScorer.addTile(0, place);

		// Example: rank 5 tries runs starting at 3, 4 and 5; rank 1 tries only 1; rank 9 tries
		// only 7.
		int ainit = Math.max(place - 2, lowerBound);
		int alimit = Math.min(place, upperBound);

		choices = 0;

		for (int i = ainit; i <= alimit; i++) {
			// Three consecutive ranks starting at i.
			allowance = 273L << (i << 2);

			// The offered tile counts as held, so the two other ranks in rows complete the run.
			if (((rows[suit] | bitwiseOne) & allowance) == allowance) {
				choices |= (1 << i);
			}
		}

		return (choices > 0);
	}

	public boolean canDouble() {
		if (action > 0)
			return false;

		if (dirty)
			return false;

		// The seat before the current one, e.g. seat 0 gives seat 3.
		int left = (game.turnSeat + 3) & 3;
		int idx = game.seats[left].peek();

		if (idx < 0)
			return false;

		int code = FanScorer.toTileCode(idx);
		int suit = code >> 4;
		int place = code & 15;

		long sample = 3L << (place << 2);

		// True when the low two bits of that rank's nibble are set.
		return (rows[suit] & sample) == sample;
	}

	public boolean collectCandidates() {
		long bitwiseOne = 1L;
		long sample = 0L;
		long place;
		long allowance;

		candidates = sample;

		int suit = 0;
		int rank = 0;
		int result = 0;

		// With an extra tile the seat may declare a four; the pending tile is added first and
		// removed at the end, so rows ends unchanged.
		if (dirty) {
			if (game.turnSeat != player)
				return false;

			if (pendingIndex >= 0) {
				int code = FanScorer.toTileCode(pendingIndex);
				suit = code >> 4;
				result = code & 15;

				setBit(suit, result);
			}

			for (int i = 0; i < 5 && action <= 0; i++) {
				long row = rows[i];
				long test = 240L;

				int k = 1;

				while (row > 0) {
					// A full nibble marks a tile held four times.
					if ((test & row) == test) {
						sample = bitwiseOne << FanScorer.tileIndex(i, k);
						candidates |= sample;
					}

					row >>= 4;
					k++;
				}
			}

			for (int i = 1; i < historyLength; i++) {
				// Scans exposed triples only; the first set rank bit gives the triple's rank, and
				// bits from 48 up give its suit.
				if ((history[i] & 0xf000_0000_0000L) == 0x1000_0000_0000L) {
					place = 16L;
					rank = (int) (history[i] >> 48);

					for (int k = 1; k <= 9; k++) {
						if ((history[i] & place) == place) {
							if (action <= 0) {
								if ((rows[rank] & place) == place) {
									sample = bitwiseOne << FanScorer.tileIndex(rank, k);
									candidates |= sample;
								}
							} else {
								if (suit == rank && result == k) {
									sample = bitwiseOne << FanScorer.tileIndex(rank, k);
									candidates |= sample;
								}
							}
							break;
						}
						place <<= 4;
					}
				}
			}

			if (pendingIndex >= 0) {
				clearBit(suit, result);
			}
		} else {
			// Without an extra tile, the previous seat's discard counts only when three copies of
			// it are held.
			if (action > 0)
				return false;
			int dx = (game.turnSeat + 3) & 3;

			int nidx = game.seats[dx].peek();
			if (nidx < 0)
				return false;

			int code = FanScorer.toTileCode(nidx);
			suit = code >> 4;

			rank = code & 15;

			allowance = 7L << (rank << 2);

			if ((rows[suit] & allowance) == allowance) {
				sample = bitwiseOne << FanScorer.tileIndex(suit, rank);
				candidates |= sample;
			}
		}

		return (candidates > 0);
	}

	/**
	 * Each held tile kind loses one copy while all 34 tile indices are probed. It is marked in
	 * found on the first probe that wins, and the copy is put back before the next kind.
	 */
	public boolean findSequence() {
		if (action > 0)
			return false;

		found = 0L;
		long bitwiseOne = 1L;
		long allowance = 16L;

		if (game.turnSeat != player)
			return false;
		if (!dirty)
			return false;

		int suit = 0;
		int result = 0;

		if (pendingIndex >= 0) {
			int code = FanScorer.toTileCode(pendingIndex);
			suit = code >> 4;
			result = code & 15;

			setBit(suit, result);
		}

		for (int i = 0; i < 5; i++) {
			long row = rows[i];
			int k = 1;
			while (row > 0) {
				if ((allowance & row) > 0) {
					clearBit(i, k);

					for (int p = 0; p < capacity; p++) {
						if (probe(p)) {
							found |= (bitwiseOne << FanScorer.tileIndex(i, k));
							break;
						}
					}

					setBit(i, k);
				}

				row >>= 4;
				k++;
			}
		}

		if (pendingIndex >= 0) {
			clearBit(suit, result);
		}

		return (found > 0);
	}

	/**
	 * Writes back the saved row value, so rows is exactly as before the trial.
	 */
	private boolean probe(int tile) {
		int code = FanScorer.toTileCode(tile);
		int suit = code >> 4;
		int rank = code & 15;

		long row = rows[suit];
		setBit(suit, rank);
		tracker.checkWinPatterns(this);
		rows[suit] = row;

		return hits != 0;
	}

	public boolean onOwnSide() {
		return side == player;
	}

	public boolean tryPlayTile() {
		int code = -1;
		int idx, suit, rank;

		// A drawn tile is tested as this seat's own; otherwise the previous seat's discard is
		// tested.
		if (dirty) {
			if (pendingIndex < 0)
				return false;

			code = FanScorer.toTileCode(pendingIndex);
			pick = pendingIndex;
			side = player;
		} else {
			idx = (game.turnSeat + 3) & 3;
			side = idx;

			idx = game.seats[idx].peek();
			if (idx < 0)
				return false;

			code = FanScorer.toTileCode(idx);
			pick = idx;
		}

		suit = code >> 4;
		rank = code & 15;
		setBit(suit, rank);

		tracker.checkWinPatterns(this);
		boolean ready = hits != 0;

		clearBit(suit, rank);

		return ready;
	}

	/**
	 * Example: run 3 in suit 1 clears ranks 3, 4 and 5 and stores 0x111000 with suit 1 at bit 48
	 * and flag 0x8.
	 */
	public void playRun(int run) {
		long idx = 273L;

		int index = peer.peek();
		if (index < 0)
			return;

		int suit, rank;

		int code = FanScorer.toTileCode(index);
		suit = code >> 4;
		if (suit > 2) {
			return;
		}

		rank = code & 15;

		setBit(suit, rank);

		long offering = idx << (run << 2) | ((long) suit << 48) | 0x8000_0000_0000L;

		rank = run;

		for (int i = 0; i < 3; i++) {
			clearBit(suit, rank);

			rank++;
		}

		history[historyLength] = offering;
		historyLength++;

		dirty = true;
		committed = true;
		clearPending();

		peer.pop();
		schedule(1);

		handSize = FanScorer.countTiles(this);
	}

	private void playTile(int tile) {
		long allowance = 15L;
		long mask;

		int suit = tile >> 4;
		int rank = tile & 15;
		long chkTile = FanScorer.addTile(0, rank);
		long meld = allowance << (rank << 2);

		boolean addEntry = true;

		if (dirty) {
			mask = 0x7000_0000_0000L;

			// The drawn tile joins rows so its copy counts toward the four or the extension.
			if (pendingIndex >= 0) {
				int code = FanScorer.toTileCode(pendingIndex);
				setBit(code >> 4, code & 15);
			}

			// A tile that matches an exposed triple (flag 0x1, from playPair) of its suit extends
			// that set in place rather than adding a history entry; a run holding the rank does not.
			for (int i = 1; i < historyLength; i++) {
				if (history[i] >> 48 == suit && (history[i] & 0xf000_0000_0000L) == 0x1000_0000_0000L) {
					if ((history[i] & chkTile) != 0) {
						// Extend the exposed set that holds this tile.
						clearBit(suit, rank);
						history[i] |= meld;
						history[i] |= 0x5000_0000_0000L;

						meld = history[i];

						addEntry = false;
					}
				}
			}
		} else {
			setBit(suit, rank);

			mask = 0x5000_0000_0000L;

			game.seats[(game.turnSeat + 3) & 3].pop();
		}

		// All four copies of the rank are now in rows, so four removals empty its nibble.
		if (addEntry) {
			clearBit(suit, rank);
			clearBit(suit, rank);
			clearBit(suit, rank);
			clearBit(suit, rank);

			long entry = meld | ((long) suit << 48) | mask;

			// Only a four made from another seat's discard sets committed; a concealed four keeps
			// what earlier claims set.
			committed |= (mask == 0x5000_0000_0000L);

			history[historyLength] = entry;
			historyLength++;
		}

		handSize = FanScorer.countTiles(this);

		// The seat takes the turn and draws a replacement; schedule(3) is set even when no tile is
		// left and game.shake is called.
		game.setTurn(player);
		pendingIndex = tracker.nextReplacementTile();

		schedule(3);

		if (pendingIndex < 0) {
			game.shake();
			return;
		}

		arm();
	}

	public void playPair() {
		int p = game.turnSeat + 3;
		p &= 3;

		int index = game.seats[p].peek();
		if (index < 0)
			return;

		int suit, rank;

		int code = FanScorer.toTileCode(index);
		suit = code >> 4;
		rank = code & 15;

		clearBit(suit, rank);
		clearBit(suit, rank);

		// Three low bits at the rank's nibble, flag 0x1 and the suit at bit 48; collectCandidates
		// and playTile look for this flag.
		long deck = 7L << (rank << 2) | ((long) suit << 48) | 0x1000_0000_0000L;
		history[historyLength] = deck;
		historyLength++;

		handSize = FanScorer.countTiles(this);

		game.seats[p].pop();
		game.setTurn(player);

		dirty = true;
		committed = true;
		clearPending();
		schedule(2);
	}

	public void markPending() {
		action = 1;
	}

	public void markRedo() {
		action = 2;
		schedule(4);
	}

	/**
	 * Sets dirty through arm, records the winner and switches to the round result after
	 * calculateFan.
	 */
	public void commit() {
		pendingIndex = pick;

		arm();

		game.winner = player;

		tracker.calculateFan();
		game.game.setState(GameScreen.STATE_ROUND_RESULT);
	}

	private void clearPending() {
		pendingIndex = -1;
	}

	/**
	 * With a tile, the seat enters the must-discard state; without one, pendingIndex stays -1.
	 */
	private void arm() {
		if (pendingIndex < 0) {
			clearPending();
			return;
		}

		dirty = true;
	}

	/**
	 * Draws only on this seat's turn and only when it holds no extra tile; with no tile left,
	 * game.shake is called.
	 */
	public void fetchNext() {
		if (dirty)
			return;
		if (game.turnSeat != player)
			return;

		pendingIndex = tracker.nextTile();
		if (pendingIndex < 0) {
			game.shake();
			return;
		}

		arm();
	}

	public void schedule(int count) {
		phase = count;
		timer = 5;
	}

	/**
	 * historyLength 1 keeps slot 0 free; phase -1 means nothing is scheduled.
	 */
	public void clearAll() {
		for (int i = 0; i < 5; i++) {
			history[i] = 0;
			rows[i] = 0;
		}

		for (int i = 0; i < capacity; i++)
			stack[i] = -1;

		handSize = 0;
		stackSize = 0;
		historyLength = 1;
		clearPending();
		dirty = false;
		action = 0;
		mode = 1;
		committed = false;
		phase = -1;
		timer = 0;
	}
}
