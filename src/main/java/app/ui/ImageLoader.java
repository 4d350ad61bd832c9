package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.TitleMenu;

/**
 * The game's canvas. It runs the game loop on its own thread: each tick the current key goes to
 * the widget chain when one is shown, once per press, or else to the running screen, which updates
 * and paints itself. Blocking dialogs run on that same thread and only call readKey and
 * flushGraphics.
 */
public final class ImageLoader extends GameCanvas implements Runnable
{
  public static int screenWidth;
  public static int screenHeight;
  public static Font font = Font.getDefaultFont();
  public static int fontHeight = font.getHeight();
  /** One text row. */
  public static int UNIT = fontHeight;
  public static int textPadding = 2;
  public static int bottomMargin = 4;
  private static final String[] softKeyLabels = { "确定", "返回", "", "菜单" };
  /**
   * 50 ms a tick, about 20 ticks a second.
   */
  private static final long TICK = 50L;

  private MIDlet midlet;
  /**
   * Volatile because setScreen may run on another thread than the loop reading it.
   */
  private volatile Screen screen;
  private Graphics graphics;
  private Vector widgets = new Vector();
  private byte leftLabel = -1;
  private byte rightLabel = -1;
  private byte screenLeftLabel = -1;
  private byte screenRightLabel = -1;
  /** The key held now, and the last press, kept until read so a short tap is not lost. */
  private int heldKey;
  private int pressedKey;

  public ImageLoader(MIDlet midlet)
  {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The loop idles until setScreen gives it a screen.
    new Thread(this).start();
  }

  public final void setMidlet(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  public final MIDlet getMidlet()
  {
    return this.midlet;
  }

  public static int getScreenWidth()
  {
    return screenWidth;
  }

  public static int getScreenHeight()
  {
    return screenHeight;
  }

  public final void run()
  {
    while (true)
    {
      long start = System.currentTimeMillis();
      try
      {
        // One snapshot per tick, so a screen swapped mid-tick is not mixed with the old one.
        Screen current = this.screen;
        if (current != null)
        {
          int key = readKey();
          if (this.widgets.isEmpty())
          {
            current.onKeyPressed(key);
          }
          else
          {
            // a press reaches the chain once; ticks without one tell it no key is down
            if (key != 0) {
              // Clearing stops a held key from reaching the chain again on later ticks.
              clearKeys();
            }
            ((Widget) this.widgets.firstElement()).onKey(key);
          }
          flushGraphics();
        }
      }
      catch (Exception e)
      {
        // A failing tick is printed and the loop goes on.
        e.printStackTrace();
      }
      // Sleeps what is left of the tick: a 30 ms tick sleeps 20, and one over 50 ms sleeps not at
      // all.
      long left = TICK - (System.currentTimeMillis() - start);
      if (left > 0L)
      {
        try
        {
          Thread.sleep(left);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
  }

  /**
   * Makes the screen anew: 1 is the title menu, 4 the game. The old screen is hidden first.
   */
  public final void setScreen(byte id)
  {
    if (this.screen != null) {
      this.screen.onHide();
    }
    // Any id other than 4 gives the title menu.
    Screen next = id == 4 ? (Screen) new GameScreen() : new TitleMenu();
    next.setOwner(this);
    next.onShow();
    // Published only after onShow, so the loop never sees a screen that is not set up.
    this.screen = next;
  }

  public final Graphics getGraphics()
  {
    if (this.graphics == null) {
      // One Graphics is kept for the canvas. Clip and colour therefore carry over between callers,
      // which is why flushGraphics resets the clip.
      this.graphics = super.getGraphics();
    }
    return this.graphics;
  }

  /**
   * Paints the widget chain and the soft-key labels over the buffer, then shows it.
   */
  public final void flushGraphics()
  {
    Graphics g = getGraphics();
    if (!this.widgets.isEmpty()) {
      ((Widget) this.widgets.firstElement()).paint(g);
    }
    // Widgets may leave a smaller clip. The labels are drawn last, over them.
    g.setClip(0, 0, screenWidth, screenHeight);
    if (this.leftLabel >= 0) {
      drawOutlinedString(softKeyLabels[this.leftLabel], 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, g);
    }
    if (this.rightLabel >= 0) {
      drawOutlinedString(softKeyLabels[this.rightLabel], screenWidth - 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
    }
    super.flushGraphics();
  }

  public final void setSoftKeys(byte left, byte right)
  {
    this.leftLabel = left;
    this.rightLabel = right;
    if (this.widgets.isEmpty())
    {
      // The screen's own labels are kept only while no widget is shown, so popWidget can restore
      // them.
      this.screenLeftLabel = left;
      this.screenRightLabel = right;
    }
  }

  /** Appends a widget to the chain; the key that opened it is forgotten. */
  public final void setWidget(Widget widget)
  {
    // The widget may still link to a chain it was in before.
    widget.next = null;
    if (!this.widgets.isEmpty()) {
      ((Widget) this.widgets.firstElement()).append(widget);
    }
    this.widgets.addElement(widget);
    // Without this the key that opened the widget would reach it on the next tick.
    clearKeys();
    setSoftKeys(widget.getLeftKey(), widget.getRightKey());
  }

  /** Drops the last widget of the chain and repaints the ones left. */
  public final void popWidget()
  {
    if (this.widgets.isEmpty()) {
      return;
    }
    this.widgets.removeElementAt(this.widgets.size() - 1);
    if (this.widgets.isEmpty())
    {
      setSoftKeys(this.screenLeftLabel, this.screenRightLabel);
      return;
    }
    Widget top = (Widget) this.widgets.lastElement();
    // Unlinks the widget just removed.
    top.next = null;
    for (int i = 0; i < this.widgets.size(); i++) {
      ((Widget) this.widgets.elementAt(i)).markDirty(true);
    }
    setSoftKeys(top.getLeftKey(), top.getRightKey());
  }

  public final void clearWidgets()
  {
    for (int i = 0; i < this.widgets.size(); i++) {
      ((Widget) this.widgets.elementAt(i)).next = null;
    }
    this.widgets.removeAllElements();
    setSoftKeys(this.screenLeftLabel, this.screenRightLabel);
  }

  public final synchronized int readKey()
  {
    // A held key is returned every tick. A press is returned once even if released before the
    // tick, because reading clears it.
    int key = this.heldKey != 0 ? this.heldKey : this.pressedKey;
    this.pressedKey = 0;
    return key;
  }

  /** Forgets the current key: a key still held is not seen again until it is pressed anew. */
  public final synchronized void clearKeys()
  {
    this.heldKey = 0;
    this.pressedKey = 0;
  }

  /** Closes the dialog on top and forgets the key. */
  public final void clearKey()
  {
    popWidget();
    clearKeys();
  }

  public final synchronized void pressKey(int key)
  {
    this.pressedKey = key;
  }

  protected final synchronized void keyPressed(int keyCode)
  {
    int key = gameKey(keyCode);
    if (key != 0)
    {
      // Unmapped keys (0) are ignored, so they never replace the held key.
      this.heldKey = key;
      this.pressedKey = key;
    }
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    // Releasing some other key leaves the held one in place.
    if (gameKey(keyCode) == this.heldKey) {
      this.heldKey = 0;
    }
  }

  /**
   * The game's codes: up 1, down 2, left 4, right 8, fire 16, soft keys 32 and 64; 1, 3, 7, 9, *
   * and # keep their codes, and 2, 8, 4, 6 and 5 also move and act.
   */
  private int gameKey(int keyCode)
  {
    switch (keyCode)
    {
      case -6:
        return 32;
      case -7:
        return 64;
      case KEY_NUM2:
        return 1;
      case KEY_NUM8:
        return 2;
      case KEY_NUM4:
        return 4;
      case KEY_NUM6:
        return 8;
      case KEY_NUM5:
        return 16;
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
      case KEY_STAR:
      case KEY_POUND:
        return keyCode;
      default:
        break;
    }
    try
    {
      // Number keys are matched first, so the device's game action mapping cannot override them.
      // getGameAction throws IllegalArgumentException for codes that are not valid keys.
      switch (getGameAction(keyCode))
      {
        case UP:
          return 1;
        case DOWN:
          return 2;
        case LEFT:
          return 4;
        case RIGHT:
          return 8;
        case FIRE:
          return 16;
        default:
          return 0;
      }
    }
    catch (IllegalArgumentException e)
    {
      return 0;
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    if (!this.widgets.isEmpty())
    {
      if (((Widget) this.widgets.firstElement()).hitTest(x, y)) {
        // Any tap on the head widget acts as fire; a tap elsewhere is dropped while a widget is
        // shown.
        pressKey(16);
      }
    }
    else if (this.screen != null)
    {
      this.screen.onPointer(x, y);
    }
  }

  public final void hideNotify()
  {
    if (this.screen != null) {
      this.screen.onPause();
    }
  }

  public final void showNotify()
  {
    if (this.screen != null) {
      this.screen.onResume();
    }
  }

  public final void clearScreen()
  {
    Graphics g = getGraphics();
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Scrolls the lines up at speed pixels a second until they are gone or a key is pressed.
   */
  public final void showScrollingText(String text, int speed)
  {
    Vector lines = new Vector();
    wrapText(lines, text, screenWidth - 8);
    long start = System.currentTimeMillis();
    while (readKey() == 0)
    {
      // Position comes from elapsed time, not tick count. At speed 20, after 3 s the text has
      // risen 60 pixels.
      int y = screenHeight - (int) ((System.currentTimeMillis() - start) * speed / 1000L);
      if (y + lines.size() * UNIT < 0) {
        break;
      }
      clearScreen();
      for (int i = 0; i < lines.size(); i++) {
        drawOutlinedString((String) lines.elementAt(i), screenWidth >> 1, y + i * UNIT, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER, getGraphics());
      }
      flushGraphics();
      pause();
    }
    // The key that stopped the scroll is not passed on to the loop.
    clearKeys();
  }

  /** Shows a framed line over the screen for the given number of ticks. */
  public final void showNotice(String text, long ticks)
  {
    Graphics g = getGraphics();
    int width = stringWidth(text) + 16;
    int height = fontHeight + 12;
    // Blocks for ticks times 50 ms, so 20 ticks is about a second. Keys pressed meanwhile stay
    // unread.
    for (long i = 0; i < ticks; i++)
    {
      // Shift binds looser than minus, so this is (screenWidth - width) >> 1.
      Widget.drawFrame(screenWidth - width >> 1, screenHeight - height >> 1, width, height, g);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawString(text, screenWidth >> 1, screenHeight - fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      flushGraphics();
      pause();
    }
  }

  private static void pause()
  {
    try
    {
      Thread.sleep(TICK);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /** Loads a PNG; a missing one gives null and a printed error. */
  public static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (Exception e)
    {
      System.out.println("image not found: " + path);
      // Callers must handle null.
      return null;
    }
  }

  /** Cuts an image into cells of width x height, row by row. */
  public static Image[] splitImage(Image image, int width, int height)
  {
    // Integer division drops partial cells at the right and bottom. A cell wider than the image
    // gives no cells, and a width of 0 throws ArithmeticException.
    int columns = image.getWidth() / width;
    Image[] cells = new Image[columns * (image.getHeight() / height)];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = Image.createImage(image, i % columns * width, i / columns * height, width, height, 0);
    }
    return cells;
  }

  public static int stringWidth(String text)
  {
    return font.stringWidth(text);
  }

  public static void drawOutlinedString(String text, int x, int y, int color, int outline, int anchor, Graphics g)
  {
    g.setFont(font);
    g.setColor(outline);
    // Four one-pixel offsets in the outline colour, then the text on top.
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /** A bar of the given width, its top edge in the border colour. */
  public static void drawGauge(int border, int fill, int x, int y, int width, int height, int unused1, int unused2, boolean unused3, Graphics g)
  {
    // A width of 0 or less draws nothing; the last three arguments are not used.
    if (width <= 0) {
      return;
    }
    g.setColor(fill);
    g.fillRect(x, y, width, height);
    g.setColor(border);
    g.drawLine(x, y, x + width - 1, y);
  }

  /**
   * Wraps text into lines no wider than width. '\n' breaks a line; text wraps by character, as
   * Chinese text does.
   */
  public static void wrapText(Vector lines, String text, int width)
  {
    int start = 0;
    int lineWidth = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\n')
      {
        lines.addElement(text.substring(start, i));
        start = i + 1;
        lineWidth = 0;
        continue;
      }
      int charWidth = font.charWidth(c);
      // i > start keeps at least one character on each line, even one wider than width.
      if (lineWidth + charWidth > width && i > start)
      {
        lines.addElement(text.substring(start, i));
        start = i;
        lineWidth = 0;
      }
      lineWidth += charWidth;
    }
    // Empty text adds one empty line, but only when lines starts empty. A trailing '\n' adds no
    // empty line after it.
    if (start < text.length() || lines.isEmpty()) {
      lines.addElement(text.substring(start));
    }
  }
}
