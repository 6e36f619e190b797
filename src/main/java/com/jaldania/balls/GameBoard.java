/*
 * Keeps, for three game modes, which level is selected and how far each mode is unlocked, and
 * draws the level map with a blinking cursor on the selection. setController must run before
 * handleInput, and load before paint, or their fields are still null. advance raises the unlocked
 * count when a level is beaten and saves through HighScoreStore only when that count changes. A
 * single shared instance is reached through getInstance.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard implements Layout {
	private Image mapImage;							// 地图图片
	private Image[] ballImages;					// 小球图片
	/**
	 * Each entry stays in 0..11 and is the map slot the cursor sits on.
	 */
	private int[] levels = new int[3];		// 各模式当前选择的关卡
	/**
	 * Values run 0..12; setting 12 also returns that mode's selection to 0.
	 */
	public int[] maxLevels = new int[3];		// 各模式已解锁的关卡，12 表示已通关
	private int currentMode;					// 当前游戏模式

	private static GameBoard instance = new GameBoard();
	private MainCanvas controller;
	private long frameCounter;

	private GameBoard() {
	}

	public final void setController(final MainCanvas controller) {
		this.controller = controller;
		normalizeLevels();
	}

	/**
	 * For example, maxLevels {5, 12, 0} gives levels {5, 0, 0}.
	 */
	public final void normalizeLevels() {
		for (int i = 0; i < 3; i++) {
			if (maxLevels[i] == 12) {
				levels[i] = 0;
			} else {
				levels[i] = maxLevels[i];
			}
		}
	}

	public static GameBoard getInstance() {
		return instance;
	}

	/**
	 * Mode 3 has no slot here and always reports 12; other values must be 0..2 or the array index
	 * fails.
	 */
	public final int getProgress(final int gameMode) {
		if (gameMode == 3) {
			return 12;
		} else {
			return levels[gameMode];
		}
	}

	/**
	 * The parameter indexes the per-mode arrays. For example, levels 4 and maxLevels 4 become 5
	 * and 5 and are saved; at level 11 with maxLevels below 12 the mode counts as finished.
	 */
	public final void advance(final int level) {
		if (levels[level] < 11) {
			levels[level]++;
			if (levels[level] > maxLevels[level]) {
				maxLevels[level]++;
				HighScoreStore.saveQuietly();
			}
		} else if (maxLevels[level] < 12) {
			levels[level] = 0;
			maxLevels[level] = 12;
			System.out.println("333");
			System.out.println("mode: " + level);
			HighScoreStore.saveQuietly();
		}
	}

	public final void setCurrentMode(final int mode) {
		this.currentMode = mode;
	}

	/**
	 * Only the first matching mask is handled per call; moving the selection still returns -1, so
	 * callers act only on 12 or 3.
	 */
	public final int handleInput() {
		if (controller.wasPressed(655424)) {
			return 12;
		} else if (controller.wasPressed(1048576)) {
			return 3;
		} else if (controller.wasPressed(16896)) {
			// 选择上一关，到头后回到已解锁的最后一关
			if (levels[currentMode] > 0) {
				levels[currentMode]--;
			} else {
				if (maxLevels[currentMode] == 12) {
					// A finished mode has maxLevels 12, so the last slot is 11; otherwise it is
					// the highest unlocked slot.
					levels[currentMode] = maxLevels[currentMode] - 1;
				} else {
					levels[currentMode] =  maxLevels[currentMode];
				}
			}
		} else if (controller.wasPressed(8200)) {
			// 选择下一关，超出已解锁范围时回到第一关
			if (levels[currentMode] >= maxLevels[currentMode] || levels[currentMode] >= 11) {
				levels[currentMode] = 0;
			} else {
				levels[currentMode]++;
			}
		}
		return -1;
	}

	public final void release() {
		mapImage = null;
		ballImages = null;
		System.gc();
	}

	/**
	 * Images are created only while their field is null, so load can be called again after release
	 * without reloading what is held.
	 */
	public final void load() { 
		System.gc();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (mapImage == null) {
			mapImage = GameUtil.loadImage("map.png");
		}
		
		if (ballImages == null) {
			ballImages = new Image[3];
			for (int i = 0; i < ballImages.length; i++) {
				ballImages[i] = GameUtil.loadImage("bo" + i + ".png");
			}
		}
	}

	public final void paint(final Graphics g) {
		g.drawImage(mapImage, 0, 0, 0);

		for (int level = 0; level < 12; level++) {
			int color = 0;
			// For example, maxLevels 3 draws slots 0..2 with bo1 and 3..11 with bo0.
			if (level < maxLevels[currentMode]) {
				color = 1;
			}
			
			g.drawImage(ballImages[color], levelPositions[level<<1], levelPositions[(level<<1) + 1], 
					Graphics.HCENTER | Graphics.VCENTER);
		}

		// The cursor shows for 5 of every 10 frames. Level 3 is drawn at levelPositions[6] and [7],
		// which is (40, 233).
		if (frameCounter++ % 10 < 5) {
			g.drawImage(ballImages[2], levelPositions[levels[currentMode]<<1], levelPositions[(levels[currentMode]<<1) + 1], 
					Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// Soft keys are drawn after the map and balls so they stay on top.
		MainCanvas.drawSoftKey(g, 0, 0);
		MainCanvas.drawSoftKey(g, 1, 1);
	}
}
