/*
 * Models units on the tile map: player-side units (unitType 0), type-1 units that are talked to,
 * type-2 enemies and item pickups, each with stats, tile and pixel position, animations and a
 * first-in, first-out queue of steps. All units share a Hashtable keyed by id and a grid whose
 * cells chain units through nextInCell; setMap builds both and clearAll drops them. updateAll runs
 * update for players[0] and then the other units, stepping states 0 idle, 10 walking, 30 swing, 31
 * cast, 59 dying and 60 defeated player. handleKey turns player input into those states, attack
 * applies damage, and draw renders units with their popups.
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.Sprite;
import app.queue.ObjectStack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply loadState for the stream constructor and share everything else. unitType
 * selects the player, talk and enemy branches in handleKey, update and the stat getters.
 */
public abstract class Actor {
    /**
     * Pixels moved per advanceStep call. A tile is 16 pixels, so with the default 2 a step takes 8
     * calls. The camera code in handleKey and tryStep scrolls by the same amount.
     */
    int moveSpeed = 2;
    int animStep = 1;
    int savedMoveSpeed;
    /**
     * Registered units keyed by Integer id; setMap creates it and clearAll sets it to null.
     * Registering a second unit with the same id replaces the first in this table, while both stay
     * in unitGrid.
     */
    static Hashtable unitsById;
    private static GameScreen game;
    /**
     * The map's cell array, indexed [y][x]; canMove treats a negative value as a blocked tile.
     */
    private static byte[][] walkable;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Indexed [y][x]. Each entry is the head of a singly linked list of the units on that tile,
     * chained through nextInCell. getUnitAhead and canMove look only at the head.
     */
    static Actor[][] unitGrid;
    private static TileMap map;
    String name;
    int id;
    int tileX;
    /**
     * Spawn tile. wander keeps steps within moveRange of it, update walks the unit back with
     * planPath once it strays further, and onDefeated can return units here.
     */
    private int homeX;
    int tileY;
    private int homeY;
    /**
     * Pixels walked into the current step, from 0 up to 16. advanceStep uses the first increment
     * to move the unit in unitGrid and the 16 mark to end the walk.
     */
    int moveProgress;
    /**
     * Values used in this class: 0 idle, 10 walking, 30 melee swing, 31 skill cast, 59 dying, 60 a
     * defeated player. handleKey acts on most keys only in state 0.
     */
    byte state;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching the tile deltas in canMove. It also indexes
     * animations: facing for walking, facing + 4 for the swing, + 8 for the skill cast and + 12
     * for the follow-up swing.
     */
    int facing;
    /**
     * 0 gets equipment and buff bonuses in the stat getters and hits enemies. 1 is cast to
     * TurnHero when faced and acted on. 2 is attacked by the player, and it chases and hits
     * players[0].
     */
    byte unitType;
    private Actor nextInCell;
    /**
     * Directions as Byte entries, popped first in, first out. A -1 entry and the entry after it
     * form one idle turn, as wander shows.
     */
    ObjectStack moveQueue;
    int hitboxW;
    int hitboxH;
    /**
     * Pixels the player has walked since the camera stopped following. While the offset is nonzero
     * the camera stays put, and handleKey and tryStep add or subtract moveSpeed here instead of
     * scrolling.
     */
    int scrollOffsetX;
    int scrollOffsetY;
    Sprite[] animations;
    Sprite currentAnim;
    byte spriteSet;
    byte faceId;
    boolean autoMove;
    byte classId;
    byte level;
    short baseMaxHp;
    short hp;
    short baseMaxMp;
    short mp;
    short baseAttack;
    short baseDefense;
    short baseCrit;
    short baseLuck;
    private short baseStrength;
    private short baseConstitution;
    short baseSpeed;
    private short baseIntelligence;
    short exp;
    /**
     * Four skill ids read by readFrom. handleKey maps key codes to slots by (n - 48) / 3, so 49
     * picks 0, 51 picks 1, 55 picks 2 and 57 picks 3. addEquip and removeEquip keep the zeros at
     * the end.
     */
    byte[] equipped;
    private Sprite topEffect;
    private Sprite bottomEffect;
    /**
     * Shared start time for whichever of topEffect and bottomEffect is showing; draw clears the
     * effect 2000 ms after it.
     */
    private long effectStartTime;
    boolean visible;
    int pixelX;
    int pixelY;
    int moveRange = 5;
    /**
     * Half-width in tiles of the square around this enemy in which players[0] starts a chase.
     * While chasing, leashRange gives the square instead, and leaving that square ends the chase.
     */
    byte aggroRange;
    /**
     * onDefeated resets the unit and hands it to game.pendingObjects only when this is 0.
     */
    byte respawnable;
    byte leashRange;
    long deathTime;
    boolean dead;
    byte[] drops;
    long respawnDelay;
    Actor target;
    /**
     * Set while busy when a ready skill key arrives, and pendingKey keeps that key. The next key
     * handled in state 0 that is not a direction, 16 or a skill key replays it instead of doing
     * its own action.
     */
    private boolean actionPending;
    private int pendingKey;
    private byte pendingSkill;
    /**
     * startAttack sets this on a random roll. When the swing animation ends, update turns it into
     * a second swing with critical set, which doubles plain attack damage in attack.
     */
    private boolean counterReady;
    private boolean critical;
    private boolean chasing;
    /**
     * While set, queued steps skip canMove. Once the queue empties, update turns the unit to
     * pendingDir and clears the flag.
     */
    boolean pendingMove;
    int pendingDir;
    /**
     * beginWalk clears this. update then resets the idle frame once, for units that have no queue,
     * no pending move and no autoMove, and sets it again.
     */
    private boolean needsRedraw;
    Actor attackTarget;
    /**
     * True once the player holds an enemy in attackTarget. While true, keys that reach handleKey's
     * final branch swing again. Any direction key clears it.
     */
    private boolean hasTarget;
    long targetTime;
    private static Random random = new Random();
    private long lastFrameTime;
    /**
     * Milliseconds per animation frame in tickAnimation. moveDelay is the interval update uses to
     * advance cast and buff effect frames.
     */
    long frameDelay;
    long moveDelay;
    private long lastAttackTime;
    /**
     * A skill cast at this unit by another, attached by the caster's state-31 branch to the unit
     * ahead. update re-tests its hit box every moveDelay ms and applies damage from its owner.
     */
    private Skill castEffect;
    /**
     * Active buff. For unitType 0, getAttack and getDefense multiply by its level + 1 until update
     * drops it, duration ms after buffStart.
     */
    Skill buffEffect;
    private long buffStart;
    /**
     * SpriteData popups for damage and recovery numbers. draw lifts each one 2 pixels per call and
     * removes it at a rise of 48.
     */
    private Vector floatingTexts;
    /**
     * One-draw shake offset that attack sets toward the attacker's facing; draw adds it and then
     * resets it to zero.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Level-up flash. onDefeated sets it, and draw shows game.uplevelImage rising one pixel per
     * call for 32 calls.
     */
    private boolean flashing;
    private int flashTicks;
    /**
     * Digit images for hp and mp recovery numbers, loaded on first use and reused after that.
     */
    private Image hpDigitsImage;
    private Image mpDigitsImage;

    /**
     * Builds a unit from a stream. Defaults are set first so loadState can override them, and
     * animations are built only when loadState leaves spriteSet other than -1. Java runs loadState
     * here before any subclass field initializers, so a subclass's loadState cannot rely on them.
     */
    protected Actor(DataInputStream stream, byte type, boolean initAnims) throws IOException {
        super();
        this.moveQueue = new ObjectStack();
        this.autoMove = true;
        this.visible = true;
        this.frameDelay = 120L;
        this.moveDelay = 120L;
        this.floatingTexts = new Vector();
        this.facing = 1;
        this.unitType = 0;
        this.loadState(stream);
        if (this.spriteSet != -1) {
            this.initAnimations(initAnims);
        }
    }

    /**
     * Builds a unit from explicit values. The spawn tile also becomes the home tile that wander
     * and onDefeated use.
     */
    protected Actor(int id, String name, byte spriteSet, byte tileX, byte tileY, byte facing, byte unitType,
            boolean initAnims) {
        super();
        this.moveQueue = new ObjectStack();
        this.autoMove = true;
        this.visible = true;
        this.frameDelay = 120L;
        this.moveDelay = 120L;
        this.floatingTexts = new Vector();
        this.facing = 1;
        this.unitType = 0;
        this.id = id;
        this.name = name;
        this.spriteSet = spriteSet;
        this.tileX = tileX;
        this.tileY = tileY;
        this.facing = facing;
        this.unitType = unitType;
        this.homeX = tileX;
        this.homeY = tileY;
        if (spriteSet != -1) {
            this.initAnimations(initAnims);
        }
    }

    abstract void loadState(final DataInputStream stream) throws IOException;

    /**
     * Shows an effect above the unit. It replaces any bottom effect, and the shared timer
     * restarts, so the new effect lasts 2000 ms in draw.
     */
    final void setTopEffect(final Sprite effect) {
        if (this.bottomEffect != null) {
            this.clearBottomEffect();
        }
        this.topEffect = effect;
        this.effectStartTime = System.currentTimeMillis();
    }

    /**
     * Ignored while a top effect is showing, so the top effect has priority.
     */
    final void setBottomEffect(final Sprite effect) {
        if (this.topEffect == null) {
            this.bottomEffect = effect;
            this.effectStartTime = System.currentTimeMillis();
        }
    }

    final void clearBottomEffect() {
        this.bottomEffect = null;
        this.effectStartTime = 0L;
    }

    /**
     * Builds animations only when b is true and no current animation is set; resetAnimation runs
     * either way. spriteSet chooses the layout. 0 loads sixteen sprites, four per facing for walk,
     * swing, cast and follow-up swing. 20 to 49 load eight, for walk and swing. 50 and up use one
     * image for all four facings. Any other value becomes a single item image.
     */
    private void initAnimations(final boolean b) {
        if (b && this.currentAnim == null) {
            if (this.spriteSet == 0) {
                if (Actor.game.equipSlots[0] != 0) {
                    // The sword override from equipment slot 0 is in effect only while this set
                    // loads, and it is cleared after index 15.
                    Sprite.setSwordOverride("j0", "" + Actor.game.equipSlots[0]);
                }
                this.animations = new Sprite[16];
                Sprite.load("r_" + this.spriteSet, null, true);
                this.animations[0] = Sprite.get("r" + this.spriteSet + "_" + 0, true);
                this.animations[1] = Sprite.get("r" + this.spriteSet + "_" + 1, true);
                this.animations[2] = Sprite.get("r" + this.spriteSet + "_" + 2, true);
                // Index 3 is built from index 2 with getTransformed rather than loaded. Indices 7,
                // 11 and 15 are built the same way from 6, 10 and 14.
                this.animations[3] = Sprite.getTransformed("r" + this.spriteSet + "_" + 3, this.animations[2], 2, true);
                this.animations[4] = Sprite.get("r" + this.spriteSet + "_" + 4, true);
                this.animations[5] = Sprite.get("r" + this.spriteSet + "_" + 5, true);
                this.animations[6] = Sprite.get("r" + this.spriteSet + "_" + 6, true);
                this.animations[7] = Sprite.getTransformed("r" + this.spriteSet + "_" + 7, this.animations[6], 2, true);
                this.animations[8] = Sprite.get("r" + this.spriteSet + "_" + 8, true);
                this.animations[9] = Sprite.get("r" + this.spriteSet + "_" + 9, true);
                this.animations[10] = Sprite.get("r" + this.spriteSet + "_" + 10, true);
                this.animations[11] = Sprite.getTransformed("r" + this.spriteSet + "_" + 11, this.animations[10], 2, true);
                this.animations[12] = Sprite.get("r" + this.spriteSet + "_" + 12, true);
                this.animations[13] = Sprite.get("r" + this.spriteSet + "_" + 13, true);
                this.animations[14] = Sprite.get("r" + this.spriteSet + "_" + 14, true);
                this.animations[15] = Sprite.getTransformed("r" + this.spriteSet + "_" + 15, this.animations[14], 2, true);
                Sprite.clearSwordOverride();
            } else if (this.spriteSet < 50 && this.spriteSet >= 20) {
                this.animations = new Sprite[8];
                Sprite.load("r_" + this.spriteSet, null, true);
                this.animations[2] = Sprite.get("r" + this.spriteSet + "_" + 2, true);
                this.animations[3] = Sprite.getTransformed("r" + this.spriteSet + "_" + 3, this.animations[2], 2, true);
                this.animations[1] = Sprite.get("r" + this.spriteSet + "_" + 1, true);
                this.animations[0] = Sprite.getTransformed("r" + this.spriteSet + "_" + 0, this.animations[1], 3, true);
                this.animations[6] = Sprite.get("r" + this.spriteSet + "_" + 6, true);
                this.animations[7] = Sprite.getTransformed("r" + this.spriteSet + "_" + 7, this.animations[6], 2, true);
                this.animations[5] = Sprite.get("r" + this.spriteSet + "_" + 5, true);
                this.animations[4] = Sprite.getTransformed("r" + this.spriteSet + "_" + 4, this.animations[5], 3, true);
            } else if (this.spriteSet >= 50) {
                this.animations = new Sprite[4];
                this.animations[0] = Sprite.getImageSprite("r", this.spriteSet);
                this.animations[1] = this.animations[0];
                this.animations[2] = this.animations[0];
                this.animations[3] = this.animations[0];
            } else {
                this.animations = new Sprite[1];
                this.animations[0] = Sprite.getImageSprite("item", this.spriteSet - 10);
                this.facing = 0;
                this.dead = true;
            }
        }
        // Runs even when no animations were built, so state, hitbox and nextInCell are reset for
        // every new unit.
        this.resetAnimation();
    }

    /**
     * Rebuilds the sixteen-sprite set without the guards in initAnimations. It replaces any
     * existing array, so a changed sword in equipment slot 0 shows up.
     */
    final void initAnimationsDefault() {
        if (Actor.game.equipSlots[0] != 0) {
            Sprite.setSwordOverride("j0", "" + Actor.game.equipSlots[0]);
        }
        this.animations = new Sprite[16];
        Sprite.load("r_" + this.spriteSet, null, true);
        this.animations[0] = Sprite.get("r" + this.spriteSet + "_" + 0, true);
        this.animations[1] = Sprite.get("r" + this.spriteSet + "_" + 1, true);
        this.animations[2] = Sprite.get("r" + this.spriteSet + "_" + 2, true);
        this.animations[3] = Sprite.getTransformed("r" + this.spriteSet + "_" + 3, this.animations[2], 2, true);
        this.animations[4] = Sprite.get("r" + this.spriteSet + "_" + 4, true);
        this.animations[5] = Sprite.get("r" + this.spriteSet + "_" + 5, true);
        this.animations[6] = Sprite.get("r" + this.spriteSet + "_" + 6, true);
        this.animations[7] = Sprite.getTransformed("r" + this.spriteSet + "_" + 7, this.animations[6], 2, true);
        this.animations[8] = Sprite.get("r" + this.spriteSet + "_" + 8, true);
        this.animations[9] = Sprite.get("r" + this.spriteSet + "_" + 9, true);
        this.animations[10] = Sprite.get("r" + this.spriteSet + "_" + 10, true);
        this.animations[11] = Sprite.getTransformed("r" + this.spriteSet + "_" + 11, this.animations[10], 2, true);
        this.animations[12] = Sprite.get("r" + this.spriteSet + "_" + 12, true);
        this.animations[13] = Sprite.get("r" + this.spriteSet + "_" + 13, true);
        this.animations[14] = Sprite.get("r" + this.spriteSet + "_" + 14, true);
        this.animations[15] = Sprite.getTransformed("r" + this.spriteSet + "_" + 15, this.animations[14], 2, true);
        Sprite.clearSwordOverride();
        this.resetAnimation();
    }

    /**
     * array[1] to array[4] raise strength, constitution, intelligence and speed, and the other
     * stats derive from them. Max hp gains 8 and defense 2 per constitution point, max mp 6, crit
     * 3 and luck 2 per intelligence point, and attack 3 per strength point. For {_, 2, 3, 1, 1}:
     * max hp +24, attack +6, defense +6, max mp +6. hp and mp are then refilled to totals that
     * include equipment. Nothing changes above level 31.
     */
    final void applyLevelUp(final byte[] array) {
        if (this.level <= 31) {
            this.baseStrength += array[1];
            this.baseConstitution += array[2];
            this.baseIntelligence += array[3];
            this.baseSpeed += array[4];
            this.baseMaxHp += (short) (array[2] << 3);
            this.hp = this.getMaxHp();
            this.baseMaxMp += (short) (array[3] * 6);
            this.mp = this.getMaxMp();
            this.baseAttack += (short) (array[1] * 3);
            this.baseDefense += (short) (array[2] << 1);
            this.baseCrit += (short) (array[3] * 3);
            this.baseLuck += (short) (array[3] << 1);
        }
    }

    /**
     * Exp needed at the current level is (3L + 7) × L. Level 1 needs 10, level 5 needs 110 and
     * level 29 needs 2726.
     */
    final int expForNextLevel() {
        return (3 * this.level + 7) * this.level;
    }

    /**
     * Clearing nextInCell matters because register and addToCell link in the whole chain that
     * follows a unit.
     */
    private void resetAnimation() {
        if (this.animations != null) {
            this.currentAnim = this.animations[this.facing];
            this.setFacing(this.facing);
        }
        if (this.currentAnim != null) {
            this.updatePixelPos();
        }
        this.state = 0;
        this.hitboxW = 16;
        this.hitboxH = 16;
        this.nextInCell = null;
    }

    /**
     * Fills the first empty (zero) slot. Ids of zero or below are ignored, and when no slot is
     * empty the id is not stored.
     */
    final void addEquip(final byte b) {
        if (b <= 0) {
            return;
        }
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] == 0) {
                this.equipped[i] = b;
                break;
            }
        }
    }

    /**
     * Removes the first slot holding b, shifts the rest left and pads with 0: removing 7 from {5,
     * 7, 9, 0} gives {5, 9, 0, 0}. Keeping zeros at the end lets addEquip fill the slot after the
     * last skill.
     */
    final void removeEquip(final byte b) {
        for (int i = 0; i < this.equipped.length; ++i) {
            if (this.equipped[i] == b) {
                for (int j = i; j < this.equipped.length - 1; ++j) {
                    this.equipped[j] = this.equipped[j + 1];
                }
                this.equipped[this.equipped.length - 1] = 0;
                break;
            }
        }
    }

    final Image loadFaceImage() {
        return ImageLoader.loadImage("/face/r" + this.faceId + ".png");
    }

    /**
     * Tiles are 16 pixels, so tile (3, 2) maps to pixel (48, 32).
     */
    final void updatePixelPos() {
        this.pixelX = this.tileX << 4;
        this.pixelY = this.tileY << 4;
    }

    /**
     * Appends the given unit, together with any units already chained after it, to the tail of
     * this cell's list by recursing down nextInCell.
     */
    private void addToCell(final Actor nextInCell) {
        if (this.nextInCell != null) {
            this.nextInCell.addToCell(nextInCell);
        } else {
            this.nextInCell = nextInCell;
        }
    }

    /**
     * Returns the list from head with actor unlinked; the caller stores this back as the cell's
     * head. Only head is used, not this. actor must be in the list, because the recursion
     * dereferences each node until it finds it.
     */
    private Actor removeFromCell(Actor head, final Actor actor) {
        if (head != actor) {
            head.nextInCell = this.removeFromCell(head.nextInCell, actor);
            return head;
        }
        head = head.nextInCell;
        return head;
    }

    /**
     * Handles one key code for the player. Outside state 0, only ready skill keys are buffered. In
     * state 0, 1, 2, 4 and 8 turn or walk up, down, left and right. 16 picks up, talks or attacks.
     * 49, 51, 55 and 57 cast the skill in the matching slot. 42 and 35 use the items bound to the
     * two item keys. Other keys replay a buffered skill, or swing again while a target is held.
     */
    final void handleKey(final int n) {
        if (this.state != 0) {
            if ((n == 49 || n == 51 || n == 55 || n == 57) && Actor.game.isSkillReady((n - 48) / 3)) {
                this.actionPending = true;
                this.pendingKey = n;
            }
            return;
        }
        // A first press in a new direction only turns the unit. Pressing again while facing that
        // way walks if canMove allows it.
        if (n == 1) {
            if (this.facing == 0 && this.canMove(0)) {
                this.beginWalk(0);
                final int cameraY = Actor.game.sY - this.moveSpeed;
                // The camera scrolls only if the new row is inside the map view and the offset is
                // zero. Otherwise the player walks off-centre, and the offset in scrollOffsetY or
                // scrollOffsetX tracks how far until scrolling resumes.
                if (Actor.map.isRowVisible(cameraY) && this.scrollOffsetY == 0) {
                    Actor.map.setCamera(Actor.game.sX, cameraY);
                } else {
                    this.scrollOffsetY -= this.moveSpeed;
                }
            } else {
                this.setFacing(0);
            }
            // Any direction key drops the held target, which stops the fallback branch from
            // swinging.
            this.hasTarget = false;
        } else if (n == 2) {
            if (this.facing == 1 && this.canMove(1)) {
                this.beginWalk(1);
                final int cameraY2 = Actor.game.sY + this.moveSpeed;
                if (Actor.map.isRowVisible(cameraY2) && this.scrollOffsetY == 0) {
                    Actor.map.setCamera(Actor.game.sX, cameraY2);
                } else {
                    this.scrollOffsetY += this.moveSpeed;
                }
            } else {
                this.setFacing(1);
            }
            this.hasTarget = false;
        } else if (n == 4) {
            if (this.facing == 2 && this.canMove(2)) {
                this.beginWalk(2);
                final int cameraX = Actor.game.sX - this.moveSpeed;
                if (Actor.map.isColumnVisible(cameraX) && this.scrollOffsetX == 0) {
                    Actor.map.setCamera(cameraX, Actor.game.sY);
                } else {
                    this.scrollOffsetX -= this.moveSpeed;
                }
            } else {
                this.setFacing(2);
            }
            this.hasTarget = false;
        } else if (n == 8) {
            if (this.facing == 3 && this.canMove(3)) {
                this.beginWalk(3);
                final int cameraX2 = Actor.game.sX + this.moveSpeed;
                if (Actor.map.isColumnVisible(cameraX2) && this.scrollOffsetX == 0) {
                    Actor.map.setCamera(cameraX2, Actor.game.sY);
                } else {
                    this.scrollOffsetX += this.moveSpeed;
                }
            } else {
                this.setFacing(3);
            }
            this.hasTarget = false;
        } else if (n == 16) {
            this.actionPending = false;
            // Dead units in the player's own cell are item pickups. The first one found is
            // collected and unregistered, and nothing else happens on this press.
            for (Actor unitAhead = Actor.unitGrid[this.tileY][this.tileX]; unitAhead != null; unitAhead = unitAhead.nextInCell) {
                if (unitAhead.dead) {
                    Actor.game.collectDrop(unitAhead);
                    unregister(unitAhead);
                    Actor.game.canvasHost.repaint();
                    return;
                }
            }
            final Actor unitAhead2;
            // Facing a live unit: a type 1 unit is turned with the player's facing through
            // TurnHero.turnTo, and rule group 1 runs. A type 2 unit is attacked.
            if ((unitAhead2 = this.getUnitAhead()) != null && !unitAhead2.dead) {
                if (unitAhead2.unitType == 1) {
                    this.target = unitAhead2;
                    ((TurnHero) this.target).turnTo(this.facing);
                    RuleLoader.runGroup((byte) 1);
                } else if (unitAhead2.unitType == 2) {
                    this.startAttack();
                }
            } else if (!RuleLoader.runGroup((byte) 1)) {
                if (this.tileY > 0 && Actor.unitGrid[this.tileY - 1][this.tileX] != null) {
                    this.setFacing(0);
                } else if (this.tileY < Actor.map.heightTiles - 1 && Actor.unitGrid[this.tileY + 1][this.tileX] != null) {
                    this.setFacing(1);
                } else if (this.tileX > 0 && Actor.unitGrid[this.tileY][this.tileX - 1] != null) {
                    this.setFacing(2);
                } else if (this.tileX < Actor.map.widthTiles - 1 && Actor.unitGrid[this.tileY][this.tileX + 1] != null) {
                    this.setFacing(3);
                }
                this.startAttack();
            }
            Actor.game.canvasHost.repaint();
        } else if (n == 49 || n == 51 || n == 55 || n == 57) {
            if (!Actor.game.isSkillReady((n - 48) / 3)) {
                return;
            }
            this.actionPending = false;
            // pendingSkill stays set, so update's state-31 branch can look the skill up again when
            // the cast animation ends.
            this.pendingSkill = this.equipped[(n - 48) / 3];
            final Skill find;
            if ((find = Skill.find(this.pendingSkill)) == null) {
                return;
            }
            Actor unitAhead3;
            // Skills of kind 0 need a live unit ahead that is not type 1. Otherwise a message is
            // shown and no mp or cooldown is spent.
            if (find.kind == 0 && ((unitAhead3 = this.getUnitAhead()) == null || unitAhead3.dead || unitAhead3.unitType == 1)) {
                Actor.game.showMessage("\u65e0\u653b\u51fb\u76ee\u6807\uff01");
                Actor.game.canvasHost.repaint();
                return;
            }
            this.applySkill(find, (n - 48) / 3);
            Actor.game.canvasHost.repaint();
        } else if (this.actionPending) {
            this.actionPending = false;
            // Replays the skill key buffered while busy through the skill key branch above, which
            // checks the slot, the skill and its target again.
            this.handleKey(this.pendingKey);
        } else if (n == 42) {
            // Uses one of the item bound to key A. hp is restored by its minAttack, the amount
            // gained pops up, and cooldown slot 4 starts with length 3000 ms. If its minDefense is
            // nonzero, that much mp is also restored and slot 5 starts. Nothing happens while the
            // boost is not ready or none of the item is left.
            if (Actor.game.isBoostReady()) {
                final byte keyBindingA = GameScreen.getKeyBindingA();
                if (Actor.game.itemCounts[keyBindingA] > 0) {
                    Actor.game.useItemCount(keyBindingA, 1);
                    final Equipment item = Equipment.find(keyBindingA);
                    final int hpGained = this.restoreHp(item.minAttack);
                    final SpriteData spriteData = new SpriteData();
                    spriteData.text = "" + hpGained;
                    if (this.hpDigitsImage == null) {
                        this.hpDigitsImage = ImageLoader.loadImage("/num3.png");
                    }
                    spriteData.image = this.hpDigitsImage;
                    spriteData.digitWidth = 12;
                    spriteData.digitHeight = 16;
                    this.floatingTexts.addElement(spriteData);
                    Actor.game.cooldownStarts[4] = System.currentTimeMillis();
                    Actor.game.cooldownEnds[4] = 3000L;
                    if (item.minDefense != 0) {
                        final int mpGained = this.restoreMp(item.minDefense);
                        final SpriteData spriteData2 = new SpriteData();
                        spriteData2.text = "" + mpGained;
                        if (this.mpDigitsImage == null) {
                            this.mpDigitsImage = ImageLoader.loadImage("/num4.png");
                        }
                        spriteData2.image = this.mpDigitsImage;
                        spriteData2.digitWidth = 12;
                        spriteData2.digitHeight = 16;
                        // Starting 16 pixels higher keeps the mp number from overlapping the hp
                        // number drawn in the same frames.
                        spriteData2.rise = 16;
                        this.floatingTexts.addElement(spriteData2);
                        Actor.game.cooldownStarts[5] = System.currentTimeMillis();
                        Actor.game.cooldownEnds[5] = 3000L;
                    }
                }
            }
            Actor.game.canvasHost.repaint();
        } else if (n == 35) {
            if (Actor.game.isSecondBoostReady()) {
                final byte keyBindingB = GameScreen.getKeyBindingB();
                if (Actor.game.itemCounts[keyBindingB] > 0) {
                    Actor.game.useItemCount(keyBindingB, 1);
                    final int mpGained = this.restoreMp(Equipment.find(keyBindingB).minDefense);
                    final SpriteData spriteData3 = new SpriteData();
                    spriteData3.text = "" + mpGained;
                    if (this.mpDigitsImage == null) {
                        this.mpDigitsImage = ImageLoader.loadImage("/num4.png");
                    }
                    spriteData3.image = this.mpDigitsImage;
                    spriteData3.digitWidth = 12;
                    spriteData3.digitHeight = 16;
                    this.floatingTexts.addElement(spriteData3);
                    Actor.game.cooldownStarts[5] = System.currentTimeMillis();
                    Actor.game.cooldownEnds[5] = 3000L;
                }
            }
            Actor.game.canvasHost.repaint();
        } else {
            // Keys without a branch of their own swing again only while a target is held.
            if (!this.hasTarget) {
                return;
            }
            this.startAttack();
        }
    }

    /**
     * Returns the head of the adjacent cell in the facing direction, or null when that tile is off
     * the map or empty.
     */
    private Actor getUnitAhead() {
        Actor actor = null;
        int n = this.tileX;
        int n2 = this.tileY;
        switch (this.facing) {
            case 0: {
                --n2;
                if (n2 >= 0) {
                    actor = Actor.unitGrid[n2][n];
                    break;
                }
                break;
            }
            case 1: {
                ++n2;
                if (n2 != Actor.map.heightTiles) {
                    actor = Actor.unitGrid[n2][n];
                    break;
                }
                break;
            }
            case 2: {
                --n;
                if (n >= 0) {
                    actor = Actor.unitGrid[n2][n];
                    break;
                }
                break;
            }
            case 3: {
                ++n;
                if (n != Actor.map.widthTiles) {
                    actor = Actor.unitGrid[n2][n];
                    break;
                }
                break;
            }
        }
        return actor;
    }

    /**
     * Applies handleKey's camera rule for one moveSpeed of travel in the facing direction, without
     * starting a walk. The camera moves when the new row or column is visible and the offset is
     * zero; otherwise the offset grows.
     */
    final void tryStep() {
        if (this.facing == 0) {
            final int cameraY = Actor.game.sY - this.moveSpeed;
            if (!Actor.map.isRowVisible(cameraY) || this.scrollOffsetY != 0) {
                this.scrollOffsetY -= this.moveSpeed;
                return;
            }
            Actor.map.setCamera(Actor.game.sX, cameraY);
        } else if (this.facing == 1) {
            final int cameraY2 = Actor.game.sY + this.moveSpeed;
            if (!Actor.map.isRowVisible(cameraY2) || this.scrollOffsetY != 0) {
                this.scrollOffsetY += this.moveSpeed;
                return;
            }
            Actor.map.setCamera(Actor.game.sX, cameraY2);
        } else if (this.facing == 2) {
            final int cameraX = Actor.game.sX - this.moveSpeed;
            if (!Actor.map.isColumnVisible(cameraX) || this.scrollOffsetX != 0) {
                this.scrollOffsetX -= this.moveSpeed;
                return;
            }
            Actor.map.setCamera(cameraX, Actor.game.sY);
        } else if (this.facing == 3) {
            final int cameraX2 = Actor.game.sX + this.moveSpeed;
            if (!Actor.map.isColumnVisible(cameraX2) || this.scrollOffsetX != 0) {
                this.scrollOffsetX += this.moveSpeed;
                return;
            }
            Actor.map.setCamera(cameraX2, Actor.game.sY);
        }
    }

    /**
     * Max hp is base plus equipment bonuses, but only for unitType 0; other units return the base
     * value. The same pattern holds for each get* stat below. Each getter sums one Equipment field
     * across the three slots returned by getHeldItem, and sums are truncated to short.
     */
    final short getMaxHp() {
        short n = this.baseMaxHp;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.calcHpBonus();
            }
            if (member2 != null) {
                n += member2.calcHpBonus();
            }
            if (member3 != null) {
                n += member3.calcHpBonus();
            }
        }
        return n;
    }

    final short getMaxMp() {
        short n = this.baseMaxMp;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.calcMpBonus();
            }
            if (member2 != null) {
                n += member2.calcMpBonus();
            }
            if (member3 != null) {
                n += member3.calcMpBonus();
            }
        }
        return n;
    }

    /**
     * After the equipment sum, an active buff multiplies the total by its level + 1. Base 20 plus
     * 10 from items with a level-1 buff gives 60. The product is truncated to short.
     */
    final short getAttack() {
        short n = this.baseAttack;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.calcAttackBonus();
            }
            if (member2 != null) {
                n += member2.calcAttackBonus();
            }
            if (member3 != null) {
                n += member3.calcAttackBonus();
            }
            if (this.buffEffect != null) {
                n *= this.buffEffect.level + 1;
            }
        }
        return n;
    }

    final short getDefense() {
        short n = this.baseDefense;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.calcDefenseBonus();
            }
            if (member2 != null) {
                n += member2.calcDefenseBonus();
            }
            if (member3 != null) {
                n += member3.calcDefenseBonus();
            }
            if (this.buffEffect != null) {
                n *= this.buffEffect.level + 1;
            }
        }
        return n;
    }

    /**
     * Intelligence, strength and constitution add the bonusDefense, bonusHp and level fields of
     * the held items, in that order. The sums follow those fields, not the getter names.
     */
    final short getIntelligence() {
        short n = this.baseIntelligence;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.bonusDefense;
            }
            if (member2 != null) {
                n += member2.bonusDefense;
            }
            if (member3 != null) {
                n += member3.bonusDefense;
            }
        }
        return n;
    }

    final short getStrength() {
        short n = this.baseStrength;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.bonusHp;
            }
            if (member2 != null) {
                n += member2.bonusHp;
            }
            if (member3 != null) {
                n += member3.bonusHp;
            }
        }
        return n;
    }

    final short getConstitution() {
        short n = this.baseConstitution;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.level;
            }
            if (member2 != null) {
                n += member2.level;
            }
            if (member3 != null) {
                n += member3.level;
            }
        }
        return n;
    }

    final short getSpeed() {
        short n = this.baseSpeed;
        if (this.unitType == 0) {
            final Equipment member = Actor.game.getHeldItem(this.id, 0);
            final Equipment member2 = Actor.game.getHeldItem(this.id, 1);
            final Equipment member3 = Actor.game.getHeldItem(this.id, 2);
            if (member != null) {
                n += member.getSpeedBonus();
            }
            if (member2 != null) {
                n += member2.getSpeedBonus();
            }
            if (member3 != null) {
                n += member3.getSpeedBonus();
            }
        }
        return n;
    }

    /**
     * Runs once per frame for this unit. Effects come first: a cast effect on this unit hits and
     * animates, and a buff animates or expires. Then the state decides. Walking steps on. Idle
     * units pick an action in priority order: enemy chase, queued step, pending facing, autoMove
     * wander or return home, then idle reset. Swings and casts play out and apply their results,
     * and a finished death animation calls onDefeated.
     */
    final void update() {
        if (this.castEffect != null && this.state != 59) {
            final long currentTimeMillis = System.currentTimeMillis();
            // A lastUsed of 0 marks a fresh effect, so the first interval is timed from this
            // frame.
            if (this.castEffect.lastUsed == 0L) {
                this.castEffect.lastUsed = currentTimeMillis;
            }
            // Every moveDelay ms while the effect overlaps this unit, its owner hits again. An
            // effect of 8 frames at 120 ms can therefore hit up to 8 times over about 960 ms
            // before it is reset and detached.
            if (currentTimeMillis - this.castEffect.lastUsed >= this.moveDelay) {
                if (this.castEffect.hitTest(this)) {
                    this.attack(this.castEffect.owner, this.castEffect);
                }
                this.castEffect.lastUsed = currentTimeMillis;
                this.castEffect.effect.advanceFrame();
                if (this.castEffect.effect.currentFrame == this.castEffect.effect.frameCount) {
                    this.castEffect.reset();
                    this.castEffect = null;
                }
            }
        }
        if (this.buffEffect != null) {
            final long currentTimeMillis2;
            // The buff ends duration ms after buffStart; until then its frame advances every
            // moveDelay ms.
            if ((currentTimeMillis2 = System.currentTimeMillis()) - this.buffStart >= this.buffEffect.duration) {
                this.buffEffect = null;
            } else {
                if (this.buffEffect.lastUsed == 0L) {
                    this.buffEffect.lastUsed = currentTimeMillis2;
                }
                if (currentTimeMillis2 - this.buffEffect.lastUsed >= this.moveDelay) {
                    this.buffEffect.effect.nextFrame();
                    this.buffEffect.lastUsed = currentTimeMillis2;
                }
            }
        }
        // A walking unit only advances its step this frame, and no other decision is taken until
        // the step ends.
        if (this.state == 10) {
            this.advanceStep();
            return;
        }
        if (this.state == 0) {
            // Dead idle units are item pickups and only loop their animation.
            if (this.dead) {
                this.tickAnimation();
                if (this.currentAnim.currentFrame == this.currentAnim.frameCount) {
                    this.currentAnim.currentFrame = 0;
                }
                return;
            }
            if (!this.pendingMove && this.unitType == 2) {
                final Actor player = Actor.game.players[0];
                boolean playerInRange = false;
                // When game.equipSlots[2] is 121, the range check is skipped and enemies do not
                // chase.
                if (Actor.game.equipSlots[2] != 121) {
                    checkRange: {
                        // Ranges are square: with aggroRange 3, an enemy at (10, 10) notices a
                        // player anywhere from (7, 7) to (13, 13). Once it is chasing, the
                        // leashRange square applies, and leaving it ends the chase.
                        if (this.chasing) {
                            if (player.tileX >= this.tileX - this.leashRange && player.tileX <= this.tileX + this.leashRange && player.tileY >= this.tileY - this.leashRange && player.tileY <= this.tileY + this.leashRange) {
                                playerInRange = true;
                                break checkRange;
                            }
                            this.chasing = false;
                        } else if (player.tileX >= this.tileX - this.aggroRange && player.tileX <= this.tileX + this.aggroRange && player.tileY >= this.tileY - this.aggroRange && player.tileY <= this.tileY + this.aggroRange) {
                            this.chasing = true;
                            playerInRange = true;
                            break checkRange;
                        }
                        playerInRange = false;
                    }
                }
                if (playerInRange) {
                    final byte[] step;
                    // nearestFreeTile returns the next tile toward the player, or -1 in [0] when
                    // there is none; in that case the chase does nothing this frame.
                    if ((step = Actor.game.nearestFreeTile(this, (byte) this.tileX, (byte) this.tileY, (byte) Actor.game.players[0].tileX, (byte) Actor.game.players[0].tileY))[0] != -1) {
                        final byte stepX = step[0];
                        final byte stepY = step[1];
                        this.moveQueue.clear();
                        boolean queued;
                        queueStep: {
                            int n2;
                            // The step becomes one queued direction, with vertical moves checked
                            // first, and the queue code below pops it in this same frame. If the
                            // step is the unit's own tile, nothing is queued; the unit turns
                            // toward the player and swings instead.
                            if (stepY > this.tileY) {
                                n2 = 1;
                            } else if (stepY < this.tileY) {
                                n2 = 0;
                            } else if (stepX > this.tileX) {
                                n2 = 3;
                            } else {
                                if (stepX >= this.tileX) {
                                    queued = false;
                                    break queueStep;
                                }
                                n2 = 2;
                            }
                            this.moveQueue.push(new Byte((byte) n2));
                            queued = true;
                        }
                        if (!queued) {
                            final byte dir;
                            if ((dir = (byte) GameScreen.directionTo((byte) this.tileX, (byte) this.tileY, (byte) Actor.game.players[0].tileX, (byte) Actor.game.players[0].tileY)) != this.facing) {
                                this.setFacing(dir);
                            }
                            this.startAttack();
                            return;
                        }
                    }
                }
            }
            // A popped step that canMove refuses is dropped, and the unit stands still this frame.
            // pendingMove bypasses that check.
            if (!this.moveQueue.isEmpty()) {
                final byte byteValue;
                if ((byteValue = ((Byte) this.moveQueue.pop()).byteValue()) != -1) {
                    if (this.pendingMove || this.canMove(byteValue)) {
                        this.beginWalk(byteValue);
                        this.advanceStep();
                    }
                    return;
                }
                // a -1 entry is followed by one more entry, which is discarded
                ((Byte) this.moveQueue.pop()).byteValue();
                return;
            }
            // Reached only once the queue is empty, so a scripted move ends facing pendingDir.
            if (this.pendingMove) {
                this.pendingMove = false;
                this.setFacing(this.pendingDir);
                this.resetIdleAnim();
                return;
            }
            // Type 1 and 2 units with autoMove pick new steps once the queue runs dry. Within
            // moveRange of home they wander; otherwise planPath sends them home.
            if (this.autoMove && (this.unitType == 1 || this.unitType == 2)) {
                this.resetIdleAnim();
                if (Math.abs(this.homeX - this.tileX) <= this.moveRange && Math.abs(this.homeY - this.tileY) <= this.moveRange) {
                    this.wander();
                } else {
                    this.planPath(this.homeX, this.homeY);
                }
                return;
            }
            // Reached by units with no queue, no pending move and no autoMove. It resets to the
            // idle frame once after beginWalk cleared needsRedraw.
            if (!this.needsRedraw) {
                this.resetIdleAnim();
                this.needsRedraw = true;
            }
        } else {
            if (this.state == 30) {
                // Hit checks run only on frames where tickAnimation advanced, which happens once
                // every frameDelay ms. Each such frame that overlaps a target lands a hit.
                if (!this.tickAnimation()) {
                    return;
                }
                if (this.currentAnim.currentFrame == this.currentAnim.frameCount) {
                    // At the end of the swing, a player whose startAttack roll succeeded plays a
                    // second swing from animation facing + 12 with critical set. Otherwise the
                    // unit returns to idle on frame 1.
                    if (this.counterReady && this.unitType == 0) {
                        this.currentAnim = this.animations[this.facing + 12];
                        this.currentAnim.setFrame((byte)0);
                        this.critical = true;
                        this.counterReady = false;
                    }
                    else {
                        this.critical = false;
                        this.counterReady = false;
                        this.currentAnim = this.animations[this.facing];
                        this.currentAnim.setFrame((byte)1);
                        this.state = 0;
                    }
                }
                // Non-player units hit players[0] when their box reaches it. They also become its
                // attackTarget unless it already holds another.
                if (this.unitType != 0) {
                    if (this.isInRangeOf(Actor.game.players[0]) && Actor.game.players[0].state != 59) {
                        Actor.game.players[0].attack(this, null);
                        if (Actor.game.players[0].attackTarget == null || Actor.game.players[0].attackTarget == this) {
                            Actor.game.players[0].attackTarget = this;
                            Actor.game.players[0].targetTime = System.currentTimeMillis();
                        }
                    }
                    return;
                }
                // The player hits each live type-2 unit that heads a cell in the map's visible
                // window and whose box overlaps. The first one hit becomes attackTarget while none
                // is held.
                for (int tileY = Actor.map.startY; tileY < Actor.map.startY + Actor.map.cellHeight && tileY < Actor.map.heightTiles; ++tileY) {
                    for (int tileX = Actor.map.startX; tileX < Actor.map.startX + Actor.map.cellWidth && tileX < Actor.map.widthTiles; ++tileX) {
                        final Actor actor3;
                        if ((actor3 = Actor.unitGrid[tileY][tileX]) != null) {
                            if (actor3.unitType == 2 && actor3.state != 59 && this.isInRangeOf(actor3)) {
                                actor3.attack(this, null);
                                if (!this.hasTarget && actor3.state != 59) {
                                    this.attackTarget = actor3;
                                    this.hasTarget = true;
                                    this.targetTime = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if (this.state == 59) {
                this.tickAnimation();
                if (this.currentAnim.currentFrame != this.currentAnim.frameCount) {
                    return;
                }
                this.onDefeated();
            } else if (this.state == 31) {
                this.tickAnimation();
                if (this.currentAnim.currentFrame == this.currentAnim.frameCount) {
                    this.currentAnim = this.animations[this.facing];
                    this.currentAnim.setFrame((byte)1);
                    this.state = 0;
                    final Skill find;
                    (find = Skill.find(this.pendingSkill)).effect.setFrame((byte)0);
                    find.owner = this;
                    if (find.kind == 0) {
                        final Actor unitAhead;
                        if ((unitAhead = this.getUnitAhead()) != null && !unitAhead.dead) {
                            unitAhead.castEffect = find;
                        }
                    }
                    else if (find.kind == 4) {
                        this.buffEffect = find;
                        this.buffStart = System.currentTimeMillis();
                    }
                    else {
                        Actor.game.addEffect(this, find);
                    }
                }
            }
        }
    }

    /**
     * Called once the death animation ends. Exceptions are caught and printed, so a failure
     * part-way leaves the unit partly reset.
     */
    private void onDefeated() {
        try {
            if (this.unitType == 0) {
                // A defeated player gets state 60, which makes restoreHp and restoreMp return 0. The
                // player is unregistered and moved home.
                this.state = 60;
                unregister(this);
                this.tileX = this.homeX;
                this.tileY = this.homeY;
                this.moveProgress = 0;
                this.moveQueue.clear();
                this.floatingTexts.removeAllElements();
                this.updatePixelPos();
                this.resetIdleAnim();
                this.attackTarget = null;
                this.hasTarget = false;
            } else {
                unregister(this);
                final Actor actor = Actor.game.players[0];
                // Exp awarded is exp × (1 + game counter 36): a 10-exp enemy with counter 1 gives
                // 20. The short cast truncates totals past 32767.
                final int n = this.exp + this.exp * Actor.game.getCounter((byte)36);
                actor.exp += (short)n;
                // Levels up as often as the exp allows, up to level 30. At level 1 with 25 exp, 10
                // is spent to reach level 2 with 15 left; level 2 needs 26, so the loop stops.
                // Each level reads the stats for the new level, applies them, starts the flash,
                // and learns the skill id in the last stat byte if it is nonzero.
                while (actor.level < 30 && actor.exp >= actor.expForNextLevel()) {
                    actor.exp -= (short)actor.expForNextLevel();
                    ++actor.level;
                    final byte[] stats = Actor.game.readRoleData(actor.id, actor.level);
                    actor.applyLevelUp(stats);
                    actor.flashing = true;
                    actor.flashTicks = 0;
                    final byte b;
                    if ((b = stats[stats.length - 1]) != 0) {
                        actor.addEquip(b);
                    }
                }
                // Drops are tried in order, each with a roll of 0 to 99 against quality × (1 +
                // game counter 41). The first success spawns a chest on this tile and ends the
                // loop, so at most one chest appears.
                for (int n2 = 0; n2 < this.drops.length; ++n2) {
                    final Equipment find;
                    if ((find = Equipment.find(this.drops[n2])) != null) {
                        final int n3;
                        if ((n3 = Math.abs(Actor.random.nextInt() % 100)) < find.quality + find.quality * Actor.game.getCounter((byte)41)) {
                            GameScreen.spawnChest(this.tileX, this.tileY, find);
                            break;
                        }
                    }
                }
                // When respawnable is 0, the unit is reset at home with base hp and mp, its death
                // time is stamped, and it goes to game.pendingObjects. It stays unregistered here.
                if (this.respawnable == 0) {
                    this.tileX = this.homeX;
                    this.tileY = this.homeY;
                    this.hp = this.baseMaxHp;
                    this.mp = this.baseMaxMp;
                    this.moveProgress = 0;
                    this.castEffect = null;
                    this.moveQueue.clear();
                    this.floatingTexts.removeAllElements();
                    this.updatePixelPos();
                    this.resetIdleAnim();
                    this.state = 0;
                    this.deathTime = System.currentTimeMillis();
                    Actor.game.pendingObjects.addElement(this);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Damages this unit with a hit from actor, either a plain swing (skill null) or a skill. Plain
     * damage is the attacker's attack, doubled while its critical flag is set. Skill damage is
     * attackBonus percent of attack: 150 × 40 × 1000 / 100 / 1000 = 60. Defense is then subtracted
     * and nextInt() % 5 adds -4 to 4, with a floor of 1: 60 - 25 + 2 = 37.
     */
    final void attack(final Actor actor, final Skill skill) {
        if (actor.facing == 0) {
            this.shakeY = -3;
        } else if (actor.facing == 1) {
            this.shakeY = 3;
        } else if (actor.facing == 2) {
            this.shakeX = -3;
        } else if (actor.facing == 3) {
            this.shakeX = 3;
        }
        final SpriteData popup = new SpriteData();
        int n = 0;
        int n2 = 0;
        int n3;
        if (skill == null) {
            n3 = actor.getAttack() * (actor.critical ? 2 : 1);
        } else {
            n3 = skill.attackBonus * actor.getAttack() * 1000 / 100 / 1000;
        }
        if ((n = n3 - this.getDefense() + Actor.random.nextInt() % 5) <= 0) {
            n = 1;
        }
        this.hp -= (short)n;
        popup.text = n + "";
        popup.animation = Sprite.get("attack_normal", true);
        // The critical flag also sets the popup style for skill hits, although only plain swings
        // double damage. Critical numbers use the 18 × 19 digit image with a trailing '/' glyph;
        // others use the 7 × 7 image.
        if (actor.critical) {
            popup.digitWidth = 18;
            popup.digitHeight = 19;
            if (Actor.game.critNumberImage == null) {
                Actor.game.critNumberImage = ImageLoader.loadImage("/num5.png");
            }
            popup.image = Actor.game.critNumberImage;
            popup.text += "/";
        } else {
            popup.digitWidth = 7;
            popup.digitHeight = 7;
            if (Actor.game.numberImage == null) {
                Actor.game.numberImage = ImageLoader.loadImage("/num0.png");
            }
            popup.image = Actor.game.numberImage;
        }
        this.floatingTexts.addElement(popup);
        // At zero hp the unit enters state 59 with the death sprite, and update calls onDefeated
        // when that animation finishes. An enemy that was the player's target is released, and
        // hasTarget is cleared.
        if (this.hp <= 0) {
            this.hp = 0;
            this.state = 59;
            this.currentAnim = Sprite.get("death", true);
            if (this.unitType == 2 && Actor.game.players[0].attackTarget == this) {
                ((Actor)Actor.game.players[0]).attackTarget = null;
                ((Actor)Actor.game.players[0]).hasTarget = false;
            }
        }
    }

    /**
     * Replaces the queue with directions along the map's findPath result, a Vector of {x, y}
     * tiles. Entries equal to the current tile are skipped. Each remaining tile becomes the
     * direction from the previous one, tracked in i and n3. An empty path leaves the queue empty.
     */
    final void planPath(final int n, final int n2) {
        this.moveQueue.clear();
        final Vector path = Actor.map.findPath(this.tileX, this.tileY, n, n2);
        final int size = path.size();
        int i = this.tileX;
        int n3 = this.tileY;
        for (int j = 0; j < size; ++j) {
            byte[] array;
            if ((array = (byte[])path.elementAt(j))[0] != this.tileX || array[1] != this.tileY) {
                final int dir;
                if ((dir = GameScreen.directionTo((byte) i, (byte) n3, array[0], array[1])) == 0) {
                    --n3;
                }
                else if (dir == 1) {
                    ++n3;
                }
                else if (dir == 2) {
                    --i;
                }
                else if (dir == 3) {
                    ++i;
                }
                // ObjectStack pops first in, first out, so the directions pop in path order.
                this.moveQueue.push(new Byte((byte)dir));
            }
        }
    }

    private void wander() {
        // No wandering while game.movesRunning is set. The queue stays empty, so update tries
        // again next frame.
        if (Actor.game.movesRunning) {
            return;
        }
        final int n;
        if ((n = Math.abs(Actor.random.nextInt() % 10)) >= 2) {
            // ObjectStack pops first in, first out, so these two entries pop as -1 first and then
            // 100. This encodes one idle turn. With nextInt()%10 in 0..9, 8 rolls out of 10 idle
            // and 2 roll a direction.
            this.moveQueue.push(new Byte((byte)(-1)));
            this.moveQueue.push(new Byte((byte)100));
            return;
        }
        // n is 0 or 1 here, so the first direction tried is up or down. Any later direction is
        // drawn from all four.
        byte dir = (byte)n;
        while (true) {
            int tileX = this.tileX;
            int tileY = this.tileY;
            if (dir == 0) {
                --tileY;
            }
            else if (dir == 1) {
                ++tileY;
            }
            else if (dir == 2) {
                --tileX;
            }
            else if (dir == 3) {
                ++tileX;
            }
            // The direction is kept only if one step stays within moveRange of home. update calls
            // wander only inside that square, and from inside it at least one direction keeps the
            // first step inside, so the loop ends.
            if (Math.abs(tileX - this.homeX) <= this.moveRange && Math.abs(tileY - this.homeY) <= this.moveRange) {
                // steps runs from 0 to moveRange - 1, so with moveRange 5 up to 4 steps are queued
                // in one direction. Walls are not checked here; update drops any step that canMove
                // refuses.
                int steps = Math.abs(Actor.random.nextInt() % this.moveRange);
                while (true) {
                    int targetX = this.tileX;
                    int targetY = this.tileY;
                    if (dir == 0) {
                        targetY -= steps;
                    }
                    else if (dir == 1) {
                        targetY += steps;
                    }
                    else if (dir == 2) {
                        targetX -= steps;
                    }
                    else if (dir == 3) {
                        targetX += steps;
                    }
                    // The loop re-rolls steps until it finds a fit. steps = 0 is the unit's own
                    // tile and always fits, so the loop ends.
                    if (Math.abs(targetX - this.homeX) <= this.moveRange && Math.abs(targetY - this.homeY) <= this.moveRange && targetX >= 0 && targetX < Actor.mapWidth && targetY >= 0 && targetY < Actor.mapHeight) {
                        for (int i = 0; i < steps; ++i) {
                            this.moveQueue.push(new Byte(dir));
                        }
                        return;
                    }
                    steps = Math.abs(Actor.random.nextInt() % this.moveRange);
                }
            }
            dir = (byte)Math.abs(Actor.random.nextInt() % 4);
        }
    }

    /**
     * A step is refused off the map, onto a negative walkable cell, or onto a cell headed by a
     * live unit. A cell headed by a dead unit, such as an item, is passable.
     */
    private boolean canMove(final int n) {
        int tileX = this.tileX;
        int tileY = this.tileY;
        if (n == 0) {
            if (--tileY < 0) {
                return false;
            }
        }
        else if (n == 1) {
            if (++tileY >= Actor.mapHeight) {
                return false;
            }
        }
        else if (n == 2) {
            if (--tileX < 0) {
                return false;
            }
        }
        else if (n == 3 && ++tileX >= Actor.mapWidth) {
            return false;
        }
        final Actor actor;
        if (Actor.walkable[tileY][tileX] < 0 || (actor = Actor.unitGrid[tileY][tileX]) != null && !actor.dead) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing while the unit is already walking, so repeated calls cannot restart the walk
     * animation mid-step.
     */
    final void beginWalk(final int n) {
        if (this.state != 10) {
            this.state = 10;
            if (this.facing != n) {
                this.setFacing(n);
            }
            this.currentAnim = this.animations[this.facing];
            this.needsRedraw = false;
        }
    }

    /**
     * Adds hp, capped at max hp, and returns the amount actually gained.
     */
    final int restoreHp(final int n) {
        if (this.state == 60) {
            return 0;
        }
        final short hp = this.hp;
        this.hp += (short)n;
        final short maxHp = this.getMaxHp();
        if (this.hp > maxHp) {
            this.hp = maxHp;
        }
        // With hp 90, max 100 and n 30, hp becomes 100 and 10 is returned.
        return this.hp - hp;
    }

    /**
     * Works like restoreHp for mp: a defeated player gains nothing, and the result is the amount
     * actually added after the cap.
     */
    final int restoreMp(final int n) {
        if (this.state == 60) {
            return 0;
        }
        final short mp = this.mp;
        this.mp += (short)n;
        final short maxMp = this.getMaxMp();
        if (this.mp > maxMp) {
            this.mp = maxMp;
        }
        return this.mp - mp;
    }

    /**
     * Moves the sprite moveSpeed pixels per call but updates unitGrid on the first call of the
     * step. The target tile therefore counts as occupied for canMove and getUnitAhead while the
     * unit is still drawn sliding into it.
     */
    private void advanceStep() {
        this.moveProgress += this.moveSpeed;
        if (this.facing == 0) {
            this.pixelY -= this.moveSpeed;
            if (this.moveProgress == this.moveSpeed) {
                moveUnit(this, this.tileX, this.tileY - 1);
            }
        }
        else if (this.facing == 1) {
            this.pixelY += this.moveSpeed;
            if (this.moveProgress == this.moveSpeed) {
                moveUnit(this, this.tileX, this.tileY + 1);
            }
        }
        else if (this.facing == 2) {
            this.pixelX -= this.moveSpeed;
            if (this.moveProgress == this.moveSpeed) {
                moveUnit(this, this.tileX - 1, this.tileY);
            }
        }
        else if (this.facing == 3) {
            this.pixelX += this.moveSpeed;
            if (this.moveProgress == this.moveSpeed) {
                moveUnit(this, this.tileX + 1, this.tileY);
            }
        }
        // The walk animation loops by wrapping to frame 0 once it passes the last frame.
        this.tickAnimation();
        if (this.currentAnim.currentFrame >= this.currentAnim.frameCount) {
            this.currentAnim.currentFrame = 0;
        }
        // After 16 pixels the step ends: state returns to 0, and a SpecialUnit raises
        // game.transitioning.
        if (this.moveProgress >= 16) {
            if (this instanceof SpecialUnit) {
                Actor.game.transitioning = true;
            }
            this.state = 0;
            this.moveProgress = 0;
        }
    }

    /**
     * Advances the current animation by at most one frame per frameDelay ms and reports whether it
     * did. lastFrameTime belongs to the unit, so switching animations keeps the timing.
     */
    private boolean tickAnimation() {
        final long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) - this.lastFrameTime >= this.frameDelay) {
            this.lastFrameTime = currentTimeMillis;
            ++this.currentAnim.currentFrame;
            return true;
        }
        return false;
    }

    /**
     * Frame 1 is the resting frame that setFacing, resetIdleAnim and the end of swings and casts
     * all use.
     */
    final void setFacing(final int facing) {
        this.facing = facing;
        this.currentAnim = this.animations[this.facing];
        this.currentAnim.setFrame((byte)1);
    }

    /**
     * A swing starts only in state 0 and after a cooldown of 2000 - 20 × baseSpeed ms; speed 25
     * gives 1500 ms. A roll of 0 to 99 at or below 5 + baseSpeed / 4 arms counterReady: speed 25
     * gives 11, so 12 rolls in 100 succeed. Both use baseSpeed, not getSpeed, so equipment does
     * not change them.
     */
    private void startAttack() {
        final long n = 2000L - 20 * this.baseSpeed;
        if (System.currentTimeMillis() - this.lastAttackTime >= n && this.state == 0) {
            final int n2 = 5 + this.baseSpeed / 4;
            final int abs;
            if ((abs = Math.abs(Actor.random.nextInt() % 100)) <= n2) {
                System.out.println(this.name + " : " + abs + "<=" + n2);
                this.counterReady = true;
            }
            this.lastAttackTime = System.currentTimeMillis();
            this.currentAnim = this.animations[this.facing + 4];
            this.currentAnim.setFrame((byte)0);
            this.state = 30;
        }
    }

    /**
     * Starts cooldown slot n with the skill's cooldown length, subtracts its power from mp, and
     * plays the cast animation at facing + 8 in state 31. update applies the effect itself when
     * the animation ends.
     */
    private void applySkill(final Skill skill, final int n) {
        Actor.game.cooldownStarts[n] = System.currentTimeMillis();
        Actor.game.cooldownEnds[n] = skill.cooldown;
        this.mp -= (short)skill.power;
        this.currentAnim = this.animations[this.facing + 8];
        this.currentAnim.setFrame((byte)0);
        this.state = 31;
    }

    final void resetIdleAnim() {
        this.currentAnim = this.animations[this.facing];
        this.currentAnim.setFrame((byte)1);
    }

    /**
     * Converts a screen offset to a world pixel by adding the camera position; setPixelY does the
     * same vertically.
     */
    final void setPixelX(final int n) {
        this.pixelX = Actor.game.sX + n;
    }

    final void setPixelY(final int n) {
        this.pixelY = Actor.game.sY + n;
    }

    /**
     * World x of the midpoint of the current frame's base box, plus 8 for half a tile. centerY
     * does the same vertically.
     */
    final int centerX() {
        return this.pixelX + (this.currentAnim.getBaseLeft() + this.currentAnim.getBaseRight() >> 1) + 8;
    }

    final int centerY() {
        return this.pixelY + (this.currentAnim.getBaseTop() + this.currentAnim.getBaseBottom() >> 1) + 8;
    }

    /**
     * True when this unit's attack box and actor's base box overlap, which requires the distance
     * between centres on each axis to be below the sum of the half-sizes. Both boxes come from the
     * current frames, so reach changes as the swing animates.
     */
    private boolean isInRangeOf(final Actor actor) {
        if (Math.abs(this.pixelX + (this.currentAnim.getBoxLeft() + this.currentAnim.getBoxRight() >> 1) + 8 - actor.centerX()) < this.currentAnim.getHalfWidth() + actor.currentAnim.getBaseHalfWidth() && Math.abs(this.pixelY + (this.currentAnim.getBoxTop() + this.currentAnim.getBoxBottom() >> 1) + 8 - actor.centerY()) < this.currentAnim.getHalfHeight() + actor.currentAnim.getBaseHalfHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Writes the saved fields in the exact order readFrom reads them, so changing one means
     * changing the other. Ids and tile coordinates go out as single bytes and readByte reads them
     * back signed, so a tile x of 130 would load as -126.
     */
    final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.id);
        dataOutputStream.writeByte(this.spriteSet);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeByte(this.level);
        dataOutputStream.writeByte(this.classId);
        dataOutputStream.writeShort(this.baseMaxHp);
        dataOutputStream.writeShort(this.hp);
        dataOutputStream.writeShort(this.baseMaxMp);
        dataOutputStream.writeShort(this.mp);
        dataOutputStream.writeShort(this.baseAttack);
        dataOutputStream.writeShort(this.baseDefense);
        dataOutputStream.writeShort(this.baseCrit);
        dataOutputStream.writeShort(this.baseLuck);
        dataOutputStream.writeShort(this.baseStrength);
        dataOutputStream.writeShort(this.baseConstitution);
        dataOutputStream.writeShort(this.baseSpeed);
        dataOutputStream.writeShort(this.baseIntelligence);
        dataOutputStream.writeShort(this.exp);
        dataOutputStream.writeByte(this.tileX);
        dataOutputStream.writeByte(this.tileY);
        dataOutputStream.writeByte(this.facing);
        dataOutputStream.writeByte(this.faceId);
        // One byte per skill slot. readFrom reads back exactly four, so equipped must have length
        // 4 here.
        for (int i = 0; i < this.equipped.length; ++i) {
            dataOutputStream.writeByte(this.equipped[i]);
        }
    }

    final void readFrom(final DataInputStream dataInputStream) throws IOException {
        this.id = dataInputStream.readByte();
        this.spriteSet = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.level = dataInputStream.readByte();
        this.classId = dataInputStream.readByte();
        this.baseMaxHp = dataInputStream.readShort();
        this.hp = dataInputStream.readShort();
        this.baseMaxMp = dataInputStream.readShort();
        this.mp = dataInputStream.readShort();
        this.baseAttack = dataInputStream.readShort();
        this.baseDefense = dataInputStream.readShort();
        this.baseCrit = dataInputStream.readShort();
        this.baseLuck = dataInputStream.readShort();
        this.baseStrength = dataInputStream.readShort();
        this.baseConstitution = dataInputStream.readShort();
        this.baseSpeed = dataInputStream.readShort();
        this.baseIntelligence = dataInputStream.readShort();
        this.exp = dataInputStream.readShort();
        this.tileX = dataInputStream.readByte();
        this.tileY = dataInputStream.readByte();
        this.facing = dataInputStream.readByte();
        this.faceId = dataInputStream.readByte();
        // The loaded tile becomes the new home tile, and the skill slots are reallocated as four
        // bytes.
        this.homeX = this.tileX;
        this.homeY = this.tileY;
        this.equipped = new byte[4];
        for (int i = 0; i < this.equipped.length; ++i) {
            this.equipped[i] = dataInputStream.readByte();
        }
    }

    /**
     * Draws this unit and then the rest of its cell list. Screen position is world position minus
     * camera plus the one-draw shake, which is consumed here.
     */
    final void draw(final Graphics graphics) {
        final int n = this.pixelX - Actor.game.sX + this.shakeX;
        final int n2 = this.pixelY - Actor.game.sY + this.shakeY;
        this.shakeX = 0;
        this.shakeY = 0;
        this.currentAnim.draw(n + 8, n2 + 16, graphics);
        if (this.topEffect != null) {
            this.topEffect.draw(n - 2, n2 - 32 - 12, graphics);
            // Effects expire 2000 ms after effectStartTime. Until then they advance a frame only
            // on draws where the elapsed milliseconds are even.
            if (System.currentTimeMillis() - this.effectStartTime >= 2000L) {
                this.topEffect = null;
            }
            else if ((System.currentTimeMillis() - this.effectStartTime) % 2L == 0L) {
                this.topEffect.nextFrame();
            }
        }
        if (this.bottomEffect != null) {
            this.bottomEffect.draw(n + 8, n2 - 16, graphics);
            if (System.currentTimeMillis() - this.effectStartTime >= 2000L) {
                this.bottomEffect = null;
            }
            else if ((System.currentTimeMillis() - this.effectStartTime) % 2L == 0L) {
                this.bottomEffect.nextFrame();
            }
        }
        if (this.castEffect != null) {
            this.castEffect.x = this.pixelX + 8;
            this.castEffect.y = this.pixelY + 8;
            this.castEffect.draw(graphics);
        }
        if (this.buffEffect != null) {
            this.buffEffect.x = this.pixelX + 8;
            this.buffEffect.y = this.pixelY + 16;
            this.buffEffect.draw(graphics);
        }
        if (!this.floatingTexts.isEmpty()) {
            for (int i = 0; i < this.floatingTexts.size(); ++i) {
                final SpriteData spriteData = (SpriteData)this.floatingTexts.elementAt(i);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. Each popup rises 2 pixels per draw
                // and is removed at 48, so one starting at 0 lasts 24 draws and one starting at 16
                // lasts 16.
                game.drawNumberString(spriteData.text, spriteData.image, n + 8, n2 - spriteData.rise, spriteData.digitWidth, spriteData.digitHeight, 17);
                spriteData.rise += 2;
                if (spriteData.rise >= 48) {
                    // The i-- keeps the loop on the element that slides into this index. The
                    // removed popup's hit sprite still draws below in this frame.
                    this.floatingTexts.removeElementAt(i--);
                }
                if (spriteData.animation != null && spriteData.animation.currentFrame != spriteData.animation.frameCount) {
                    spriteData.animation.draw(n + 8, n2, graphics);
                    spriteData.animation.advanceFrame();
                }
            }
        }
        // The level-up image rises one pixel per draw for 32 draws.
        if (this.flashing) {
            ++this.flashTicks;
            if (this.flashTicks >= 32) {
                this.flashing = false;
            }
            graphics.drawImage(Actor.game.uplevelImage, n + 8, n2 - this.flashTicks, 17);
        }
        // Drawing the head of a cell draws every unit stacked on that tile, in list order.
        if (this.nextInCell != null) {
            this.nextInCell.draw(graphics);
        }
    }

    static void setGame(final GameScreen game) {
        Actor.game = game;
    }

    /**
     * Drops each registered unit's animation references, then sets the registry, grid and walkable
     * array to null and asks for garbage collection. setMap must run again before any register,
     * findById or updateAll.
     */
    static void clearAll() {
        final Enumeration elements = unitsById.elements();
        while (elements.hasMoreElements()) {
            final Actor actor = (Actor)elements.nextElement();
            actor.currentAnim = null;
            if (actor.animations != null) {
                for (int i = 0; i < actor.animations.length; ++i) {
                    actor.animations[i] = null;
                }
                actor.animations = null;
            }
        }
        Actor.walkable = null;
        Actor.unitsById = null;
        Actor.unitGrid = null;
        System.gc();
    }

    /**
     * Starts a fresh, empty registry and a grid sized to the map, so units from a previous map are
     * no longer tracked.
     */
    static void setMap(final TileMap map) {
        Actor.map = map;
        Actor.mapWidth = Actor.map.widthTiles;
        Actor.mapHeight = Actor.map.heightTiles;
        Actor.walkable = Actor.map.cells;
        unitsById = new Hashtable();
        Actor.unitGrid = new Actor[Actor.mapHeight][Actor.mapWidth];
    }

    /**
     * Adds the unit by id and appends it to the tail of its tile's list, or makes it the head of
     * an empty cell. Any units already chained after it come along.
     */
    static void register(final Actor actor) {
        unitsById.put(new Integer(actor.id), actor);
        final int tileX = actor.tileX;
        final int tileY = actor.tileY;
        if (Actor.unitGrid[tileY][tileX] != null) {
            Actor.unitGrid[tileY][tileX].addToCell(actor);
        }
        else {
            Actor.unitGrid[tileY][tileX] = actor;
        }
    }

    /**
     * Returns null for an unknown id.
     */
    static Actor findById(final int i) {
        return (Actor)Actor.unitsById.get(new Integer(i));
    }

    /**
     * Removes the unit by id and unlinks it from the list at its current tile. tileX and tileY
     * must still name the tile it was registered on.
     */
    static void unregister(final Actor actor) {
        unitsById.remove(new Integer(actor.id));
        final int tileX = actor.tileX;
        final int tileY = actor.tileY;
        final Actor actor2;
        Actor.unitGrid[tileY][tileX] = (actor2 = Actor.unitGrid[tileY][tileX]).removeFromCell(actor2, actor);
    }

    /**
     * Relinks the unit from its current tile to (tileX, tileY). It is unlinked, its nextInCell is
     * cleared so it does not drag the units after it, and it is appended to the destination list.
     * Moving to the same tile does nothing.
     */
    static void moveUnit(final Actor actor, final int tileX, final int tileY) {
        if (actor.tileX == tileX && actor.tileY == tileY) {
            return;
        }
        final int tileX2 = actor.tileX;
        final int tileY2 = actor.tileY;
        final Actor actor2;
        Actor.unitGrid[tileY2][tileX2] = (actor2 = Actor.unitGrid[tileY2][tileX2]).removeFromCell(actor2, actor);
        actor.nextInCell = null;
        if (Actor.unitGrid[tileY][tileX] != null) {
            Actor.unitGrid[tileY][tileX].addToCell(actor);
        }
        else {
            Actor.unitGrid[tileY][tileX] = actor;
        }
        actor.tileX = tileX;
        actor.tileY = tileY;
    }

    /**
     * players[0] updates first, then each registered unit except those with id 0 or spriteSet -1.
     * Units with spriteSet -1 have no animations for update to use.
     */
    static void updateAll() {
        Actor.game.players[0].update();
        final Enumeration elements = unitsById.elements();
        while (elements.hasMoreElements()) {
            final Actor actor;
            if ((actor = (Actor)elements.nextElement()).id != 0 && actor.spriteSet != -1) {
                actor.update();
            }
        }
    }
}
