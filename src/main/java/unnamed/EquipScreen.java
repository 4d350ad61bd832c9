/*
 * Shows a hero's three equipment slots as a menu above a panel of five base stats, with the
 * selected slot's item bonuses drawn after each stat in a second digit font. setHero rebuilds the
 * slot menu and base-stat strings from the game's equipSlots table, and showItemStats fills the
 * bonus strings for one slot; both run before onPaint reads those arrays. Keys 1 and 2 move the
 * cursor and refresh the bonuses. equip() opens a submenu of matching items, changes the game's
 * equipment, then rebuilds the screen and restores the slot's bonuses.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Widget;
import app.ui2.OptionList;
import app.ui2.TextDialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipScreen extends Widget {
    private ImageLoader host;              
    private GameScreen game;                   
    private OptionList menu;                   
    /**
     * Five icons cut from the sheet in 16 by 16 cells, one per stat row in onPaint.
     */
    private Image[] attributeIcons;            
    /**
     * Digit strip for base values; its width divided by 11 gives the glyph width, which the bonus
     * font also uses.
     */
    private Image numberFont;        
    private Image bonusFont;
    private int digitWidth, digitHeight;               
    private Actor hero;                
    private Equipment selected;               
    private String[] statTexts;                
    private String[] bonusTexts;
    /**
     * selectedIndex is the cursor row kept across menu rebuilds; savedIndex is the slot row
     * equip() works on while its submenu is open.
     */
    private int selectedIndex;                
    private int savedIndex;               

    
    public EquipScreen(GameScreen game, ImageLoader host, int width, int height) {
        this.attributeIcons = ImageLoader.splitImage(ImageLoader.loadImage("/attributes.png"), 16, 16);
        this.numberFont = ImageLoader.loadImage("/num1.png");
        this.bonusFont = ImageLoader.loadImage("/num2.png");
        this.digitWidth = this.numberFont.getWidth() / 11;
        this.digitHeight = this.numberFont.getHeight();
        this.host = host;
        this.game = game;
        this.setSize(width, height);
        this.setHero(game.players[0]);
    }

    /**
     * Each hero owns three consecutive entries in equipSlots, at hero.id * 3 + slot, so hero 2's
     * second slot is entry 7. Empty slots keep the bare label and item id 0.
     */
    private void setHero(Actor hero) {
        this.hero = hero;
        String[] labels = new String[3];
        labels[0] = "武器  ";
        labels[1] = "防具  ";
        labels[2] = "饰品  ";
        int[] itemIds = new int[]{0, 0, 0};
        Equipment equipment;
        for(int i = 0; i < 3; ++i) {
            if ((equipment = Equipment.find(this.game.equipSlots[hero.id * 3 + i])) != null) {
                labels[i] = labels[i] + equipment.name;
                itemIds[i] = equipment.itemId;
            }
        }

        this.menu = new OptionList(this.width, 3, null, labels, null, itemIds, this.host);
        // Restores the cursor, since every call here creates a new menu.
        this.menu.setSelected(this.selectedIndex);
        this.menu.setPosition(this.posX, this.posY);
        this.menu.hideFrame(false);
        this.statTexts = new String[5];
        this.statTexts[0] = this.hero.baseMaxHp + "";
        this.statTexts[1] = this.hero.baseMaxMp + "";
        this.statTexts[2] = this.hero.baseAttack + "";
        this.statTexts[3] = this.hero.baseDefense + "";
        this.statTexts[4] = this.hero.baseSpeed + "";
        // Always shows slot 0's bonuses, so equip() follows with showItemStats(savedIndex) to
        // match the cursor row.
        this.showItemStats(0);
    }

    /**
     * An empty slot sets bonusTexts to null and onPaint draws no bonus column; a zero bonus leaves
     * only that row's entry null.
     */
    private void showItemStats(int index) {
        this.selected = Equipment.find(this.game.equipSlots[this.hero.id * 3 + index]);
        if (this.selected != null) {
            this.bonusTexts = new String[5];
            // Row i in onPaint pairs the two arrays by index, and each bonus is the one Actor adds
            // to that stat.
            this.bonusTexts[0] = this.selected.calcHpBonus() != 0 ? "+" + this.selected.calcHpBonus() : null;
            this.bonusTexts[1] = this.selected.calcMpBonus() != 0 ? "+" + this.selected.calcMpBonus() : null;
            this.bonusTexts[2] = this.selected.calcAttackBonus() != 0 ? "+" + this.selected.calcAttackBonus() : null;
            this.bonusTexts[3] = this.selected.calcDefenseBonus() != 0 ? "+" + this.selected.calcDefenseBonus() : null;
            this.bonusTexts[4] = this.selected.getSpeedBonus() != 0 ? "+" + this.selected.getSpeedBonus() : null;
        } else {
            this.bonusTexts = null;
        }
    }

    /**
     * Pointer input is never consumed.
     */
    public final boolean onPointer(int x, int y) {
        return false;
    }

    /**
     * Lists every item of the cursor row's slot type, then adds an unequip entry, labelled "卸下",
     * whose value is -1.
     */
    final void equip() {
        Vector equipmentList;
        String[] labels;
        // getItemsOfType takes a 1-based slot type, so menu index 0 to 2 maps to type 1 to 3. The
        // arrays get one extra element for the trailing entry.
        int[] itemIds = new int[(labels = new String[(equipmentList = this.game.getItemsOfType(null, (byte)(this.menu.getSelectedIndex() + 1))).size() + 1]).length];

        int i;
        Equipment eq;
        for(i = 0; i < equipmentList.size(); ++i) {
            eq = (Equipment)equipmentList.elementAt(i);
            labels[i] = eq.name;
            itemIds[i] = eq.itemId;
        }

        labels[labels.length - 1] = "卸下";
        itemIds[itemIds.length - 1] = -1;
        this.savedIndex = this.menu.getSelectedIndex();
        // The submenu is three quarters of the screen width: for a width of 240, 120 + 60 = 180.
        OptionList menu = new OptionList((this.width >> 1) + (this.width >> 2), 4, null, labels, null, itemIds, this.host);
        menu.setHotkeys((byte)0, (byte)1);
        // Any result other than -1 is taken as a chosen item; a result of -1 unequips the current
        // slot.
        if ((i = OptionList.runOptionSelect(true, menu, this.host)) != -1) {
            // A failed requirement shows a message that the hero has not yet met the conditions to
            // equip the item, and returns with the equipment and menu unchanged.
            if (!(eq = Equipment.find((byte)menu.getSelectedValue())).meetsRequirement(this.hero)) {
                TextDialog.showTextDialog(this.hero.name + "还没有达到装备" + eq.name + "的条件！", (byte)0, (byte)-1, this.host, true);
                return;
            }

            this.game.equipItem(this.hero.id, menu.getSelectedValue());
            this.setHero(this.hero);
            this.showItemStats(this.savedIndex);
        } else {
            // Slot type is 1-based here, as in getItemsOfType.
            this.game.unequipItem((byte)this.hero.id, (byte)(this.menu.getSelectedIndex() + 1));
            this.setHero(this.hero);
            this.showItemStats(this.savedIndex);
        }
    }

    /**
     * Repeat key events are ignored. After keys 1 and 2 reach the menu, the bonuses and remembered
     * cursor row follow its new selection; other keys do nothing.
     */
    public final void onKeyAction(int key) {
        if (!isRepeatKey(key)) {
            if (key == 1) {
                if (this.menu != null) {
                    this.menu.onKeyAction(1);
                    this.showItemStats(this.menu.getSelectedIndex());
                    this.selectedIndex = this.menu.getSelectedIndex();
                    return;
                }
            } else if (key == 2 && this.menu != null) {
                this.menu.onKeyAction(2);
                this.showItemStats(this.menu.getSelectedIndex());
                this.selectedIndex = this.menu.getSelectedIndex();
            }
        }
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        // Only the black background is drawn until a menu exists.
        if (this.menu != null) {
            this.menu.onPaint(g);
            int x = this.posX;
            int y = this.menu.getHeight();
            // The stat panel fills the space from the menu's bottom edge to the bottom of the
            // widget.
            drawFrame(this.posX, this.menu.getHeight(), this.width, this.height - this.menu.getHeight(), g);
            x += borderX;
            y += borderY;

            for(int i = 0; i < 5; ++i) {
                g.drawImage(this.attributeIcons[i], x, y, 20);
                int drawX = x + this.attributeIcons[i].getWidth() + 2;
                // The digits are centered on the icon assuming an 8-pixel glyph height; with a
                // 16-pixel icon this is a 4-pixel offset. drawNumberString returns the x after the base
                // value, where the bonus begins.
                drawX = this.game.drawNumberString(this.statTexts[i], this.numberFont, drawX, y + (this.attributeIcons[i].getHeight() - 8 >> 1), this.digitWidth, this.digitHeight, 20);
                if (this.bonusTexts != null && this.bonusTexts[i] != null) {
                    this.game.drawNumberString(this.bonusTexts[i], this.bonusFont, drawX, y + (this.attributeIcons[i].getHeight() - 8 >> 1), this.digitWidth, this.digitHeight, 20);
                }

                // Rows stack by icon height, so the five rows span five icon heights below the
                // border.
                y += this.attributeIcons[i].getHeight();
            }
        }

    }
}
