/*
 * Static helpers: bounded random numbers from one lazily created Random, resource images loaded by
 * path with null returned on IOException, and drawing one region of an image by narrowing the clip
 * and then restoring it.
 */
package com.jaldania.balls;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
	
  private static Random random;//random generator
  public static int nextRandom(int range)   {
    if (random == null)       random = new Random();
    // The remainder's magnitude is below range, so the result lies in 0..range-1; a range of 0
    // throws ArithmeticException.
    return Math.abs(random.nextInt() % range);
  }
  
  public  static Image loadImage(String path) {
	  try{
		  return Image.createImage("/" + path);
		}
		catch(IOException ex){
		  return null;
		}
  }
  
  public static void drawImageClipped(Graphics g,Image img,
			int x, int y, int w, int h, int cx, int cy){
	  try {
		int oclipx = g.getClipX();
		int oclipy = g.getClipY();
		int oclipw = g.getClipWidth();
		int ocliph = g.getClipHeight();
		g.setClip(x,y,w,h);
		// Shifting by (cx, cy) puts that image pixel at (x, y), so the w-by-h clip shows only the
		// region that starts there.
		g.drawImage(img,x-cx,y-cy, Graphics.LEFT|Graphics.TOP);
		g.setClip(oclipx,oclipy,oclipw,ocliph);
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
  
}
