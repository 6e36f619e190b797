/*
 * Plays the game end to end through its own keys, in one host started for the class with the music
 * answered on. JUnit runs the tests in name order. Tests that navigate begin with openMenuItem or
 * startRound, which first return to the main menu through Host.home. The helpers build on each
 * other: oneMove lays a calm board with one move, playRun adds a spare move and swaps, clearRun
 * waits for the clear to settle, and winLevel repeats clearRun until the level is won. Hard cases
 * are reached by writing straight into GameBoard, HighScoreStore, BallBoard and the status bar,
 * whose saved data carries from test to test.
 */
package com.jaldania.balls;

import static com.jaldania.balls.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of shared/jobs.md, played in the host with the music answered on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	@BeforeClass
	public static void startGame() {
		// Host.start returns the running canvas on any later call in the same JVM, so only the
		// first call launches the MIDlet.
		Host.start(true);
	}

	/** The calm board with one move: (6,2) right makes a run of three 1s in row 6. */
	private static byte[][] oneMove() {
		// Calm row 6 reads 1 3 0 2 4 1 3. With columns 1 and 3 set to 1 it reads 1 1 0 1, and
		// swapping (6,2) right gives 1 1 1 0.
		byte[][] gems = calmGems();
		gems[6][1] = gems[6][3] = 1;
		return gems;
	}

	/** Clears a run of three with a move to spare, (0,6) down, that the clear leaves standing. */
	private static void playRun() {
		awaitBoard(5);
		byte[][] gems = oneMove();
		// Calm row 0 reads 0 2 4 1 3 0 2. With (0,4) and (1,6) set to 0, swapping (0,6) down would
		// make 0 0 0 in columns 4 to 6. The clear in row 6 only drops columns 0 to 2, so this move
		// outlasts it and the board keeps a move.
		gems[0][4] = gems[1][6] = 0;
		lay(gems);
		swap(6, 2, RIGHT);
	}

	/** Plays a run and waits for the board to settle. */
	private static void clearRun() {
		playRun();
		awaitBoard(7);
		// State 7 is awaited first so the wait cannot pass on the state 5 that stood before the
		// swap. State 15 is let through because a clear may win the level, which winLevel relies
		// on.
		waitFor("the board to settle", () -> board().getState() == 5 || board().getState() == 15);
	}

	/** A time round at level 0 on emptied high scores, with one run cleared; returns its score. */
	private static int timeRoundWithOneRun() {
		// Emptied scores make this round's score the top of the time table when it is submitted,
		// which job04 and job10 check in slot 0.
		Arrays.fill(HighScoreStore.scores, 0);
		startRound(0, 0);
		clearRun();
		return game().score;
	}

	/** Fills the bar and clears runs until the level is won, then goes on to the level map. */
	private static void winLevel() {
		// A bonus of 100 fills the bar so the coming clears can win the level. The loop plays
		// until state 15, and FIRE then leaves the win for the level map.
		game().statusBar.addBonus(100);
		while (board().getState() != 15)
			clearRun();
		press(FIRE);
		awaitScreen(11);
	}

	private static SkillEffect cell(int row, int col) {
		return ((SkillEffect[][]) get(board(), "cells"))[row][col];
	}

	private static String body() {
		// The lines field is read as a raw Vector. The join puts no newline after the last line.
		Vector lines = (Vector) get(get(MainCanvas.getSceneManager(), "bodyItem"), "lines");
		return String.join("\n", lines);
	}

	/** Quit, the pause menu's last item, and its confirm page. */
	private static void quitFromPauseMenu() {
		// UP from the first pause item wraps to the last, Quit. Screen 17 is its confirm page, and
		// FIRE there returns to the main menu.
		press(UP);
		press(FIRE);
		awaitScreen(17);
		press(FIRE);
		awaitScreen(3);
	}

	private static void quitRound() {
		// The left soft key pauses the round into the pause menu, screen 13.
		press(LEFT_SOFT);
		awaitScreen(13);
		quitFromPauseMenu();
	}

	@Test
	public void job01StartReachesMenuWithMusicOn() {
		// Answering music on enables sound and stores that in the flag at lastSlot.
		assertEquals(3, screen());
		assertTrue(MenuCanvas.musicEnabled);
		assertTrue(SoundManager.enabled);
		assertTrue(HighScoreStore.getFlags()[HighScoreStore.lastSlot]);
	}

	@Test
	public void job02MainMenuSlidesBothWaysAndOpensTheCentreItem() {
		// The carousel wraps: UP from item 0 lands on 9, and DOWN goes back to 0. Item 9 is then
		// opened with one UP, since openMenuItem uses UP for items above 5.
		home();
		press(UP);
		waitFor("the last item", () -> (Integer) get(MenuScreen.class, "selectedIndex") == 9);
		press(DOWN);
		waitFor("the first item", () -> (Integer) get(MenuScreen.class, "selectedIndex") == 0
				&& !(Boolean) get(MenuScreen.class, "animating"));
		openMenuItem(9);
		awaitScreen(19);
		press(RIGHT_SOFT);
		awaitScreen(3);
	}

	@Test
	public void job03LevelMapPicksAmongUnlockedLevels() {
		// With maxLevels[0] at 2 the map offers levels 0 to 2, and levels[0] holds the pick.
		GameBoard.getInstance().maxLevels[0] = 2;
		GameBoard.getInstance().normalizeLevels();
		openMenuItem(0);
		awaitScreen(11);
		int[] levels = (int[]) get(GameBoard.getInstance(), "levels");
		// DOWN lowers the pick and UP raises it, wrapping at both ends. 2 goes to 1, then UP twice
		// goes to 2 and wraps to 0, and DOWN from 0 wraps to 2.
		press(DOWN);
		waitFor("level 1", () -> levels[0] == 1);
		press(UP);
		press(UP);
		waitFor("the wrap to level 0", () -> levels[0] == 0);
		press(DOWN);
		waitFor("the wrap to the last unlocked level", () -> levels[0] == 2);
		press(RIGHT_SOFT);
		awaitScreen(3);
		openMenuItem(0);
		awaitScreen(11);
		// The round starts at level 2, as its duration shows: 180000 less 10000 per level, so
		// 160000 ms.
		press(FIRE);
		awaitScreen(12);
		assertEquals(0, game().mode);
		assertEquals(2, game().getState());
		assertEquals(180000 - 2 * 10000, get(game().statusBar, "duration"));
	}

	@Test
	public void job04TimeRound() throws RecordStoreException {
		int score = timeRoundWithOneRun();
		// A run of three scores 300 at combo 0, as RulesTest traces.
		assertTrue("a run of three scores 300", score >= 300);
		awaitBoard(5);
		// On the calm board, swapping (6,3)=2 left with (6,2)=0 makes no run. The board passes
		// through state 7, swaps the gems back and adds no score.
		lay(calmGems());
		swap(6, 3, LEFT);
		awaitBoard(7);
		awaitBoard(5);
		assertEquals("no run: the gems swap back", 0, gems()[6][2]);
		assertEquals(2, gems()[6][3]);
		assertEquals(score, game().score);

		// Winning level 0 unlocks level 1. Zeroing the value in memory and reloading shows the
		// unlock reached the record store.
		winLevel();
		assertEquals(1, GameBoard.getInstance().maxLevels[0]);
		GameBoard.getInstance().maxLevels[0] = 0;
		HighScoreStore.load();
		assertEquals("the unlocked level is saved", 1, GameBoard.getInstance().maxLevels[0]);

		press(FIRE);
		awaitScreen(12);
		awaitBoard(5);
		clearRun();
		set(game().statusBar, "duration", (Integer) get(game().statusBar, "remaining") + 500);
		waitFor("the game-over panel", () -> game().getState() == 100);
		// Game over submits the score into slot 0, the top of the time table emptied at the start.
		assertEquals(game().score, HighScoreStore.scores[0]);
		press(LEFT_SOFT);
		awaitScreen(3);
	}

	@Test
	public void job05ClassicRoundFillsTheBar() {
		startRound(1, 0);
		// The classic bar starts at 0 percent, and a cleared run adds to it.
		assertEquals(0, game().barPercent);
		clearRun();
		assertTrue(game().barPercent > 0);
		winLevel();
		assertEquals(1, GameBoard.getInstance().maxLevels[1]);
	}

	@Test
	public void job06PuzzleRound() {
		startRound(2, 0);
		// Puzzle level 0 lays layout 1, with a type-6 gem at (4,2).
		assertEquals("layout 1 sits on the bottom rows", 6, gems()[4][2]);
		// 100 is an empty cell. Row 6 keeps only 0 0 _ 0, and swapping (6,3) left into the gap
		// makes 0 0 0, which empties the board and wins the level, state 15.
		byte[][] gems = new byte[7][7];
		for (byte[] row : gems)
			Arrays.fill(row, (byte) 100);
		gems[6][0] = gems[6][1] = gems[6][3] = 0;
		lay(gems);
		swap(6, 3, LEFT);
		awaitBoard(15);
		assertEquals("puzzle mode scores nothing", 0, game().score);
		press(FIRE);
		awaitScreen(11);
		assertEquals(1, GameBoard.getInstance().maxLevels[2]);

		press(FIRE);
		awaitScreen(12);
		awaitBoard(5);
		// On the next level, with (6,2)=1 and (6,4)=2, swapping (6,2) right clears three 0s. That
		// strands a 1 and a 2 that can never clear, in state 16.
		gems[6][2] = 1;
		gems[6][4] = 2;
		lay(gems);
		swap(6, 2, RIGHT);
		awaitBoard(16);
		// FIRE in state 16 retries: the board returns to state 5 with layout 2, which has a 4 at
		// (6,1).
		press(FIRE);
		awaitBoard(5);
		assertEquals("retry lays layout 2 again", 4, gems()[6][1]);
		lay(gems);
		swap(6, 2, RIGHT);
		awaitBoard(16);
		// RIGHT moves to the other choice, whose FIRE goes back to the level map.
		press(RIGHT);
		press(FIRE);
		awaitScreen(11);
	}

	@Test
	public void job07EndlessIsLockedThenKeepsTheBest() {
		// Endless, item 3, opens the locked notice on screen 18 while maxLevels[0] is 11. It
		// starts a round once the value is 12.
		GameBoard.getInstance().maxLevels[0] = 11;
		openMenuItem(3);
		awaitScreen(18);
		press(RIGHT_SOFT);
		awaitScreen(3);
		GameBoard.getInstance().maxLevels[0] = 12;
		// The endless round starts from the stored best in slot 10. From 499990, one run takes
		// milestoneIndex from -1 to the first milestone, 0.
		HighScoreStore.scores[10] = 499990;
		BallBoard.milestoneIndex = -1;
		openMenuItem(3);
		awaitScreen(12);
		assertEquals(3, game().mode);
		assertEquals(499990, game().score);
		playRun();
		waitFor("the first milestone's caption", () -> (Boolean) get(board(), "captionShowing"));
		assertEquals(0, BallBoard.milestoneIndex);
		awaitBoard(5);
		int score = game().score;
		quitRound();
		// Quitting endless stores the round's score as the best in slot 10.
		assertEquals(score, HighScoreStore.scores[10]);
	}

	@Test
	public void job08ItemsWaitOutTheirCooldown() {
		startRound(0, 0);
		lay(oneMove());
		// STAR asks for a hint. Both cells of the one move, (6,2) and (6,3), leave blinkUntil's
		// value of -2000, and actionDelay becomes 100.
		press(STAR);
		waitFor("the hint", () -> (Long) get(cell(6, 2), "blinkUntil") != -2000L
				&& (Long) get(cell(6, 3), "blinkUntil") != -2000L);
		assertEquals(100, board().actionDelay);
		// ZERO, the bomb, is refused while actionCooldown runs, so the board stays in state 5.
		press(ZERO);
		sleep(300);
		assertEquals("the bomb waits for the cooldown", 5, board().getState());

		// With the cooldown cleared the bomb runs as state 13. The asserted gain of 1000 is ten
		// gems at 100 each, and the delay becomes 500.
		board().actionCooldown = 0;
		int score = game().score;
		press(ZERO);
		waitFor("the bomb", () -> board().getState() == 13);
		awaitBoard(5);
		assertTrue("ten gems removed", game().score >= score + 1000);
		assertEquals(500, board().actionDelay);

		board().actionCooldown = 0;
		lay(calmGems());
		// HASH clears a colour as state 14 and starts the cooldown again.
		press(HASH);
		waitFor("the colour clear", () -> board().getState() == 14);
		assertTrue(board().actionCooldown > 0);
		awaitBoard(5);
		quitRound();
	}

	@Test
	public void job09SwapsLeaveSpecialGems() {
		startRound(0, 0);
		byte[][] gems = oneMove();
		// A 1 sits at (5,2) above (6,2)=0, so swapping up makes row 6 read 1 1 1 1, four in a row.
		gems[5][2] = 1;
		lay(gems);
		swap(6, 2, UP);
		waitFor("a special gem", () -> cell(6, 2).getKind() != 0);
		byte kind = cell(6, 2).getKind();
		assertTrue("four in a row leaves a bomb or a line gem", kind == 1 || kind == 2);
		awaitBoard(5);
		gems = oneMove();
		// With 1s at (4,2) and (5,2), swapping (6,2) right puts a 1 there that ends both row 6's
		// three and column 2's three, a crossing.
		gems[4][2] = gems[5][2] = 1;
		lay(gems);
		swap(6, 2, RIGHT);
		waitFor("a special gem", () -> cell(6, 2).getKind() != 0);
		assertEquals("crossing runs leave a cross gem", 3, cell(6, 2).getKind());
		quitRound();
	}

	@Test
	public void job10PauseResumesRetriesAndQuits() throws Exception {
		int score = timeRoundWithOneRun();
		// Rows are cloned so the snapshot cannot change along with the live array.
		byte[][] before = Arrays.stream(gems()).map(byte[]::clone).toArray(byte[][]::new);
		// Pausing and resuming through the menu keeps the state, the score and the gems.
		press(LEFT_SOFT);
		awaitScreen(13);
		press(FIRE);
		awaitScreen(12);
		assertEquals(2, game().getState());
		assertEquals(score, game().score);
		assertArrayEquals(before, gems());

		// A host pause and resume of the MIDlet lands on the pause menu. DOWN and FIRE open screen
		// 14, two DOWNs open screen 15, and the right soft key returns from each.
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		awaitScreen(13);
		press(DOWN);
		press(FIRE);
		awaitScreen(14);
		press(RIGHT_SOFT);
		awaitScreen(13);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		awaitScreen(15);
		press(RIGHT_SOFT);
		awaitScreen(13);
		quitFromPauseMenu();
		assertEquals("quitting submits the score", score, HighScoreStore.scores[0]);

		startRound(2, 0);
		byte[][] gems = calmGems();
		lay(gems);
		press(LEFT_SOFT);
		awaitScreen(13);
		// Two UPs from the first pause item reach the item before Quit, Retry. It lays layout 1
		// over the calm gems again, so the 6 is back at (4,2).
		press(UP);
		press(UP);
		press(FIRE);
		awaitScreen(12);
		assertEquals("retry lays the layout again", 6, gems()[4][2]);
	}

	@Test
	public void job11OptionsToggleSoundAndSaveIt() throws RecordStoreException {
		openMenuItem(4);
		awaitScreen(4);
		// FIRE on options toggles sound. Forcing the flag true in memory and reloading shows the
		// off state was saved, and a second FIRE turns sound back on.
		press(FIRE);
		waitFor("sound off", () -> !SoundManager.enabled);
		HighScoreStore.setFlag(HighScoreStore.lastSlot, true);
		HighScoreStore.load();
		assertFalse(HighScoreStore.getFlags()[HighScoreStore.lastSlot]);
		press(FIRE);
		waitFor("sound on", () -> SoundManager.enabled);
		press(RIGHT_SOFT);
		awaitScreen(3);
	}

	@Test
	public void job12HighScoresShowEachTable() {
		// Slots 0 to 4 hold the time table, 5 to 9 the classic table and 10 the endless best, so
		// each page's text shows which table opened.
		System.arraycopy(new int[] { 50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 777 }, 0, HighScoreStore.scores, 0, 11);
		openMenuItem(5);
		awaitScreen(5);
		press(UP);
		// The list of three tables wraps at both ends.
		waitFor("the list's wrap to its end", () -> (Integer) get(MenuScreen.class, "selectedIndex") == 2);
		press(DOWN);
		waitFor("the list's wrap to its start", () -> (Integer) get(MenuScreen.class, "selectedIndex") == 0);
		press(DOWN);
		press(FIRE);
		awaitScreen(6);
		assertEquals("1.  9\n2.  8\n3.  7\n4.  6\n5.  5", body());
		press(RIGHT_SOFT);
		awaitScreen(5);
		press(UP);
		press(FIRE);
		awaitScreen(6);
		assertTrue(body().endsWith("777"));
		press(RIGHT_SOFT);
		awaitScreen(5);
	}

	@Test
	public void job13HelpTextScrollsWithinItsBounds() {
		openMenuItem(6);
		awaitScreen(7);
		press(DOWN);
		press(FIRE);
		awaitScreen(8);
		ScrollableText text = (ScrollableText) get(MainCanvas.getSceneManager(), "bodyItem");
		// The last top line is lineCount - linesPerPage. Holding DOWN scrolls to it, and holding
		// 300 ms longer must not go past it.
		int last = text.lineCount - text.linesPerPage;
		assertTrue(last > 0);
		canvas.keyPressed(DOWN);
		waitFor("the end of the text", () -> text.scrollOffset == last);
		sleep(300);
		canvas.keyReleased(DOWN);
		assertEquals(last, text.scrollOffset);
		// Holding UP scrolls back to offset 0.
		canvas.keyPressed(UP);
		waitFor("the start of the text", () -> text.scrollOffset == 0);
		canvas.keyReleased(UP);
		press(RIGHT_SOFT);
		awaitScreen(7);
	}

	@Test
	public void job14AboutPage() {
		openMenuItem(7);
		awaitScreen(9);
		assertTrue(body().contains("魔法球"));
		press(RIGHT_SOFT);
		awaitScreen(3);
	}

	@Test
	public void job17SavedDataSurvivesAReloadAndAnUnreadableStoreIsReset() throws RecordStoreException {
		// Values are saved, wiped in memory and reloaded, checking the round trip of a score, an
		// unlocked level, the milestone and the sound flag.
		HighScoreStore.scores[3] = 1234;
		GameBoard.getInstance().maxLevels[1] = 4;
		BallBoard.milestoneIndex = 2;
		HighScoreStore.setFlag(HighScoreStore.lastSlot, false);
		HighScoreStore.saveQuietly();
		HighScoreStore.scores[3] = 0;
		GameBoard.getInstance().maxLevels[1] = 0;
		BallBoard.milestoneIndex = -1;
		HighScoreStore.setFlag(HighScoreStore.lastSlot, true);
		HighScoreStore.load();
		assertEquals(1234, HighScoreStore.scores[3]);
		assertEquals(4, GameBoard.getInstance().maxLevels[1]);
		assertEquals(2, BallBoard.milestoneIndex);
		assertFalse(HighScoreStore.getFlags()[HighScoreStore.lastSlot]);

		// Deleting record 2 leaves a store that load cannot read. Load then throws
		// RecordStoreException, and resetStore(true) leaves it loadable with zeros.
		RecordStore store = RecordStore.openRecordStore("swophy", false);
		store.deleteRecord(2);
		store.closeRecordStore();
		try {
			HighScoreStore.load();
			fail("an unreadable store throws");
		} catch (RecordStoreException expected) {
			assertTrue(HighScoreStore.resetStore(true));
		}
		HighScoreStore.load();
		assertEquals(0, HighScoreStore.scores[3]);

		HighScoreStore.scores[3] = 1234;
		// With the whole store deleted, saveQuietly still saves, and load reads 1234 back.
		RecordStore.deleteRecordStore("swophy");
		HighScoreStore.saveQuietly();
		HighScoreStore.load();
		assertEquals("a failed save rebuilds the store with the scores", 1234, HighScoreStore.scores[3]);
		// Restores the music flag for the tests that follow.
		HighScoreStore.setFlag(HighScoreStore.lastSlot, true);
	}

	@Test
	public void job18SoundPlaysThroughTheHostWhileOn() {
		assertTrue("the menu sound plays while on", menuSoundPlays());
	}

	/** Loads the menu sound afresh (the host's player closes once it has played), then slides the menu. */
	static boolean menuSoundPlays() {
		// Returns to a main menu at rest first, so that DOWN slides the carousel.
		home();
		Object sounds = get(canvas, "sounds");
		// Reloads sound 518 so there is a fresh player, then listens on players[6]. ended is an
		// array so the listener can set it, and |= keeps it true once END_OF_MEDIA arrives.
		call(sounds, "loadSound", 518);
		boolean[] ended = new boolean[1];
		((Player[]) get(sounds, "players"))[6].addPlayerListener(
				(player, event, data) -> ended[0] |= PlayerListener.END_OF_MEDIA.equals(event));
		press(DOWN);
		// Waits up to 3 s for the sound to finish. With sound off no end arrives, and the result
		// is false.
		long end = System.currentTimeMillis() + 3000;
		while (!ended[0] && System.currentTimeMillis() < end)
			sleep(20);
		return ended[0];
	}
}
