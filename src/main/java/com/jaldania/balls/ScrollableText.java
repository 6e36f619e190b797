/*
 * Wraps a string into lines that fit a box and draws the page of them that starts at scrollOffset.
 * The constructor wraps once; callers scroll by changing scrollOffset. draw compares scrollOffset
 * with lineCount and linesPerPage to decide which arrows to show.
 */
package com.jaldania.balls;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollableText implements Layout {
  protected int x;
  protected int y;
  private int width;
  protected int height;
  private Font font;
  private Vector lines;
  private boolean showScrollbar;
  int scrollOffset;
  int lineCount;
  int linesPerPage;
  boolean highlighted;

  ScrollableText(Font font, String text, boolean showScrollbar, int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.font = font;
    // With null text, lines stays null and lineCount stays 0, so draw paints nothing. The wrap
    // width leaves 17 pixels for the arrows.
    if (text != null) {
      this.lines = wrapText(text, this.font, this.width - 17);
      this.scrollOffset = 0;
      this.lineCount = this.lines.size();
    }

    this.showScrollbar = showScrollbar;
    // Counts whole lines only: a 100-pixel box with a 16-pixel font gives 6.
    this.linesPerPage = (height) / (font.getHeight());
  }

  final void draw(Graphics g) {
    if (this.highlighted) {
      g.setColor(3355647);
    } else {
      g.setColor(16777215);
    }

    g.setClip(0, 0, Layout.panelRect[0] + Layout.panelRect[2], Layout.panelRect[1] + Layout.panelRect[3]);
    if (this.lineCount > 0) {
      int visibleLines = this.scrollOffset;
      int yPos = y + 1;
      Enumeration lineEnum = this.lines.elements();

      // Skips scrollOffset lines by consuming them, then draws until a line would start within 2
      // pixels of the bottom; anchor 20 is TOP|LEFT.
      while (lineEnum.hasMoreElements() && yPos < y + this.height - 2) {
        if (visibleLines > 0) {
          lineEnum.nextElement();
          --visibleLines;
        } else {
          String currentLine = (String) lineEnum.nextElement();
          Texts.drawText(this.font, g, currentLine, this.x + 1, yPos, 20);
          yPos += this.font.getHeight();
        }
      }

      g.setClip(0, 0, 240, 320);
      if (this.showScrollbar) {
        // Each arrow is drawn twice: first a black shadow shifted 2 pixels left and 1 pixel
        // outward, then the coloured arrow.
        int xPos = this.x + this.width + 2 - 4 - 4;
        if (this.scrollOffset > 0) {
          g.setColor(0);
          drawArrow(g, xPos - 2, this.y + 2 - 1, 8, 8);
          g.setColor(7829401);
          drawArrow(g, xPos, this.y + 2, 8, 8);
        }

        if (this.scrollOffset + this.linesPerPage < this.lineCount) {
          g.setColor(0);
          drawArrow(g, xPos - 2, this.y + this.height - 2 + 1, 8, -8);
          g.setColor(7829401);
          drawArrow(g, xPos, this.y + this.height - 2, 8, -8);
        }
      }

    }
  }

  /**
   * Draws a triangle centred on x, one row per pixel of height, in pairs of equal width; for
   * height 8 the widths are 1,1,3,3,5,5,7,7. A positive height grows downward from y, giving an
   * upward tip; a negative height grows upward.
   */
  private static void drawArrow(Graphics g, int x, int y, int width, int height) {
    int absHeight = Math.abs(height);

    for (int i = 0; i < absHeight; ++i) {
      int lineWidth = ((i / 2 << 1) * 8) / absHeight + 1;
      int startX = x - lineWidth / 2;
      int drawY = height > 0 ? y + i : y - i;
      g.drawLine(startX, drawY, startX + lineWidth, drawY);
    }

  }

  /**
   * Breaks at '\n', and wherever a character would push the width past maxWidth, that character
   * starts the next line. Consecutive newlines give empty lines, and any exception gives null.
   */
  private static Vector wrapText(String text, Font font, int maxWidth) {
    if (font == null) {
      font = Font.getDefaultFont();
    }

    try {
      Vector wrappedLines = new Vector();
      int currentWidth = maxWidth;
      int lineWidth = 0;
      int totalLength = text.length();
      char[] characters = text.toCharArray();
      StringBuffer currentLineBuffer = new StringBuffer();

      for (int i = 0; i < totalLength; ++i) {
        char currentChar = characters[i];
        if (currentChar == 10) {
          lineWidth = 0;
          wrappedLines.addElement(currentLineBuffer.toString());
          currentLineBuffer.setLength(0);
        } else {
          int charWidth = font.charWidth(currentChar);
          if ((lineWidth += charWidth) > currentWidth) {
            lineWidth = charWidth;
            wrappedLines.addElement(currentLineBuffer.toString());
            currentLineBuffer.setLength(0);
            currentLineBuffer.append(currentChar);
          } else {
            currentLineBuffer.append(currentChar);
          }
        }
      }

      if (currentLineBuffer.length() > 0) {
        wrappedLines.addElement(currentLineBuffer.toString());
        currentLineBuffer.setLength(0);
      }

      return wrappedLines;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
}
