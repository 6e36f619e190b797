/*
 * Runs a 7x7 swap-and-match gem board as a state machine driven by tick, while render draws the
 * current frame. gemTypes holds the logical colours, with 100 marking an empty cell, and
 * clearMarks records which cells the current pass will remove. The SkillEffect cells mirror both
 * grids for drawing and carry each gem's special kind. A player swap goes through trySwap,
 * resolveMatches and matchRun for scoring, then finishCascade, dropGems and refillColumns, and
 * loops back to resolveMatches until no run is left. Mode 2 loads fixed layouts that are never
 * refilled and ends when its board is empty or stuck; initCells must run before startGame or tick,
 * since both read the cell arrays.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board covers a 210 by 210 pixel area from the sprite's x and y, at 30 pixels per cell, and
 * the Sprite state value holds the phase number that tick switches on.
 */
final class BallBoard extends Sprite implements Layout {
	/**
	 * Source of key presses through wasPressed, and of sound playback.
	 */
	private MainCanvas inputState;
	/**
	 * Shared session: mode, score, the bar percentage and the statistics this board updates.
	 */
	private GameScreen session;
	//游戏定时
	private TimerBar timerBar;
	//选中方块的位置
	private int selRow, selCol;
	//移动方块的位置
	private int moveFromRow, moveFromCol;
	//最大下落距离
	private int maxColumnDrop;
	//游戏内的格子数据
	private SkillEffect[][] cells;
	/**
	 * Cell under the cursor; it carries the glow animation and, in state 6, the gem picked for a
	 * swap.
	 */
	private SkillEffect selectedCell;
	//索引方块类型
	private byte[][] gemTypes;
	//标记将被去除的方块
	private byte[][] clearMarks;
	/**
	 * Set by trySwap; state 7 uses it to choose the 350 ms forward path or the 700 ms swap-back
	 * path, and finishCascade uses it to pick the plain clear sound.
	 */
	private boolean lastSwapValid;
	//记录各列方块下落距离(高度)
	private byte[] columnHeights;
	//相同连锁点消次数
	private byte comboCount;
	//第几连锁
	private byte cascadeCount;
	/**
	 * Indexed by run length minus one, so runs of 3 to 7 earn 30 to 110 before the combo
	 * multiplier; lengths 1 and 2 never score because matchRun needs at least 3.
	 */
	private static final byte[] matchScores = { 0, 0, 30, 50, 70, 90, 110 };
	//操作间隔
	public int actionDelay = 500;
	//提示后的间隔
	private int hintDelay = 100;
	//炸弹间隔
	private int bombDelay = 500;
	/**
	 * Cooldown set after the single-colour clear of state 14, counted in ticks like the other
	 * delays.
	 */
	private int hammerDelay = 500;
	//当前间隔
	public int actionCooldown;
	/**
	 * Combo label, plus a horizontal digit strip with 20 pixels per digit; loadImages loads each
	 * only once.
	 */
	private Image hitImage, hitNumberImage;
	/**
	 * Static, so the selection glow strip is shared by every board and loaded only the first time.
	 */
	private static Image glowImage;
	//连击数显示帧数,不显示 = -1;
	private int hitFlashFrame = -1;

	/**
	 * Mode 3 score steps; passing the next one shows a caption.
	 */
	private static final int[] milestoneThresholds = { 500000, 1000000, 5000000,
			9999999, 10000000 };
	/**
	 * Static, so the reached step outlives a single board; -1 means none yet, which makes index 0
	 * the first threshold checked.
	 */
	public static int milestoneIndex = -1;
	/**
	 * Counts render calls since the caption began and drives its slide-in timing.
	 */
	private int captionFrame;
	private boolean captionShowing;
	private Image[] captionImages;
	/**
	 * Shared by the state 15 and state 16 screens and loaded only while null, so it is set to null
	 * when a screen is done so the next screen loads its own picture.
	 */
	private Image overlayImage;
	// 0;1 操作菜单
	private int menuChoice;
	// 空闲时间
	private long idleTime;

	//游戏数据 关卡 
	private static byte[][][] layouts = {
			// 第1关
			{ { 0, 1, 7, 2, 3, 4, 5 }, { 0, 7, 1, 3, 2, 5, 4 },
					{ 0, 7, 1, 3, 2, 5, 4 } },

			// 第2关
			{ { 0, 0, 0, 5, 7, 0, 0 }, { 0, 0, 0, 2, 3, 0, 0 },
					{ 0, 0, 0, 3, 2, 0, 0 }, { 0, 5, 5, 3, 2, 7, 7 } },
			// 第3关
			{ { 3, 2, 5, 6, 7, 4, 1 }, { 1, 3, 2, 5, 6, 7, 4 },
					{ 3, 2, 5, 6, 7, 4, 1, } },
			// 第4关
			{ { 3, 0, 0, 0 }, { 2, 5, 0, 0 }, { 2, 5, 0, 0 }, { 5, 2, 1, 7 },
					{ 2, 4, 2, 7 }, { 4, 2, 7, 2 }, { 4, 3, 3, 7 } },
			// 第5关
			{ { 0, 0, 0, 7, 7, 0 }, { 0, 0, 0, 6, 3, 6 }, { 0, 0, 0, 3, 6, 3 },
					{ 0, 0, 0, 6, 3, 6 }, { 0, 0, 0, 3, 6, 3 },
					{ 0, 0, 2, 6, 3, 6 }, { 2, 2, 7, 3, 6, 3 } },
			// 第6关
			{ { 0, 1, 1, 2, 1, }, { 0, 2, 2, 1, 2, }, { 0, 1, 1, 2, 1, },
					{ 0, 2, 2, 1, 2, }, { 0, 1, 1, 2, 1, } },
			// 第7关
			{ { 0, 0, 0, 0, 0, 2, 0 }, { 0, 0, 0, 0, 0, 1, 2 },
					{ 0, 0, 0, 0, 0, 1, 2 }, { 2, 6, 4, 5, 1, 2, 7 },
					{ 23, 2, 6, 4, 5, 1, 2 }, { 2, 6, 4, 5, 1, 2, 7 }, },
			// 第8关
			{ { 0, 0, 7, 0, 0, 0, 0 }, { 0, 0, 7, 0, 0, 0, 0 },
					{ 0, 6, 5, 6, 0, 0, 0 }, { 0, 2, 6, 2, 0, 0, 0 },
					{ 0, 6, 2, 6, 0, 0, 0 }, { 5, 5, 6, 5, 5, 0, 0 },
					{ 6, 5, 6, 5, 6, 0, 7 } },
			// 第9关
			{ { 0, 3, 0, 0, 0, 0 }, { 0, 3, 0, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0 },
					{ 0, 3, 1, 1, 0, 0 }, { 4, 5, 2, 6, 7, 3 },
					{ 7, 3, 5, 2, 6, 7 }, { 2, 3, 5, 2, 6, 7 } },
			// 第10关
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 5, 1, 5 }, { 0, 0, 1, 5, 1 },
					{ 0, 0, 5, 1, 5 }, { 0, 0, 5, 1, 5 }, { 0, 0, 1, 4, 1 },
					{ 0, 0, 6, 1, 7 } },
			// 第11关
			{ { 0, 3, 3, 0, 0, 0, 0 }, { 7, 7, 6, 0, 0, 0, 0 },
					{ 6, 6, 2, 0, 0, 0, 0 }, { 2, 2, 5, 0, 0, 0, 0 },
					{ 5, 5, 1, 0, 5, 1, 4 }, { 1, 1, 4, 0, 5, 1, 4 },
					{ 4, 4, 7, 5, 1, 4, 3 } },
			// 最后关
			{ { 2, 1, 0, 1, 2 }, { 1, 2, 1, 2, 1 }, { 2, 1, 2, 1, 2 },
					{ 1, 2, 1, 2, 1 }, { 2, 1, 2, 1, 2 } } };

	/**
	 * Removals left in state 13 or 14; each removeRandomGem or clearRandomType call uses one.
	 */
	private int specialCharges;

	/**
	 * Only stores references; initCells has to be called before the board is started or ticked.
	 */
	BallBoard(MainCanvas mc, GameScreen inst, TimerBar gt) {
		//游戏输入按键
		inputState = mc;
		//界面引用
		session = inst;
		//游戏时间
		timerBar = gt;
	}

	/**
	 * Applies one SkillEffect state to all 49 cells, e.g. 1 while a board is being built and 6
	 * when no moves remain.
	 */
	private void setAllCellState(byte state) {
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				cells[y][x].setState(state);
			}
		}
	}

	/**
	 * Puts the board in state 5 and picks the starting cell, which starts its glow; the cells must
	 * already exist.
	 */
	private void resetCursor() {
		// 重置光标
		setState((byte) 5);
		// In mode 2 the cursor starts on the bottom row, where the layouts keep their gems.
		if (session.mode == 2) {
			selCol = 2;
			selRow = 6;
		} else {
			selCol = 2;
			selRow = 2;
		}
		selectedCell = cells[selRow][selCol];
		selectedCell.setAnimating(true);
	}

	/**
	 * Rolls the whole board from scratch until resolveMatches finds no ready-made run and
	 * findPossibleMove finds at least one swap, so a fresh board never starts with free clears or
	 * stuck. resolveMatches gets false here, so the rerolls add no score.
	 */
	private void fillBoard() {
		// starts board
		setState((byte) 1);
		do {
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 7; x++) {
					byte gemType = (byte) GameUtil
							.nextRandom(SkillEffect.colorCount);
					cells[y][x].setColorAndState(gemType, (byte) 1);
					cells[y][x].reset();
					gemTypes[y][x] = gemType;
				}
			}
		} while ((resolveMatches(false) > 0) || (findPossibleMove()[0] == 0));
		// State 2 then waits 100 ms in tick before the cells are shown and the cursor is placed.
		setState((byte) 2);
	}

	/**
	 * Measures a same-colour run that starts at row i, column j and walks down when vertical is
	 * true or right otherwise; it returns true for a length of 3 or more. Empty cells (100) never
	 * start a run. With mark true it also writes the colour into clearMarks over the run, adds
	 * score, adds a timer bonus of len-2 and may raise longestRun.
	 */
	private boolean matchRun(int i, int j, boolean vertical, boolean mark) {
		byte type;
		int len = 1;
		if ((type = gemTypes[i][j]) == 100) {
			return false;
		}
		boolean earnPoints = false;
		// With vertical true the walk advances the row index (i), otherwise the column (j); it
		// only goes forward, so each run is found from its first cell.
		for (int k = (vertical ? i : j) + 1; k < 7; k++) {
			int i2 = vertical ? k : i;
			int j2 = vertical ? j : k;
			// The second test stops at a cell carrying the same mark as an already marked start
			// cell. Example: after (2,0) marks columns 0 to 2, the call from (2,1) stops at length
			// 1, so the tail of a run never scores again.
			if (gemTypes[i2][j2] != type
					|| (clearMarks[i][j] != 100 && clearMarks[i][j] == clearMarks[i2][j2]))
				break;
			len++;
		}

		if (len >= 3) {
			earnPoints = true;
			if (mark) {
				for (int k = 0; k < len; k++) {
					clearMarks[vertical ? i + k : i][vertical ? j : j + k] = type;
				}

				// The multiplier is in halves: 2 (x1) while comboCount is 0 to 2, 3 (x1.5) from 3,
				// and 4 (x2) from 6. Example: a run of 4 with comboCount 3 scores 50*3/2 = 75.
				int mult = 2;
				if (comboCount > 5) {
					mult = 4;
				} else if (comboCount > 2) {
					mult = 3;
				}
				session.addScore(matchScores[len - 1] * mult / 2);
				timerBar.addBonus(len - 2);
				if (len > session.longestRun) {
					session.longestRun = len;
				}
			}
		}
		return earnPoints;
	}

	/**
	 * Rebuilds clearMarks and returns how many cells start a horizontal or vertical run, plus each
	 * cell added by a triggered special. Only with mark true does it score and feed comboCount and
	 * clearedCount; the special expansion runs either way.
	 */
	private int resolveMatches(boolean mark) {
		clearGrid(clearMarks);
		int matches = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				boolean h = matchRun(i, j, false, mark);
				boolean v = matchRun(i, j, true, mark);
				if (v || h) {
					matches++;
				}

			}

		}

		if (mark) {
			// comboCount grows by run starts only, before any specials are counted; trySwap and
			// states 13 and 14 set it back to 0.
			comboCount += matches;
		}

		// Specials inside a marked area widen it: kind 3 adds its whole row and column, kind 2 its
		// row, and kind 1 its up to eight neighbours, each newly marked cell counting as one more
		// match.
		if (matches > 0) {
			byte kind;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 7; j++) {
					if (clearMarks[i][j] == 100
							|| (kind = cells[i][j].getKind()) == 0
							|| cells[i][j].isDirty()) {
						continue;
					}
					switch (kind) {
					default:
						break;

					case 3:
						for (int k = 0; k < 7; k++) {
							if (clearMarks[i][k] == 100) {
								matches++;
								clearMarks[i][k] = gemTypes[i][k];
							}
						}

						for (int k1 = 0; k1 < 7; k1++) {
							if (clearMarks[k1][j] == 100) {
								matches++;
								clearMarks[k1][j] = gemTypes[k1][j];
							}
						}

						break;

					case 2:
						for (int l = 0; l < 7; l++) {
							if (clearMarks[i][l] == 100) {
								matches++;
								clearMarks[i][l] = gemTypes[i][l];
							}
						}

						break;

					case 1:
						if (i > 0) {
							if (clearMarks[i - 1][j] == 100) {
								matches++;
								clearMarks[i - 1][j] = gemTypes[i - 1][j];
							}
							if (j > 0 && clearMarks[i - 1][j - 1] == 100) {
								matches++;
								clearMarks[i - 1][j - 1] = gemTypes[i - 1][j - 1];
							}
							if (j < 6 && clearMarks[i - 1][j + 1] == 100) {
								matches++;
								clearMarks[i - 1][j + 1] = gemTypes[i - 1][j + 1];
							}
						}
						if (i < 6) {
							if (clearMarks[i + 1][j] == 100) {
								matches++;
								clearMarks[i + 1][j] = gemTypes[i + 1][j];
							}
							if (j > 0 && clearMarks[i + 1][j - 1] == 100) {
								matches++;
								clearMarks[i + 1][j - 1] = gemTypes[i + 1][j - 1];
							}
							if (j < 6 && clearMarks[i + 1][j + 1] == 100) {
								matches++;
								clearMarks[i + 1][j + 1] = gemTypes[i + 1][j + 1];
							}
						}
						if (j > 0 && clearMarks[i][j - 1] == 100) {
							matches++;
							clearMarks[i][j - 1] = gemTypes[i][j - 1];
						}
						if (j < 6 && clearMarks[i][j + 1] == 100) {
							matches++;
							clearMarks[i][j + 1] = gemTypes[i][j + 1];
						}
						break;
					}
					// Marking the special dirty and restarting at 0,0 (j=-1 becomes 0 after the
					// loop step) lets specials pulled in by this one fire too; dirty cells are
					// skipped, so each special fires once and the rescan ends.
					if (!cells[i][j].isDirty()) {
						cells[i][j].markDirty();
						i = 0;
						j = -1;
					}
				}

			}

		}
		if (mark) {
			// clearedCount takes the full count, including cells added by specials.
			session.clearedCount += matches;
		}
		return matches;
	}

	/**
	 * Swaps the gem at moveFromRow/moveFromCol with the one at selRow/selCol, which tick state 6
	 * has already moved one step. A target off the board restores the cursor and reverts. A swap
	 * that makes no run is undone in gemTypes at once while the cells animate in state 7. A valid
	 * swap is scored by resolveMatches(true), and then each of the two gems may become a special.
	 */
	private void trySwap() {
		setState((byte) 7);
		session.swapCount++;
		byte colorType;
		int maxColorRunRow;
		comboCount = 0;
		cascadeCount = 0;
		if (selRow < 0 || selRow >= 7 || selCol < 0 || selCol >= 7) {
			selRow = moveFromRow;
			selCol = moveFromCol;
			revertSwap();
			return;
		}
		swapGems(gemTypes, moveFromRow, moveFromCol, selRow, selCol);
		lastSwapValid = resolveMatches(true) > 0;
		// 是否有效
		cells[moveFromRow][moveFromCol].launch(lastSwapValid, selRow, selCol);
		cells[selRow][selCol].launch(lastSwapValid, moveFromRow, moveFromCol);
		if (!lastSwapValid) {
			// State 7 then waits 700 ms before revertSwap puts the cursor back.
			swapGems(gemTypes, selRow, selCol, moveFromRow, moveFromCol);
			inputState.playSound(257);
			return;
		}
		// For a plain gem at the origin, finds the longest unbroken stretch of its colour anywhere
		// in its column (maxColorRunRow) and in its row (maxColorRunCol).
		int runLen = 0, maxColorRunCol = 0;
		colorType = gemTypes[moveFromRow][moveFromCol];
		maxColorRunRow = 0;
		maxColorRunCol = 0;
		if (cells[moveFromRow][moveFromCol].getKind() == 0) {
			for (int i = 0; i < 7; i++) {
				if (gemTypes[i][moveFromCol] == colorType) {
					runLen++;
				} else {
					if (maxColorRunRow < runLen) {
						maxColorRunRow = runLen;
					}
					runLen = 0;
				}
			}
			if (maxColorRunRow < runLen) {
				maxColorRunRow = runLen;
			}
			// 同色列的最大个数
			runLen = 0;
			for (int j = 0; j < 7; j++) {
				if (gemTypes[moveFromRow][j] == colorType) {
					runLen++;
				} else {
					if (maxColorRunCol < runLen) {
						maxColorRunCol = runLen;
					}
					runLen = 0;
				}
			}
			if (maxColorRunCol < runLen) {
				maxColorRunCol = runLen;
			}
			runLen = 0;
			// 同色行的最大个数
			if ((maxColorRunCol >= 5 || maxColorRunRow >= 5)
					|| (maxColorRunCol >= 3 && maxColorRunRow >= 3)) {
				cells[moveFromRow][moveFromCol].setKind((byte) 3);
				// 元素方块
				this.clearMarks[moveFromRow][moveFromCol] = 100;
			} else if (maxColorRunCol == 4 || maxColorRunRow == 4) {
				if (session.mode == 2) {
					cells[moveFromRow][moveFromCol].setKind((byte) 1);
					// 元素方块
				} else if (GameUtil.nextRandom(2) == 0) {
					cells[moveFromRow][moveFromCol].setKind((byte) 1);
					// 元素方块
				} else {
					cells[moveFromRow][moveFromCol].setKind((byte) 2);
					// 元素方块
				}
				this.clearMarks[moveFromRow][moveFromCol] = 100;
			}
		}
		maxColorRunCol = maxColorRunRow = 0;
		// The same test for the gem now at the target cell; if it earns no kind, the method
		// returns before unmarking it.
		if (cells[selRow][selCol].getKind() == 0) {
			colorType = gemTypes[selRow][selCol];
			for (int j = 0; j < 7; j++) {
				if (gemTypes[j][selCol] == colorType) {
					runLen++;
				} else {
					if (maxColorRunRow < runLen) {
						maxColorRunRow = runLen;
					}
					runLen = 0;
				}
			}
			if (maxColorRunRow < runLen) {
				maxColorRunRow = runLen;
			}

			runLen = 0;
			for (int k = 0; k < 7; k++) {
				if (gemTypes[selRow][k] == colorType) {
					runLen++;
				} else {
					if (maxColorRunCol < runLen) {
						maxColorRunCol = runLen;
					}
					runLen = 0;
				}
			}
			if (maxColorRunCol < runLen) {
				maxColorRunCol = runLen;
			}

			runLen = 0;
			if ((maxColorRunCol >= 5 || maxColorRunRow >= 5)
					|| (maxColorRunCol >= 3 && maxColorRunRow >= 3)) {
				cells[selRow][selCol].setKind((byte) 3);
			} else if (maxColorRunCol == 4 || maxColorRunRow == 4) {
				if (session.mode == 2) {
					cells[selRow][selCol].setKind((byte) 1);
				} else if (GameUtil.nextRandom(2) == 0) {
					cells[selRow][selCol].setKind((byte) 1);
				} else {
					cells[selRow][selCol].setKind((byte) 2);
				}
			} else {
				return;
			}
			this.clearMarks[selRow][selCol] = 100;
		}
	}

	/**
	 * Ends a failed or off-board swap: back to state 5 with the target cell and the selected cell
	 * at cell state 2, and the swap counted in revertedSwaps.
	 */
	private void revertSwap() {
		setState((byte) 5);
		cells[selRow][selCol].setState((byte) 2);
		selectedCell.setState((byte) 2);
		selectedCell.setAnimating(true);
		session.revertedSwaps++;
	}

	// 消除动作
	private void finishCascade(boolean swapped) {
		// 8.消除状态
		setState((byte) 8);
		// Starts the clearing phase: each marked cell goes to cell state 7, and the highest
		// special kind among them picks the sound. swapped is true only from state 7; cascades
		// from states 9 and 10 pass false and count toward chainCount and longestChain.
		byte elementType = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if (this.clearMarks[i][j] != 100) {
					if (elementType < cells[i][j].getKind()) {
						elementType = cells[i][j].getKind();
					}
					cells[i][j].setState((byte) 7);
					// In mode 2 cleared cells are emptied here because that board is never
					// refilled.
					if (session.mode == 2) {
						gemTypes[i][j] = 100;
					}
				}
			}
		}

		cascadeCount++;
		// Setting the frame to 0 makes render show the combo counter again for this clear.
		hitFlashFrame = 0;
		if (!swapped) {
			if (cascadeCount > session.longestChain) {
				session.longestChain = cascadeCount;
			}
			session.chainCount++;
		}
		if (elementType > 0) {
			switch (elementType) {
			default:
				break;
			case 1:
				inputState.playSound(520);
				break;
			case 2:
				inputState.playSound(514);
				break;
			case 3:
				inputState.playSound(516);
				break;
			}
		} else if (lastSwapValid) {
			inputState.playSound(519);
		}
	}

	/**
	 * Drops surviving gems over the cleared cells of each column, scanning up from the bottom.
	 * dropDist keeps growing across gaps, so each survivor falls by the number of cleared cells
	 * below it. Example: with rows 5 and 6 marked and rows 0 to 4 not, dropDist reaches 2, rows 4
	 * to 0 move to rows 6 to 2, and rows 0 and 1 become empty.
	 */
	private void dropGems() {
		setState((byte) 9);
		maxColumnDrop = 0;
		for (int col = 0; col < 7; col++) {
			int row = 6;
			byte dropDist = 0;
			while (row >= 0) {
				// skip gems that stay in place
				while (row >= 0 && this.clearMarks[row][col] == 100) {
					row--;
				}

				// count cleared gems
				while (row >= 0 && this.clearMarks[row][col] != 100) {
					row--;
					dropDist++;
				}

				// move the gems above down to fill the gap
				while (row >= 0 && this.clearMarks[row][col] == 100) {
					int newRow = row + dropDist;
					byte color = gemTypes[row][col];
					cells[newRow][col].setRowAndState(dropDist, color);
					// A special kind moves with its gem and the old cell is reset; for a plain gem
					// the destination is reset so it loses any kind it held.
					if (cells[row][col].getKind() != 0) {
						cells[newRow][col].setKind(cells[row][col]
								.getKind());
						cells[row][col].reset();
					} else {
						cells[newRow][col].reset();
					}
					gemTypes[newRow][col] = color;
					row--;
				}
			}
			// empty the top cells of the column
			for (int i = 0; i < dropDist; i++) {
				cells[i][col].setColorAndState((byte) 100, (byte) 0);
				gemTypes[i][col] = 100;
			}
			// track cell drop distance in a
			// column for falling cell animation
			columnHeights[col] = dropDist;
			// maxColumnDrop sets the waits in states 9 and 10, at 50 ms per row.
			if (dropDist > maxColumnDrop) {
				maxColumnDrop = dropDist;
			}
		}
	}

	/**
	 * Fills each column's emptied top rows with random colours, taking the count from
	 * columnHeights and giving each new gem that same fall height; state 10 then looks for
	 * cascades.
	 */
	private void refillColumns() {
		setState((byte) 10);
		for (int col = 0; col < 7; col++) {
			for (int row = 0; row < columnHeights[col]; row++) {
				byte gem = (byte) GameUtil
						.nextRandom(SkillEffect.colorCount);
				cells[row][col].setRowAndState(columnHeights[col], gem);
				cells[row][col].reset();
				gemTypes[row][col] = gem;
			}
		}
	}

	/**
	 * Tests whether swapping (row,col) with the cell below (vertical) or to the right makes a run
	 * of 3. It swaps in gemTypes, runs matchRun with mark false over a small window around the
	 * pair, then swaps back. A pair that would leave the board returns false. clearMarks must be
	 * cleared first, since matchRun's stop test reads it.
	 */
	private boolean canSwapAt(boolean vertical, int row, int col) {
		int r2, c2;

		boolean result = false;
		r2 = vertical ? row + 1 : row;
		c2 = vertical ? col : col + 1;
		if (r2 < 7 && c2 < 7) {
			swapGems(gemTypes, row, col, r2, c2);
			// Vertical runs are tried from up to two rows above the pair and horizontal ones from
			// up to two columns left, both limited to 0..6.
			for (int r = Math.max(row - 2, 0), endR = Math.min(row
					+ (vertical ? 3 : 2), 6); r <= endR && !result; r++) {
				for (int c = col, endC = Math.min(col + (vertical ? 1 : 2), 6); c <= endC
						&& !result; c++) {
					if (matchRun(r, c, true, false)) {
						result = true;
					}
				}
			}
			if (!result) {
				for (int r = row, endR = Math.min(row + (vertical ? 2 : 1),
						6); r <= endR && !result; r++) {
					for (int c = Math.max(col - 2, 0), endC = Math.min(col
							+ (vertical ? 2 : 3), 6); c <= endC && !result; c++) {
						if (matchRun(r, c, false, false)) {
							result = true;
						}
					}

				}

			}
			swapGems(gemTypes, r2, c2, row, col);
		}
		return result;
	}

	/**
	 * Scans row by row, column by column, and returns {direction, row, col} for the first swap
	 * that makes a run: 2 means with the cell below and 1 with the cell to the right, tried in
	 * that order. 0 means none exists, and only res[0] is read then. It clears clearMarks first,
	 * so any pending marks are lost.
	 */
	private int[] findPossibleMove() {
		clearGrid(clearMarks);
		int res[] = new int[3];
		res[0] = 0;
		res[1] = 0;
		do {
			if (res[1] >= 7) {
				break;
			}
			res[2] = 0;
			do {
				if (res[2] >= 7) {
					break;
				}
				if (canSwapAt(true, res[1], res[2])) {
					res[0] = 2;
					return res;
				}
				if (canSwapAt(false, res[1], res[2])) {
					res[0] = 1;
					return res;
				}
				res[2]++;
			} while (true);
			res[1]++;
		} while (true);
		return res;
	}

	/**
	 * Swaps two entries of grid and moves each cell's special kind with its gem; both cells are
	 * reset first, so a plain gem does not keep the other's kind, and a second swap restores them.
	 */
	private void swapGems(byte grid[][], int row1, int col1, int row2, int col2) {
		byte temp = grid[row1][col1];
		grid[row1][col1] = grid[row2][col2];
		grid[row2][col2] = temp;
		byte a1 = cells[row1][col1].getKind();
		byte a2 = cells[row2][col2].getKind();
		cells[row1][col1].reset();
		cells[row2][col2].reset();
		if (a1 != 0) {
			cells[row2][col2].setKind(a1);
		}
		if (a2 != 0) {
			cells[row1][col1].setKind(a2);
		}
	}

	/**
	 * 100 means empty in gemTypes and unmarked in clearMarks.
	 */
	private static void clearGrid(byte[][] grid) {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				grid[i][j] = 100;
			}
		}
	}

	/**
	 * Builds the 49 cells on a 30-pixel grid from the sprite's x and y, so the position must be
	 * set before this runs, and allocates the logic grids.
	 */
	public final void initCells() {
		cells = new SkillEffect[7][7];
		for (byte row = 0; row < 7; row++) {
			for (byte col = 0; col < 7; col++) {
				SkillEffect cell = new SkillEffect(row, col);
				cell.setBounds(x + col * 30, y + row * 30, 30, 30);
				SkillEffect.loadImages();
				cells[row][col] = cell;
			}

		}

		gemTypes = new byte[7][7];
		clearMarks = new byte[7][7];
		columnHeights = new byte[7];

	}

	//界面显示
	public final void render(Graphics gc) {
		// Cells in state 7 are drawn in a second pass so clearing gems appear above their
		// neighbours.
		int row;
		for (row = 0; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				if (cells[row][col].getState() != 7) {
					cells[row][col].draw(gc);
				}
			}
		}

		for (row = 0; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				if (cells[row][col].getState() == 7) {
					cells[row][col].draw(gc);
				}
			}
		}

		// 连环击打显示
		if (session.mode != 2 && comboCount > 0) {
			// Shown for combos of 2 or more while hitFlashFrame runs 0 to 16; for frames 0 to 4
			// the anchor slides from the left toward the centre and then stays. Digits are drawn
			// right to left, each 20 px left of the last, and the clip picks digit d from the
			// strip at offset d*20. Example: comboCount 12 draws 2 and then 1, and the label is
			// right-aligned to the left edge of the 1.
			if (comboCount > 1 && hitFlashFrame >= 0) {
				int score = comboCount;
				int hitX, hitY;
				if (hitFlashFrame <= 4) {
					hitX = x + (width * hitFlashFrame / 4) / 2
							+ (hitImage.getWidth() + 20) / 2;
					hitY = y + (height >> 1) - 20;
				} else {
					hitX = x + (width >> 1) + (hitImage.getWidth() + 20) / 2;
					hitY = y + (height >> 1) - 20;
				}
				while (score > 0) {
					int digit = score % 10;
					hitX -= 20;
					gc.setClip(hitX, hitY, 20, 24);
					gc.drawImage(hitNumberImage, hitX - digit * 20, hitY, 0);
					score /= 10;
				}
				// The clip is reset to the full 240x320 screen before the label is drawn.
				gc.setClip(0, 0, 240, 320);
				gc.drawImage(hitImage, hitX, hitY, Graphics.TOP
						| Graphics.RIGHT);
				if (hitFlashFrame >= 16) {
					hitFlashFrame = -1;
				} else {
					hitFlashFrame++;
				}
			}
		}
		//方块光照图片
		if (selectedCell != null && selectedCell.isAnimating()) {
			// Glow strip frames are 33 px wide, and the cell's frameIndex picks one.
			GameUtil.drawImageClipped(gc, glowImage, selectedCell.x - 1 - 1,
					selectedCell.y - 1, 33, 33, selectedCell.frameIndex * 33, 0);
		}

		// Level-cleared picture, loaded into overlayImage only when it is null.
		if (getState() == 15) {
			if (overlayImage == null) {
				overlayImage = GameUtil.loadImage("gongxiguoguan.png");
			}
			gc.drawImage(overlayImage, x + width / 2, y + height / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			MainCanvas.drawSoftKey(gc, 0, 0);
		}

		if (getState() == 16) {
			if (overlayImage == null) {
				overlayImage = GameUtil.loadImage("tuichuchonglai.png");
			}
			// Two 60x35 boxes: the chosen one green, the other red, with menuChoice 0 as the left
			// box.
			gc.setColor(menuChoice == 0 ? 65280 : 0xff0000);
			gc.fillRect(x + width / 2 - 60, y + height / 2 - 35, 60, 35);
			gc.setColor(menuChoice == 1 ? 65280 : 0xff0000);
			gc.fillRect(x + width / 2, y + height / 2 - 35, 60, 35);
			gc.drawImage(overlayImage, x + width / 2, y + height / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			MainCanvas.drawSoftKey(gc, 0, 0);
		}

		// Caption timing in render calls: during 0-9 the first image drops from y 0 to 90, during
		// 10-19 the second slides in from x 0 to 108, during 20-30 both rest, and after 30 the
		// images are released.
		if (captionShowing) {
			if (captionFrame > 30) {
				captionImages = null;
				captionShowing = false;
			} else if (captionFrame < 10) {
				gc.drawImage(captionImages[0], 120, captionFrame * 10,
						Graphics.TOP | Graphics.HCENTER);
			} else if (captionFrame < 20) {
				gc.drawImage(captionImages[0], 120, 100, Graphics.TOP
						| Graphics.HCENTER);
				gc.drawImage(captionImages[1], (captionFrame - 10) * 12, 135,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				gc.drawImage(captionImages[0], 120, 100, Graphics.TOP
						| Graphics.HCENTER);
				gc.drawImage(captionImages[1], 120, 135, Graphics.TOP
						| Graphics.HCENTER);
			}
			captionFrame++;
		}
	}

	/**
	 * Advances the board by dt ms: milestone captions, the special keys, the step for the current
	 * state, then each cell's animation. It returns -1 to stay and 11 when the level-cleared
	 * screen or the menu hands control back.
	 */
	public final int tick(long dt) {
		idleTime += dt;
		stateTime += dt;
		// At most one threshold is passed per tick, and the caption picture name is built from the
		// new index.
		if ((session.mode == 3)
				&& (session.score > milestoneThresholds[milestoneIndex + 1])) {
			milestoneIndex++;
			captionShowing = true;
			captionFrame = 0;
			captionImages = new Image[2];
			captionImages[0] = GameUtil.loadImage("caption.png");
			captionImages[1] = GameUtil.loadImage(new StringBuffer()
					.append("ec").append(milestoneIndex).append(".png")
					.toString());
			inputState.playSound(521);
		}
		if (actionCooldown >= 0) {
			actionCooldown--;
		}
		// The hint, bomb and state 14 keys work only outside mode 2, after the cooldown, while the
		// player is moving or holding a selection.
		if (session.mode != 2
				&& actionCooldown <= 0
				&& (getState() == 5 || getState() == 6)) {
			if (inputState.wasPressed(2048)) {
				int[] move;
				int direction;
				// Blinks the first playable pair: the right neighbour for direction 1, the cell
				// below for 2.
				if ((direction = (move = findPossibleMove())[0]) != 0) {
					int row = move[1];
					int col = move[2];
					cells[row][col].setBlinking(true);
					switch (direction) {
					case 1:
						cells[row][col + 1].setBlinking(true);
						break;

					case 2:
						cells[row + 1][col].setBlinking(true);
						break;
					}
				}
				setState((byte) 5);
				actionDelay = hintDelay;
				actionCooldown = actionDelay;
			} else if (inputState.wasPressed(2)
					&& getState() != 13 && getState() != 14) { // 1.炸弹
				// Bomb: ten single-gem removals, one per tick in state 13.
				specialCharges = 10;
				setState((byte) 13);
				actionDelay = bombDelay;
				actionCooldown = actionDelay;
			} else if (inputState.wasPressed(4096)
					&& getState() != 13 && getState() != 14) {
				// One whole colour is removed in state 14.
				specialCharges = 1;
				setState((byte) 14);
				actionDelay = hammerDelay;
				actionCooldown = actionDelay;
			}
		}
		switch (getState()) {
		default:
			break;
		// States 2 and 3 follow fillBoard: after 100 ms all cells are shown, then the cursor is
		// placed and play begins in state 5.
		case 2:
			if (stateTime > 100L) {
				setState((byte) 3);
				setAllCellState((byte) 2);
			}
			break;

		case 3:
			if (stateTime > 1L) {
				resetCursor();
			}
			break;

		case 5:
			// Cursor moves wrap around, e.g. left from column 0 goes to column 6.
			if (inputState.wasPressed(32800)) {
				selCol = selCol != 0 ? selCol - 1 : 6;
				// 方向键左
			} else if (inputState.wasPressed(65664)) {
				selCol = (selCol + 1) % 7;
				// 方向键右
			} else if (inputState.wasPressed(8200)) {
				selRow = selRow != 0 ? selRow - 1 : 6;
				// 方向键上
			} else if (inputState.wasPressed(16896)) {
				selRow = (selRow + 1) % 7;
				// 方向键下
			}
			selectedCell.setAnimating(false);
			selectedCell = cells[selRow][selCol];
			selectedCell.setAnimating(true);
			// Only a non-empty cell can be picked; it goes to cell state 3 and the board to state
			// 6, where the same key cancels.
			if ((inputState.wasPressed(131136))
					&& !selectedCell.isEmpty()) {
				selectedCell.setState((byte) 3);
				setState((byte) 6);
			}
			break;

		case 6: // ---选中有效方块
			if (inputState.wasPressed(131136)) {
				setState((byte) 5);
				selectedCell.setState((byte) 2);
				break;
			}
			moveFromRow = selRow;
			// 把选中行号赋给即将移动的行号
			moveFromCol = selCol;
			// 把选中列号赋给即将移动的列号
			selectedCell.setAnimating(false);
			// The step is not wrapped here, so at an edge trySwap sees -1 or 7 and reverts.
			if (inputState.wasPressed(32800)) {
				selCol--;
				trySwap();
				break;
			}
			if (inputState.wasPressed(65664)) {
				selCol++;
				trySwap();// 9.移动方块
				break;
			}
			if (inputState.wasPressed(8200)) {
				selRow--;
				trySwap();
				break;
			}
			if (inputState.wasPressed(16896)) {
				selRow++;
				trySwap();
			}
			break;
		case 7:
			// A valid swap waits 350 ms and a failed one 700 ms; after a valid one both cells take
			// their new colours from gemTypes before clearing starts.
			if (stateTime > (lastSwapValid ? 350 : 700)) {
				if (lastSwapValid) {
					SkillEffect fromCell = cells[moveFromRow][moveFromCol];
					selectedCell = cells[selRow][selCol];
					fromCell.setColorAndState(gemTypes[moveFromRow][moveFromCol],
							(byte) 2);
					selectedCell.setColorAndState(gemTypes[selRow][selCol],
							(byte) 2);
					finishCascade(true);
				} else {
					revertSwap();
					selRow = moveFromRow;
					selCol = moveFromCol;
				}
			}
			break;

		case 8:
			// 800 ms of clearing animation before the gems fall.
			if (stateTime > 800L) {
				dropGems();
			}
			break;

		case 9:
			// The wait grows with the deepest fall, e.g. maxColumnDrop 3 waits 250 ms.
			if (stateTime > (maxColumnDrop * 50 + 100)) {
				// In mode 2 there is no refill: runs are checked straight after the drop, and an
				// empty board or no moves ends the layout.
				if(session.mode==2){
					setState((byte) 5);

					selectedCell.setAnimating(true);

					if (resolveMatches(true) > 0) {
						finishCascade(false);
					} else {
						// check for a cleared board or no moves left
						checkNoMoves();
					}
					break;
				}
				refillColumns();
			}
			break;

		case 10:
			// New runs after a refill are cleared as a cascade at once; otherwise, after 150 ms
			// more, the board checks for moves. No move leads to state 11, and barPercent above 98
			// ends the level in state 15.
			int len = maxColumnDrop * 50;
			if (stateTime > len) {
				if (resolveMatches(true) > 0) {
					finishCascade(false);
				} else if (stateTime > len + 150) {
					clearGrid(clearMarks);
					if (findPossibleMove()[0] == 0) {
						session.noMoveCount++;
						setState((byte) 11);// 没有可消动作

						setAllCellState((byte) 6);

						if (selectedCell != null) {
							selectedCell.setAnimating(false);
						}
					} else {
						if (session.barPercent > 98) {
							setState((byte) 15);
						} else {
							setState((byte) 5);
							selectedCell.setAnimating(true);
						}
					}
				}
			}
			break;

		case 11:
			// Waits 2 seconds on the no-move display.
			if (stateTime > 2000L) {
				// In mode 1 a board with no moves ends the round; in other modes the board is
				// rolled again.
				if(session.mode==1){
					session.finishRound();
				} else {
					fillBoard();
				}
			}
			break;

		case 13:// --------------------1.炸弹
			// Removes one gem per tick while charges last; then the combo display is reset, and
			// after 800 ms the timer gains 6 and the gems fall as after a normal clear.
			if (specialCharges > 0) {
				removeRandomGem();
				break;
			}
			comboCount = 0;
			cascadeCount = 0;
			hitFlashFrame = -1;
			if (stateTime > 800L) {
				timerBar.addBonus(6);
				dropGems();
			}
			break;

		case 14:
			// Same as state 13 for the colour clear, without the timer bonus.
			if (specialCharges > 0) {
				clearRandomType();
				break;
			}
			comboCount = 0;
			cascadeCount = 0;
			hitFlashFrame = -1;
			if (stateTime > 800L) {
				dropGems();
			}
			break;

		case 15:
			// A press here advances progress in GameBoard for this mode and returns 11.
			if (inputState.wasPressed(655360)) {
				overlayImage = null;
				GameBoard.getInstance().advance(session.mode);
				return 11;
			}
			break;

		case 16:
			// Choice 0 restarts the layout and choice 1 returns 11; the left and right keys pick
			// the box.
			if (inputState.wasPressed(655360)) {
				if (menuChoice == 0) {
					restartLevel();
					overlayImage = null;
				} else {
					return 11;
				}
			} else if (inputState.wasPressed(32800)) {
				menuChoice = 0;
			} else if (inputState.wasPressed(65664)) {
				menuChoice = 1;
			}
			break;
		}

		// Each cell animates on every tick, whatever the board state.
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 7; c++) {
				cells[r][c].update(dt);
			}

		}

		return -1;
	}

	/**
	 * Resets idleTime and loads the images this board draws; the null checks keep each one loaded
	 * once.
	 */
	public final void loadImages() {
		idleTime = 0L;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				SkillEffect.loadImages();
			}
		}
		if (hitImage == null) {
			hitImage = GameUtil.loadImage("hit.png");
		}
		if (hitNumberImage == null) {
			hitNumberImage = GameUtil.loadImage("hitnum.png");
		}
		if (glowImage == null) {
			glowImage = GameUtil.loadImage("light.png");
		}
	}

	/**
	 * Sets up a new board: mode 2 loads a fixed layout and starts at once in state 5, while other
	 * modes set how many colours to use and roll a random board.
	 */
	public final void startGame() {
		setState((byte) 0);// 开始
		setAllCellState((byte) 1);
		clearGrid(gemTypes);
		if (session.mode == 2) {
			loadLayout();
			setState((byte) 5);
			resetCursor();
		} else {
			// Colours start at 5 and add one per 4 progress steps, capped at 7: progress 4 gives
			// 6, and progress 12 would give 8, which is cut to 7.
			if ((SkillEffect.colorCount = (byte) (5 + GameBoard
					.getInstance().getProgress(session.mode) / 4)) > 7) {
				SkillEffect.colorCount = 7;
			}
			fillBoard();
		}
		comboCount = 0;
		actionCooldown = 0;

		idleTime = 0L;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				SkillEffect.loadImages();
				cells[i][j].elapsed = 0L;
			}
		}

	}

	/**
	 * Places the mode 2 layout for the current progress at the bottom of the board, left-aligned,
	 * with every other cell empty. In each byte the low four bits hold colour plus one (0 for
	 * empty) and the high four bits hold the special kind; e.g. 0x21 would give colour 0 with kind
	 * 2. A layout with 3 rows fills rows 4 to 6.
	 */
	private void loadLayout() {
		int levIndex = GameBoard.getInstance().getProgress(2);
		byte[][] level = layouts[levIndex];
		int rowsToClear = 7 - level.length;
		clearGrid(gemTypes);
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				cells[row][col].setColorAndState((byte) 100, (byte) 2);
				cells[row][col].reset();
			}
		}
		for (int row = rowsToClear; row < 7; row++) {
			for (int col = 0;  col < level[0].length; col++) {
				byte imageType;
				imageType = (byte) ((level[row - rowsToClear][col] & 0xf) - 1);
				byte kind = (byte) ((level[row - rowsToClear][col] & 0xf0) >> 4);
				if (imageType == -1) {
					imageType = 100;
				}
				cells[row][col].setColorAndState(imageType, (byte) 2);
				if (kind != 0) {
					cells[row][col].setKind(kind);
				}
				gemTypes[row][col] = imageType;
			}
		}
	}

	/**
	 * Mode 2 end check: if any gem remains and no swap is possible, the restart/exit menu (state
	 * 16) opens with the left box chosen, and a fully empty board goes to state 15. The scan stops
	 * at the first gem, so findPossibleMove runs once.
	 */
	private void checkNoMoves() {
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				if (gemTypes[row][col] != 100) {
					if (findPossibleMove()[0] == 0) {
						selectedCell.setAnimating(false);
						setState((byte) 16);
						menuChoice = 0;
					}
					return;
				}
			}
		}
		selectedCell.setAnimating(false);
		setState((byte) 15);
	}

	// 随机消除一种颜色的方块
	private void clearRandomType() {
		// Marks every unmarked gem of one random colour at 10 points each and adds a timer bonus
		// of the count minus 2, so 5 gems give 3 and a single gem gives -1.
		int eCount = 0;
		int imageType;
		imageType = GameUtil.nextRandom(SkillEffect.colorCount);
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col < 7; col++) {
				if ((gemTypes[row][col] == imageType)
						&& (clearMarks[row][col] == 100)) {
					this.clearMarks[row][col] = gemTypes[row][col];
					eCount++;
					cells[row][col].setState((byte) 7);
					session.addScore(10);
				}
			}
		}
		timerBar.addBonus(eCount - 2);

		specialCharges--;
	}

	// 随机去除方块
	private void removeRandomGem() {
		// Marks one random unmarked cell for 10 points, scanning down a column and then on to the
		// next from a random start; if every cell is already marked, nothing is marked but a
		// charge is still used.
		setState((byte) 13);
		int row = GameUtil.nextRandom(7);
		int col = GameUtil.nextRandom(7);
		int startRow = row;
		int startCol = col;
		do {
			if (clearMarks[row][col] == 100) {
				break;
			}
			row++;
			if (row >= 7) {
				row = 0;
				col++;
				if (col >= 7) {
					col = 0;
				}
			}
		} while (!(row == startRow && col == startCol));
		if (clearMarks[row][col] == 100) {
			clearMarks[row][col] = gemTypes[row][col];
			cells[row][col].setState((byte) 7);
			session.addScore(10);
		}
		specialCharges--;
	}

	/**
	 * Reloads the current mode 2 layout without changing progress and puts the cursor back, as
	 * chosen from the state 16 menu.
	 */
	public final void restartLevel() {
		overlayImage = null;
		setState((byte) 0);
		setAllCellState((byte) 1);
		clearGrid(gemTypes);
		loadLayout();
		setState((byte) 5);
		resetCursor();
	}
}
