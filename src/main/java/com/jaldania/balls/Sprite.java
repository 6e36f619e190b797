/*
 * Base for game objects, holding a bounding box and a state byte; setState resets stateTime, and
 * state access is synchronized across threads.
 */
package com.jaldania.balls;

abstract class Sprite {
  protected int x;
  protected int y;
  protected int width;
  protected int height;
  protected byte state;
  protected long stateTime;

  public final synchronized byte getState() {
    return this.state;
  }

  public synchronized void setState(byte stateValue) {
    this.state = stateValue;
    this.stateTime = 0L;
  }

  public final void setBounds(int left, int top, int widthValue, int heightValue) {
    this.x = left;
    this.y = top;
    this.width = widthValue;
    this.height = heightValue;
  }
}
