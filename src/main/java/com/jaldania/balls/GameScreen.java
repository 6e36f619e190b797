package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play screen with the board, timer bar, progress gauge and score. The states used here are 2
 * playing, 3 round over, 4 score submitted and 100 game-over panel.
 */
final class GameScreen extends Sprite
implements Layout
{
	TimerBar statusBar;
	Image background;
	Image[] progressImages;
	Image digitSheet;
	int score;
	int barPercent;
	int clearedCount;
	int chainCount;
	int longestChain;
	int swapCount;
	int revertedSwaps;
	int longestRun;
	int noMoveCount;
	int mode;
	private MainCanvas controller;
	public BallBoard board;
	int pendingScene = -1;
	long elapsedMillis = 0L;

	public GameScreen(MainCanvas canvas)
	{
		this.controller = canvas;
	}

	/**
	 * Adds ten points per unit, capped at 9999999 to stay within seven digits; addScore(5) adds
	 * 50. Mode 2 scores nothing.
	 */
	final void addScore(int points)
	{
		if (this.mode != 2)
		{
			this.score += points * 10;
			if (this.score > 9999999)
				this.score = 9999999;
		}
	}

	final void finishRound()
	{
		// Ends the round only while playing; update moves on from state 3 after 3500 ms.
		if (this.state == 2)
		{
			this.controller.playSound(512);
			this.elapsedMillis = 0L;
			setState((byte)3);
		}
	}

	public final void enterScreen()
	{
		this.controller.initSounds();
		setBounds(0, 0, 240, 320);
		this.statusBar = new TimerBar(this.controller, this);
		this.statusBar.setBounds(22, 6, 203, 32);
		this.board = new BallBoard(this.controller, this, this.statusBar);
		// (width - 210) >> 1 centres the 210 px board; at width 240 that is x = 15.
		this.board.setBounds(this.width - 210 >> 1, 50, 210, 210);
		this.board.initCells();
	}

	/**
	 * Loads the play screen's images, the board's and the bar's. With true a round starts: the
	 * board is dealt, the bar restarts and the counters carried over from an earlier round go back
	 * to 0. With false, on return from the pause menu, the round goes on as it was.
	 */
	final void reset(boolean newRound)
	{
		this.background = GameUtil.loadImage("gamebg.png");
		this.progressImages = new Image[] { GameUtil.loadImage("progress.png") };
		this.digitSheet = GameUtil.loadImage("number.png");
		this.board.loadImages();
		this.statusBar.loadImages();
		if (newRound)
		{
			this.board.startGame();
			this.statusBar.start();
			this.barPercent = this.clearedCount = this.longestRun = this.noMoveCount = 0;
			this.swapCount = this.revertedSwaps = this.chainCount = this.longestChain = 0;
			setState((byte)2);
		}
	}

	/**
	 * Drops the images that reset loads, so the menus have the memory.
	 */
	final void freeResources()
	{
		this.background = null;
		this.progressImages = null;
		this.digitSheet = null;
		System.gc();
	}

	public final void paint(Graphics g)
	{
		if (this.background != null)
		{
			g.drawImage(this.background, 0, 0, 0);
		}
		// The gauge shrinks as progress rises: 14 - 14 * 7 / 14 = 7 rows at half progress, and 0
		// when full. actionDelay must not be 0.
		g.setClip(20, 282, 87, 14 - 14 * this.board.actionCooldown / this.board.actionDelay);
		g.drawImage(this.progressImages[0], 20, 282, 0);
		g.setClip(0, 0, 240, 320);
		if ((state >= 2) && (state <= 4))
		{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Score digits are drawn right-aligned, ending at x = 232
			int right = 232;
			int remaining;
			// Zero needs its own branch because the digit loop draws nothing for 0.
			if ((remaining = this.score) == 0)
			{
				int left = 232 - Layout.digitRects[0][2];
				g.setClip(left, 286, Layout.digitRects[0][2], Layout.digitRects[0][3]);
				g.drawImage(this.digitSheet, left - Layout.digitRects[0][0], 286, 0);
			}
			else
			{
				// Digits are drawn least significant first, each moving the right edge left by its
				// width; 305 draws 5, then 0, then 3. digitRects rows hold source x at [0], width
				// at [2] and height at [3].
				for (; remaining > 0; remaining /= 10)
				{
					int digit = remaining % 10;
					right -= Layout.digitRects[digit][2];
					g.setClip(right, 286, Layout.digitRects[digit][2], Layout.digitRects[digit][3]);
					g.drawImage(this.digitSheet, right - Layout.digitRects[digit][0], 286, 0);
				}
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			this.board.render(g);
			this.statusBar.draw(g);
			return;
		}
		if (getState() == 100)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			MenuScreen.drawBackdrop(g);
			g.setColor(16777215);
			Texts.drawText(Layout.boldFont, g, Texts.gameOver, Layout.panelRect[0] + (Layout.panelRect[2] >> 1), Layout.panelRect[1] - Layout.boldFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
			int labelX = Layout.panelRect[0] + 2;
			int valueX = Layout.panelRect[0] + Layout.panelRect[2] - 13;
			int rowY = Layout.panelRect[1] + 1;
			Texts.drawText(Layout.defaultFont, g, Texts.score, labelX, rowY, Graphics.TOP | Graphics.LEFT);
			Texts.drawText(Layout.defaultFont, g, String.valueOf(this.score), valueX, rowY, Graphics.TOP | Graphics.RIGHT);
			MainCanvas.drawSoftKey(g, 0, 0);
		}
	}

	/**
	 * Returns -1 to stay on this screen, or a code for the controller. A board result other than
	 * -1 is passed through at once, and the timer is held while the board is in state 15.
	 */
	public final int update(long dt)
	{
		this.elapsedMillis += dt;
		stateTime += dt;
		int i;
		if (state == 2)
		{
			if ((i = this.board.tick(dt)) != -1)
				return i;
			if (this.board.getState() != 15)
				this.statusBar.update(dt);
		}
		else if (state >= 4)
		{
			// State 4 lasts a single update before the game-over panel.
			setState((byte)100);
		}
		else if ((state == 3) && (stateTime > 3500L))
		{
			// The score is submitted once, on the only transition out of state 3.
			setState((byte)4);
			HighScoreStore.submitScore(this.score, this.mode);
		}
		if ((state >= 2) && (state < 3))
		{
			// Key 524288 leaves with 13 during play and 3 from the game-over panel.
			if (this.controller.wasPressed(524288))
				return 13;
		}
		else if (state == 100)
		{
			if (this.controller.wasPressed(524288))
				return 3;
		}
		return -1;
	}
}
