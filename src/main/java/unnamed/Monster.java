package unnamed;

import app.queue.StringTable;

import java.io.DataInputStream;

/**
 * A monster: a unit of type 2 made from its row of /monster.dat. The row holds level, sprite set,
 * hp, mp, attack, defense, speed, exp, aggro range, leash range, move range, respawn delay in ms,
 * then the ids of the items it may drop.
 */
final class Monster extends Actor
{
    static StringTable dataTable;

    Monster(String name, byte id, byte spriteSet, byte tileX, byte tileY, byte facing, boolean autoMove, boolean initAnims, String[] row)
    {
        super(id, name, spriteSet, tileX, tileY, facing, (byte) 2, initAnims);
        this.autoMove = autoMove;
        // row[1] is not read: the sprite set comes in as a parameter.
        this.level = Byte.parseByte(row[0]);
        this.baseMaxHp = Short.parseShort(row[2]);
        this.hp = this.baseMaxHp;
        this.baseMaxMp = Short.parseShort(row[3]);
        this.mp = this.baseMaxMp;
        this.baseAttack = Short.parseShort(row[4]);
        this.baseDefense = Short.parseShort(row[5]);
        this.baseSpeed = Short.parseShort(row[6]);
        this.exp = Short.parseShort(row[7]);
        this.aggroRange = Byte.parseByte(row[8]);
        this.leashRange = Byte.parseByte(row[9]);
        this.moveRange = Integer.parseInt(row[10]);
        this.respawnDelay = Long.parseLong(row[11]);
        // Every column after index 11 is a drop id. A row of exactly 12 columns drops nothing, and
        // a shorter row fails on row[11].
        this.drops = new byte[row.length - 12];
        for (int i = 0; i < this.drops.length; i++)
        {
            this.drops[i] = Byte.parseByte(row[12 + i]);
        }
    }

    /** Monsters are made from their table row, never read from a save. */
    final void loadState(DataInputStream stream)
    {
    }
}
