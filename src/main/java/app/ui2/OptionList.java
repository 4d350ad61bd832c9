/*
 * Shows a selectable list: an optional title wrapped into rows, then a window of visibleRows
 * options starting at firstRow, with optional icons, per-option values and disabled flags.
 * onKeyAction moves the selection with wraparound and shifts firstRow to keep it visible. onPaint
 * draws the window, records each drawn row's y in rowTops for onPointer, swings a too-wide
 * selected label and draws a scrollbar. The static run methods poll keys until confirm or cancel
 * and return the choice or -1.
 */
package app.ui2;

import app.ui.ImageLoader;
import app.ui.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList extends Widget {
    private ImageLoader imagesGUI;
    private String[] titleLines;
    private String[] options;
    private Image[] icons;
    private int[] values;
    private boolean[] disabled;
    private int visibleRows;
    private int selected;
    /**
     * Index of the option in the top visible row; key handling and setSelected keep selected
     * between firstRow and firstRow + visibleRows - 1.
     */
    private int firstRow;
    private int rowHeight;
    private int textOffset;
    /**
     * Horizontal pixel shift of the selected label, changed by 2 each paint in the direction
     * scrollRight picks.
     */
    private int scrollOffset;
    private boolean scrollRight;
    private boolean frameVisible;
    /**
     * Screen y of each visible row from the last paint, indexed from firstRow; null until the
     * first paint.
     */
    private int[] rowTops;

    public OptionList(int width, int visibleRows, String title, String[] options, Image[] icons, int[] values, ImageLoader imagesGUI) {
        this.rowHeight = ImageLoader.UNIT + 2;
        this.scrollRight = true;
        this.frameVisible = true;
        this.imagesGUI = imagesGUI;
        this.visibleRows = visibleRows;
        // Height fits visibleRows rows plus both borders and 2, and the box is centred on screen;
        // the size is set before setContent because title wrapping uses this.width.
        setSize(width, visibleRows * this.rowHeight + (borderY << 1) + 2);
        setPosition(ImageLoader.getScreenWidth() - this.width >> 1, ImageLoader.getScreenHeight() - this.height >> 1);
        setContent(title, options, icons, values);
        // Shrinks to the rows actually needed and re-centres vertically, e.g. visibleRows 6 with 3
        // options and a one-line title leaves 4 rows of height.
        if (options.length + this.titleLines.length < visibleRows) {
            setSize(this.width, (options.length + this.titleLines.length) * this.rowHeight + (borderY << 1) + 2);
            setPosition(this.posX, ImageLoader.getScreenHeight() - this.height >> 1);
        }
    }

    public OptionList(int posX, int posY, int width, int height, String title, String[] options, int[] values, ImageLoader imagesGUI) {
        this.rowHeight = ImageLoader.UNIT + 2;
        this.scrollRight = true;
        this.frameVisible = true;
        this.imagesGUI = imagesGUI;
        setSize(width, height);
        setPosition(posX, posY);
        setContent(null, options, null, values);
        // With no title the rows that fit follow from the height: if height were 100, borderY 4
        // and rowHeight 14, (100 - 8 - 2) / 14 gives 6 rows.
        this.visibleRows = (height - (borderY << 1) - 2) / this.rowHeight - this.titleLines.length;
    }

    private void setContent(String title, String[] options, Image[] icons, int[] values) {
        if (title != null) {
            Vector lines = new Vector();
            ImageLoader.wrapText(lines, title, this.width - borderX - 2);
            this.titleLines = new String[lines.size()];
            lines.copyInto(this.titleLines);
        } else {
            this.titleLines = new String[0];
        }
        this.options = options;
        this.icons = icons;
        this.values = values;
        // Icons, when given, need at least one entry; the first icon's width plus 2 sets the text
        // column for every row.
        if (icons != null) {
            this.textOffset = icons[0].getWidth() + 1 + 1;
        } else {
            this.textOffset = 1;
        }
    }

    public final void onKeyAction(int keycode) {
        if (isRepeatKey(keycode)) {
            return;
        }
        // Key 1 moves up; from the first option it wraps to the last and shows the final
        // visibleRows entries, e.g. 8 options and 5 rows give selected 7 and firstRow 3.
        if (keycode == 1) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.options.length - 1;
                if (this.visibleRows < this.options.length) {
                    this.firstRow = this.options.length - this.visibleRows;
                }
            } else if (this.firstRow > this.selected) {
                this.firstRow--;
            }
            this.scrollOffset = 0;
            this.scrollRight = true;
        } else if (keycode == 2) {
            // Key 2 moves down; past the last option it wraps to the top, otherwise the window
            // slides one row once the selection passes its bottom.
            this.selected++;
            if (this.selected >= this.options.length) {
                this.selected = 0;
                this.firstRow = 0;
            } else if (this.selected >= this.firstRow + this.visibleRows) {
                this.firstRow++;
            }
            this.scrollOffset = 0;
            this.scrollRight = true;
        }
    }

    public final void setSelected(int index) {
        this.selected = index;
        // Scrolls only when the entry lies outside the visible rows: one below them becomes the
        // bottom row and one above them the top row.
        if (index >= this.firstRow + this.visibleRows) {
            this.firstRow = index - this.visibleRows + 1;
        } else if (index < this.firstRow) {
            this.firstRow = index;
        }
    }

    public final int getSelectedIndex() {
        // A disabled entry reads as -1; disabled, when set, must cover every option index.
        if (this.disabled != null && this.disabled[this.selected]) {
            return -1;
        }
        return this.selected;
    }

    public final int getSelectedValue() {
        // Returns -1 when there are no values or the entry is disabled, otherwise the value at the
        // same index as the option.
        if (this.values != null && this.values.length > 0) {
            if (this.disabled != null && this.disabled[this.selected]) {
                return -1;
            }
            return this.values[this.selected];
        }
        return -1;
    }

    public final void setOption(String option, int index) {
        if (index < 0 || index >= this.options.length) {
            return;
        }
        // Writes into the array passed to the constructor, which setContent stored without
        // copying.
        this.options[index] = option;
    }

    public final void setDisabled(boolean[] disabled) {
        this.disabled = disabled;
    }

    public final void hideFrame(boolean hide) {
        this.frameVisible = false;
    }

    public final boolean onPointer(int x, int y) {
        if (this.rowTops == null) {
            return false;
        }
        if (x < this.posX || x > this.posX + this.width) {
            return false;
        }
        if (y < this.posY || y > this.posY + this.height) {
            return false;
        }
        for (int i = 0; i < this.rowTops.length; i++) {
            int top = this.rowTops[i];
            int bottom = top + this.rowHeight;
            if (y >= top && y < bottom) {
                // A tap on the row already selected returns true to confirm it; a tap on another
                // row only selects it and returns false.
                if (this.selected == i + this.firstRow) {
                    setSelected(this.firstRow + i);
                    return true;
                }
                setSelected(this.firstRow + i);
                return false;
            }
        }
        return false;
    }

    public final void onPaint(Graphics g) {
        if (this.frameVisible) {
            // While paintTransition returns false, none of the content is drawn this frame.
            if (!paintTransition(g)) {
                return;
            }
        } else {
            Widget.drawFrame(this.posX, this.posY, this.width, this.height, g);
        }
        int x = this.posX + 1 + borderX;
        int y = this.posY + 1 + borderY;
        int width = this.width - (borderX << 1) - 2;
        int height = this.height - (borderY << 1) - 2;
        // Reduces to options.length > visibleRows; the scrollbar takes a 3-pixel column at the
        // right and narrows every row.
        boolean hasScrollbar = this.options.length + this.titleLines.length > this.visibleRows + this.titleLines.length;
        int scrollBarX = x + width - 3 + 1;
        int scrollBarY = y + this.titleLines.length * this.rowHeight;
        int scrollBarHeight = height - this.titleLines.length * this.rowHeight;
        int rowWidth = hasScrollbar ? width - 3 - 2 : width - 1;
        if (this.icons != null) {
            rowWidth = rowWidth - this.icons[0].getWidth() - 1;
        }
        if (this.titleLines.length != 0) {
            g.setColor(16777215);
            for (int i = 0; i < this.titleLines.length; i++) {
                g.drawString(this.titleLines[i], this.posX + (this.width >> 1), y + 1, 17);
                y += this.rowHeight;
            }
        }
        if (this.rowTops == null) {
            this.rowTops = new int[this.visibleRows];
        }
        for (int row = this.firstRow; row < this.firstRow + this.visibleRows && row < this.options.length; row++) {
            if (this.icons != null) {
                g.setClip(x, y, this.icons[row].getWidth(), this.icons[row].getHeight());
                // Anchor 6 centres the icon vertically on y plus half its height, so its top sits
                // at y.
                g.drawImage(this.icons[row], x, y + (this.icons[row].getHeight() >> 1), 6);
            }
            g.setClip(x + this.textOffset, y, rowWidth, this.rowHeight);
            this.rowTops[row - this.firstRow] = y;
            if (row == this.selected) {
                g.setColor(3190473);
                g.fillRect(x + this.textOffset, y, rowWidth, this.rowHeight);
                g.setColor(16777215);
                int overflow;
                // text wider than the row scrolls back and forth
                if ((overflow = ImageLoader.font.stringWidth(this.options[row]) - rowWidth) > 0) {
                    // Example: with an overflow of 20 the offset runs 0, -2 and on down to -32,
                    // flips, climbs to 12 and flips again, so the label swings between -32 and 12.
                    if (this.scrollRight) {
                        this.scrollOffset -= 2;
                    } else {
                        this.scrollOffset += 2;
                    }
                    if (this.scrollOffset > 10 || this.scrollOffset < -overflow - 10) {
                        this.scrollRight = !this.scrollRight;
                    }
                }
                if (this.disabled != null && this.disabled[row]) {
                    g.setColor(10066329);
                }
                g.drawString(this.options[row], x + this.textOffset + this.scrollOffset, y + 1, 20);
            } else if (this.disabled != null && this.disabled[row]) {
                g.setColor(10066329);
                g.drawString(this.options[row], x + this.textOffset, y, 20);
            } else {
                g.setColor(16777215);
                g.drawString(this.options[row], x + this.textOffset, y + 1, 20);
            }
            y += this.rowHeight;
        }
        g.setClip(0, 0, ImageLoader.getScreenWidth(), ImageLoader.getScreenHeight());
        if (hasScrollbar) {
            // Each option gets a step of (scrollBarHeight - 2) / options.length pixels, the 10000
            // factors cancelling under integer division, and the thumb is one step plus the
            // remainder tall: 62 pixels and 7 options give step 8 and remainder 4, so option 6's
            // thumb starts 49 pixels down and is 12 tall.
            int unitHeight = (scrollBarHeight - 2) * 10000 / this.options.length / 10000;
            int remainder = (scrollBarHeight - 2) % this.options.length;
            g.setColor(16777215);
            g.fillRect(scrollBarX, scrollBarY, 3, scrollBarHeight);
            g.setColor(1723480);
            g.fillRect(scrollBarX + 1, scrollBarY + 1 + this.selected * unitHeight, 1, unitHeight + remainder);
        }
    }

    public static byte runOptionSelect(boolean returnValue, OptionList list, ImageLoader imagesGUI) {
        imagesGUI.setWidget(list);
        byte softCenter = list.getLeftKey();
        byte softRight = list.getRightKey();
        imagesGUI.setSoftKeys(list.getLeftKey(), list.getRightKey());
        while (true) {
            int key = imagesGUI.readKey();
            // Keys 32 and 16 confirm and key 64 cancels, each only when the list defines that soft
            // key (not -1); other keys go to onKeyAction.
            if (softCenter != -1 && (key == 32 || key == 16)) {
                imagesGUI.clearKey();
                // The result is cast to byte, so values must lie in -128 to 127: a value of 200
                // would come back as -56, and -1 also stands for cancel or a disabled entry.
                return (byte) (returnValue ? list.getSelectedValue() : list.getSelectedIndex());
            }
            if (softRight != -1 && key == 64) {
                imagesGUI.clearKey();
                return -1;
            }
            list.onKeyAction(key);
            imagesGUI.flushGraphics();
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static byte runOptionWithPreview(boolean returnValue, OptionList list, String[] previews, ImageLoader imagesGUI) {
        ScrollingTextBox textBox = new ScrollingTextBox(imagesGUI);
        // The preview follows the entry under the cursor, disabled or not.
        int selected = list.selected;
        // previews is indexed like options and needs an entry for every option; the box shows 2
        // rows at the bottom of the screen.
        textBox.layoutText(previews[selected], 2);
        int previousSelected = selected;
        textBox.ownFrame = false;
        textBox.setPosition(0, ImageLoader.getScreenHeight() - textBox.getHeight());
        textBox.markDirty(true);
        // The preview box is installed and flushed once, then the list becomes the active widget;
        // later preview changes only relayout the box and mark it dirty.
        imagesGUI.setWidget(textBox);
        imagesGUI.setSoftKeys(list.getLeftKey(), list.getRightKey());
        imagesGUI.flushGraphics();
        imagesGUI.setWidget(list);
        byte softLeft = list.getLeftKey();
        byte softRight = list.getRightKey();
        while (true) {
            int key = imagesGUI.readKey();
            if (softLeft != -1 && (key == 32 || key == 16)) {
                imagesGUI.clearKey();
                imagesGUI.clearKey();
                return (byte) (returnValue ? list.getSelectedValue() : list.getSelectedIndex());
            }
            if (softRight != -1 && key == 64) {
                imagesGUI.clearKey();
                imagesGUI.clearKey();
                return -1;
            }
            list.onKeyAction(key);
            selected = list.selected;
            if (selected != previousSelected) {
                textBox.layoutText(previews[selected], 2);
                textBox.markDirty(true);
                previousSelected = selected;
            }
            imagesGUI.flushGraphics();
            try {
                Thread.sleep(33L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
