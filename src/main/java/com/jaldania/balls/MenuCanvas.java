/*
 * Shows a title logo for two seconds, then asks whether music should play, then runs a scripted
 * logo animation before handing over to the game. A worker thread started by showNotify drives
 * everything through run, stepping through three phases set by the static flags showingTitle,
 * menuActive and animating; paint picks what to draw from the same flags. Key and pointer input
 * only matter during the question phase, where handleChoice records the answer in musicEnabled and
 * clears menuActive so run moves on. When run ends, normally or by any exception, it frees the
 * images and player, starts nextThread and calls the midlet's startGame.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuCanvas extends Canvas
  implements Runnable
{
  private int screenWidth;
  private int screenHeight;
  private boolean mirrored;
  private int starCount;
  /**
   * Set by handleChoice; read when the animation's first frame is shown to decide whether the MIDI
   * tune starts.
   */
  public static boolean musicEnabled = false;

  /**
   * These three flags are static, so their values belong to the class rather than to one canvas
   * instance.
   */
  private static boolean animating = true;

  private static boolean showingTitle = true;

  private static boolean menuActive = true;

  private Image[] logoImages;

  private Image[] buttonImages;

  private Image[] animFrames;

  /**
   * Base x of each of the three animated columns, relative to the left edge of the centred
   * backdrop frame.
   */
  private int[] xPositions = { 35, 88, 140 };

  /**
   * Added to the y baseline of 100 for most frame codes; they are vertical offsets despite the
   * name.
   */
  private int[] xOffsets = { 16, 14, 5, 1, -3, -2, 2 };

  /**
   * Besides being y offsets, these values act as markers for code 5, picking which of three images
   * is drawn.
   */
  private int[] yOffsets = { 18, 15, -2, 0 };

  /**
   * Each row is one animation step: three pairs of (image code, offset) for columns 0 to 2, then
   * the hold time in ms at index 6. Code -1 draws nothing, 3 and 4 draw at columns 0 and 2's x, 5
   * is special-cased in paint, and others draw animFrames[code + 1]. minFrameMillis is static, so
   * it already holds 40 when this instance initializer runs.
   */
  private int[][] frameTable = { { 2, this.xOffsets[6], 0, this.xOffsets[6], 1, this.xOffsets[6], 500 },
          { 2, this.xOffsets[2], 0, this.xOffsets[2], 1, this.xOffsets[2], minFrameMillis },
          { 2, this.xOffsets[1], 0, this.xOffsets[1], 1, this.xOffsets[1], minFrameMillis },
          { 2, this.xOffsets[0], 0, this.xOffsets[0], 1, this.xOffsets[0], minFrameMillis, 2 },
          { -1, this.yOffsets[0], -1, this.yOffsets[0], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[0], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[1], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[2], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[3], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[0], -1, this.yOffsets[0], minFrameMillis },
          { -1, this.yOffsets[0], 5, this.yOffsets[1], 5, this.yOffsets[0], minFrameMillis, 1 },
          { -1, this.yOffsets[0], 5, this.yOffsets[2], 5, this.yOffsets[1], minFrameMillis },
          { 5, this.yOffsets[0], 5, this.yOffsets[3], 5, this.yOffsets[2], minFrameMillis },
          { 5, this.yOffsets[1], 5, this.yOffsets[0], 5, this.yOffsets[3], minFrameMillis },
          { 5, this.yOffsets[2], 5, this.yOffsets[1], 5, this.yOffsets[0], minFrameMillis },
          { 5, this.yOffsets[3], 5, this.yOffsets[2], 5, this.yOffsets[1], minFrameMillis },
          { 5, this.yOffsets[0], 5, this.yOffsets[3], 5, this.yOffsets[2], minFrameMillis },
          { 5, this.yOffsets[1], 5, this.yOffsets[0], 5, this.yOffsets[3], minFrameMillis },
          { 5, this.yOffsets[2], 2, this.xOffsets[0], 5, this.yOffsets[0], minFrameMillis },
          { 5, this.yOffsets[3], 2, this.xOffsets[1], 5, this.yOffsets[1], minFrameMillis },
          { 5, this.yOffsets[0], 2, this.xOffsets[2], 5, this.yOffsets[2], minFrameMillis },
          { 5, this.yOffsets[1], 2, this.xOffsets[3], 5, this.yOffsets[3], minFrameMillis },
          { 5, this.yOffsets[2], 2, this.xOffsets[4], 5, this.yOffsets[0], minFrameMillis },
          { 5, this.yOffsets[3], 2, this.xOffsets[5], 5, this.yOffsets[1], minFrameMillis },
          { 3, this.xOffsets[0], 2, this.xOffsets[6], 5, this.yOffsets[2], minFrameMillis },
          { 3, this.xOffsets[1], 2, this.xOffsets[6], 5, this.yOffsets[3], minFrameMillis },
          { 3, this.xOffsets[2], 2, this.xOffsets[6], 5, this.yOffsets[0], minFrameMillis },
          { 3, this.xOffsets[3], 2, this.xOffsets[6], 5, this.yOffsets[1], minFrameMillis },
          { 3, this.xOffsets[4], 2, this.xOffsets[6], 5, this.yOffsets[2], minFrameMillis },
          { 3, this.xOffsets[5], 2, this.xOffsets[6], 5, this.yOffsets[3], minFrameMillis },
          { 4, this.xOffsets[0], 2, this.xOffsets[6], 3, this.xOffsets[6], minFrameMillis },
          { 4, this.xOffsets[1], 2, this.xOffsets[6], 3, this.xOffsets[6], minFrameMillis },
          { 4, this.xOffsets[2], 2, this.xOffsets[6], 3, this.xOffsets[6], minFrameMillis },
          { 4, this.xOffsets[6], 2, this.xOffsets[6], 3, this.xOffsets[6], 500 } };

  private static int minFrameMillis = 40;

  private static int animIndex = 0;
  /**
   * Stays 0 until the first animation frame finishes, so that frame skips the minimum-gap wait.
   */
  private long lastFrameTime;
  private MainMIDlet midlet;
  private Player midiPlayer;
  private Thread nextThread;
  private String imagePath;
  private volatile Thread worker;
  private boolean leftSoftKeyIsDown;

  /**
   * Layout is fixed at 240 x 320 whatever the real canvas size. Images and the music player are
   * prepared here so the worker thread only draws. width, height, mirrored and stars are not
   * read.
   */
  public MenuCanvas(MainMIDlet midlet, Thread nextThread, int width, int height,
          boolean mirrored, String imagePath, int stars)
  {
    this.lastFrameTime = 0L;

    setFullScreenMode(true);
    this.midlet = midlet;
    this.nextThread = nextThread;
    this.mirrored = false;
    this.screenWidth = 240;
    this.screenHeight = 320;
    this.imagePath = imagePath;
    this.starCount = 0;
    try
    {
      // When the left soft key code reports as the DOWN game action, keyPressed passes -6 through
      // unchanged, and handleChoice ignores it.
      if (getGameAction(-6) == DOWN)
        this.leftSoftKeyIsDown = true;
    }
    catch (Exception ignored)
    {
    }
    loadImages();
    try
    {
      // Created and realized up front so starting it on the first animation frame needs no further
      // loading; any failure leaves midiPlayer null and the tune is skipped.
      this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
      this.midiPlayer.realize();
      VolumeControl volumeControl = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
      if (volumeControl != null)
        volumeControl.setLevel(60);
    }
    catch (Exception ignored)
    {
    }
  }

  // Soft keys are mapped to 1024 (left) and 1025 (right)
  public final void keyPressed(int keyCode)
  {
    int normalizedCode;
    // Folds the platform's soft-key codes into 1024 for left and 1025 for right; anything else
    // passes through and handleChoice ignores it.
    if (keyCode == -6)
      normalizedCode = leftSoftKeyIsDown ? -6 : 1024;
    else if ((keyCode == -21) || (keyCode == 21))
      normalizedCode = 1024;
    else if ((keyCode == 22) || (keyCode == -22) || (keyCode == -7))
      normalizedCode = 1025;
    else normalizedCode = keyCode;
    handleChoice(normalizedCode);
  }

  private void handleChoice(int key)
  {
    // Input before the title ends is still read, since menuActive starts true; once a choice is
    // made every key is ignored.
    if (!menuActive)
    {
      return;
    }

    boolean justChose = false;

    // Left means music on and right means music off, swapped when mirrored is true.
    if ((mirrored && key == 1025) || (!mirrored && key == 1024))
    {
      musicEnabled = true;
      justChose = true;
    }
    else
    {
      if ((!mirrored && key == 1025) || (mirrored && key == 1024))
      {
        musicEnabled = false;
        justChose = true;
      }
    }

    if (justChose)
    {
      // Clearing menuActive ends run's 200 ms polling loop, and animating being true starts the
      // animation loop.
      animating = true;
      menuActive = false;
    }
  }

  public final void paint(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    if (showingTitle)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      drawMenu(graphics);
      return;
    }
    if (menuActive)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      drawMenu(graphics);
      if (this.mirrored)
      {
        // Soft-key labels sit in the bottom corners, on the same side as the key that selects
        // them.
        graphics.drawImage(this.buttonImages[3], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.buttonImages[2], this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
      else
      {
        graphics.drawImage(this.buttonImages[2], 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(this.buttonImages[3], this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
      // Tiles one strip image every 4 px across the full width, 33 px above the bottom.
      for (int dx = 0; dx < this.screenWidth; )
      {
        graphics.drawImage(this.buttonImages[1], dx, this.screenHeight - 33, 0);
        dx += 4;
      }
      graphics.drawImage(this.buttonImages[0], this.screenWidth >> 1, this.screenHeight - 46, Graphics.HCENTER | Graphics.BOTTOM);
      return;
    }
    if (animating)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      graphics.setColor(0);
      graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      // Subtraction binds before the shift, so a 200 px wide frame gives (240 - 200) >> 1 = 20.
      int left = this.screenWidth - this.animFrames[0].getWidth() >> 1;
      int top = this.screenHeight - this.animFrames[0].getHeight() >> 1;
      graphics.drawImage(this.animFrames[0], left, top, 0);
      for (int column = 0; column < 3; )
      {
        // Column c reads its code at index 2c and its offset at 2c + 1. For row 0, column 0 has
        // code 2, so animFrames[3] is drawn at x = left + 35 and y = top + 2 + 100.
        if (this.frameTable[animIndex][(column << 1)] != -1)
        {
          int xPos = this.xPositions[column];
          if (this.frameTable[animIndex][(column << 1)] == 3)
            xPos = this.xPositions[0];
          else if (this.frameTable[animIndex][(column << 1)] == 4)
            xPos = this.xPositions[2];
          // Code 5 uses the offset only to choose an image: yOffsets[0] draws animFrames[7] near
          // top + 73, yOffsets[1] draws animFrames[6] centred at top + 100, yOffsets[2] draws
          // animFrames[8] near top + 72, and yOffsets[3] draws nothing.
          if (this.frameTable[animIndex][(column << 1)] == 5)
          {
            int[] xPosList = new int[3];
            xPosList[0] = 0;
            xPosList[1] = -1;
            xPosList[2] = -1;
            if (this.frameTable[animIndex][(column << 1) + 1] == this.yOffsets[0])
              graphics.drawImage(this.animFrames[7], xPos + xPosList[column] + left, top + 73, Graphics.TOP | Graphics.HCENTER);
            else if (this.frameTable[animIndex][(column << 1) + 1] == this.yOffsets[1])
              graphics.drawImage(this.animFrames[(this.frameTable[animIndex][(column << 1)] + 1)], xPos + left, top + 100, Graphics.VCENTER | Graphics.HCENTER);
            else if (this.frameTable[animIndex][(column << 1) + 1] == this.yOffsets[2])
              graphics.drawImage(this.animFrames[8], xPos + xPosList[column] + left, top + 72, Graphics.TOP | Graphics.HCENTER);
          }
          else {
            graphics.drawImage(this.animFrames[(this.frameTable[animIndex][(column << 1)] + 1)], xPos + left, this.frameTable[animIndex][(column << 1) + 1] + 100 + top, Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        column++;
      }
      return;
    }
    // After the animation ends, any repaint shows a blank white screen.
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
  }

  private void drawMenu(Graphics graphics)
  {
    graphics.drawImage(this.logoImages[0], this.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
    // starCount is set to 0 in the constructor, so only the centred logo branch runs here.
    if (this.starCount == 0)
    {
      graphics.drawImage(this.logoImages[1], this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    else
    {
      graphics.drawImage(this.logoImages[1], (this.screenWidth >> 1) - 75, this.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
      Image starIcon = null;
      for (int i = 0; i < 5; )
      {
        if (i < this.starCount)
          starIcon = this.logoImages[2];
        else starIcon = this.logoImages[3];
        graphics.drawImage(starIcon, (this.screenWidth >> 1) - 30 + i * 20, this.screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
        i++;
      }
    }
  }

  public final void run()
  {
    try
    {
      if (showingTitle)
      {
        repaint();
        serviceRepaints();
        // The title phase paints once and holds for 2 s, with no input handling of its own.
        Thread.sleep(2000L);
        showingTitle = false;
      }
      while (menuActive)
      {
        repaint();
        serviceRepaints();
        Thread.sleep(200L);
      }
      while (animating)
      {
        // The tune starts on the first frame only, when musicEnabled is true and the player was
        // created.
        if (animIndex == 0)
        {
          try
          {
            if ((musicEnabled) && (this.midiPlayer != null))
              this.midiPlayer.start();
          }
          catch (Exception ignored) {
          }
        }
        repaint();
        serviceRepaints();
        // Each row's own hold time comes first; the check below then keeps at least minFrameMillis
        // between the ends of two frames. For example, if 30 ms passed since the last frame, it
        // sleeps another 10 ms.
        Thread.sleep(this.frameTable[animIndex][6]);
        animIndex += 1;
        if (this.lastFrameTime != 0L)
        {
          long elapsedTime = System.currentTimeMillis() - this.lastFrameTime;
          if (elapsedTime < minFrameMillis)
            Thread.sleep(minFrameMillis - elapsedTime);
        }
        this.lastFrameTime = System.currentTimeMillis();
        // Ending at the table's length keeps animIndex from reading past the last row.
        if (animIndex >= this.frameTable.length) {
          animating = false;
        }
      }
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      // Runs even after an exception, so the hand-over to nextThread and startGame happens however
      // the phases end.
      stopWorker();
      // Release must come after the loops, since paint reads every array it clears.
      release();
      this.nextThread.start();
      this.midlet.startGame();
    }
  }

  private void loadImages()
  {
    try
    {
      // Slot 0 is the logo from imagePath; slots 1 to 3 hold star0 to star2. A failed load stops
      // filling at that image and leaves the remaining slots unset.
      this.logoImages = new Image[4];
      this.logoImages[0] = Image.createImage(this.imagePath);
      for (int i = 0; i < 3; )
      {
        this.logoImages[(i + 1)] = Image.createImage("/logo/star" + i + ".png");
        i++;
      }
      this.buttonImages = new Image[4];
      for (int i = 0; i < 4; )
      {
        this.buttonImages[i] = Image.createImage("/logo/ask" + i + ".png");
        i++;
      }
      this.animFrames = new Image[9];
      for (int i = 0; i < 9; )
      {
        this.animFrames[i] = Image.createImage("/logo/ani" + i + ".png");
        i++;
      }
    }
    catch (Exception e)
    {
      System.out.println("there is a error when init");
    }
  }

  private synchronized void stopWorker()
  {
    // Clearing the reference lets showNotify start a fresh thread if it is called again.
    if (this.worker != null)
      this.worker = null;
  }

  private void release()
  {
    this.logoImages = null;
    this.buttonImages = null;
    this.animFrames = null;
    this.xPositions = null;
    this.xOffsets = null;
    this.yOffsets = null;
    this.frameTable = null;
    // Closing the player stops any tune still playing before the game starts.
    if (this.midiPlayer != null)
      this.midiPlayer.close();
    this.midiPlayer = null;

    System.out.println(" play.deallocate();");
    try
    {
      // The short sleep after gc gives the collector time before the game loads its own resources.
      System.gc();
      Thread.sleep(40L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  public final void showNotify()
  {
    // Starts the worker only once; a repeat showNotify while it runs does nothing.
    if (this.worker == null)
    {
      this.worker = new Thread(this);
      this.worker.start();
    }
  }

  public final void pointerPressed(int x, int y)
  {
    // Only taps in the bottom 30 px strip count: under x = 70 acts as the left key, over x = 170
    // as the right, and the middle is ignored.
    if (y > 290)
    {
      if (x < 70)
        handleChoice(1024);
      else if (x > 170)
        handleChoice(1025);
    }
  }
}
