/*
 * Draws the menus and turns key input into screen changes for MainCanvas: an enter or show method
 * sets the state and builds the title, body or item ScrollableTexts, paint draws that state, and
 * nextState returns the next screen number or -1 to stay. The main menu is a carousel of three
 * boxed items around selectedIndex; a held key starts a slide over bounceTable frames, and the
 * index changes only when the slide ends. The selection index, animation fields and carousel
 * images are static, so every instance shares them. Option and mode lists draw checkImage or
 * bulletImage, which loadImages fills.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*****************************************************************
 * MenuScreen class.
 *
 *****************************************************************/
public final class MenuScreen 
           implements Layout {

  //menu states
  private static final int STATE_MAIN = 1;
  private static final int STATE_TEXT = 2;
  private static final int STATE_MODE = 3;
  private static final int STATE_OPTIONS = 4;

  //menu state
  private int state;

  //has retry
  private boolean hasRetry;
  
  //is done
  public boolean done = false;
  
  //parent canvas reference
  private MainCanvas canvas;

  //main background
  private static Image mainBackground;

  //panel contents
  private Image bulletImage, checkImage;
  /**
   * Loaded on first use by drawLast.
   */
  private Image lastImage;
  /**
   * selectedFlags and checkedFlags run parallel to items; checkedFlags is set only for the options
   * list.
   */
  private ScrollableText titleItem, bodyItem;
  private ScrollableText[] items;
  private boolean[] selectedFlags, checkedFlags;


  //constructor
  public MenuScreen(MainCanvas canvas) {
    this.canvas = canvas;
  }

  //render menu screen
  public final void paint(Graphics g)
  {
    switch (state)
    {
      case STATE_MAIN:
        //draw main menu
    	drawBackdrop(g);
    	g.setClip(0, 0, 240, 320);
    	// Limits drawing to the band y 126..253, so the extra boxes drawn at 81 and 261 during a
    	// slide show only where they overlap it.
    	g.setClip(0, 126, 240, 128);
		int offset = 0;
		int shan = 0;
		// The column moves by up to 45 pixels, down for direction 0 and up for direction 1; e.g.
		// animFrame 3 gives 3*45/7 = 19.
		if(animating){
			if(animDirection==0)
				offset =(animFrame*45/(bounceTable.length));
			else
				offset =-(animFrame*45/(bounceTable.length));
		}
		if(animating){
			// Frames 0..6 give a spread of 5, 10, 15, 20, 15, 10, 5 pixels, pushing the left image
			// and its mirrored copy apart and back.
			shan = 5*bounceTable[animFrame];
		}
		// frameCounter advances once per paint, so the four images cycle one per frame.
		g.drawImage(shanImages[frameCounter%4],  48 - shan,174, Graphics.LEFT|Graphics.TOP);
		g.drawRegion(shanImages[frameCounter%4], 
				0,0,shanImages[frameCounter%4].getWidth(),shanImages[frameCounter%4].getHeight(),
				Sprite.TRANS_MIRROR, 176 + shan,174,
				 Graphics.LEFT|Graphics.TOP);
        // Neighbours wrap around: at index 0 the item above is the last one, 9.
        int prev = (selectedIndex <= 0)
                 ? (menuKeys.length - 1) : selectedIndex - 1;

        g.drawImage(boxImages[0], 64, 126+offset, Graphics.LEFT | Graphics.TOP);
        g.drawImage(selectedItemImages[prev], 88, 133+offset, Graphics.LEFT | Graphics.TOP);
        int curr = selectedIndex;
        // At rest the centre item uses itemImages on box 1; while sliding it switches to
        // selectedItemImages on box 0, like its neighbours, and shifts one pixel to line up with
        // them.
        g.drawImage(boxImages[animating?0:1], 64, 171+offset, Graphics.LEFT | Graphics.TOP);
        g.drawImage(animating?selectedItemImages[curr]:itemImages[curr], 87+(animating?1:0), 178+offset, Graphics.LEFT | Graphics.TOP);
        

        int next = (selectedIndex >= menuKeys.length - 1)
                 ? 0 : selectedIndex + 1;

        g.drawImage(boxImages[0], 64, 216+offset, Graphics.LEFT | Graphics.TOP);
        g.drawImage(selectedItemImages[next], 88, 223+offset, Graphics.LEFT | Graphics.TOP);
        if(animating){
        	g.drawImage(boxImages[0], 64, 81+offset, Graphics.LEFT | Graphics.TOP);
        	 g.drawImage(boxImages[0], 64, 216+45+offset, Graphics.LEFT | Graphics.TOP);
        }
        if(animating){
        	// The slide ends after seven paints, and only then does the index step; e.g. direction
        	// 0 at index 0 wraps to 9.
        	if(++animFrame >= bounceTable.length){
        		animating=false;
        		if(animDirection==0){
        			if(--selectedIndex<0)
        				selectedIndex = menuKeys.length -1;
        		}
        		else if(++selectedIndex > menuKeys.length-1)
        		    selectedIndex = 0;
        	}
        }
        	
          MainCanvas.drawSoftKey(g, 0, 0);
        frameCounter++;
        break;

      case STATE_OPTIONS:
      case STATE_MODE:
      case STATE_TEXT:
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        drawBook(g);
        titleItem.draw(g);
        switch (state)
        {
          case STATE_TEXT:
            bodyItem.draw(g);
            break;

          case STATE_MODE:
          case STATE_OPTIONS:
            if (items != null)
            {
              for (int i = 0; i < items.length; ++i)
              {
                items[i].draw(g);
                if (selectedFlags != null)
                {
                	if(state == STATE_OPTIONS){
                		// checkImage holds two halves side by side; the clip shows a half-width
                		// window left of cxx. With the right anchor at cxx the right half shows
                		// (checked); at cxx + cww the left half shows (unchecked).
                		int cxx = items[i].x - 2, cyy;
                		int cww = checkImage.getWidth()>>1, chh = checkImage.getHeight();
                		// Centres the mark in the row; e.g. row height 16 and image height 10 give
                		// y + 3.
                		cyy = items[i].y + ((items[i].height -checkImage.getHeight())>>1);
                		g.setClip(cxx -cww, cyy, cww, chh);
                		g.drawImage(checkImage, cxx + (checkedFlags[i]?0:cww), cyy,
                		                 Graphics.RIGHT|Graphics.TOP);
                		// The full-screen clip comes back so later items and soft keys are not
                		// cut.
                		g.setClip(0, 0, 240, 320);
                	}else{
	                  int cxx = items[i].x - 2, cyy;
	                  cyy = items[i].y + ((items[i].height -bulletImage.getHeight())>>1);
	                  g.drawImage(bulletImage, cxx, cyy,
	                               Graphics.RIGHT|Graphics.TOP);
                	}
                }
              }
            }
            break;
        }
        // Which soft keys appear depends on the canvas's current screen number; numbers not listed
        // draw none.
        switch (canvas.getCurrentScreen()) {
		case 4:
		case 5:
		case 7:
		case 10:
		case 14:
		case 15:
		case 17:
			MainCanvas.drawSoftKey(g, 0, 0);
			MainCanvas.drawSoftKey(g, 1, 1);
			break;
		case 6:
		case 8:
		case 9:
		case 16:
		case 18:
			MainCanvas.drawSoftKey(g, 1, 1);
			break;
		case 13:
			MainCanvas.drawSoftKey(g, 0, 0);
			break;
		case 19:
			MainCanvas.drawSoftKey(g, 0, 0);
			MainCanvas.drawSoftKey(g, 1, 1);
			break;
		default:
			break;
		}
        break;

      default:break;
    }
  }
  
  static void drawBackdrop(Graphics g)   {
	    // Black first, so any area the background image leaves uncovered stays black.
	    g.setColor(0);
	    g.fillRect(0, 0, 240, 320);
	    g.drawImage(mainBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
  	  }

  //update menu, determine next menu state
  //return: the next screen, or -1 to stay on the current one
  public final int nextState()
  {
    switch (state)
    {
      case STATE_OPTIONS:
      case STATE_MODE:
      case STATE_TEXT:
        switch (state)
        {
          case STATE_TEXT:
            // The scroll offset stays within 0..lineCount-linesPerPage; e.g. 12 lines with 8 per
            // page allow offsets 0..4, and a step past the end is undone.
            if (canvas.isHeld(8200))
            {
              bodyItem.scrollOffset--;
              if (bodyItem.scrollOffset < 0)
                bodyItem.scrollOffset = 0;
            }
            else if (canvas.isHeld(16896))
            {
              bodyItem.scrollOffset++;
              if (bodyItem.scrollOffset + bodyItem.linesPerPage > 
                  bodyItem.lineCount)
                bodyItem.scrollOffset--;
            }
            else if (canvas.wasPressed(655424))
            {
              // Only screens 10, 17, 19 and 21 react to this key; others fall through to -1.
              // Setting done with 100 marks the menu as finished.
              if (canvas.getCurrentScreen() == 10) {
            	return 21;
              }else if (canvas.getCurrentScreen() == 17) {
            	int mode = MainCanvas.getGameScreen().mode;
            	// Mode 2 never submits a score; otherwise the mode doubles as the score table
            	// index.
            	if(mode != 2){
            		int score = MainCanvas.getGameScreen().score;
            		HighScoreStore.submitScore(score, mode);
            	}
            	return 3;
              }else if (canvas.getCurrentScreen() == 19 ||
            		  	canvas.getCurrentScreen() == 21) {
            	done = true;
            	return 100;
              }
            }
            else if (canvas.wasPressed(1048576))
            {
              // Maps each text screen to the screen before it, e.g. 8 to 7 and 17 to 13; unlisted
              // screens return -1.
              if (canvas.getCurrentScreen() == 8) {
            	return 7;
              }else if (canvas.getCurrentScreen() == 9) {
            	return 3;
              }else if (canvas.getCurrentScreen() == 19) {
            	return 3;
              }else if (canvas.getCurrentScreen() == 21) {
            	return 100;
              }else if (canvas.getCurrentScreen() == 18) {
            	return 3;
              }else if (canvas.getCurrentScreen() == 6) {
            	return 5;
              }else if (canvas.getCurrentScreen() == 10) {
            	return 3;
              }else if (canvas.getCurrentScreen() == 17) {
            	return 13;
              }else if (canvas.getCurrentScreen() == 16) {
            	return 15;
              }
            }
            break;

          case STATE_MODE:
          case STATE_OPTIONS:
            // Without items, selectedIndex would point into empty arrays, so list input is
            // ignored.
            if (items == null || items.length <= 0)
              break;

            if (canvas.wasPressed(655424))
            {
              switch (state)
              {
                case STATE_OPTIONS:
                  // The check toggles on any screen but is persisted only on screens 4 and 14.
                  // Item 0 is sound: the assignment inside the if sets SoundManager.enabled, and
                  // sound 519 plays only when sound turns on.
                  checkedFlags[selectedIndex] = !checkedFlags[selectedIndex];
                  if(canvas.getCurrentScreen()!=4 && canvas.getCurrentScreen()!=14)
                    return -1;
                  if (selectedIndex == 0){
                    if (SoundManager.enabled = checkedFlags[selectedIndex])
                      canvas.playSound(519);
                    // The sound choice is stored in the score store's last slot, and the store is
                    // saved after any persisted toggle.
                    HighScoreStore.setFlag(HighScoreStore.lastSlot, SoundManager.enabled);
                  }
                  HighScoreStore.saveQuietly();
                  return -1;

                case STATE_MODE:
                  // Each list screen leads to a fixed detail screen; screen 13 instead branches on
                  // the chosen row, and rows past 4 fall through to -1.
                  switch (canvas.getCurrentScreen()) {
  				case 7:
  					return 8;
  				case 5:
  					return 6;
  				case 15:
  					return 16;
  				case 19:
  					return 20;
  				case 13:
  					switch (selectedIndex){
  					case 0:
  						return 12;
  					case 1:
  						return 14;
  					case 2:
  						return 15;
  					case 3:
  						// With retry, this item restarts the board instead of going to 17.
  						if(this.hasRetry){
  							// Restarting here resets the board before play resumes on screen 12.
  							MainCanvas.getGameScreen().board.restartLevel();
  							return 12;
  						}
  						return 17;
  					case 4:
  						return 17;
  					}
  					break;
  				}
                  return -1;
                default:
                  return -1;
              }
            }
            else if (canvas.wasPressed(1048576))
            {
              if (canvas.getCurrentScreen() == 7)
            	return 3;
              if (canvas.getCurrentScreen() == 4)
            	return 3;
              if (canvas.getCurrentScreen() == 14)
            	return 13;
              if (canvas.getCurrentScreen() == 5)
            	return 3;
              if (canvas.getCurrentScreen() == 19)
            	return 3;
              if (canvas.getCurrentScreen() == 4)
            	return 13;
              if (canvas.getCurrentScreen() == 15)
            	return 13;
            }
            else if (canvas.wasPressed(41000))
            {
              // selectItem wraps both ways, so moving up from row 0 reaches the last row.
              selectItem(selectedIndex-1 );
            }
            else if (canvas.wasPressed(82560))
            {
              selectItem(selectedIndex + 1);
            }
            break;
        }
        
        break;

      default:
    	  // Input is ignored mid-slide, so each slide moves the selection exactly one step.
    	  if (animating)
    		  return -1;
        if (canvas.wasPressed(655424))
        {
          canvas.playSound(518);
          // The index follows menuKeys order: rows 0..2 are game modes, the rest open fixed
          // screens.
          switch (selectedIndex)
          {
            case 0:
            case 1:
            case 2:
            	// The mode goes to both the board and the game screen, and the score is reset
            	// before screen 11.
            	switch (selectedIndex) {
					case 0:
						GameBoard.getInstance().setCurrentMode(0);
						MainCanvas.getGameScreen().mode = 0;
						break;
					case 1:
						GameBoard.getInstance().setCurrentMode(1);
						MainCanvas.getGameScreen().mode = 1;
						break;
					case 2:
						GameBoard.getInstance().setCurrentMode(2);
						MainCanvas.getGameScreen().mode = 2;
						break;
				}
            	MainCanvas.resetScore();
				return 11;
            case 3:
            	// Endless play stays on screen 18 until maxLevels[0] reaches 12; after that,
            	// setupEndless runs and play starts on screen 12.
            	if(GameBoard.getInstance().maxLevels[0] < 12)
            		return 18;
            	else
            		MainCanvas.setupEndless();
            	return 12;
            case 4://options
              return 4;
            case 5://records
            	return 5;
            case 6://help
            	return 7;
            case 7://about
            	return 9;
            case 8://exit
 	           return 10;
            case 9://more games
            	return 19;
          }
        }
        else if(canvas.isHeld(8200)){
        	// isHeld is checked rather than wasPressed, so a key kept down starts a new slide as
        	// soon as the previous one ends.
        	canvas.playSound(518);
        	animating = true;
        	animFrame = 0;
        	animDirection = 0;
        }
        else if(canvas.isHeld(16896)){
        	canvas.playSound(518);
        	animating = true;
        	animFrame = 0;
        	animDirection = 1;
        }
        break;
    }
    return -1;
  }

  //release images
  public static void releaseImages()   {
	// Only the carousel arrays are dropped; enterMainMenu reloads them because it checks for null,
	// while mainBackground stays loaded.
	boxImages = null;
	shanImages  = null;
	selectedItemImages = null;
	itemImages = null;
    System.gc();
  }

  //initialize menu screen
  public final void init()
  {
    // State 0 matches no paint case, so nothing is drawn until an enter method runs, but
    // nextState's default branch still reads main-menu input.
    state = 0;
    frameCounter = 0;
    try
    {
      //load main background image
      if (mainBackground == null)
    	  mainBackground = GameUtil.loadImage("main.png");

     
    }
    catch (Exception ex)
    {
    }
  }
  private static int frameCounter;

  //enter main menu
  public final void enterMainMenu()
  {
    // Entering the main menu always restarts at row 0 and the first animation frame.
    state = STATE_MAIN;
    
    //initialize menu parameters
    selectedIndex = 0;
    frameCounter = 0;
    

    try{
      //load main background image
      if (mainBackground == null)
    	  mainBackground = GameUtil.loadImage("main.png");

      //load menu item images
      if (selectedItemImages == null)
      {
    	  // Both arrays are indexed like menuKeys: entry i loads "<key>B.png" and "<key>.png".
    	  // Because loadImage returns null on IOException, a missing file leaves a null entry.
    	  selectedItemImages = new Image[menuKeys.length];
    	  itemImages = new Image[menuKeys.length];
        for (int i = 0; i < menuKeys.length; ++i)
        {
          selectedItemImages[i] = GameUtil.loadImage(menuKeys[i] + "B.png");
          itemImages[i] = GameUtil.loadImage(menuKeys[i] + ".png");
        }
      }
      
      if (boxImages == null){
    	  boxImages = new Image[2];
      for (int i = 0; i < boxImages.length; ++i)
        {
    	  // Loads box00.png and box01.png, the resting and highlighted box.
    	  boxImages[i] = GameUtil.loadImage("box" + "0" +i + ".png");
        }
      }
      
      if (shanImages  == null){
    	  shanImages   = new Image[4];
      for (int i = 0; i < shanImages .length; ++i)
        {
    	  // Loads shan1.png to shan4.png, the four frames cycled by paint.
    	  shanImages[i] = GameUtil.loadImage("shan" + (i+1) + ".png");
        }
      }
    }
    catch(Exception ex){
    }
    
  }
  
  
  //enter options menu
  public final void enterOptions()
  {
    state = STATE_OPTIONS;
    loadImages();
    setTitle(Texts.options);
    // setItems reads flags[i] for every item in the options state, so getFlags must return at
    // least as many flags as there are sound items.
    setItems(Texts.soundMenuItems,
             HighScoreStore.getFlags());
  }
  
  //enter mode list
  public final void enterScoreModes(){
	  state = STATE_MODE;
	  loadImages();
	  setTitle(Texts.highScores);
	  // No flags are passed, so these rows draw bullets, not checks.
	  setItems(Texts.modeNames, null);
  }
  
  public final void showScores(){
	  state = STATE_TEXT;
	  setTitle(Texts.modeNames[selectedIndex]);
	  // Uses the row picked in the mode list: rows 0 and 1 read tables 0 and 1, and any other row
	  // reads table 3; e.g. row 2 shows table 3.
	  setBody(HighScoreStore.formatScores(selectedIndex<2?selectedIndex:3));
  }

  //enter help topic list
  public final void enterHelpTopics(){
	  state = STATE_MODE;
	  loadImages();
	  setTitle(Texts.help);
	  setItems(Texts.helpTopics, null);
  }

  public final void showHelpTopic()
  {
    state = STATE_TEXT;
    // helpTexts runs parallel to helpTopics, indexed by the row just chosen.
    setTitle(Texts.helpTopics[selectedIndex]);
    setBody(Texts.helpTexts[selectedIndex]);
  }

  public final void showAbout()
  {
    state = STATE_TEXT;
    loadImages();
    setTitle(Texts.about);
    setBody("游戏名称：\n魔法球-生死对决2012\n发行商：\n示例游戏公司\n客服电话：\n4000000000\n客服邮箱:\nservice@publisher.example");
  }
  
  public final void showExitConfirm()
  {
    state = STATE_TEXT;
    loadImages();
    setTitle(Texts.exit);
    setBody("你确定退出游戏吗?");
  }

  public final void showQuitConfirm(){
	    state = STATE_TEXT;
	    loadImages();
	    setTitle(Texts.exit);
	    setBody(Texts.exitConfirm);
  }

  
  public final void showMoreGames(){
    state = STATE_TEXT;
    loadImages();
    setTitle(Texts.moreGames);
    setBody(Texts.moreGamesText);
  }

  public final void enterPauseMenu(boolean hasRetry)
  {
	// Kept for nextState, where row 3 of the pause list restarts the level when this is true.
	this.hasRetry = hasRetry;
    state = STATE_MODE;
    loadImages();
    setTitle(Texts.paused);
    if (hasRetry) {
        setItems(Texts.retryMenuItems, null);
	}else{
	    setItems(Texts.menuItems, null);
	}
  }
  
  public final void showLocked(){
	    state = STATE_TEXT;
	    loadImages();
	    setTitle("无尽模式");
	    setBody("未解锁！\n完成时间模式以解锁。");
  }

  private void loadImages()
  {
	if (mainBackground == null)
	    	  mainBackground = GameUtil.loadImage("main.png");
    if (bulletImage == null)
      bulletImage = GameUtil.loadImage("bullet.png");

    if (checkImage == null)
      checkImage = GameUtil.loadImage("check.png");
    
    if (bookImage == null)
    	bookImage = GameUtil.loadImage("book.png");
    

  }

  private void setTitle(String title)
  {
    // Centres the title over the panel: e.g. panel x 20, width 200 and title width 60 give 20 +
    // 100 - 30 = 90. cy places it one bold line plus 2 pixels above the panel.
    int cx = (Layout.panelRect[0] + (Layout.panelRect[2] >> 1) -
              ((title == null) ? 0 : (boldFont.stringWidth(title) >> 1))),
        cy = Layout.panelRect[1] - boldFont.getHeight() - 2;
    titleItem = new ScrollableText(Layout.boldFont,
                                   (title != null) ? (title.toUpperCase()) : null,
                                   false,
                                   cx, cy, 240 - cx , boldFont.getHeight()); 
  }

  private void setBody(String text)
  {
    bodyItem = new ScrollableText(Layout.defaultFont, text,
                                  true, Layout.panelRect[0], Layout.panelRect[1],
                                  Layout.panelRect[2], Layout.panelRect[3]);
  }

  private void setItems(String[] items,
                        boolean[] flags)
  {
	int h, buffer;
    
    if (items == null || items.length == 0)
    {
      this.selectedFlags = null;
      this.checkedFlags = null;
      this.items = null;
    }
    else
    {
      boolean checkable = (state == STATE_OPTIONS);
 
      this.selectedFlags = new boolean[items.length];
      this.checkedFlags = new boolean[items.length];
      this.items = new ScrollableText[items.length];
      h = defaultFont.getHeight();
      
      // Rows are at least 12 pixels apart, and dy centres the text within each row; e.g. font
      // height 10 gives pitch 12 and dy 1, while height 16 gives pitch 16 and dy 0.
      buffer = Math.max(12, h);
      int dy =((buffer - h))>>1;
      for (int i = 0; i < items.length; ++i)
      {
        if (checkable && flags[i])
          this.checkedFlags[i] = true;
        // Text starts 13 pixels into the panel, leaving room for the bullet or check drawn
        // right-anchored at x - 2.
        this.items[i] = new ScrollableText(defaultFont, items[i], false,
                                           Layout.panelRect[0] + 12 + 1,
                                           Layout.panelRect[1] + buffer * i + dy,
                                           Layout.panelRect[2] - 12 - 1,
                                           h);
      }
      //by default, the selected flag of the first item is true, and the
      //rest is false
      selectedFlags[0] = true;
      // The first row starts highlighted, and the shared selectedIndex is reset to match it.
      this.items[0].highlighted = true;
      selectedIndex = 0;
    }
  }
  
  private static Image[] boxImages;
  private static Image[] shanImages;
  private static Image[] selectedItemImages;
  private static Image[] itemImages;
  
  /**
   * Its length, 7, sets the number of frames in a slide; its values scale the spread of the side
   * images.
   */
  private static final int[] bounceTable = {1,2,3,4,3,2,1};
  /**
   * Shared by the carousel and the lists, so each enter method resets it before use.
   */
  private static  int selectedIndex;
  private static  boolean animating;
  private static  int animFrame;
  private static  int animDirection;
  
  /**
   * This order gives selectedIndex its meaning in nextState and names the image files.
   */
  private static String[] menuKeys = {"timemode", "classicmode",
										"puzzmode", "endlessmode",
										"options", "highsocre",
										"help", "about", "exit",
										"moregame"};
  private Image bookImage;
  
  public final void drawBook(Graphics g){
	  drawBackdrop(g);
	  if (bookImage == null)
	    	  bookImage = GameUtil.loadImage("book.png");
	  // Anchored at its bottom left at y 320, so the book sits on the bottom edge of the screen
	  // whatever its height.
	  g.drawImage(bookImage, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
  }
  
  public final void drawLast(Graphics g){
	  g.setClip(0, 0, 240, 320);
	    // The fill uses whatever colour the Graphics currently holds.
	    g.fillRect(0, 0, 240, 320);
	  if (lastImage == null)
	    lastImage = GameUtil.loadImage("last.png");
	  g.drawImage(lastImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	  MainCanvas.drawSoftKey(g, 0, 0);
	  MainCanvas.drawSoftKey(g, 1, 1);
  }
  
  //select the specified item
  private void selectItem(int index)
  {
    // Wraps both ways: -1 becomes the last row and items.length becomes 0; e.g. with 3 rows, 3
    // becomes 0.
    if (index < 0)
      index = items.length - 1;
    else
      index = index % items.length;

    // Choosing the current row changes nothing, so no flags are touched.
    if (selectedIndex == index)
      return;

    selectedFlags[selectedIndex] = false;
    items[selectedIndex].highlighted = false;
    selectedIndex  = index;
    selectedFlags[selectedIndex] = true;
    items[selectedIndex].highlighted = true;
  
  }

}
