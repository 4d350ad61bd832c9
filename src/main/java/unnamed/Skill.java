/*
 * Holds one skill parsed from a row of string fields, with its effect sprite, timing and upgrade
 * data. The static effectTable must hold an entry named eff plus the id before construction, and
 * camera must be set before draw. hitTest and draw place the effect at the owner's position plus 8
 * for active skills (kind 2), and at the stored x and y for every other kind; hitTest then checks
 * box overlap with an enemy.
 */
package unnamed;

import app.ui.Sprite;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 技能类。
 * <p>
 * 技能有一个编号、名称。
 * </p>
 *
 *
 */
public final class Skill
{
    /**编号*/
    byte skillId;
    String name;//名称
    private String description;
    /**技能类型*/
    byte kind;
    /**冷却时间*/
    long cooldown;
    /**威力*/
    int power;
    /**攻击加成（百分比）*/
    int attackBonus;
    Sprite effect;
    /**最近一次施放技能的时间*/
    long lastUsed;
    //非主动技能的效果位置
    int x, y;
    /**技能当前等级*/
    byte level;
    /**攻击敌人的次数*/
    private byte hits;
    /**技能最大等级*/
    byte maxLevel;
    /**持续时间*/
    long duration;

    //技能持有者
    Actor owner;
    //技能升级需要的宝石
    int upgradeCost;

    //技能效果表
    static Hashtable effectTable;
    static Hashtable skillTable;

    static GameScreen camera;

    Skill(byte type, String[] param)
    {
        /**
         * 格式为：名称|描述|技能类型|冷却时间|威力|攻击加成|攻击次数|
         * -|当前等级|-|持续时间|升级需要宝石|最大等级
         */

        skillId = type;
        name = param[0];
        description = param[1];
        kind = Byte.parseByte(param[2]);
        // Seconds are scaled to milliseconds, so a field of 3 gives 3000; Byte.parseByte limits
        // the field to 127.
        cooldown = Byte.parseByte(param[3]) * 1000;
        power = Integer.parseInt(param[4]);
        attackBonus = Integer.parseInt(param[5]);
        hits = Byte.parseByte(param[6]);
        // Fields 7 and 9 are parsed and their values dropped, yet a non-numeric value still throws
        // NumberFormatException.
        Byte.parseByte(param[7]);
        level = Byte.parseByte(param[8]);
        Byte.parseByte(param[9]);
        duration = Byte.parseByte(param[10]) * 1000;
        upgradeCost = Integer.parseInt(param[11]);
        maxLevel = Byte.parseByte(param[12]);

        //动画效果
        effect = (Sprite) effectTable.get("eff" + type);
        // Ids 7 to 9 triple their effect frames; a missing table entry makes this call throw.
        if (type >= 7 && type <= 9)
        {
            effect.tripleFrames(3);
        }

        System.out.println(type + " " + description + " " + cooldown);
    }

    /**重置技能*/
    final void reset()
    {
        effect.setFrame((byte) 0);
        lastUsed = 0;
    }

    /**获取当前技能描述*/
    final String describe()
    {
        String desc = description;
        // Ids below 10 show attack bonus and hits; the rest show duration in whole seconds, so
        // 5000 ms prints as 5.
        if (skillId < 10)
        {
            desc += "\n攻击加成:" + attackBonus + "%" + " 攻击次数:" + hits;
        }
        else
        {
            desc += "\n持续时间:" + duration / 1000 + "秒" ;
        }
        if (upgradeCost != 0)
        {
            desc += "\n升级需要倚天石:" + upgradeCost;
        }
        else
        {
            desc += "\n不可升级！";
        }
        return desc;
    }

    /**
     * 判断技能效果范围中是否有有效的选中对象
     *
     * @return 找到有效的敌手返回true
     */
    final boolean hitTest(Actor enemy)
    {
        //根据x和y表示的技能效果范围进行判断
        int tx = kind == Skill.ACTIVE
                ? this.owner.pixelX + (effect.getBoxLeft() + effect.getBoxRight() >> 1) + 8
                : x + (effect.getBoxLeft() + effect.getBoxRight() >> 1);
        // The effect center is the midpoint of its box edges, since + binds before >>: left -10
        // and right 30 give 10. The test is strict, so boxes that only touch do not hit, and both
        // axes must overlap.
        if (Math.abs(tx - enemy.centerX()) < effect.getHalfWidth() +
                (enemy.currentAnim.getBaseHalfWidth()))
        {
            int ty = kind == ACTIVE
                    ? owner.pixelY + (effect.getBoxTop() + effect.getBoxBottom() >> 1) + 8
                    : y + (effect.getBoxTop() + effect.getBoxBottom() >> 1);
            if (Math.abs(ty - enemy.centerY()) < effect.getHalfHeight() +
                    (enemy.currentAnim.getBaseHalfHeight()))
            {
                return true;
            }
        }
        return false;
    }

    /**绘制技能效果*/
    final void draw(Graphics g)
    {
        //动画位置根据技能类型确定
        int ax = 0, ay = 0;
        // Subtracting the camera offset turns world coordinates into screen coordinates.
        if (kind == Skill.ACTIVE)
        {
            ax = owner.pixelX - camera.sX + 8;
            ay = owner.pixelY - camera.sY + 8;
        }
        else
        {
            ax = x - camera.sX;
            ay = y - camera.sY;
        }
        effect.draw(ax, ay, g);
    }

    private static final byte ACTIVE = 2;


    /**按编号查找技能*/
    static Skill find(byte id)
    {
        // Id 0 returns null without a lookup; ids missing from the table also give null.
        return id == 0 ? null : (Skill) skillTable.get(new Byte(id));
    }
}
