/*
 * Generates the game's data files under the directory named by the first argument, and main sets
 * the static out before any step writes. Images, sprite sheets and sets, tables, maps with their
 * scripts, and four identical MIDI files are each built in memory and passed to write, which is
 * where bytes reach disk. Most of them go through a DataOutputStream over a ByteArrayOutputStream.
 * SpriteSet and Script collect records first and serialize them only when asked, with each count
 * ahead of the records it counts. Counts, indices and offsets go out as single bytes, so each must
 * stay within one byte.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the build output (the first argument), in the formats its readers
 * expect: art as blank placeholders (a solid rectangle of the size the code cuts, a colour per
 * kind), sprite sets (Sprite.readSprites), maps (TileMap.load), scripts (RuleLoader.readRules),
 * tables (StringTable, Equipment, GameScreen.readRoleData) and silent MIDI files.
 */
public class DataGen {
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] must be given, because every later write resolves its path under this directory;
        // that is why it is set before any generator runs.
        out = new File(args[0]);
        images();
        sprites();
        tables();
        maps();
        // All four names get the same bytes from silentMidi; write drops the leading slash.
        for (String name : new String[] {"0", "1", "2", "lose"}) {
            write("/" + name + ".mid", silentMidi());
        }
    }

    // ---------------------------------------------------------------- images

    static void images() throws IOException {
        image("/splogo.png", 240, 320, 0xF0F0F0);
        image("/title.png", 240, 320, 0x203060);
        image("/miss.png", 24, 12, 0xC0C0C0);
        image("/uplevel.png", 32, 12, 0xFFD700);
        image("/status.png", 160, 32, 0x404040);
        image("/skillFrame.png", 240, 48, 0x303030);
        // A product such as 4 * 37 gives a strip of four cells, each 37 pixels wide, so 148 x 35
        // in all; the hpmp, num and attribute images follow the same pattern of cell count times
        // cell width.
        image("/skillgray.png", 4 * 37, 35, 0x707070);
        image("/hpmp.png", 2 * 26, 37, 0xC03030);
        image("/hpmpgray.png", 2 * 26, 37, 0x606060);
        image("/click.png", 30, 30, 0xE0A000);
        image("/num0.png", 13 * 7, 7, 0xFFFFFF);
        image("/num1.png", 11 * 8, 8, 0xFFFFFF);
        image("/num2.png", 11 * 8, 8, 0x40FF40);
        image("/num3.png", 13 * 12, 16, 0xFF4040);
        image("/num4.png", 13 * 12, 16, 0x4040FF);
        image("/num5.png", 13 * 18, 19, 0xFFFF00);
        image("/attribute.png", 4 * 9, 9, 0x80C0FF);
        image("/attributes.png", 5 * 16, 16, 0x80C0FF);
        image("/face/r1.png", 32, 32, 0xD0A080);
        image("/face/r2.png", 32, 32, 0xA0D080);
        image("/map/127.png", 16, 16, 0x806020);
        int[] itemColours = {0xFF8080, 0xC0C0FF, 0x80FF80, 0xFFFF80};
        // Types 0 to 3 each get an item_<type> image in the matching colour from itemColours.
        for (int type = 0; type < 4; type++) {
            image("/sprite/item_" + type + ".png", 12, 12, itemColours[type]);
        }
        // the worn weapon's picture replaces the whole j0 sheet, so it has its size
        write("/sword/51", png(16, 12, 0xFFA040));
    }

    static void image(String path, int width, int height, int rgb) throws IOException {
        write(path, png(width, height, rgb));
    }

    /**
     * A one-cell strip, so the image is exactly width x height.
     */
    static byte[] png(int width, int height, int rgb) throws IOException {
        return strip(new int[][] {{width, height}}, new int[] {rgb});
    }

    /** Cells of the given sizes side by side, each a solid rectangle of its own colour. */
    static byte[] strip(int[][] sizes, int[] colours) throws IOException {
        // The image is as wide as all cells together and as tall as the tallest, and never less
        // than 1 pixel tall. For example, {16, 20} and {4, 4} give a 20 x 20 image.
        int width = 0;
        int height = 1;
        for (int[] size : sizes) {
            width += size[0];
            height = Math.max(height, size[1]);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int x = 0;
        for (int i = 0; i < sizes.length; i++) {
            // Colours repeat when there are fewer colours than cells, so ddg's one colour paints
            // all four of its cells alike. A cell shorter than the image leaves the rest of its
            // column in the image's initial black, for example rows 4 to 19 under r0's 4 x 4 cell.
            g.setColor(new Color(colours[i % colours.length]));
            g.fillRect(x, 0, sizes[i][0], sizes[i][1]);
            x += sizes[i][0];
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The standard ImageIO PNG writer encodes the whole image into memory, so the returned
        // bytes are a complete PNG file.
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /** A .frg sheet: a fragment table, then one placeholder PNG holding the fragments in a row. */
    static void sheet(String name, int[] colours, int[][] sizes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The fragment count comes first, then five bytes per fragment: 0, height, width, the
        // fragment's x offset in the strip, and 0. Each offset is the sum of the widths before it,
        // so ddg's widths 8, 16, 24 and 32 give offsets 0, 8, 24 and 48. Written as single bytes,
        // these offsets only hold while a sheet stays under 256 pixels wide.
        data.writeByte(sizes.length);
        int x = 0;
        for (int[] size : sizes) {
            data.writeByte(0);
            data.writeByte(size[1]);
            data.writeByte(size[0]);
            data.writeByte(x);
            data.writeByte(0);
            x += size[0];
        }
        // The PNG follows the table directly, with no length before it. It is built from the same
        // sizes, so each fragment's x lines up with its cell.
        data.write(strip(sizes, colours));
        write("/sprite/" + name + ".frg", bytes.toByteArray());
    }

    /** A .dat sprite set: its sheets, its frames (a box and fragments each) and named sprites. */
    static class SpriteSet {
        /**
         * Order matters here: a sheet's position in this list is the sheet number that fragments
         * refer to.
         */
        final List<String> sheets = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        /**
         * Insertion order is kept, so sprites are written in the order they are defined; a
         * repeated name replaces the frames but keeps its first position.
         */
        final Map<String, int[]> sprites = new LinkedHashMap<>();

        SpriteSet(String... sheets) {
            for (String s : sheets) {
                this.sheets.add(s);
            }
        }

        /** box left, right, top, bottom, then per fragment: sheet, fragment, x, y. */
        int frame(int... boxAndFragments) {
            // The array must hold four box values plus a multiple of four, because write derives
            // the fragment count from its length.
            frames.add(boxAndFragments);
            // The returned index is the frame's number in the file, which is the value sprite()
            // takes.
            return frames.size() - 1;
        }

        void sprite(String name, int... frameIndices) {
            sprites.put(name, frameIndices);
        }

        void write(String name) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Each sheet is written as its index byte and its name in modified UTF-8 with a
            // two-byte length.
            data.writeByte(sheets.size());
            for (int i = 0; i < sheets.size(); i++) {
                data.writeByte(i);
                data.writeUTF(sheets.get(i));
            }
            data.writeByte(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                data.writeByte(i);
                // Box values go out as one signed byte each, so -8 is written as 0xF8.
                for (int k = 0; k < 4; k++) {
                    data.writeByte(f[k]);
                }
                // For example, a hero stand frame has 12 values, which gives (12 - 4) / 4 = 2
                // fragments: the body and the mark.
                data.writeByte((f.length - 4) / 4);
                for (int k = 4; k < f.length; k++) {
                    data.writeByte(f[k]);
                }
            }
            // Each sprite is written as its name, its frame count, and then its frame indices,
            // each a single byte.
            data.writeByte(sprites.size());
            for (Map.Entry<String, int[]> e : sprites.entrySet()) {
                data.writeUTF(e.getKey());
                data.writeByte(e.getValue().length);
                for (int f : e.getValue()) {
                    data.writeByte(f);
                }
            }
            DataGen.write("/sprite/" + name + ".dat", bytes.toByteArray());
        }
    }

    // A unit is drawn from the bottom centre of its tile; boxes are relative to the tile centre.
    static final int[] BASE_BOX = {-8, 8, -8, 8};
    /**
     * These are the swing boxes for facing up, down and left. Each one reaches 24 pixels out on
     * the facing side; for example, up spans -24 to 0 vertically and left spans -24 to 0
     * horizontally.
     */
    static final int[][] SWING_BOX = {{-8, 8, -24, 0}, {-8, 8, 0, 24}, {-24, 0, -8, 8}};
    // where a unit's facing mark and weapon sit, for up, down and left
    static final int[][] MARK = {{-2, -22}, {-2, -6}, {-10, -12}};
    /**
     * Each entry is a j0 fragment and its x, y offset. Fragment 0 is the upright 4 x 12 blade and
     * fragment 1 the level 12 x 4 one, so left holds the blade level while up and down hold it
     * upright.
     */
    static final int[][] WEAPON = {{0, -2, -32}, {0, -2, 0}, {1, -20, -10}};

    /**
     * Returns box's first four values followed by the fragments, which is the layout frame()
     * expects.
     */
    static int[] join(int[] box, int... fragments) {
        int[] all = new int[4 + fragments.length];
        System.arraycopy(box, 0, all, 0, 4);
        System.arraycopy(fragments, 0, all, 4, fragments.length);
        return all;
    }

    static void sprites() throws IOException {
        // Each of the four loader frames shows one bar, fragment i of ddg, at the same offset, so
        // the bars lengthen from 8 to 32 pixels.
        sheet("ddg", new int[] {0x3060C0}, new int[][] {{8, 8}, {16, 8}, {24, 8}, {32, 8}});
        SpriteSet loader = new SpriteSet("ddg");
        int[] loaderFrames = new int[4];
        for (int i = 0; i < 4; i++) {
            loaderFrames[i] = loader.frame(join(BASE_BOX, 0, i, -16, -4));
        }
        loader.sprite("ddg", loaderFrames);
        loader.write("ddgaction");

        sheet("gui", new int[] {0xFFFF00}, new int[][] {{12, 12}});
        SpriteSet gui = new SpriteSet("gui");
        int guiFrame = gui.frame(join(BASE_BOX, 0, 0, 0, 0));
        for (int i = 0; i < 4; i++) {
            gui.sprite("r-2_" + i, guiFrame);
        }
        gui.write("allgui");

        // the hero: a body sheet and the j0 weapon sheet (upright and level blades)
        sheet("r0", new int[] {0xF0F0F0, 0xFF2020}, new int[][] {{16, 20}, {4, 4}});
        sheet("j0", new int[] {0x40E0E0}, new int[][] {{4, 12}, {12, 4}});
        SpriteSet hero = new SpriteSet("r0", "j0");
        for (int facing = 0; facing < 3; facing++) {
            // The mark is r0's second fragment, the 4 x 4 red cell, placed for each facing from
            // MARK.
            int[] mark = {0, 1, MARK[facing][0], MARK[facing][1]};
            int stand = hero.frame(join(BASE_BOX, 0, 0, -8, -20, mark[0], mark[1], mark[2], mark[3]));
            // A step frame lowers the body and the mark by one pixel, and the walk sprite
            // alternates stand and step.
            int step = hero.frame(join(BASE_BOX, 0, 0, -8, -19, mark[0], mark[1], mark[2], mark[3] + 1));
            hero.sprite("r0_" + facing, stand, step, stand, step);
            int[] weapon = WEAPON[facing];
            // The swing frame adds fragment weapon[0] of sheet 1, which is j0, at the weapon
            // offset and uses the facing's wider box. For example, facing 2 (left) gives fragment
            // 1, the level blade, at (-20, -10).
            int swing = hero.frame(join(SWING_BOX[facing], 0, 0, -8, -20, 1, weapon[0], weapon[1], weapon[2]));
            // Each facing f gets sprite number f for walking, 4 + f and 12 + f for the swing in
            // two frame orders, and 8 + f for casting, so facing 1 fills r0_1, r0_5, r0_13 and
            // r0_9.
            hero.sprite("r0_" + (4 + facing), stand, swing, swing);
            hero.sprite("r0_" + (12 + facing), swing, stand, swing);
            // Casting raises the body by two pixels, to -22, and the mark moves with it.
            int cast = hero.frame(join(BASE_BOX, 0, 0, -8, -22, mark[0], mark[1], mark[2], mark[3] - 2));
            hero.sprite("r0_" + (8 + facing), cast, stand, cast);
        }
        hero.write("r_0");

        // townsfolk (20) and two kinds of monster (21, 22): stand and swing, down and left
        int[] unitColours = {0x4060E0, 0xC03030, 0x9030C0};
        for (int i = 0; i < 3; i++) {
            String set = "r" + (20 + i);
            sheet(set, new int[] {unitColours[i], 0xFFFFFF, 0xC0C0C0, 0xC0C0C0}, new int[][] {{16, 16}, {4, 4}, {4, 12}, {12, 4}});
            SpriteSet unit = new SpriteSet(set);
            // Facing starts at 1, so these sets only get down (1) and left (2).
            for (int facing = 1; facing < 3; facing++) {
                int[] mark = MARK[facing];
                // Unit bodies are 16 pixels high, so they sit at -16 rather than at the hero's
                // -20.
                int stand = unit.frame(join(BASE_BOX, 0, 0, -8, -16, 0, 1, mark[0], mark[1]));
                int step = unit.frame(join(BASE_BOX, 0, 0, -8, -15, 0, 1, mark[0], mark[1] + 1));
                unit.sprite(set + "_" + facing, stand, step, stand, step);
                int[] weapon = WEAPON[facing];
                // Each unit sheet holds its own body, mark and both blades, so its frames use
                // sheet 0 throughout and the blade fragments shift by two. weapon[0] + 2 therefore
                // picks fragment 2 (4 x 12) or fragment 3 (12 x 4).
                int swing = unit.frame(join(SWING_BOX[facing], 0, 0, -8, -16, 0, weapon[0] + 2, weapon[1], weapon[2]));
                unit.sprite(set + "_" + (4 + facing), stand, swing, swing);
            }
            unit.write("r_" + (20 + i));
        }

        sheet("atk", new int[] {0xFFFFFF, 0x808080}, new int[][] {{8, 8}, {16, 16}, {12, 12}, {8, 8}, {4, 4}});
        SpriteSet attack = new SpriteSet("atk");
        // The hit sprite repeats one white spark frame three times.
        int spark = attack.frame(join(BASE_BOX, 0, 0, -4, -24));
        attack.sprite("attack_normal", spark, spark, spark);
        int[] dying = new int[4];
        for (int i = 0; i < 4; i++) {
            // Sizes 16, 12, 8 and 4 match atk fragments 1 to 4, and the offset -size / 2, -size
            // centres each square and rests it on the base point. For example, i = 1 gives
            // fragment 2, which is 12 x 12, at (-6, -12).
            int size = 16 - 4 * i;
            dying[i] = attack.frame(join(BASE_BOX, 0, 1 + i, -size / 2, -size));
        }
        attack.sprite("death", dying);
        attack.write("attack");

        sheet("talk", new int[] {0xFFFFFF}, new int[][] {{12, 10}});
        SpriteSet talk = new SpriteSet("talk");
        // The two frames are one pixel apart, so the bubble bobs.
        talk.sprite("talk", talk.frame(join(BASE_BOX, 0, 0, -6, -10)), talk.frame(join(BASE_BOX, 0, 0, -6, -11)));
        talk.write("talk");

        // skill effects, three to a file: on the target (1-3), around the caster (4-6), a wide
        // ring that follows the caster (7-9), a lasting aura (10-12)
        int[] effectSizes = {16, 48, 80, 20};
        int[] effectColours = {0xFF8000, 0xFF40FF, 0x40FFFF, 0xFFFF40};
        for (int file = 0; file < 4; file++) {
            int size = effectSizes[file];
            sheet("e" + file, new int[] {effectColours[file]}, new int[][] {{size, size}});
            SpriteSet effects = new SpriteSet("e" + file);
            int half = size / 2;
            // The box matches the effect's square; file 2, which is 80 wide, gives -40 to 40 each
            // way, and that still fits a signed byte.
            int[] box = {-half, half, -half, half};
            int[] frames = new int[4];
            for (int i = 0; i < 4; i++) {
                // Only file 3 lifts its frames, by 4 to 7 pixels as i goes from 0 to 3; the other
                // files repeat the same centred frame.
                frames[i] = effects.frame(join(box, 0, 0, -half, -half - (file == 3 ? 4 + i : 0)));
            }
            for (int k = 1; k <= 3; k++) {
                // All three sprites share one frame list. Numbering them 3 * file + k keeps the
                // names continuous, so file 1 gives eff4 to eff6.
                effects.sprite("eff" + (3 * file + k), frames);
            }
            effects.write("eff_" + file);
        }
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        // stringTable turns the rows into ids 1 to 12 in order, so the first skill of each kind
        // has id 1, 4, 7 or 10.
        String[][] skills = {
            // name, description, kind, cooldown s, mp, attack %, hits, -, level, -, duration s, upgrade cost, max level
            {"太极神功", "以柔克刚，连击面前的敌人。", "0", "2", "5", "150", "3", "0", "1", "0", "0", "2", "5"},
            {"绵掌", "连击面前的敌人。", "0", "2", "6", "160", "3", "0", "1", "0", "0", "2", "5"},
            {"擒拿手", "连击面前的敌人。", "0", "3", "8", "180", "3", "0", "1", "0", "0", "2", "5"},
            {"七伤大法", "震伤身边的所有敌人。", "1", "4", "10", "120", "4", "0", "1", "0", "0", "3", "5"},
            {"狮子吼", "震伤身边的所有敌人。", "1", "4", "12", "130", "4", "0", "1", "0", "0", "3", "5"},
            {"金刚掌", "震伤身边的所有敌人。", "1", "5", "14", "140", "4", "0", "1", "0", "0", "3", "5"},
            {"九阳神功", "真气护体，伤及四周。", "2", "5", "15", "100", "12", "0", "1", "0", "0", "4", "5"},
            {"火焰刀", "真气护体，伤及四周。", "2", "6", "16", "110", "12", "0", "1", "0", "0", "4", "5"},
            {"寒冰掌", "真气护体，伤及四周。", "2", "6", "18", "120", "12", "0", "1", "0", "0", "4", "5"},
            {"乾坤大挪移", "一时间攻守倍增。", "4", "10", "20", "0", "0", "0", "1", "0", "8", "5", "3"},
            {"金钟罩", "一时间攻守倍增。", "4", "12", "22", "0", "0", "0", "1", "0", "8", "5", "3"},
            {"铁布衫", "一时间攻守倍增。", "4", "12", "24", "0", "0", "0", "1", "0", "8", "5", "3"},
        };
        // Rows may differ in length: the second monster lists two drops, and stringTable writes
        // each row's own field count.
        String[][] monsters = {
            // level, sprite set, hp, mp, attack, defense, speed, exp, aggro, leash, move range, respawn ms, drops
            {"1", "21", "30", "0", "8", "2", "10", "12", "3", "6", "2", "6000", "31"},
            {"2", "22", "45", "0", "10", "3", "5", "15", "2", "5", "3", "8000", "41", "51"},
        };
        write("/skill.dat", stringTable(skills));
        write("/monster.dat", stringTable(monsters));

        // per level: class, four gains, and the skill granted (level 1 to 4 give the skills of
        // keys 1, 3, 7 and 9)
        ByteArrayOutputStream roles = new ByteArrayOutputStream();
        // The level count comes first, then six bytes per level: 0, the four gains, and the id of
        // the granted skill.
        roles.write(30);
        // Ids 1, 4, 7 and 10 are the first rows of kinds 0, 1, 2 and 4 in the skill table; levels
        // from 5 on write 0 instead.
        int[] grants = {1, 4, 7, 10};
        for (int level = 1; level <= 30; level++) {
            int[] gains = level == 1 ? new int[] {4, 5, 3, 2} : new int[] {2, 2, 2, 1};
            roles.write(new byte[] {0, (byte) gains[0], (byte) gains[1], (byte) gains[2], (byte) gains[3],
                (byte) (level <= 4 ? grants[level - 1] : 0)});
        }
        write("/role0.dat", roles.toByteArray());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream items = new DataOutputStream(bytes);
        // This item count must equal the number of item() calls below, which is six.
        items.writeByte(6);
        // id, name, type, price, level needed, description, drop %, minAttack, minDefense, baseHp, baseMp, bonusHp, bonusDefense
        item(items, 21, "倚天石", 4, 100, 1, "珍贵的宝石，用于升级武功。", 0, 0, 0, 0, 0, 0, 0);
        item(items, 31, "金创药", 0, 10, 1, "恢复30点生命。", 50, 30, 0, 0, 0, 30, 0);
        item(items, 41, "女儿红", 0, 15, 1, "恢复20点内力。", 40, 0, 20, 0, 0, 0, 20);
        // Id 51 is also the file name of the sword picture written by images.
        item(items, 51, "铁剑", 1, 50, 2, "寻常的铁剑。", 20, 0, 0, 8, 0, 0, 0);
        item(items, 61, "布甲", 2, 40, 1, "粗布缝制的护甲。", 0, 0, 0, 0, 5, 0, 0);
        item(items, 71, "玉佩", 3, 60, 3, "温润的玉佩。", 0, 20, 0, 0, 0, 0, 0);
        write("/item.dat", bytes.toByteArray());
    }

    static byte[] stringTable(String[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // Ids are the row number counting from 1, written as text; they are not taken from the
            // rows themselves.
            data.writeUTF("" + (i + 1));
            data.writeByte(rows[i].length);
            for (String field : rows[i]) {
                data.writeUTF(field);
            }
        }
        return bytes.toByteArray();
    }

    /** In the field order of Equipment's reader. */
    static void item(DataOutputStream d, int id, String name, int type, int price, int level, String description,
                     int quality, int minAttack, int minDefense, int baseHp, int baseMp, int bonusHp, int bonusDefense)
            throws IOException {
        // The layout is fixed: byte id, UTF name, byte type, a 0 byte, short price, byte -1
        // (0xFF), byte level, UTF description, byte quality, then twelve shorts, six of which are
        // always 0 here.
        d.writeByte(id);
        d.writeUTF(name);
        d.writeByte(type);
        d.writeByte(0);
        d.writeShort(price);
        d.writeByte(-1);
        d.writeByte(level);
        d.writeUTF(description);
        d.writeByte(quality);
        d.writeShort(minAttack);
        d.writeShort(minDefense);
        d.writeShort(baseHp);
        d.writeShort(0);
        d.writeShort(baseMp);
        d.writeShort(0);
        d.writeShort(bonusHp);
        d.writeShort(0); // level
        d.writeShort(bonusDefense);
        d.writeShort(0); // hit
        d.writeShort(0); // upgrade cost
        d.writeShort(0); // durability
    }

    // ---------------------------------------------------------------- maps and scripts

    static final int GRASS = 0, WALL = 2 | 0x80, CHEST = 4 | 0x80, EXIT = 5, WATER = 3 | 0x80;

    static void maps() throws IOException {
        // grass, path, wall, water, chest, exit
        int[][] tiles = new int[6][];
        // All six cells share one size array, which is only read. The result is a 96 x 16 sheet of
        // 16 x 16 tiles in the order of the colours.
        Arrays.fill(tiles, new int[] {16, 16});
        // The tile constants' low values follow this cell order, with WALL's 2 as the grey cell
        // and EXIT's 5 as the red one. 0x80 is or-ed onto wall, chest and water, so those cast to
        // negative bytes; WALL, 0x82, becomes -126.
        write("/map/t1.png", strip(tiles, new int[] {0x30A030, 0xB08040, 0x707070, 0x3050D0, 0xE0C020, 0xD02020}));

        // map 1, the town: the hero starts at (18, 37) facing down; the exit is the gap at (19, 37)
        byte[][] town = field(20, 40);
        // Cells are indexed [y][x], so this chest sits at x 18, y 38.
        town[38][18] = (byte) CHEST;
        town[38][16] = (byte) CHEST;
        // x 19 is the right edge of a 20-wide field, so the exit replaces a wall cell.
        town[37][19] = (byte) EXIT;
        for (int x = 3; x < 9; x++) {
            town[10][x] = (byte) WATER;
        }
        write("/map/1.me", map(town));
        Script s1 = new Script();
        s1.group();
        // Each rule's bytes must start with cond or action. rule() leaves data on the previous
        // rule's buffer, and only cond and action switch it.
        s1.rule().action(27).b(1).b(-1);
        s1.action(2).s("长老").h(1).b(20).b(18).b(35).b(1).z(false).b(1);
        s1.action(2).s("店主").h(2).b(20).b(15).b(37).b(3).z(false).b(2);
        s1.action(24).s("小镇");
        s1.group();
        // Conditions and actions go into separate buffers, so this rule is written as one
        // condition followed by its two actions, 3 and 4.
        s1.rule().cond(1, 0).b(1).action(3).b(1)
            .s("年轻人，镇外的野地里近来常有野兽和山贼出没。你若要出镇，先到店主那里买些金创药和女儿红。"
               + "星号键和井号键可以快速服用，打开状态菜单还可以换上趁手的兵器。多加小心！").b(0);
        s1.action(4);
        // This rule ends up with six actions: five of type 5, one per item id, then one of type 6.
        s1.rule().cond(1, 0).b(2);
        for (int id : new int[] {31, 41, 51, 61, 71}) {
            s1.action(5).b(id).b(0);
        }
        s1.action(6);
        // Values wider than a byte go through h, which writes two bytes.
        s1.rule().cond(9, 0).b(18).b(38).b(1).b(0).h(200);
        s1.rule().cond(9, 0).b(16).b(38).b(1).b(21).h(2);
        s1.group();
        s1.rule().cond(0, 0).b(19).b(37).action(1).b(2).b(1).b(15).b(3);
        write("/map/s1.dat", s1.bytes());

        // map 2, the field: the exit back is the gap at (0, 15)
        byte[][] wild = field(30, 30);
        // The exit is in the left column, x 0, at y 15, and opens the wall for the way back.
        wild[15][0] = (byte) EXIT;
        for (int y = 5; y < 12; y++) {
            wild[y][20] = (byte) WALL;
        }
        write("/map/2.me", map(wild));
        Script s2 = new Script();
        s2.group();
        s2.rule().action(27).b(2).b(-1);
        s2.action(25).s("野狼").b(10).b(1).b(6).b(15).b(2).z(true).b(0).b(0);
        s2.action(25).s("野狼").b(11).b(1).b(9).b(8).b(1).z(true).b(0).b(0);
        s2.action(25).s("山贼").b(12).b(2).b(12).b(20).b(2).z(true).b(0).b(0);
        s2.action(25).s("山贼").b(13).b(2).b(15).b(13).b(1).z(true).b(0).b(0);
        s2.action(24).s("野外");
        s2.group();
        // Two group() calls in a row leave an empty group, which is written as a rule count of 0.
        s2.group();
        s2.rule().cond(0, 0).b(0).b(15).action(1).b(1).b(18).b(37).b(2);
        write("/map/s2.dat", s2.bytes());
    }

    /** Open ground walled all round. */
    static byte[][] field(int width, int height) {
        // Cells are stored row by row: height rows of width cells each. The outer ring is WALL and
        // the rest is GRASS.
        byte[][] cells = new byte[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                cells[y][x] = (byte) (edge ? WALL : GRASS);
            }
        }
        return cells;
    }

    /** TileMap.load's format: sizes less one, one 16 x 16 sheet of six tiles, no animations. */
    static byte[] map(byte[][] cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        // Width and height are written less one, 19 and 39 for the town, so a side of up to 256
        // cells fits in a byte.
        data.writeByte(cells[0].length - 1);
        data.writeByte(cells.length - 1);
        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(1);
        data.writeByte(6); // the last tile slot is the opened chest
        data.writeByte(16);
        data.writeByte(16);
        data.writeUTF("t1");
        data.writeByte(0);
        for (byte[] row : cells) {
            // The cells follow the header row by row, top row first, one byte each.
            data.write(row);
        }
        return bytes.toByteArray();
    }

    /** RuleLoader's format: groups of rules, each rule its conditions and then its actions. */
    static class Script {
        static class Rule {
            /**
             * These count the cond and action calls, and bytes() writes them as single bytes ahead
             * of each buffer.
             */
            int conditions;
            int actions;
            final ByteArrayOutputStream conditionBytes = new ByteArrayOutputStream();
            final ByteArrayOutputStream actionBytes = new ByteArrayOutputStream();
        }

        final List<List<Rule>> groups = new ArrayList<>();
        /**
         * This is the buffer the value methods write into. It is set by the last cond or action
         * and shared by all rules, so values always land in whichever part was opened last.
         */
        DataOutputStream data;

        void group() {
            groups.add(new ArrayList<>());
        }

        Script rule() {
            // The rule is added to the group opened last, so group() must be called first.
            groups.get(groups.size() - 1).add(new Rule());
            return this;
        }

        Rule last() {
            List<Rule> rules = groups.get(groups.size() - 1);
            return rules.get(rules.size() - 1);
        }

        /** A condition's type and how it combines (0 necessary, 1 prohibited, 2 optional). */
        Script cond(int type, int flag) throws IOException {
            Rule r = last();
            r.conditions++;
            // A new stream over the rule's buffer each time causes no loss, because
            // DataOutputStream writes straight through to the ByteArrayOutputStream.
            data = new DataOutputStream(r.conditionBytes);
            return b(type).b(flag);
        }

        Script action(int type) throws IOException {
            Rule r = last();
            r.actions++;
            data = new DataOutputStream(r.actionBytes);
            return b(type);
        }

        Script b(int v) throws IOException {
            data.writeByte(v);
            return this;
        }

        Script h(int v) throws IOException {
            data.writeShort(v);
            return this;
        }

        Script z(boolean v) throws IOException {
            data.writeBoolean(v);
            return this;
        }

        Script s(String v) throws IOException {
            data.writeUTF(v);
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Group and rule counts go out through ByteArrayOutputStream.write, which keeps only
            // the low eight bits.
            bytes.write(groups.size());
            for (List<Rule> rules : groups) {
                bytes.write(rules.size());
                for (Rule r : rules) {
                    bytes.write(r.conditions);
                    // All of a rule's conditions come before all of its actions, however the calls
                    // were interleaved.
                    r.conditionBytes.writeTo(bytes);
                    bytes.write(r.actions);
                    r.actionBytes.writeTo(bytes);
                }
            }
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------- music and files

    /** A valid type 0 MIDI file with a tempo and one silent bar. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20,
            (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0};
    }

    static void write(String path, byte[] data) throws IOException {
        // The leading '/' is dropped so the path resolves under out; every path passed in starts
        // with one. Parent directories such as sprite/ and map/ are created as needed, and
        // existing files are overwritten.
        File file = new File(out, path.substring(1));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }
}
