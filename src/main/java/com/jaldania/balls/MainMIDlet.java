/*
 * Lifecycle entry point: the first startApp shows a 240x320 MenuCanvas splash, later calls resume
 * the game canvas if one exists, and pauseApp pauses it. startGame creates and starts the
 * MainCanvas only once, loading high scores first and resetting the store if that fails. On every
 * call it then copies the menu's music choice into SoundManager and into the score store's flag.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class MainMIDlet extends MIDlet
{
  //main canvas
  private MainCanvas gameCanvas;
  private static MenuCanvas splashCanvas;
  
  private static boolean firstLaunch = true;

  protected void destroyApp(boolean unconditional)
  {

  }

  protected void pauseApp()
  {
	 if(gameCanvas!=null)gameCanvas.pause();
  }

  protected void startApp()
  {
	
	if(firstLaunch) {
		firstLaunch=false;
		splashCanvas = new MenuCanvas(this,
								new Thread(), 
								240, 320, false, "/splogo.png", 0);
		Display.getDisplay(this).setCurrent(splashCanvas);
	} else if (gameCanvas != null)
      gameCanvas.resumeGame();
  }

  public final void startGame()
  {
    //start main canvas
    if (this.gameCanvas == null)
    {
      this.gameCanvas = new MainCanvas(this);
      try
      {
        //load high scores
        HighScoreStore.load();
      }
      catch (RecordStoreException ex)
      {
        HighScoreStore.resetStore(true);
      }
      Display.getDisplay(this).setCurrent(gameCanvas);
      gameCanvas.start();
    }
    else
      gameCanvas.resumeGame();

    SoundManager.enabled = MenuCanvas.musicEnabled;
    HighScoreStore.setFlag(HighScoreStore.lastSlot, MenuCanvas.musicEnabled);

  }
}
