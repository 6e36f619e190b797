/*
 * Checks the game's rules directly on a GameScreen that the test builds and enters itself. Board
 * methods are called by name through Host's reflection helpers, and time is driven by tick and
 * update calls. Before each test, calmBoard restores mode 0, score 0, state 2, the calm gems,
 * cleared marks and combo 0, so the tests do not depend on order. In clearMarks 100 means
 * unmarked, and the tests use 100 in gemTypes for an empty cell.
 */
package com.jaldania.balls;

import static com.jaldania.balls.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on a play screen of their own that the test ticks, in the host. */
public class RulesTest {
	private static GameScreen session;
	private static BallBoard board;

	@BeforeClass
	public static void newPlayScreen() {
		Host.start(true);
		session = new GameScreen(canvas);
		session.enterScreen();
		board = session.board;
	}

	@Before
	public void calmBoard() {
		session.mode = 0;
		session.score = 0;
		session.setState((byte) 2);
		lay(board, calmGems());
		// The cast passes the array as the single argument; a bare byte[][] would be spread as the
		// varargs.
		call(board, "clearGrid", (Object) marks());
		set(board, "comboCount", (byte) 0);
	}

	private static byte[][] empty() {
		byte[][] gems = new byte[7][7];
		for (byte[] row : gems)
			Arrays.fill(row, (byte) 100);
		return gems;
	}

	private static byte[][] marks() {
		return (byte[][]) get(board, "clearMarks");
	}

	private static byte[][] gems() {
		return (byte[][]) get(board, "gemTypes");
	}

	private static SkillEffect cell(int row, int col) {
		return ((SkillEffect[][]) get(board, "cells"))[row][col];
	}

	/**
	 * Counts the cells marked for clearing.
	 */
	private static int marked() {
		int count = 0;
		for (byte[] row : marks())
			for (byte mark : row)
				count += mark != 100 ? 1 : 0;
		return count;
	}

	/** Swaps as the player does, from the first cell to the second. */
	private static void swap(int fromRow, int fromCol, int toRow, int toCol) {
		set(board, "moveFromRow", fromRow);
		set(board, "moveFromCol", fromCol);
		set(board, "selRow", toRow);
		set(board, "selCol", toCol);
		// trySwap reads the move's start and target from these four fields, as the cursor keys
		// would leave them.
		call(board, "trySwap");
	}

	@Test
	public void runsScoreOnceEachWithComboMultipliers() {
		// Row 3 of an empty board holds one run of three. With the combo count at 0, 3 and 6 it
		// scores 300, 450 and 600, which is 150 more for every three combos.
		byte[][] gems = empty();
		gems[3][0] = gems[3][1] = gems[3][2] = 1;
		int[][] comboAndScore = { { 0, 300 }, { 3, 450 }, { 6, 600 } };
		for (int[] expected : comboAndScore) {
			lay(board, gems);
			set(board, "comboCount", (byte) expected[0]);
			session.score = 0;
			assertEquals(1, call(board, "resolveMatches", true));
			assertEquals(expected[1], session.score);
		}
		// Resolving three times marks the same three cells and no others.
		assertEquals(3, marked());

		gems = empty();
		// Four down column 5 scores 500.
		for (int row = 0; row < 4; row++)
			gems[row][5] = 2;
		lay(board, gems);
		set(board, "comboCount", (byte) 0);
		session.score = 0;
		call(board, "resolveMatches", true);
		assertEquals("a run of four down a column", 500, session.score);

		// Five and seven in row 6 each count as one run, scoring 700 and 1100: 300 plus 200 for
		// each gem past three.
		int[][] lengthAndScore = { { 5, 700 }, { 7, 1100 } };
		for (int[] expected : lengthAndScore) {
			gems = empty();
			Arrays.fill(gems[6], 0, expected[0], (byte) 3);
			lay(board, gems);
			set(board, "comboCount", (byte) 0);
			session.score = 0;
			assertEquals(expected[0] + " in a line is one run", 1, call(board, "resolveMatches", true));
			assertEquals(expected[1], session.score);
		}
	}

	@Test
	public void swapsLeaveBombsAndCrossGems() {
		// In puzzle mode row 6 reads 1 1 0 1 with a 1 above (6,2). Swapping up makes four, which
		// leaves a bomb, kind 1, whose own cell stays unmarked.
		session.mode = 2;
		byte[][] gems = empty();
		gems[6][0] = gems[6][1] = gems[6][3] = gems[5][2] = 1;
		gems[6][2] = 0;
		lay(board, gems);
		swap(6, 2, 5, 2);
		assertEquals("four in a row leave a bomb in puzzle mode", 1, cell(6, 2).getKind());
		assertEquals("the special stays on the board", 100, marks()[6][2]);

		// A 1 at (6,4) makes the same swap five in a row, kind 3. lay resets the cells, so the
		// earlier bomb is gone.
		gems[6][4] = 1;
		lay(board, gems);
		swap(6, 2, 5, 2);
		assertEquals("five in a row leave a cross gem", 3, cell(6, 2).getKind());

		gems = empty();
		// Swapping (6,2) right ends both a row run and a column run at (6,2), which gives kind 3.
		gems[6][0] = gems[6][1] = gems[6][3] = gems[4][2] = gems[5][2] = 1;
		gems[6][2] = 0;
		lay(board, gems);
		swap(6, 2, 6, 3);
		assertEquals("crossing runs leave a cross gem", 3, cell(6, 2).getKind());
	}

	@Test
	public void specialGemsClearNeighboursRowOrRowAndColumn() {
		// Calm row 3 reads 3 0 2 4 1 3 0, and with columns 0 to 2 set to 3 the run goes through
		// (3,1). A bomb there marks the 3x3 square, nine cells. A line gem marks row 3, seven. A
		// cross marks row 3 and column 1, 7 + 7 - 1 = 13.
		byte[][] gems = calmGems();
		gems[3][0] = gems[3][1] = gems[3][2] = 3;
		// kind, cells cleared, and a cell that only that kind clears: a neighbour, the row's end, the column's top
		int[][] kindClearedAndCell = { { 1, 9, 2, 0 }, { 2, 7, 3, 6 }, { 3, 13, 0, 1 } };
		for (int[] expected : kindClearedAndCell) {
			lay(board, gems);
			cell(3, 1).setKind((byte) expected[0]);
			call(board, "resolveMatches", true);
			assertEquals("kind " + expected[0], expected[1], marked());
			assertNotEquals(100, marks()[expected[2]][expected[3]]);
		}

		// With a line gem at (3,1) and a bomb at (3,5), row 3 gives 7. The bomb's square, rows 2
		// to 4 by columns 4 to 6, adds 6 more, 13 in all.
		lay(board, gems);
		cell(3, 1).setKind((byte) 2);
		cell(3, 5).setKind((byte) 1);
		call(board, "resolveMatches", true);
		assertEquals("a bomb caught in the line fires too", 13, marked());

		// Calm row 0 reads 0 2 4 1 3 0 2, and here columns 1 to 3 hold 1s. The line gem marks row
		// 0, and the corner bomb's clipped square adds only (1,0) and (1,1), giving 9.
		gems = calmGems();
		gems[0][1] = gems[0][2] = gems[0][3] = 1;
		lay(board, gems);
		cell(0, 2).setKind((byte) 2);
		cell(0, 0).setKind((byte) 1);
		call(board, "resolveMatches", true);
		assertEquals("and so does one in the top-left cell", 9, marked());
	}

	@Test
	public void findPossibleMoveFindsTheFirstMoveOrNone() {
		// The first element is 0 for no move. {1, 6, 2} is swapping (6,2) along the row. {2, 0, 2}
		// is swapping (0,2)=4 down with (1,2)=0, after which row 0 reads 0 0 0.
		assertEquals("none on a calm board", 0, ((int[]) call(board, "findPossibleMove"))[0]);
		byte[][] gems = calmGems();
		gems[6][1] = gems[6][3] = 1;
		lay(board, gems);
		assertArrayEquals("a swap along the row", new int[] { 1, 6, 2 }, (int[]) call(board, "findPossibleMove"));
		gems = calmGems();
		gems[0][1] = 0;
		lay(board, gems);
		assertArrayEquals("a swap down the column", new int[] { 2, 0, 2 }, (int[]) call(board, "findPossibleMove"));
	}

	@Test
	public void gemsDropByTheClearedCellsBelowThem() {
		// before is a fresh calm board, the same gems calmBoard laid. Column 0 loses rows 2 and 5,
		// so its row 4 falls to 5 and its row 0 to 2. Column 3 loses rows 5 and 6, so its row 4
		// falls to 6. The top two cells of both columns end up empty.
		byte[][] before = calmGems();
		marks()[2][0] = marks()[5][0] = 0;
		marks()[5][3] = marks()[6][3] = 0;
		call(board, "dropGems");
		byte[] heights = (byte[]) get(board, "columnHeights");
		assertArrayEquals(new byte[] { 2, 0, 0, 2, 0, 0, 0 }, heights);
		assertEquals(2, get(board, "maxColumnDrop"));
		byte[][] after = gems();
		assertEquals(before[6][0], after[6][0]);
		assertEquals(before[4][0], after[5][0]);
		assertEquals(before[3][0], after[4][0]);
		assertEquals(before[1][0], after[3][0]);
		assertEquals(before[0][0], after[2][0]);
		assertEquals(before[0][3], after[2][3]);
		assertEquals(before[4][3], after[6][3]);
		for (int col : new int[] { 0, 3 })
			assertTrue(after[0][col] == 100 && after[1][col] == 100);
		for (int row = 0; row < 7; row++)
			assertEquals(before[row][1], after[row][1]);
	}

	@Test
	public void noMoveLeftEndsAClassicRoundAndRerollsATimeRound() {
		// State 10 means no move is left. After 600 the board is in state 11, and after 2100 more
		// a classic round ends with the session in state 3.
		session.mode = 1;
		board.setState((byte) 10);
		board.tick(600);
		assertEquals(11, board.getState());
		board.tick(2100);
		assertEquals("the classic round is over", 3, session.getState());

		// In a time round the same ticks lay a new board instead, back in state 2. That board must
		// hold no run and at least one move.
		session.mode = 0;
		session.setState((byte) 2);
		board.setState((byte) 10);
		board.tick(600);
		board.tick(2100);
		assertEquals(2, board.getState());
		assertEquals(2, session.getState());
		assertEquals("a fresh board holds no run", 0, call(board, "resolveMatches", false));
		assertNotEquals("and a move", 0, ((int[]) call(board, "findPossibleMove"))[0]);
	}

	@Test
	public void levelsAdvanceAndTheLastMarksTheModeCleared() {
		GameBoard map = GameBoard.getInstance();
		int[] levels = (int[]) get(map, "levels");
		map.maxLevels[1] = 3;
		// After normalizing, advance moves the pick to 4 and unlocks it. From 1 it goes to 2 and
		// keeps the maximum. From 11 it unlocks 12, and the pick wraps to 0.
		map.normalizeLevels();
		map.advance(1);
		assertEquals(4, levels[1]);
		assertEquals("moving past the unlocked maximum unlocks one more", 4, map.maxLevels[1]);
		levels[1] = 1;
		map.advance(1);
		assertEquals(2, levels[1]);
		assertEquals(4, map.maxLevels[1]);
		map.maxLevels[1] = 11;
		map.normalizeLevels();
		map.advance(1);
		assertEquals(12, map.maxLevels[1]);
		assertEquals(0, levels[1]);
	}

	@Test
	public void timeBarDrainsToTheEndWhileClearsFillIt() {
		TimerBar bar = session.statusBar;
		GameBoard.getInstance().maxLevels[0] = 0;
		GameBoard.getInstance().normalizeLevels();
		// Level 0 of a time round starts half full, within 1 percent. A bonus of 3 lifts it, and
		// one update of 60000 ms still leaves it above half. Draining in 100 ms steps then takes
		// more than 800 updates before the round ends in state 3 at 0 percent.
		bar.start();
		bar.update(100);
		int half = session.barPercent;
		assertTrue("the time bar starts half full", Math.abs(half - 50) <= 1);
		bar.addBonus(3);
		bar.update(100);
		assertTrue(session.barPercent > half);
		bar.update(60000);
		assertTrue("the clock takes no large jumps", session.barPercent > half);
		int updates = 0;
		while (session.getState() == 2 && updates++ < 2000)
			bar.update(100);
		assertEquals("an empty bar ends the round", 3, session.getState());
		assertTrue(updates > 800);
		assertEquals(0, session.barPercent);

		session.mode = 1;
		session.setState((byte) 2);
		GameBoard.getInstance().maxLevels[1] = 0;
		GameBoard.getInstance().normalizeLevels();
		// A classic bar starts empty, and two bonuses of 30 fill it to 100 without ending the
		// round.
		bar.start();
		bar.update(100);
		assertEquals("the classic bar starts empty", 0, session.barPercent);
		bar.addBonus(30);
		bar.update(100);
		assertTrue(session.barPercent > 0 && session.barPercent < 100);
		bar.addBonus(30);
		bar.update(100);
		assertEquals(100, session.barPercent);
		assertEquals(2, session.getState());
	}

	@Test
	public void highScoresKeepTheTopFiveInOrder() {
		Arrays.fill(HighScoreStore.scores, 0);
		// Mode 0 keeps 50 40 35 30 20 in slots 0 to 4 and drops 10. Mode 1 writes slot 5, endless
		// keeps the higher of 100 and 90 in slot 10, and mode 2 changes nothing.
		for (int score : new int[] { 30, 50, 10, 40, 20, 35 })
			HighScoreStore.submitScore(score, 0);
		assertArrayEquals("the lowest drops out", new int[] { 50, 40, 35, 30, 20 },
				Arrays.copyOfRange(HighScoreStore.scores, 0, 5));
		HighScoreStore.submitScore(7, 1);
		assertEquals("each mode has its table", 7, HighScoreStore.scores[5]);
		HighScoreStore.submitScore(100, 3);
		HighScoreStore.submitScore(90, 3);
		assertEquals("endless keeps the best", 100, HighScoreStore.scores[10]);
		int[] before = HighScoreStore.scores.clone();
		HighScoreStore.submitScore(500, 2);
		assertArrayEquals("puzzle mode has no table", before, HighScoreStore.scores);
		assertEquals("1.  50\n2.  40\n3.  35\n4.  30\n5.  20\n", HighScoreStore.formatScores(0));
		assertEquals("当前最高分：\n\n100\n", HighScoreStore.formatScores(3));
	}

	@Test
	public void textWrapsToItsWidthAndKeepsItsLines() {
		Font font = Layout.defaultFont;
		// An empty middle line is kept, and a trailing newline adds none. A page holds 50 / font
		// height lines.
		ScrollableText text = new ScrollableText(font, "ab\n\ncd\n", true, 0, 0, 100, 50);
		assertEquals("newlines kept, a trailing one adds none", 3, text.lineCount);
		assertEquals(Arrays.asList("ab", "", "cd"), get(text, "lines"));
		assertEquals(50 / font.getHeight(), text.linesPerPage);

		String words = "";
		for (int i = 0; i < 20; i++)
			words += "能量核";
		// The long text wraps into lines at most 83 pixels wide, 17 short of the box, and the
		// lines join back to the same characters.
		ScrollableText wrapped = new ScrollableText(font, words, false, 0, 0, 100, 50);
		assertTrue(wrapped.lineCount > 1);
		String joined = "";
		for (Object line : (java.util.Vector) get(wrapped, "lines")) {
			assertTrue(font.stringWidth((String) line) <= 100 - 17);
			joined += line;
		}
		assertEquals(words, joined);
	}
}
