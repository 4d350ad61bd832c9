/*
 * Base for framed widgets linked into a chain through next, where only the last widget answers
 * keys and pointer hits. Key directions 16, 32 and 64 go to a SelectionListener when one is set,
 * and other keys to the subclass's onKeyAction. paint walks the chain front to back, repainting a
 * widget only when dirty unless it is the last. setSize prepares an opening animation that
 * paintTransition plays one step per call, drawing the frame with drawFrame.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
  private SelectionListener listener;
  protected int posX;
  protected int posY;
  protected int width;
  protected int height;
  /**
   * Inset of the inner panel from the frame edge in drawFrame, shared by all widgets.
   */
  protected static int borderX = 3;  //Border size from Edge of Frame
  protected static int borderY = 3; 
  /**
   * Amount still to shrink the frame by during the opening animation; paintTransition brings it
   * down to 0.
   */
  private int xo;
  private int yo;
  /**
   * Pixels taken off xo and yo per paintTransition call; setSize may rescale them.
   */
  private int xStep = 12; 
  private int yStep = 12;
  /**
   * Next widget in the chain; while set, input and hit tests pass on to it.
   */
  Widget next; 
  private boolean dirty;
  byte leftKey = -1;
  byte rightKey = -1;
  
  public static int getBorderY()
  {
    return borderY;
  }
  
  /**
   * Starts the opening with yo at half the height and xo at 0. With both steps at 12, width 100
   * and height 40 give yStep = 40 / max(1, 50 / 12) = 10, so yo goes 20, 10, 0. Steps are scaled
   * from their current values, so calling this again scales them again.
   */
  public final void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    this.xo = (width >> 1);
    this.yo = (height >> 1);
    // At least one step, so a widget whose half size is below one step opens at once.
    if (height > width) {
      this.xStep = (width / Math.max(1, this.yo / this.yStep));
    }
    if (width > height) {
      this.yStep = (height / Math.max(1, this.xo / this.xStep));
    }
    this.xo = 0;
  }
  
  public final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }
  
  public final int getWidth()
  {
    return this.width;
  }
  
  public final int getHeight()
  {
    return this.height;
  }
  
  public final int getX()
  {
    return this.posX;
  }
  
  public final byte getLeftKey()
  {
    return this.leftKey;
  }
  
  public final byte getRightKey()
  {
    return this.rightKey;
  }
  
  private long keyDownTime = 0L;
  private int lastKey = 0;
  private long lastRepeatTime;

  protected final boolean isRepeatKey(int key)  //True while the same key comes again within 300 ms of its first press
  {
    // Key 0 stands for a release and forgets the held key.
    if (key == 0)
    {
      if (this.lastKey != 0) {
        this.lastKey = 0;
      }
      return false;
    }
    // Once 300 ms have passed the same key gives false until another key or a release resets the
    // start time.
    if ((this.lastKey != 0) && (this.lastKey == key))
    {
      long l;
      if ((l = System.currentTimeMillis()) - this.keyDownTime < 300L) {
        return true;
      }
      if (l - this.lastRepeatTime >= 0L) {
        this.lastRepeatTime = l;
      } else {
        return false;
      }
    }
    else
    {
      this.lastKey = key;
      this.keyDownTime = System.currentTimeMillis();
    }
    return false;
  }
  
  /**
   * Passes on to the last widget in the chain. There, with a listener set, 32 goes to onPrevious,
   * 64 to onNext and 16 to onSelect instead of onKeyAction; other keys, or any key with no
   * listener, reach onKeyAction.
   */
  public final void onKey(int direction)
  {
    if (this.next != null)
    {
      this.next.onKey(direction);
      return;
    }
    if (this.listener != null) {
      if (direction == 32)
      {
        this.listener.onPrevious(this);
        return;
      }
      if (direction == 64)
      {
        this.listener.onNext(this);
        return;
      }
      if (direction == 16)
      {
        this.listener.onSelect(this);
        return;
      }
    }
    onKeyAction(direction);
  }
  public final void setListener(SelectionListener selectionListener)
  {
    this.listener = selectionListener;
  }
  
  public final void setHotkeys(byte leftKey, byte rightKey)
  {
    this.leftKey = leftKey;
    this.rightKey = rightKey;
  }
  
  /**
   * Marks the widget for repaint on its next paint call, whatever the argument.
   */
  public final void markDirty(boolean flag)
  {
    this.dirty = true;
  }
  
  /**
   * A new widget is appended at the end of the chain rather than nested.
   */
  public final void append(Widget widget)
  {
    // Each widget passed on the way down is marked dirty, so the next paint redraws the whole
    // chain beneath the new last widget.
    this.dirty = true;
    if (this.next != null)
    {
      this.next.append(widget);
    }
    else
    {
      this.next = widget;
    }
  }
  
  /**
   * Earlier widgets are drawn first, so later ones paint over them; the last one repaints on every
   * call.
   */
  public final void paint(Graphics graphics)
  {
    if ((this.dirty) || (this.next == null))
    {
      onPaint(graphics);
      this.dirty = false;
    }
    if (this.next != null) {
      this.next.paint(graphics);
    }
  }
  
  public final boolean hitTest(int x, int y)
  {
    return this.next != null ? this.next.hitTest(x, y) : onPointer(x, y);
  }
  
  public abstract boolean onPointer(int x, int y);
  
  public abstract void onKeyAction(int key);
  
  public abstract void onPaint(Graphics graphics);
  
  /**
   * Draws the frame centred and shrunk by xo and yo, then steps them down; it returns true only on
   * a call that finds both at 0. Height 40 with yo 20 and step 10 draws heights 20, 30, then 40,
   * returning true on the third call.
   */
  public final boolean paintTransition(Graphics graphics)
  {
    drawFrame(this.posX + (this.xo >> 1), this.posY + (this.yo >> 1), this.width - this.xo, this.height - this.yo, graphics);
    if ((this.xo != 0) || (this.yo != 0))
    {
      if (this.xo != 0)
      {
        this.xo -= this.xStep;
        if (this.xo < 0) {
          this.xo = 0;
        }
      }
      if (this.yo != 0)
      {
        this.yo -= this.yStep;
        if (this.yo < 0) {
          this.yo = 0;
        }
      }
      return false;
    }
    return true;
  }
  
  /**
   * Leaves the clip set to the frame, so the caller's later drawing stays inside it. The inner
   * panel is inset by borderX and borderY and one pixel smaller: width 100 gives an inner width of
   * 93 starting 3 pixels in.
   */
  public static void drawFrame(int xPos, int yPos, int Width, int Height, Graphics g)
  {
    g.setClip(xPos, yPos, Width, Height);
    g.setColor(10262674);
    g.fillRect(xPos, yPos, Width, Height);
    g.setColor(2236962);
    g.drawRect(xPos, yPos, Width - 1, Height - 1);
    g.setColor(1380620);
    g.fillRect(xPos + borderX, yPos + borderY, Width - 2 * borderX - 1, Height - 2 * borderY - 1);
  }
}
