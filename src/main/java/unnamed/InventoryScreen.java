/*
 * Shows the items the game reports as held, each with its count, and the wrapped description of
 * the highlighted one under the list. setItems copies GameScreen.itemCounts into shownCounts and
 * builds an OptionList from getItemsOfType. onPaint compares that copy with the live counts and
 * rebuilds on any difference, so changes made by useSelected or by other code appear on the next
 * paint. The static wrap and paintPage are also used by SkillScreen to lay out its page.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Widget;
import app.ui2.OptionList;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The status menu's item page: the items held with their counts, and the selected one's
 * description below.
 */
public final class InventoryScreen extends Widget {
    private ImageLoader host;
    private GameScreen game;
    private OptionList menu;
    private Vector items;
    private String[] descLines;
    /**
     * Counts as they were at the last rebuild. All 128 entries are copied and compared, so
     * game.itemCounts must hold at least 128 entries or arraycopy and onPaint go out of bounds.
     */
    private int[] shownCounts = new int[128];

    public InventoryScreen(GameScreen game, ImageLoader host, int width, int height) {
        this.host = host;
        this.game = game;
        this.setSize(width, height);
        this.setItems();
    }

    /** Rebuilds the list from the items held now. */
    private void setItems() {
        // The copy is taken before the list is built, so onPaint compares against the counts this
        // list shows.
        System.arraycopy(this.game.itemCounts, 0, this.shownCounts, 0, this.shownCounts.length);
        this.items = this.game.getItemsOfType(null, (byte) -1);
        // Both are cleared first, so with nothing held the page paints an empty frame, and the
        // null menu makes useSelected, onPointer and onKeyAction do nothing.
        this.menu = null;
        this.descLines = null;
        if (this.items.isEmpty()) {
            return;
        }
        String[] names = new String[this.items.size()];
        for (int i = 0; i < names.length; ++i) {
            Equipment item = (Equipment) this.items.elementAt(i);
            // The label uses the live count; for example, an item held twice reads as its name
            // followed by " x2".
            names[i] = item.name + " x" + this.game.itemCounts[item.itemId];
        }
        this.menu = new OptionList(this.width, 8, null, names, null, null, this.host);
        this.menu.setPosition(this.posX, this.posY);
        this.menu.hideFrame(false);
        // A new list is made on each rebuild, so the description follows that list's initial
        // selection, not the one chosen before.
        this.showDescription();
    }

    private void showDescription() {
        // Requires a built menu, which exists only when items is non-empty.
        this.descLines = wrap(((Equipment) this.items.elementAt(this.menu.getSelectedIndex())).describe(), this.width);
    }

    /** Wraps a description to the width of a page. */
    static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        // The text width leaves out both side borders and 4 more pixels. For example, a 240-pixel
        // page with a borderX of 4 wraps at 228.
        ImageLoader.wrapText(lines, text, width - (borderX << 1) - 4);
        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    /**
     * Acts on the selected item: use or equip it, discard it, or make a consumable the * or #
     * shortcut (* for one that restores hp). The list follows the new counts when next painted.
     */
    final void useSelected() {
        if (this.menu == null) {
            return;
        }
        Equipment item = (Equipment) this.items.elementAt(this.menu.getSelectedIndex());
        String[] options;
        int[] values;
        // Type 0 gets three actions, types 1 to 3 get two, and higher types get only discard. The
        // values array keeps discard at 1 even when it is the only option, so the choice tests
        // below hold for every type.
        if (item.type == 0) {
            options = new String[]{"使用", "丢弃", "设为快捷键"};
            values = new int[]{0, 1, 2};
        } else if (item.type <= 3) {
            options = new String[]{"装备", "丢弃"};
            values = new int[]{0, 1};
        } else {
            options = new String[]{"丢弃"};
            values = new int[]{1};
        }
        OptionList dialog = new OptionList(this.width >> 1, options.length, null, options, null, values, this.host);
        dialog.setHotkeys((byte) 0, (byte) 1);
        // Blocks until an option is chosen. Any result other than 0, 1 or 2 leaves the item alone.
        int choice = OptionList.runOptionSelect(true, dialog, this.host);
        if (choice == 0) {
            this.game.useEquipItem((byte) 0, item.itemId);
        } else if (choice == 1) {
            this.game.useItemCount(item.itemId, 0);
        } else if (choice == 2) {
            // A nonzero minAttack selects binding A, and any other consumable selects binding B.
            if (item.minAttack != 0) {
                GameScreen.setKeyBindingA(item.itemId);
            } else {
                GameScreen.setKeyBindingB(item.itemId);
            }
        }
    }

    public final boolean onPointer(int x, int y) {
        return this.menu != null && this.menu.onPointer(x, y);
    }

    public final void onKeyAction(int key) {
        // Repeat keys are ignored, so a held key moves the list one entry. Only key codes 1 and 2
        // reach the list, and the description is re-wrapped after each move.
        if (!isRepeatKey(key) && this.menu != null && (key == 1 || key == 2)) {
            this.menu.onKeyAction(key);
            this.showDescription();
        }
    }

    public final void onPaint(Graphics g) {
        for (int i = 0; i < this.shownCounts.length; ++i) {
            // The first differing count triggers a single rebuild. That also resets the selection.
            if (this.shownCounts[i] != this.game.itemCounts[i]) {
                this.setItems();
                break;
            }
        }
        paintPage(this.menu, this.descLines, this.posX, this.width, this.height, g);
    }

    /** Paints a page: its list at the top and the selected entry's description below. */
    static void paintPage(OptionList menu, String[] descLines, int x, int width, int height, Graphics g) {
        // The whole page is cleared first, so lines from a longer earlier description do not stay
        // on screen.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // The description frame starts under the list, or at the top of the page when there is no
        // list.
        int top = menu != null ? menu.getHeight() : 0;
        if (menu != null) {
            menu.onPaint(g);
        }
        drawFrame(x, top, width, height - top, g);
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        int y = top + borderY + 1;
        if (descLines != null) {
            for (int i = 0; i < descLines.length; ++i) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). Each line sits one pixel
                // below the font height of the line before it.
                g.drawString(descLines[i], x + borderX + 2, y, 20);
                y += ImageLoader.fontHeight + 1;
            }
        }
    }
}
