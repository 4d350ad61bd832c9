/*
 * Builds a read-only page of the hero's equipped skills: one row per slot of players[0].equipped
 * that Skill.find resolves, each labelled with that slot's key name. Key codes 1 and 2 move the
 * list and re-wrap the selected skill's description. Painting reuses InventoryScreen.paintPage,
 * and close pops the page from the host.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Widget;
import app.ui2.OptionList;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The status menu's skill page: a view of the hero's skills, by the key that casts each, and the
 * selected one's description below.
 */
public final class SkillScreen extends Widget {
    /**
     * This is indexed by slot number, so a skill found in a slot past the fourth would make the
     * label lookup throw.
     */
    private static final String[] keyNames = {"1", "3", "7", "9"};
    private ImageLoader host;
    private OptionList menu;
    private Skill[] skills;
    private String[] descLines;

    public SkillScreen(GameScreen game, ImageLoader host, int width, int height) {
        this.host = host;
        this.setSize(width, height);
        Vector found = new Vector();
        Vector names = new Vector();
        byte[] equipped = game.players[0].equipped;
        for (int i = 0; i < equipped.length; ++i) {
            Skill skill = Skill.find(equipped[i]);
            // Slots with no skill are skipped, so a list index can differ from a slot index. The
            // skills array keeps the list's order, which lets getSelectedIndex index it directly.
            if (skill != null) {
                found.addElement(skill);
                names.addElement(keyNames[i] + "  " + skill.name);
            }
        }
        this.skills = new Skill[found.size()];
        found.copyInto(this.skills);
        // With no skills, menu stays null, key presses are ignored, and paintPage draws only the
        // empty frame.
        if (this.skills.length > 0) {
            String[] options = new String[names.size()];
            names.copyInto(options);
            this.menu = new OptionList(width, 4, null, options, null, null, host);
            this.menu.setPosition(this.posX, this.posY);
            this.menu.hideFrame(false);
            this.showDescription();
        }
    }

    private void showDescription() {
        this.descLines = InventoryScreen.wrap(this.skills[this.menu.getSelectedIndex()].describe(), this.width);
    }

    /** The page only shows the skills, so select closes it. */
    final void close() {
        this.host.popWidget();
    }

    public final boolean onPointer(int x, int y) {
        // Pointer input is not handled on this page.
        return false;
    }

    public final void onKeyAction(int key) {
        if (!isRepeatKey(key) && this.menu != null && (key == 1 || key == 2)) {
            this.menu.onKeyAction(key);
            this.showDescription();
        }
    }

    public final void onPaint(Graphics g) {
        InventoryScreen.paintPage(this.menu, this.descLines, this.posX, this.width, this.height, g);
    }
}
