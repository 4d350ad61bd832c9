/*
 * Receives select, previous and next events from the last widget in a widget chain.
 */
package app.ui;

public abstract interface SelectionListener
{
  public abstract void onSelect(Widget widget);
  
  public abstract void onPrevious(Widget widget);
  
  public abstract void onNext(Widget widget);
}
