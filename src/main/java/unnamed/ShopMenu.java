/*
 * Runs a two-tab trade screen: tab 0 lists entries to buy and tab 1 the entries the player holds,
 * with each row showing a name, the held count from game.itemCounts and a price. onKeyAction moves
 * the cursor and scroll window or swaps tabs. trade opens a quantity dialog and changes the
 * counts. refreshDescription wraps the selected entry's description into descLines for the bottom
 * frame that onPaint draws. Slot 0 of game.itemCounts serves as the money balance throughout.
 * itemLists[0] is only read here, while itemLists[1] grows when buying and shrinks when a held
 * count reaches zero.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Sprite;
import app.ui.Widget;
import app.ui2.OptionList;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopMenu
extends Widget {
    private GameScreen game;
    private ImageLoader display;
    // 0 : buy equip list
    // 1 : have equip list
    Equipment[][] itemLists = new Equipment[2][];
    /**
     * Wrapped lines of the selected entry's description; null leaves the description frame empty
     * in onPaint.
     */
    private String[] descLines;
    /**
     * Active tab, 0 or 1; every handler reads itemLists[tab], so this picks which list the cursor
     * walks.
     */
    private int tab;
    /**
     * Absolute index into itemLists[tab], not relative to the scroll window.
     */
    private int cursor;
    private Sprite scrollUpArrow;
    private Sprite scrollDownArrow;
    private Sprite tabArrow;
    /**
     * Index of the first drawn entry; onKeyAction keeps cursor between scrollOffset and
     * scrollOffset + visibleRows - 1.
     */
    private int scrollOffset;
    /**
     * Rows that fit in the list frame; used both for scrolling and for the list frame height in
     * onPaint.
     */
    private int visibleRows = 8;
    
    /**
     * Fills the whole game screen and takes the scroll and tab arrows from the "allgui" sheet,
     * which is loaded first so Sprite.get can find them.
     */
    public ShopMenu(GameScreen game, ImageLoader display) {
        this.game = game;
        this.display = display;
        setSize(game.scrWidth, game.scrHeight);
        Sprite.load("allgui", null, false);
        this.scrollUpArrow = Sprite.get("r-2_3", false);
        this.scrollDownArrow = Sprite.get("r-2_2", false);
        this.tabArrow = Sprite.get("r-2_0", false);
    }
    
    /**
     * Rebuilds descLines for the entry under the cursor. The wrap width is the widget width minus
     * both side borders and 6 more pixels, e.g. width 176 and borderX 4 give 176 - 8 - 6 = 162.
     * With a null list it returns early and leaves descLines as it was.
     */
    final void refreshDescription() {
        if (itemLists[tab] == null)
            return;

        Equipment item;
        if ((item = itemLists[tab][cursor]) != null) {
            Vector lines;
            ImageLoader.wrapText(lines = new Vector(), item.description, width - (borderX << 1) - 6);
            descLines = null;
            descLines = new String[lines.size()];
            lines.copyInto(descLines);
        } else {
            descLines = null;
        }
    }
    
    /**
     * Appends to the held list unless an entry with the same itemId is already there, so buying
     * more of a held entry adds no second row. The array is reallocated one larger each time,
     * which keeps purchase order.
     */
    private void addItem(Equipment item) {
        Equipment[] newItems;
        if (itemLists[1] != null) {
            // check repeated
            for (int i = 0; i < itemLists[1].length; i++)
                if (itemLists[1][i].itemId == item.itemId)
                    return;
            
			newItems = new Equipment[itemLists[1].length + 1];
			System.arraycopy(itemLists[1], 0, newItems, 0, itemLists[1].length);
			newItems[newItems.length - 1] = item;
			itemLists[1] = newItems;
        } else {
			itemLists[1] = new Equipment[1];
			itemLists[1][0] = item;
        }
    }
    
    /**
     * Drops the first held entry whose count in game.itemCounts is zero, shifts later entries down
     * and shrinks the array by one. A partial sale leaves every count above zero, so nothing
     * changes then. trade calls it once after each sale.
     */
    private void removeItem() {
        int i;
        for (i = 0; i < itemLists[1].length; i++)
            if (game.itemCounts[itemLists[1][i].itemId] == 0) {
                itemLists[1][i] = null;
                break;
            }
        
        if (i == itemLists[1].length)
            return;

        // Removing the last held entry sets the list to null, which every method here treats as an
        // empty tab.
        if (itemLists[1].length == 1) {
            itemLists[1] = null;
            cursor = 0;
            descLines = null;
            return;
        }
        
        for (int j = i; j < itemLists[1].length - 1; j++)
            itemLists[1][j] = itemLists[1][j + 1];
        
        // descrease length
		Equipment[] newItems = new Equipment[itemLists[1].length - 1];
		System.arraycopy(itemLists[1], 0, newItems, 0, itemLists[1].length - 1);
		itemLists[1] = newItems;
        // Cursor and scroll go back to the top because the removed row may have been at or above
        // them.
        cursor = 0;
        scrollOffset = 0;
        descLines = null;
    }
    
    /**
     * Key 1 moves the selection up and key 2 moves it down, scrolling when the cursor passes a
     * window edge; keys 4 and 8 both toggle the tab. Events for which isRepeatKey is true are
     * ignored.
     */
    public final void onKeyAction(int key) {
        if (isRepeatKey(key))
            return;

        if (key == 1) {
            if (itemLists[tab] == null)
                return;

            // 1st scroll up
            if (scrollOffset != 0) {
                // cursor equals scrollOffset on the top visible row, so stepping up there must
                // scroll too, e.g. scrollOffset 3 and cursor 3 both become 2.
                if (scrollOffset != cursor) {
                    cursor--;
                } else {
                    cursor--;
                    scrollOffset--;
                }
                refreshDescription();
                return;
            } else if (cursor != 0) {
                // 2nd move cursor up
                cursor--;
                refreshDescription();
                return;
            }
        } else if (key == 2) {
            if (itemLists[tab] == null)
                return;

            // 1st scroll down
            if (scrollOffset == 0) {
                if (cursor < itemLists[tab].length - 1) {
                    cursor++;
                    // Before any scrolling, the first step past the last visible row starts it:
                    // with visibleRows 8, cursor 8 sets scrollOffset to 1.
                    if (cursor >= visibleRows)
                        scrollOffset++;
                    refreshDescription();
                    return;
                }
            } else if (cursor < itemLists[tab].length - 1) {
                cursor++;
                // Keeps the cursor inside the window: cursor 9 with scrollOffset 1 gives 8 >= 8,
                // so scrollOffset becomes 2.
                if (cursor - scrollOffset >= visibleRows)
                    scrollOffset++;
                refreshDescription();
                return;
            }
        } else if (key == 4 || key == 8) {
            // Toggles between 0 and 1; the new tab opens at its top with a rebuilt description.
            tab = 1 - tab;
            cursor = 0;
            scrollOffset = 0;
            descLines = null;
            refreshDescription();
        }
    }
    
    /**
     * Offers quantity choices for the selected entry through an OptionList and applies the result
     * to game.itemCounts. Buying takes price per unit from slot 0 and records the entry as held.
     * Selling pays half the price per unit, rounded down before multiplying, e.g. price 15 sells
     * five for 7 * 5 = 35. Options that cannot be afforded or lack stock are disabled.
     */
    public final void trade() {
        if (itemLists[tab] == null)
            return;

        Equipment item;// selected item
        if ((item = itemLists[tab][cursor]) == null)
            return;
        
        String[] options;
        boolean[] disabled;
        OptionList dialog;
        byte choice;
        if (tab == 0) {
            // buy
            options = new String[] {
                "购买1个", "购买5个", "购买10个"
            };
            // Each buy option is disabled when the balance in slot 0 is below the total for that
            // quantity.
            disabled = new boolean[] {
                game.itemCounts[0] < item.price, game.itemCounts[0] < item.price * 5, game.itemCounts[0] < item.price * 10
            };
            dialog = new OptionList(width >> 1, 3, null, options, null, null, this.display);
            dialog.setDisabled(disabled);
            dialog.setHotkeys((byte) 0, (byte) 1);
            // The returned index picks the quantity; any value outside 0..2 changes nothing.
            if ((choice = OptionList.runOptionSelect(false, dialog, this.display)) == 0) {
                game.itemCounts[0] -= item.price;
                game.addItemCount(item.itemId, 1);
                addItem(item);
            } else if (choice == 1) {
                game.itemCounts[0] -= item.price * 5;
                game.addItemCount(item.itemId, 5);
                addItem(item);
            } else if (choice == 2) {
                game.itemCounts[0] -= item.price * 10;
                game.addItemCount(item.itemId, 10);
                addItem(item);
            }
            refreshDescription();
        } else {
            // sell
            options = new String[] {
                "卖出1个", "卖出5个", "卖出10个", "卖出全部"
            };
            // Each sell option is disabled when fewer than that many are held; the last option
            // needs at least one.
            disabled = new boolean[] {
                game.itemCounts[item.itemId] < 1, game.itemCounts[item.itemId] < 5, game.itemCounts[item.itemId] < 10, game.itemCounts[item.itemId] < 1
            };
            dialog = new OptionList(width >> 1, 4, null, options, null, null, this.display);
            dialog.setDisabled(disabled);
            dialog.setHotkeys((byte) 0, (byte) 1);
            if ((choice = OptionList.runOptionSelect(false, dialog, this.display)) == 0) {
                game.itemCounts[item.itemId]--;
                // Integer division, so odd prices round down.
                game.itemCounts[0] += item.price / 2;
                removeItem();
            } else if (choice == 1) {
                game.itemCounts[item.itemId] -= 5;
                game.itemCounts[0] += item.price / 2 * 5;
                removeItem();
            } else if (choice == 2) {
                game.itemCounts[item.itemId] -= 10;
                game.itemCounts[0] += item.price / 2 * 10;
                removeItem();
            } else if (choice == 3) {
                // Pays for every held unit before zeroing the count; swapping these two lines
                // would pay nothing.
                game.itemCounts[0] += item.price / 2 * game.itemCounts[item.itemId];
                game.itemCounts[item.itemId] = 0;
                removeItem();
            }
            // The held list may have shrunk and the cursor reset, so the description is rebuilt
            // for the new cursor.
            refreshDescription();
        }
    }
    
    public final boolean onPointer(int x, int y) {
        return false;
    }
    
    /**
     * Draws three stacked frames: a header row with the balance and both tab labels, a list frame
     * of visibleRows rows that are each fontHeight + 1 tall, and a description frame filling the
     * rest of the height. Each arrow sprite advances one frame per paint in which it is drawn.
     */
    public final void onPaint(Graphics g) {
        int startX = posX + borderX;
        int startY = posY + borderY;
        int rowHeight = ImageLoader.fontHeight + (borderY << 1);

        // draw money
        drawFrame(0, 0, width, rowHeight, g);
        g.setColor(0xFF0000);
        ImageLoader.drawOutlinedString(game.itemCounts[0] + "G", startX, startY, 0xFFFFFF, 0xFF0000, 20, g);
        
        // draw tab bar
        g.setColor(0xFFFFFF);
        g.drawString("买", width >> 1, startY, 17);
        g.drawString("卖", width - borderX, startY, 24);
        
        // draw tab bar cursor
        if (tab == 0) {
            // The tab arrow sits 12 pixels left of the label for the active tab and is centred
            // vertically as a 12-pixel-high area within the header row.
            tabArrow.draw(((width >> 1) - 2 - (ImageLoader.stringWidth("卖") >> 1)) - 12, rowHeight - 12 >> 1, g);
            tabArrow.nextFrame();
        } else if (tab == 1) {
            tabArrow.draw((width - borderX - ImageLoader.stringWidth("卖") - 2) - 12, rowHeight - 12 >> 1, g);
            tabArrow.nextFrame();
        }
        
        // item list
        rowHeight = visibleRows * (ImageLoader.fontHeight + 1) + (borderY << 1);
        drawFrame(0, (ImageLoader.fontHeight + (borderY << 1)), width, rowHeight, g);

        // list rows
        startY += ImageLoader.fontHeight + (borderY << 1);
        if (itemLists[tab] != null) {
            for (int i = 0, row; i < visibleRows; i++) {
                // row is the absolute entry index; the loop stops early when the list is shorter
                // than the window.
                if ((row = i + scrollOffset) >= itemLists[tab].length)
                    break;
                
                // The selected row gets a filled highlight bar under the same text the other rows
                // draw.
                if (cursor == row) {
                    g.setColor(0x30AEC9);
                    g.fillRect(startX, startY, width - (borderX << 1), ImageLoader.fontHeight + 1);
                    g.setColor(0xFFFFFF);
                    int price;
                        g.drawString(itemLists[tab][row].name, startX, startY, 20);
                        g.drawString(game.itemCounts[itemLists[tab][row].itemId] + "", (width >> 1) + 20, startY, 20);
                        // The buy tab shows the full price and the sell tab shows half, matching
                        // what trade charges per unit.
                        price = (tab == 0 ? (int) itemLists[tab][row].price : itemLists[tab][row].price >> 1);
                        g.drawString(price + "G", width - borderX, startY, 24);
                } else {
                    g.setColor(0xFFFFFF);
                    int price;
                    g.drawString(itemLists[tab][row].name, startX, startY, 20);
                    g.drawString(game.itemCounts[itemLists[tab][row].itemId] + "", (width >> 1) + 20, startY, 20);
                    price = (tab == 0 ? (int) itemLists[tab][row].price : itemLists[tab][row].price >> 1);
                    g.drawString(price + "G", width - borderX, startY, 24);
                }
                
                startY += ImageLoader.fontHeight + 1;
            }
        }

        // description
        int descHeight = height - rowHeight - (ImageLoader.fontHeight + (borderY << 1));
        drawFrame(0, (ImageLoader.fontHeight + (borderY << 1)) + visibleRows * (ImageLoader.fontHeight + 1) + (borderY << 1), width, descHeight, g);
        // Description text starts borderY below the top edge of the description frame.
        startY = (ImageLoader.fontHeight + (borderY << 1)) + visibleRows * (ImageLoader.fontHeight + 1) + (borderY << 1) + borderY;
        if (descLines != null) {
            for (int i = 0; i < descLines.length; i++) {
                g.setColor(0xFFFFFF);
                g.drawString(descLines[i], startX, startY, 20);
                startY += ImageLoader.fontHeight + 1;
            }
        }
        
        // scroll bars
        if (itemLists[tab] != null) {
            // Up arrow when entries are hidden above the window, down arrow when entries remain
            // below it.
            if (scrollOffset != 0) {
                scrollUpArrow.draw((width >> 1) - 6, ImageLoader.fontHeight + (borderY << 1), g);
                scrollUpArrow.nextFrame();
            }
            if (scrollOffset + visibleRows < itemLists[tab].length) {
                scrollDownArrow.draw((width >> 1) - 6, (ImageLoader.fontHeight + (borderY << 1)) + rowHeight - 12, g);
                scrollDownArrow.nextFrame();
            }
        }
    }
}
