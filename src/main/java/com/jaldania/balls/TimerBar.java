/*
 * Turns elapsed time into a fill width for a gauge and into game.barPercent, and in mode 0 ends
 * the round when the bar empties. start sets duration and the starting offset, and it must run
 * before updates, since applyTime divides by duration. Each update in state 1 derives a time from
 * elapsedTime or duration minus timeOffset; addBonus shifts timeOffset. draw clips an animated
 * gauge image to the scaled width.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gauge whose meaning depends on game.mode: 0 is a countdown, 1 is power.
 */
final class TimerBar extends Sprite implements Layout {

	private Image[] gaugeImages;
	private int frame;

	/**
	 * Gauge frame sequence, advancing one step per draw.
	 */
	private static final int[] frameOrder = {0, 1, 1, 2, 2, 1, 1, 0};

	private int duration;
	private int remaining;
	private long timeOffset;
	private long elapsedTime;
	private boolean restart;
	private GameScreen game;
	private MainCanvas canvas;
	private int lastTime;
	private int lastScaled;
	private int scaled;

	TimerBar(MainCanvas canvas, GameScreen game) {
		this.canvas = canvas;
		this.game = game;
	}

	final void addBonus(int amount) {
		if (game.mode == 0) {
			// In mode 0 a bonus adds amount + 2 seconds. Example: 3 gives 5000 ms.
			timeOffset += (amount + 2) * 1000;
		} else if (game.mode == 1) {
			timeOffset += amount;
		}
	}

	private void applyTime(int time) {
		if (game.mode == 0) {
			// limit large jumps of the clock
			if (lastTime > 0 && time - lastTime > 1000) {
				time = lastTime + 100;
			}
			lastTime = time;
		}
		remaining = time;
		// Example: duration 150000, remaining 75000 and width 100 give scaled 50, barPercent 50.
		scaled = (duration - remaining) * width / duration;
		if (scaled != lastScaled || restart) {
			lastScaled = scaled;
		}
		game.barPercent = Math.min(Math.max(scaled * 100 / width, 0),
				100);
		// restart holds off finishRound for the first applyTime after start.
		if (!restart && game.barPercent <= 0 && game.mode == 0) {
			game.finishRound();
		}
		restart = false;
	}

	public final void loadImages() {
		gaugeImages = null;
		if (game.mode == 0) {
			gaugeImages = new Image[6];
			for (int i = 0; i < 3; i++) {
				gaugeImages[i] = GameUtil.loadImage("time" + (i + 1) + ".png");
			}
		} else if (game.mode == 1) {
			gaugeImages = new Image[6];
			for (int i = 0; i < 3; i++) {
				gaugeImages[i] = GameUtil.loadImage("power" + (i + 1) + ".png");
			}
		}
	}

	public final void start() {
		setState((byte) 0);
		scaled = 0;
		setState((byte) 1);
		lastTime = 0;
		elapsedTime = 0L;
		if (game.mode == 0) {
			// Example: progress 3 gives 150000 ms; the clock starts halfway, because timeOffset is
			// -75000.
			duration = 180000 - GameBoard.getInstance().getProgress(0) * 10000;
			remaining = duration / 2;
			timeOffset = elapsedTime - remaining;
		} else if (game.mode == 1) {
			duration = 60 + GameBoard.getInstance().getProgress(1) * 20;

			remaining = duration;
			timeOffset = 0;
		}

		restart = true;
		canvas.playSound(259);
	}

	public final void draw(Graphics g) {
		if (game.mode == 0 || game.mode == 1) {
			g.setClip(x, y, scaled, height);
			g.drawImage(gaugeImages[frameOrder[frame % 8]], x, y, 0);
			g.setClip(x, y, width, height);
			frame++;
		}
	}

	public final void update(long delta) {
		elapsedTime += delta;
		stateTime += delta;

		if (getState() == 1) {
			if (game.mode == 0) {
				applyTime((int) (elapsedTime - timeOffset));
			}
			else if (game.mode == 1) {
				applyTime((int) (duration - timeOffset));
			}
		}
	}
}
