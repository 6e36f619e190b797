/*
 * Drives the whole game from one thread. run() loops about every 100 ms: the current screen's
 * handler updates and returns the next screen id, then screens are swapped through leaveScreen and
 * changeScreen, and the canvas is repainted. Screens 0 and 1 (the splash images and the sound
 * prompt) are handled here. The menu ids go to the static MenuScreen, 11 goes to GameBoard, 12
 * goes to GameScreen, and 100 ends the loop. Key events arrive on the UI thread and are folded
 * into bit masks that handlers read through isHeld and wasPressed. start() launches the loop;
 * pause and resume only flip flags that the loop checks.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Layout, Runnable {
  private MIDlet midlet;
  private SoundManager sounds;
  /**
   * Static, like gameScreen, so the static helpers below can reach it; both are set only once a
   * MainCanvas has been constructed.
   */
  private static MenuScreen sceneManager;
  private GameBoard levelMap;
  private static GameScreen gameScreen;
  private Image background;
  private int frameCounter;
  private int splashIndex;
  /**
   * -1 means no screen yet; in pendingScreen it means no change is requested.
   */
  private int currentScreen = -1;
  private int previousScreen = -1;
  private int pendingScreen = -1;
  private Thread gameThread;
  private boolean running;
  private boolean screenChangePending;
  private boolean paused;
  /**
   * Bit masks built from mapKeyToFlag. keysHeld tracks the keys that are down now; keysPressed and
   * keysReleased collect events since the last frame and are cleared after each update.
   */
  private long keysHeld;
  private long keysPressed;
  private long keysReleased;
  private boolean leftSoftKeyIsDown;

  private static Image[] softKeyImages;
  /**
   * Touch rectangles as {left, top, right, bottom}. pointerPressed tests them with strict
   * comparisons, so a tap on an edge does not count.
   */
  private static final int[] leftSoftKeyBounds = new int[] { 0, 294, 26, 320 };
  private static final int[] rightSoftKeyBounds = new int[] { 214, 294, 240, 320 };

  public MainCanvas(MIDlet midlet) {
    this.setFullScreenMode(true);
    this.midlet = midlet;
    HighScoreStore.initFlags();
    sceneManager = new MenuScreen(this);
    levelMap = GameBoard.getInstance();
    levelMap.setController(this);
    gameScreen = new GameScreen(this);
    gameScreen.enterScreen();
    sceneManager.enterMainMenu();
    this.initSounds();

    try {
      // When key -6 reports the DOWN game action, mapKeyToFlag treats -6 as the down direction.
      // If the query throws, the flag simply stays false.
      if (this.getGameAction(-6) == DOWN) {
        this.leftSoftKeyIsDown = true;
      }
    } catch (Exception e) {
      return;
    }
  }

  protected final void paint(Graphics g) {
    switch (this.currentScreen) {
      case 0:
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 1:
        if (this.background != null) {
          g.drawImage(this.background, 0, 0, 0);
        } else {
          g.setColor(119);
          g.fillRect(0, 0, 240, 320);
        }

        int[] colors = new int[]{4473958, 3355477, 2236996, 1118515, 1118515, 2236996, 3355477, 4473958};
        int[][] offsets = new int[][]{{-1, 0}, {-1, 1}, {-1, -1}, {1, 0}, {1, -1}, {1, 1}, {0, -1}, {0, 1}};
        // Cycles the outline colour on every frame, because frameCounter rises by one each tick on
        // this screen.
        g.setColor(colors[this.frameCounter % colors.length]);

        // Drawing the prompt at the eight surrounding one-pixel offsets, then once on top, gives
        // outlined text.
        for (int i = 0; i < offsets.length; ++i) {
          g.drawString("是否开启声音？", 120 + offsets[i][0], 160 + offsets[i][1], Graphics.HCENTER | Graphics.BOTTOM);
        }

        g.setColor(11184810);
        g.drawString("是否开启声音？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(11184810);
        // The labels sit in the bottom corners, over the soft keys.
        g.drawString("是", 3, 317, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("否", 237, 317, Graphics.RIGHT | Graphics.BOTTOM);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        sceneManager.paint(g);
        break;
      case 11:
        this.levelMap.paint(g);
        break;
      case 12:
        gameScreen.paint(g);
        break;
      case 19:
      case 20:
      case 21:
        sceneManager.drawLast(g);
    }

  }

  public final void run() {
    long lastFrameTime = 0L;
    long now = System.currentTimeMillis();

    while (true) {
      // Reached after changeScreen(100) clears running. The platform request is made only if the
      // menu reports done; then the MIDlet is destroyed and the thread ends.
      if (!this.running) {
        if (sceneManager.done) {
          try {
            this.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }

        this.midlet.notifyDestroyed();
        return;
      }

      // While paused there is no update, repaint or input handling; the loop only polls every 300
      // ms until resumeGame clears the flag.
      if (this.paused) {
        try {
          Thread.sleep(300L);
        } catch (InterruptedException ignored) {
          ;
        }
      } else {
        // Applies a change queued by resumeGame before this frame's update, so the new screen's
        // handler runs at once.
        if (this.screenChangePending) {
          if (this.pendingScreen != -1) {
            if (this.currentScreen != -1) {
              this.leaveScreen(this.currentScreen);
            }

            this.changeScreen(this.pendingScreen);
            this.pendingScreen = -1;
          }

          this.screenChangePending = false;
        }

        lastFrameTime = now;
        now = System.currentTimeMillis();
        // Time since the previous frame, capped at 100 ms so that a long stall does not pass a
        // huge step to gameScreen.update.
        long frameGap = now - lastFrameTime;
        if (frameGap > 100L) {
          frameGap = 100L;
        }

        switch (this.currentScreen) {
          case 0:
            // Each splash image stays for 21 frames, as the counter runs from 20 down past 0
            // before the next image loads. After the second image, the sound prompt (screen 1) is
            // requested.
            --this.frameCounter;
            if (this.frameCounter < 0) {
              ++this.splashIndex;
              if (this.splashIndex >= 2) {
                this.pendingScreen = 1;
              } else {
                this.frameCounter = 20;
                this.background = null;
                this.background = GameUtil.loadImage(Layout.splashImages[this.splashIndex]);
              }
            }
            break;
          case 1:
            ++this.frameCounter;
            // Flag 524288 comes from the left soft key codes and 1048576 from the right ones,
            // matching the labels drawn in the bottom corners.
            if (this.wasPressed(524288)) {
              SoundManager.enabled = true;
              HighScoreStore.setFlag(HighScoreStore.lastSlot, true);
              this.pendingScreen = 3;
            } else if (this.wasPressed(1048576)) {
              SoundManager.enabled = false;
              HighScoreStore.setFlag(HighScoreStore.lastSlot, false);
              this.pendingScreen = 3;
            }
            break;
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 21:
            // Each handler returns the next screen id, or -1 to stay on the current screen.
            this.pendingScreen = sceneManager.nextState();
            break;
          case 11:
            this.pendingScreen = this.levelMap.handleInput();
            break;
          case 12:
            this.pendingScreen = gameScreen.update(frameGap);
            break;
          case 13:
            this.pendingScreen = sceneManager.nextState();
            break;
          case 19:
            this.pendingScreen = sceneManager.nextState();
        }

        // leaveScreen runs while pendingScreen still holds the target, which lets leaveScreen(3)
        // decide whether to release the menu images. pendingScreen is cleared only afterwards.
        if (this.pendingScreen != -1) {
          if (this.currentScreen != -1) {
            this.leaveScreen(this.currentScreen);
          }

          this.changeScreen(this.pendingScreen);
          this.pendingScreen = -1;
        }

        // Clearing here limits a press or release to the one frame that follows it, while keysHeld
        // persists until keyReleased.
        this.keysPressed = 0L;
        this.keysReleased = 0L;
        this.repaint();
        this.serviceRepaints();
        // Aims at about 100 ms per loop: a measured gap of 40 ms sleeps 60 ms, and a gap at the
        // 100 ms cap still yields for 10 ms.
        if (frameGap < 100L) {
          try {
            Thread.sleep(100L - frameGap);
          } catch (InterruptedException ignored) {
            ;
          }
        } else {
          try {
            Thread.sleep(10L);
          } catch (InterruptedException ignored) {
            ;
          }
        }
      }
    }
  }

  public final int getCurrentScreen() {
    return this.currentScreen;
  }

  public final void start() {
    this.running = true;
    // The loop applies this on its first pass through the end-of-frame check, so
    // screenChangePending is not needed here.
    this.pendingScreen = 3;
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  public final void resumeGame() {
    this.paused = false;
    // If the game screen reports state 2 on resume, the loop goes to screen 13 instead of straight
    // back into play.
    if (this.currentScreen == 12 && gameScreen.getState() == 2) {
      this.pendingScreen = 13;
    }

    // Drops key state gathered before the pause, so no key stays stuck as held.
    this.keysHeld = this.keysPressed = this.keysReleased = 0L;
    this.screenChangePending = true;
  }

  public final void pause() {
    this.paused = true;
  }

  protected final void hideNotify() {
    this.paused = true;
  }

  protected final void showNotify() {
    this.resumeGame();
  }

  protected final void keyPressed(int keyCode) {
    int bitFlag = this.mapKeyToFlag(keyCode);
    // Keys without a mapping give 0 and change nothing.
    this.keysHeld |= bitFlag;
    this.keysPressed |= bitFlag;
  }

  protected final void keyReleased(int keyCode) {
    int bitFlag = this.mapKeyToFlag(keyCode);
    this.keysHeld &= ~bitFlag;
    this.keysReleased |= bitFlag;
  }

  private int mapKeyToFlag(int keyCode) {
    switch (keyCode) {
      // Several codes share one flag. 524288 and 1048576 are the same flags the sound prompt and
      // pointerPressed rely on.
      case -22:
      case -7:
      case 22:
        return 1048576;
      case -21:
      case 21:
        return 524288;
      case -11:
      case -8:
        return 262144;
      case -6:
        if (this.leftSoftKeyIsDown) {
          return 16384;
        }

        return 524288;
      case KEY_POUND:
        return 4096;
      case KEY_STAR:
        return 2048;
      case KEY_NUM0:
        return 2;
      case KEY_NUM1:
        return 4;
      case KEY_NUM2:
        return 8;
      case KEY_NUM3:
        return 16;
      case KEY_NUM4:
        return 32;
      case KEY_NUM5:
        return 64;
      case KEY_NUM6:
        return 128;
      case KEY_NUM7:
        return 256;
      case KEY_NUM8:
        return 512;
      case KEY_NUM9:
        return 1024;
      default:
        // Keys without a fixed code fall back to game actions.
        int gameAction = super.getGameAction(keyCode);
        switch (gameAction) {
          case UP:
            return 8192;
          case LEFT:
            return 32768;
          case RIGHT:
            return 65536;
          case DOWN:
            return 16384;
          case FIRE:
            return 131072;
          default:
            return 0;
        }
    }
  }

  public final boolean isHeld(int flag) {
    return (this.keysHeld & flag) != 0L;
  }

  public final boolean wasPressed(int flag) {
    return (this.keysPressed & flag) != 0L;
  }

  private void changeScreen(int screenId) {
    // previousScreen lets case 12 tell whether the game is being re-entered from screen 13.
    this.previousScreen = this.currentScreen;
    this.currentScreen = screenId;
    switch (screenId) {
      case 0:
        this.frameCounter = 20;
        this.splashIndex = 0;
        this.background = GameUtil.loadImage(Layout.splashImages[this.splashIndex]);
        break;
      case 1:
        this.frameCounter = 0;
        this.background = GameUtil.loadImage("sound.png");
        break;
      case 2:
        sceneManager.init();
        break;
      case 3:
        sceneManager.enterMainMenu();
        break;
      case 4:
        sceneManager.enterOptions();
        break;
      case 5:
        sceneManager.enterScoreModes();
        break;
      case 6:
        sceneManager.showScores();
        break;
      case 7:
        sceneManager.enterHelpTopics();
        break;
      case 8:
        sceneManager.showHelpTopic();
        break;
      case 9:
        sceneManager.showAbout();
        break;
      case 10:
        sceneManager.showExitConfirm();
        break;
      case 11:
        this.levelMap.load();
        break;
      case 12:
        // The argument is false only when coming back from screen 13.
        gameScreen.reset(this.previousScreen != 13);
        break;
      case 13:
        sceneManager.enterPauseMenu(gameScreen.mode == 2);
        return;
      case 14:
        sceneManager.enterOptions();
        return;
      case 15:
        sceneManager.enterHelpTopics();
        return;
      case 16:
        sceneManager.showHelpTopic();
        return;
      case 17:
        sceneManager.showQuitConfirm();
        return;
      case 18:
        sceneManager.showLocked();
        return;
      case 19:
        sceneManager.showMoreGames();
        return;
      // Only stops the loop; run() does the shutdown on its next pass.
      case 100:
        this.running = false;
    }

  }

  private void leaveScreen(int screenId) {
    switch (screenId) {
      case 0:
        this.background = null;
        break;
      case 1:
        this.background = null;
        break;
      case 2:
        break;
      case 3:
        // Menu images are kept when moving from screen 3 to any of the listed targets, and
        // released for every other target.
        if (this.pendingScreen != 4 && this.pendingScreen != 5 && this.pendingScreen != 7 && this.pendingScreen != 9 && this.pendingScreen != 19 && this.pendingScreen != 21 && this.pendingScreen != 10 && this.pendingScreen != 18) {
          MenuScreen.releaseImages();
        }
        break;
      case 11:
        this.levelMap.release();
        break;
      case 12:
        gameScreen.freeResources();
        break;
      case 13:
        MenuScreen.releaseImages();
    }

  }

  /**
   * Silent when sound was turned off at the prompt.
   */
  public final void playSound(int soundId) {
    if (SoundManager.enabled) {
      this.sounds.play(soundId, false);
    }

  }

  public final void initSounds() {
    this.sounds = new SoundManager();
  }

  public static void resetScore() {
    gameScreen.score = 0;
  }

  public static void setupEndless() {
    gameScreen.mode = 3;
    // Endless mode starts from the score stored in slot 10 rather than from zero.
    gameScreen.score = HighScoreStore.scores[10];
  }

  /**
   * The images load on the first call and are kept for later calls. A nonzero isLeft puts the key
   * at x 213 and zero puts it at x 1. keyType indexes the two images. The 27×27 clip at y 293 is
   * left set after the call, so callers must reset it.
   */
  public static void drawSoftKey(Graphics g, int isLeft, int keyType) {
    if (softKeyImages == null) {
      try {
        softKeyImages = new Image[2];

        for (int i = 0; i < softKeyImages.length; ++i) {
          softKeyImages[i] = Image.createImage("/soft" + i + ".png");
        }
      } catch (Exception ignored) {
        ;
      }
    }

    int keyX = 1;
    if (isLeft != 0) {
      keyX = 213;
    }

    g.setClip(keyX, 293, 27, 27);
    g.drawImage(softKeyImages[keyType], keyX, 293, 0);
  }

  public static GameScreen getGameScreen() {
    return gameScreen;
  }

  public static MenuScreen getSceneManager() {
    return sceneManager;
  }

  /**
   * Taps inside the corner rectangles become key codes -6 and -7, so touch goes through the same
   * mapKeyToFlag path as the physical soft keys.
   */
  public final void pointerPressed(int x, int y) {
    if (x > leftSoftKeyBounds[0] && x < leftSoftKeyBounds[2] && y > leftSoftKeyBounds[1] && y < leftSoftKeyBounds[3]) {
      this.keyPressed(-6);
    }

    if (x > rightSoftKeyBounds[0] && x < rightSoftKeyBounds[2] && y > rightSoftKeyBounds[1] && y < rightSoftKeyBounds[3]) {
      this.keyPressed(-7);
    }

  }
}
