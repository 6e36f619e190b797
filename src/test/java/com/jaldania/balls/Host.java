package com.jaldania.balls;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM (one game a JVM) and plays it with the
 * game's own keys, waiting on the game's state with a deadline.
 */
final class Host {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, ZERO = 48, HASH = 35;
	static int UP, DOWN, LEFT, RIGHT, FIRE;
	static MainCanvas canvas;

	/** Starts the host, answers the music question and waits for the main menu. */
	static synchronized MainCanvas start(boolean music) {
		if (canvas != null)
			return canvas;
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				MainMIDlet.class.getName() })).start();
		waitFor("the music question", () -> current() instanceof MenuCanvas
				&& !(Boolean) get(MenuCanvas.class, "showingTitle"));
		((MenuCanvas) current()).keyPressed(music ? LEFT_SOFT : RIGHT_SOFT);
		waitFor("the main canvas", () -> current() instanceof MainCanvas);
		canvas = (MainCanvas) current();
		UP = canvas.getKeyCode(Canvas.UP);
		DOWN = canvas.getKeyCode(Canvas.DOWN);
		LEFT = canvas.getKeyCode(Canvas.LEFT);
		RIGHT = canvas.getKeyCode(Canvas.RIGHT);
		FIRE = canvas.getKeyCode(Canvas.FIRE);
		waitFor("the main menu", () -> canvas.getCurrentScreen() == 3);
		return canvas;
	}

	static Displayable current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null
				: Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** A key held for a moment, as a player presses it. */
	static void press(int key) {
		canvas.keyPressed(key);
		sleep(150);
		canvas.keyReleased(key);
		sleep(60);
	}

	static int screen() {
		return canvas.getCurrentScreen();
	}

	static GameScreen game() {
		return MainCanvas.getGameScreen();
	}

	static BallBoard board() {
		return game().board;
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			sleep(20);
		}
	}

	/** Waits for the screen, then a moment for it to be entered, as a player looks before pressing. */
	static void awaitScreen(int id) {
		waitFor("screen " + id, () -> screen() == id);
		sleep(300);
	}

	static void awaitBoard(int state) {
		waitFor("board state " + state, () -> board().getState() == state);
	}

	/** Back to the main menu, the way a player would go from wherever the game is. */
	static void home() {
		for (int i = 0; i < 30 && screen() != 3; i++) {
			int from = screen();
			if (from == 12 && game().getState() != 2 && game().getState() != 100)
				sleep(200);
			else if (from == 12)
				press(LEFT_SOFT);
			else if (from == 13) {
				press(UP);
				press(FIRE);
			} else if (from == 17)
				press(FIRE);
			else
				press(RIGHT_SOFT);
			long end = System.currentTimeMillis() + 2000;
			while (screen() == from && System.currentTimeMillis() < end)
				sleep(20);
		}
		waitFor("the main menu at rest", () -> screen() == 3 && !(Boolean) get(MenuScreen.class, "animating"));
	}

	/** From the main menu, slides the carousel to the item and opens it. */
	static void openMenuItem(int item) {
		home();
		int key = item <= 5 ? DOWN : UP;
		while ((Integer) get(MenuScreen.class, "selectedIndex") != item) {
			int before = (Integer) get(MenuScreen.class, "selectedIndex");
			press(key);
			waitFor("the carousel", () -> (Integer) get(MenuScreen.class, "selectedIndex") != before
					&& !(Boolean) get(MenuScreen.class, "animating"));
		}
		press(FIRE);
	}

	/** Opens a mode's level map at the given level and starts the round. */
	static void startRound(int mode, int level) {
		GameBoard.getInstance().maxLevels[mode] = level;
		GameBoard.getInstance().normalizeLevels();
		openMenuItem(mode);
		awaitScreen(11);
		press(FIRE);
		awaitScreen(12);
		awaitBoard(5);
	}

	/** A board with no run and no move: type (row + 2 * col) % 5. */
	static byte[][] calmGems() {
		byte[][] gems = new byte[7][7];
		for (int row = 0; row < 7; row++)
			for (int col = 0; col < 7; col++)
				gems[row][col] = (byte) ((row + 2 * col) % 5);
		return gems;
	}

	static byte[][] gems() {
		return (byte[][]) get(board(), "gemTypes");
	}

	/** Lays plain gems on the live board, which waits for the player. */
	static void lay(byte[][] gems) {
		lay(board(), gems);
	}

	static void lay(BallBoard board, byte[][] gems) {
		SkillEffect[][] cells = (SkillEffect[][]) get(board, "cells");
		byte[][] types = (byte[][]) get(board, "gemTypes");
		for (int row = 0; row < 7; row++) {
			System.arraycopy(gems[row], 0, types[row], 0, 7);
			for (SkillEffect cell : cells[row])
				cell.reset();
		}
	}

	/** Moves the cursor to the cell, picks it and swaps it in the direction of the key. */
	static void swap(int row, int col, int directionKey) {
		while ((Integer) get(board(), "selRow") != row)
			press(DOWN);
		while ((Integer) get(board(), "selCol") != col)
			press(RIGHT);
		press(FIRE);
		awaitBoard(6);
		press(directionKey);
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the game's by name, for the rules that no key reaches alone. */
	static Object call(Object target, String name, Object... args) {
		for (Method method : target.getClass().getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
		throw new AssertionError("no method " + name);
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				if ((type = type.getSuperclass()) == null)
					throw e;
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
