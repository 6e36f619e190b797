/*
 * Drives one animated board piece through numbered states (slide, drop, blink, delayed burst) and
 * draws it from shared static image sheets. update advances the timers each tick and moves
 * posX/posY or stepCount for the current state, and setState resets those per-state values when a
 * state begins. draw then picks a frame from the state and calls drawSkill, which draws either a
 * star cell with an optional skill overlay or, in state 7, a particle burst with a kind-specific
 * effect. loadImages must have run before the first draw, since drawSkill reads the static images
 * without checks.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SkillEffect extends Sprite implements Layout {

	private static Image starsImage;
	private static Image[] skillImages;
	private static Image[] boomImages;
	private static Image[] beamImages;
	private static Image lightImage;

	static byte colorCount = 7;

	public long elapsed;

	private byte kind;
	private boolean dirty;
	private byte effectFrame;

	private byte colorIndex;
	private byte variant;
	private byte stepCount;

	private boolean forward;
	private boolean vertical;

	private int posX;
	private int posY;
	private boolean bouncing;
	private byte baseRow;
	private byte baseCol;
	private boolean bounced;
	private long lastFrameTime;

	/**
	 * Shared scratch space for the burst: all pieces write and read the same eight rows, refilled
	 * from directionOffsets whenever a burst draws step 0.
	 */
	private static byte[][] particleData = new byte[8][3];
	/**
	 * Per-step pixel movement of the eight burst particles: four straight directions at 16 px and
	 * four diagonals at 12 px on each axis.
	 */
	private static byte[][] directionOffsets = { { 0, 16 }, { 0, -16 },
			{ 16, 0 }, { -16, 0 }, { -12, 12 }, { -12, -12 }, { 12, 12 },
			{ 12, -12 } };

	SkillEffect(byte baseRow, byte baseCol) {
		this.baseRow = baseRow;
		this.baseCol = baseCol;
	}

	/**
	 * Setting a kind always clears dirty; reset instead sets kind to 0 and marks dirty.
	 */
	public final void setKind(byte k) {
		kind = k;
		dirty = false;
	}

	public final byte getKind() {
		return kind;
	}

	public final void markDirty() {
		dirty = true;
	}

	public final boolean isDirty() {
		return dirty;
	}
	
	public final void reset(){
		kind = 0;
		dirty = true;
	}

	final boolean isEmpty() {
		// A colorIndex of 100 also counts as empty; draw skips such a piece entirely.
		return getState() == 0 || colorIndex == 100;
	}

	private boolean animating;
	private long lastBlinkTime;
	public byte frameIndex;

	final void setAnimating(boolean state) {
		this.animating = state;
	}

	public final boolean isAnimating() {
		return this.animating;
	}

	final void setColorAndState(byte colorValue, byte state) {
		colorIndex = colorValue;
		setState(state);
	}

	/**
	 * forward is true when the target lies below or to the right; vertical is true whenever the
	 * row differs, so a move that changes both row and column slides vertically.
	 */
	final void launch(boolean bouncingMode, int destRow, int destCol) {
		bouncing = bouncingMode;
		forward = destRow > baseRow || destCol > baseCol;
		vertical = destRow != baseRow;
		setState((byte) 4);
	}

	private byte row;
	private long lastStepTime;
	private int startY;

	private int duration;

	final void setRowAndState(int rowValue, byte colorValue) {
		row = (byte) rowValue;
		setColorAndState(colorValue, (byte) 5);
	}

	private int travel;
	private boolean visible;

	private int endTime;

	private long blinkUntil;

	/**
	 * On, blinking lasts 2000 ms from the current elapsed time; off, blinkUntil of -2000 puts
	 * elapsed - blinkUntil at 2000 or more for any elapsed of zero or above, so update keeps
	 * blinking off.
	 */
	final void setBlinking(boolean on) {
		if (on) {
			visible = true;
			blinkUntil = elapsed;
			lastBlinkTime = elapsed;
		} else {
			visible = false;
			blinkUntil = -2000L;
		}
	}

	public final void setState(byte newState) {
		super.setState(newState);
		switch (newState) {
		case 1:
			animating = false;
			break;
		case 2:
		case 3:
		case 7:
			// Drawing starts from the resting x,y, with step and frame timers reset to now.
			posX = x;
			posY = y;
			stepCount = 0;
			lastStepTime = elapsed;
			lastFrameTime = elapsed;
			break;
		case 4:
			posX = x;
			posY = y;
			travel = width;
			bounced = false;
			break;
		case 5:
			stepCount = 0;
			// A drop lasts 50 ms per row and covers row cells. Example: row 3 and height 29 give
			// 150 ms, travel 87, start 87 px above y.
			duration = 50 * row;
			travel = row * height;
			startY = y - travel;
			posY = startY;
			break;
		case 6:
			// The burst (state 7) starts once stateTime passes this random delay taken from
			// GameUtil.nextRandom(1200).
			endTime = GameUtil.nextRandom(1200);
			break;
		}
		setBlinking(false);
		// state 7 draws the burst instead of the star
		if (newState == 7) {
			variant = -1;
		} else {
			variant = colorIndex;
		}
	}

	private static final int[] STAR_COLORS = { 16448068, 3604234, 16448153,
			16722474, 1318133, 13619151, 4397891 };

	public final void draw(Graphics g) {

		byte state = getState();

		if (colorIndex == 100) {
			return;
		}
		switch (state) {
		case 6:
			drawSkill(g, posX - 2 + GameUtil.nextRandom(4),
					posY - 2 + GameUtil.nextRandom(4), variant, stepCount);
			break;
		case 7:
			if (stepCount >= 6) {
				break;
			}
			// falls through while the burst is still running
		case 4:
			drawSkill(g, posX, posY, variant, stepCount);
			break;
		case 0:
		case 1:
			break;
		default:
			// While blinking, visible shows star column 2 on alternate 250 ms phases.
			if (visible) {
				drawSkill(g, posX, posY, variant, 2);
			} else {
				drawSkill(g, posX, posY, variant, stepCount);
			}
			break;
		}
	}

	public final void update(long l) {

		elapsed += l;
		stateTime += l;

		// Blinking toggles visible every 250 ms until 2000 ms after blinkUntil.
		if (elapsed - blinkUntil < 2000L) {
			if (elapsed - lastBlinkTime > 250L) {
				visible = !visible;
				lastBlinkTime = elapsed;
			}
		} else {
			setBlinking(false);
		}

		// frameIndex cycles 0 to 3, one step per 125 ms, only while animating.
		if (animating && elapsed - lastFrameTime > 125L) {
			frameIndex = (byte) ((frameIndex + 1) % 4);
			lastFrameTime = elapsed;
		}
		int offset;
		int step;
		boolean done;
		switch (getState()) {
		case 0:
			return;
		case 4:
			// slide over one cell width, optionally coming back once
			offset = (int) (stateTime * travel / 200L * (forward ? 1 : -1));
			step = width * (forward ? 1 : -1);
			done = false;
			if (Math.abs(offset) >= width) {
				offset = step;
				done = true;
			}
			if (vertical) {
				// After the return flip, step has changed sign, so subtracting it measures the
				// move back from the far cell.
				posY = y + offset - (bounced ? step : 0);
			} else {
				posX = x + offset - (bounced ? step : 0);
			}
			// Only a non-bouncing launch flips direction, and only once; bounced blocks a second
			// flip.
			if (done && !bouncing && !bounced) {
				bounced = true;
				forward = !forward;
			}
			break;
		case 3:
		case 7:
			// State 3 cycles stepCount 0, 1, 2 every 125 ms; state 7 counts up to 6 and holds
			// there, which makes draw stop showing the burst.
			if (elapsed - lastStepTime > 125L) {
				stepCount++;
				if (getState() == 3
						&& stepCount >= 3
						|| ((getState() == 7 && stepCount >= 6))) {
					if (getState() == 7) {
						stepCount = 6;
					} else {
						stepCount = 0;
					}
				}
				lastStepTime = elapsed;
			}
			break;
		case 5:
			// Linear fall. Example: startY = y - 87, travel 87, duration 150, stateTime 75 gives y
			// - 44; reaching y ends the drop in state 2.
			posY = (int) (startY + (stateTime * travel / duration));
			if (posY >= y) {
				posY = y;
				setState((byte) 2);
			}
			break;
		case 6:
			if (stateTime > endTime) {
				setState((byte) 7);
			}
			break;
		}
	}

	public static void loadImages() {
		if (starsImage == null) {
			starsImage = GameUtil.loadImage("stars.png");
		}
		if (skillImages == null) {
			skillImages = new Image[3];
			for (int i = 0; i < skillImages.length; i++) {
				skillImages[i] = GameUtil.loadImage("skill" + i + ".png");
			}
		}
		if (boomImages == null) {
			boomImages = new Image[4];
			for (int i = 0; i < boomImages.length; i++) {
				boomImages[i] = GameUtil.loadImage("boom" + i + ".png");
			}
		}
		if (beamImages == null) {
			beamImages = new Image[2];
			for (int i = 0; i < beamImages.length; i++) {
				beamImages[i] = GameUtil.loadImage("jiguang" + i + ".png");
			}
		}
		if (lightImage == null) {
			lightImage = GameUtil.loadImage("skill_light.png");
		}
	}

	private void drawSkill(Graphics g, int x, int y, int variant, int stepCount) {
		if (variant == -1) {

			// Centers the burst on the 29-pixel cell.
			x += 15;
			y += 15;

			// particles flying outwards and shrinking
			if (stepCount < 4) {
				if (stepCount == 0) {
					for (int n = 0; n < particleData.length; n++) {
						particleData[n][0] = 16;
						particleData[n][1] = directionOffsets[n][0];
						particleData[n][2] = directionOffsets[n][1];
					}
				}
				for (int n = 0; n < particleData.length; n++) {
					// Particles move one offset per step and shrink as 16 >> stepCount: 16, 8, 4,
					// 2 px for steps 0 to 3.
					int x2 = x + stepCount * particleData[n][1];
					int y2 = y + stepCount * particleData[n][2];
					int ss = 16 >> stepCount;
					g.setColor(STAR_COLORS[colorIndex]);
					g.fillRect(x2 - (ss >> 1), y2 - (ss >> 1), ss, ss);
				}
			}

			if (kind > 0) {
				int imgW = 0;
				switch (kind) {
				case 1:
					if (stepCount < 4) {
						// Anchor 3 is HCENTER | VCENTER, one boom frame per step.
						g.drawImage(boomImages[stepCount], x, y, 3);
					}
					break;
				case 2:
					imgW = lightImage.getWidth();
					// Anchor 6 is VCENTER | LEFT; the tiled strip starts 8 px further left each
					// step and tiles to x = 240.
					for (int i = -stepCount << 3; i <= 240; i += imgW) {
						g.drawImage(lightImage, i, y, 6);
					}
					break;
				case 3:
					if (stepCount < 3) {
						Sprite gameArea = MainCanvas.getGameScreen();
						int imgH = 0;
						imgH = y - (beamImages[0].getHeight() >> 1);
						// A horizontal beam across the game area at the piece's row, then a
						// vertical one through its column, each clipped to its strip.
						g.setClip(gameArea.x, imgH, gameArea.width,
								beamImages[0].getHeight());
						for (int i = gameArea.x; i < gameArea.x
								+ gameArea.width; i += beamImages[0]
								.getWidth()) {
							g.drawImage(beamImages[0], i, imgH, 0);
						}
						imgW = x - (beamImages[1].getWidth() >> 1);
						g.setClip(imgW, gameArea.y, beamImages[1].getWidth(),
								gameArea.height);
						for (int i = gameArea.y; i < gameArea.y
								+ gameArea.height; i += beamImages[1]
								.getHeight()) {
							g.drawImage(beamImages[1], imgW, i, 0);
						}
					}
					// Restores a full 240 x 320 clip on every kind 3 step, including steps where
					// no beam is drawn.
					g.setClip(0, 0, 240, 320);
					break;
				}
			}

		} else {
			// The star sheet is a grid of 29-pixel cells: column is the step, row is the color
			// variant.
			GameUtil.drawImageClipped(g, starsImage, x, y, 29, 29,
					stepCount * 29, variant * 29);
			if(kind > 0){
				if (getState() != 4) {
					// The overlay column is effectFrame / 4, so each overlay frame shows for four
					// draws.
					GameUtil.drawImageClipped(g, skillImages[kind - 1], x, y, 29,
							29, (effectFrame / 4) * 29, 0);
					effectFrame++;
					// loop over the last two frames
					if (effectFrame == 16) {
						effectFrame = 8;
					}
				}
			} else {
				effectFrame = 0;
			}
		}
	}
}
