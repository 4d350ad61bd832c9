/*
 * Callbacks a screen gets for show, hide, pause, resume, paint, key presses and pointer taps.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void onShow();
  
  void onKeyPressed(int key);
  
  void setOwner(ImageLoader owner);
  
  void onHide();
  
  void onPaint(Graphics graphics);
  
  void onPause();
  
  void onResume();

  boolean onPointer(int x, int y);
}
