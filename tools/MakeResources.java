import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files in their plainest working form: every picture is a flat colour at
 * the size the code assumes, and the binary files follow the layouts that the loaders read.
 * Run: java tools/MakeResources.java src/main/resources
 */
public final class MakeResources {
    /**
     * Set once by main before any file is written. Every write goes into this directory.
     */
    private static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        frontEnd();
        level();
    }

    // ---------------------------------------------------------------- front end

    private static void frontEnd() throws IOException {
        // A one-entry pack around a length-prefixed PNG.
        write("data.gdi", pack(sized(png(120, 60, 0x3050a0))));
        write("sound.bin", sound());
        write("arm.zhaoyun", weapons());
        write("arm.b", weaponTexts());
        write("u.u", billingTexts());
        image("title.png", 240, 320, 0x203060);
        image("key.png", 120, 16, 0xf0e060);
        image("title1.png", 240, 320, 0x302818);
        image("main_head.png", 240, 60, 0x804020);
        image("main_select0.png", 1, 1, 0);
        write("main_select0.bin", pack(mainMenu()));
        // Cell sizes in index order. layoutRects places the cells left to right, so reordering
        // them moves every later cell.
        int[][] soundHit = {{8, 8}, {8, 8}, {8, 8}, {8, 8}, {16, 24}, {16, 24}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {8, 8}, {60, 40}};
        sheet("soundhit", soundHit, 0xc0a060);
        int[][] soundHit1 = {{80, 20}, {80, 20}, {80, 20}, {8, 8}, {8, 8}, {60, 30}, {44, 20}, {44, 20}, {12, 12}, {40, 40}};
        sheet("soundhit1", soundHit1, 0xa06030);
        int[][] soundSet = {{60, 20}, {60, 20}, {8, 8}, {16, 16}, {16, 16}};
        sheet("soundset", soundSet, 0x60a0c0);
        image("rola.png", 212, 104, 0x705040);
        image("rolaeselect.png", 240, 52, 0x405070);
        for (int i = 0; i < 6; i++) {
            image("scene" + i + ".png", 120, 80, 0x406030 + i * 0x101000);
        }
        image("mask.png", 114, 74, 0x202020);
        image("gameUi.png", 114, 104, 0x507090);
        image("gameUi1.png", 16, 16, 0x808080);
        write("gameUi1.bin", pack(statusLayout()));
        sheet("gameUi2", gameUi2Cells(), 0xd0b070);
        image("gameUi3.png", 16, 16, 0x808080);
        write("gameUi3.bin", pack(lootLayout()));
        image("up.png", 32, 16, 0xe0e0e0);
        image("load.png", 240, 320, 0x000000);
    }

    /** Four clips: title and battle music as tiny MIDI files, swing and hit as tiny WAV files. */
    private static byte[] sound() throws IOException {
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter. The track
        // length 12 must equal the event bytes that follow: note on, a delta of 0x60, note off,
        // end of track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, 0x3c, 0x40, 0x60, (byte) 0x80, 0x3c, 0x40, 0, (byte) 0xff, 0x2f, 0};
        byte[][] clips = {midi, midi, wav(), wav()};
        Data d = new Data();
        // Four unused bytes, the clip count, then a zero-filled 4-byte slot per clip. After that
        // each clip carries its own length prefix.
        d.out.writeInt(0);
        d.out.writeShort(clips.length);
        d.out.write(new byte[clips.length * 4]);
        for (byte[] clip : clips) {
            d.out.writeInt(clip.length);
            d.out.write(clip);
        }
        return d.bytes();
    }

    /**
     * A 44-byte header plus n samples. With n = 800 the file is 844 bytes, and the RIFF size field
     * is 836, the file length minus 8.
     */
    private static byte[] wav() {
        int n = 800;
        byte[] b = new byte[44 + n];
        // The dots only hold the place of the RIFF size, which le overwrites at offset 4.
        String head = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) head.charAt(i);
        }
        le(b, 4, 36 + n, 4);
        le(b, 16, 16, 4);
        // PCM format, one channel, 8000 Hz, a byte rate of 8000 (8000 * 1 channel * 1 byte), block
        // align 1, 8 bits per sample.
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, 8000, 4);
        le(b, 28, 8000, 4);
        le(b, 32, 1, 2);
        le(b, 34, 8, 2);
        b[36] = 'd';
        b[37] = 'a';
        b[38] = 't';
        b[39] = 'a';
        le(b, 40, n, 4);
        for (int i = 0; i < n; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so the clip is silent.
            b[44 + i] = (byte) 0x80;
        }
        return b;
    }

    /**
     * Writes little-endian, as WAV requires. DataOutputStream only writes big-endian.
     */
    private static void le(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** 65 weapons of 13 fields: attack, defence and the shown stats vary, one skill flag each. */
    private static byte[] weapons() throws IOException {
        int count = 65;
        Data d = new Data();
        d.out.writeShort(count);
        for (int id = 0; id < count; id++) {
            for (int f = 0; f < 13; f++) {
                int v = 0;
                if (f == 2) {
                    v = 5 + id % 10;
                } else if (f == 3) {
                    v = 2 + id % 5;
                } else if (f == 4) {
                    v = id % 7;
                } else if (f == 5) {
                    v = 4 + id % 4;
                } else if (f == 6 + id % 7) {
                    v = 1;
                }
                d.out.writeShort(v);
            }
        }
        return d.bytes();
    }

    /** Weapon names and descriptions, each piece ended by '|', as UTF-16BE without a BOM. */
    private static byte[] weaponTexts() throws IOException {
        StringBuilder s = new StringBuilder();
        for (int id = 0; id < 65; id++) {
            s.append("\u6b66\u5668").append(id).append('|').append("\u6b66\u5668\u8bf4\u660e").append(id).append('|');
        }
        // The UTF-16BE charset writes no byte-order mark, so the file begins with the first
        // character.
        return s.toString().getBytes("UTF-16BE");
    }

    /** Three records for screen 100 (unlock a stage, upgrade a weapon, revive): prompt, OK text, failure text. */
    private static byte[] billingTexts() throws IOException {
        String[] prompts = {"\u89e3\u9501\u5173\u5361\uff0c\u786e\u8ba4\u53d1\u9001\uff1f",
            "\u5347\u7ea7\u6b66\u5668\uff0c\u786e\u8ba4\u53d1\u9001\uff1f", "\u539f\u5730\u590d\u6d3b\uff0c\u786e\u8ba4\u53d1\u9001\uff1f"};
        Data d = new Data();
        // A leading 0 byte. Each record that follows is an id byte (1-3) and three writeUTF
        // strings, each with a 2-byte length prefix.
        d.out.writeByte(0);
        for (int i = 0; i < prompts.length; i++) {
            d.out.writeByte(i + 1);
            d.out.writeUTF(prompts[i]);
            d.out.writeUTF("\u53d1\u9001\u6210\u529f");
            d.out.writeUTF("\u53d1\u9001\u5931\u8d25");
        }
        return d.bytes();
    }

    /** Title menu: frame k outlines the six items and fills item k; actions move between them. */
    private static byte[] mainMenu() throws IOException {
        Sprite s = new Sprite();
        s.prim(2, 100, 20, 0xffffff);
        s.prim(16, 100, 20, 0xf0c040);
        for (int k = 0; k < 6; k++) {
            Frame f = s.frame();
            // The filled outline comes first, then all six outlines. Items sit at y = -60, -36,
            // ..., 60.
            f.prim(1, -50, k * 24 - 60);
            for (int i = 0; i < 6; i++) {
                f.prim(0, -50, i * 24 - 60);
            }
        }
        for (int a = 0; a < 6; a++) {
            // Actions 0-5 show the frame of the next item, wrapping 5 to 0. Actions 6-11 show
            // frame b, and action 12 shows frame 0.
            s.action((a + 1) % 6);
        }
        for (int b = 0; b < 6; b++) {
            s.action(b);
        }
        s.action(0);
        return s.bytes();
    }

    /** Status screen layout: 36 parts, the read ones outlined in a column, the rest invisible. */
    private static byte[] statusLayout() throws IOException {
        Sprite s = new Sprite();
        // Prim 0 is a 1x1 invisible part that fills the slots the screen doesn't draw.
        s.prim(0, 1, 1, 0);
        s.prim(2, 40, 12, 0xffffff);
        s.prim(2, 16, 16, 0xffffff);
        Frame f = s.frame();
        // A part's index in the frame is its slot number, so the null slots still have to be
        // written in order.
        int[][] at = new int[36][];
        int[] left = {12, 13, 31, 14, 15, 16};
        for (int i = 0; i < left.length; i++) {
            at[left[i]] = new int[] {1, 20, 40 + i * 20};
        }
        for (int i = 0; i < 4; i++) {
            at[27 + i] = new int[] {1, 130, 40 + i * 20};
            at[32 + i] = new int[] {2, 20 + i * 24, 210};
        }
        at[18] = new int[] {1, 20, 170};
        for (int[] p : at) {
            if (p == null) {
                f.prim(0, 0, 0);
            } else {
                f.prim(p[0], p[1], p[2]);
            }
        }
        s.action(0);
        return s.bytes();
    }

    /**
     * gameUi2.png cells: 0-2 buttons, 3-6 arrow animation, 7-13 skill icons, 14-23 digits, 24-25
     * weapon badges.
     */
    private static int[][] gameUi2Cells() {
        int[][] cells = new int[26][];
        for (int i = 0; i < 26; i++) {
            cells[i] = i < 3 ? new int[] {60, 24} : i < 7 ? new int[] {12, 16} : i < 14 ? new int[] {16, 16}
                : i < 24 ? new int[] {10, 14} : new int[] {20, 12};
        }
        return cells;
    }

    /**
     * Loot (action 0, and 1 with the bag weapon beside it) and count-up (action 2) layout, with
     * slice row 2 holding the gameUi2.png cells that the screens draw.
     */
    private static byte[] lootLayout() throws IOException {
        Sprite s = new Sprite();
        s.prim(0, 1, 1, 0);
        s.prim(2, 40, 12, 0xffffff);
        s.prim(2, 16, 16, 0xffffff);
        // Two empty rows come first so that the cell table lands at row index 2.
        s.row(new int[0][]);
        s.row(new int[0][]);
        int[][] rects = layoutRects(gameUi2Cells());
        // Row 2 holds the arrows (0-3), the digits (4-13), the badges (14-15) and the skill icons
        // (16-22).
        int[] order = {3, 4, 5, 6, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 7, 8, 9, 10, 11, 12, 13};
        int[][] row2 = new int[order.length][];
        for (int i = 0; i < order.length; i++) {
            row2[i] = rects[order[i]];
        }
        s.row(row2);
        for (int withBag = 0; withBag < 2; withBag++) {
            Frame f = s.frame();
            for (int p = 0; p < 22; p++) {
                int column = p < 12 ? 0 : 1;
                // Column 0 uses parts 3-11 and column 1 uses parts 13-21, each as k = 0..8. Parts
                // 0-2 and 12 stay invisible.
                int k = column == 0 ? p - 3 : p - 13;
                // The bag column is hidden in the first frame, so actions 0 and 2 show one column
                // and action 1 shows both.
                if (p < 3 || p == 12 || column == 1 && withBag == 0) {
                    f.prim(0, 0, 0);
                } else if (k == 0) {
                    f.prim(1, 10 + column * 120, 60);
                } else if (k <= 4) {
                    f.prim(1, 10 + column * 120, 60 + k * 22);
                } else {
                    f.prim(2, 10 + column * 120 + (k - 5) * 24, 180);
                }
            }
        }
        s.action(0);
        s.action(1);
        s.action(0);
        return s.bytes();
    }

    // ---------------------------------------------------------------- levels

    static final int LEVELS = 36;
    static final int ANIMATIONS = 20;
    /** GameCanvas.stageGroups: the levels of each story chapter, in play order. */
    static final int[][] CHAPTERS = {{3, 4, 5, 6, 7}, {8, 9, 10, 11, 12}, {13, 14, 15, 16, 17}, {18, 19, 20, 21, 22, 23, 24},
        {32, 25, 33, 30, 31, 26, 28, 34, 27, 29}};

    private static void level() throws IOException {
        int[][] glyphs = new int[71][];
        for (int i = 0; i < 71; i++) {
            // Indexes not sized here get 1x1 cells, so the later glyphs keep their table
            // positions.
            glyphs[i] = i < 10 ? new int[] {10, 14} : i < 20 ? new int[] {12, 16} : i == 20 || i == 25 ? new int[] {200, 30}
                : i == 26 ? new int[] {40, 16} : i >= 37 && i <= 46 ? new int[] {8, 10} : i >= 48 && i <= 57 ? new int[] {12, 16}
                : i == 68 || i == 70 ? new int[] {10, 10} : new int[] {1, 1};
        }
        int[][] glyphRects = layoutRects(glyphs);
        // Cell 70 starts at x = 896 and is 10 wide, so the picture is 906 pixels wide and spans
        // every cell. Its height of 30 is the tallest glyph.
        image("fightword.png", glyphRects[70][0] + 10, 30, 0xf0d040);
        write("fightword.bin", pack(fightWords(glyphRects)));
        image("rect.png", 30, 30, 0x604020);
        image("rain.png", 1, 1, 0);
        write("rain.bin", pack(rain()));
        image("cgLabel.png", 120, 40, 0xe0e0e0);
        image("hp0.png", 84, 44, 0x303030);
        image("hp1.png", 100, 36, 0xc03030);
        image("hp.png", 140, 46, 0x303030);
        image("head.png", 200, 204, 0xd0a080);
        image("dia.png", 48, 51, 0x202040);
        write("anim.bin", animations());
        write("animimage.bin", animationImages());
        byte[] battleActors = actors(false);
        byte[] chapterActors = actors(true);
        byte[][] levelActors = new byte[LEVELS][];
        for (int level = 0; level < LEVELS; level++) {
            // Only three actor arrays exist. blocks() matches entries by reference, so the levels
            // that share an array also share its bytes in sence.bin.
            levelActors[level] = level == 0 ? battleActors : level == LEVELS - 1 ? arena() : chapterActors;
        }
        image("jian.png", 1, 1, 0);
        write("jian.bin", pack(arrows()));
        write("sence.bin", blocks(levelActors));
        write("mapdata.bin", blocks(LEVELS, map()));
        write("tileset.bin", blocks(1, sized(tileset())));
        write("script.bin", scripts());
        image("mapNpcName.png", 16, 16, 0xe0c080);
        for (int chapter = 1; chapter <= 5; chapter++) {
            write("guan" + chapter + ".bin", pack(chapterMap()));
        }
    }

    /** Mini-map of a chapter: a 220x130 map whose part p marks the level at offset p. */
    private static byte[] chapterMap() throws IOException {
        Sprite s = new Sprite();
        s.prim(2, 220, 130, 0xc0c0c0);
        s.prim(2, 24, 16, 0xffffff);
        Frame f = s.frame();
        // Ten parts, because the longest chapter in CHAPTERS has ten levels. They are laid out
        // five to a row.
        for (int p = 0; p < 10; p++) {
            f.prim(1, 12 + p % 5 * 42, 30 + p / 5 * 50);
        }
        // The last part is the 220x130 background at the origin.
        f.prim(0, 0, 0);
        s.boxedAction(0, new int[] {0, 0, 220, 130}, 0, 3);
        return s.bytes();
    }

    /** HUD glyphs: slice row 0 is the glyph table; actions 0, 1 and 3 show labels. */
    private static byte[] fightWords(int[][] glyphRects) throws IOException {
        Sprite s = new Sprite();
        // One image id, 0, for the glyph slices.
        s.images.add(0);
        s.row(glyphRects);
        // A slice with row 0 is written as part type 1, which separates it from the primitive
        // parts (type 0).
        s.frame().slice(0, 26, 0, 0);
        s.frame().slice(0, 68, 0, 0);
        for (int a = 0; a < 4; a++) {
            // Actions 0-2 show glyph 26, and action 3 shows glyph 68.
            s.action(a == 3 ? 1 : 0);
        }
        return s.bytes();
    }

    /** Stage intro picture: slides in with action 0, then action 1. */
    private static byte[] rain() throws IOException {
        Sprite s = new Sprite();
        s.prim(32, 120, 60, 0x8090a0);
        s.frame().prim(0, -60, -60);
        s.action(0);
        s.action(0);
        return s.bytes();
    }

    /**
     * anim.bin: bodies for the hero (0), soldiers and bosses (1) and the spare enemy kinds,
     * invisible effect overlays, the camera actor's portrait (4) and the crate / pick-up (5).
     */
    private static byte[] animations() throws IOException {
        byte[][] entries = new byte[ANIMATIONS][];
        for (int i = 0; i < ANIMATIONS; i++) {
            if (i == 0) {
                entries[i] = body(0x3060e0, 768, false);
            } else if (i == 1 || i >= 10 && i <= 11 || i == 17 || i == 18) {
                entries[i] = body(i == 1 ? 0xe03030 : 0xa02060, 512, false);
            } else if (i == 8 || i == 9) {
                entries[i] = body(i == 8 ? 0x8030c0 : 0x208040, 512, true);
            } else if (i == 6) {
                entries[i] = archer();
            } else if (i == 7) {
                entries[i] = looks(new int[][] {{16, 32, 24, 0x707070}, {16, 12, 20, 0xf0f000}, {2, 12, 20, 0xf0f000},
                    {16, 24, 24, 0x404080}, {16, 24, 24, 0xf04040}, {2, 24, 24, 0x404040}, {2, 40, 40, 0x40f0f0}});
            } else if (i == 14) {
                Sprite s = new Sprite();
                s.prim(16, 8, 24, 0xf0c040);
                s.frame();
                s.frame().prim(0, -20, -38).prim(0, 12, -38);
                s.action(0);
                s.action(1);
                entries[i] = s.bytes();
            } else if (i == 4) {
                Sprite s = new Sprite();
                s.prim(16, 80, 84, 0xd0a080);
                s.frame().prim(0, 38, 51);
                s.action(0);
                entries[i] = s.bytes();
            } else if (i == 5) {
                int[] colors = {0xa07020, 0xd0a060, 0xd0a060, 0xffffff, 0xa07020, 0xf0d020, 0x909090, 0xe02020, 0x2080f0};
                int[][] squares = new int[colors.length][];
                for (int a = 0; a < colors.length; a++) {
                    squares[a] = new int[] {16, 16, 16, colors[a]};
                }
                entries[i] = looks(squares);
            } else {
                // The other entries are invisible: one empty frame and 96 actions, as many as a
                // body has.
                Sprite s = new Sprite();
                s.frame();
                for (int a = 0; a < 96; a++) {
                    s.action(0);
                }
                entries[i] = s.bytes();
            }
        }
        Data d = new Data();
        d.out.writeInt(0);
        d.out.writeShort(ANIMATIONS);
        // Offsets are absolute from the file start. The first entry follows the 86-byte header and
        // table.
        int offset = 6 + 4 * ANIMATIONS;
        for (byte[] e : entries) {
            d.out.writeInt(offset);
            offset += e.length;
        }
        for (byte[] e : entries) {
            d.out.write(e);
        }
        return d.bytes();
    }

    /**
     * Things that only show one look per action, two frames long, with a hurt box: action a has
     * looks[a] (the last look for the rest), a primitive {typeBits, w, h, color} standing on the
     * origin. Anim 5 is crates and pick-ups, 16x16 squares: crates stand in 0 and 4 and break in 1
     * and 2; 3 is a weapon, 5 gold, 6 armour, 7 +HP and 8 +energy. Anim 7 is 0 the obstacle, 1 the
     * switch, 2 the switch breaking, 3 the turret, 4 the turret hit, 5 the spent turret, 6 a pad.
     */
    private static byte[] looks(int[][] looks) throws IOException {
        Sprite s = new Sprite();
        for (int[] look : looks) {
            s.prim(look[0], look[1], look[2], look[3]);
            // The look is centred on x, with its bottom edge on the origin. A 16x16 look is drawn
            // at (-8, -16) with the hurt box {-8, -16, 8, 0}.
            s.frame().prim(s.prims.size() - 1, -look[1] / 2, -look[2]).hurt = new int[] {-look[1] / 2, -look[2], look[1] / 2, 0};
        }
        for (int a = 0; a < 96; a++) {
            // Actions past the last look repeat the last look.
            int frame = Math.min(a, looks.length - 1);
            s.action(0, 0, 0, frame, 3, frame, 3);
        }
        return s.bytes();
    }

    /**
     * The archer (anim 6), facing left (even actions) or right (odd): 0/1 and 42/43 stand, 2/3
     * walk, 4/5 shoot (the arrow leaves on frame 3), 6/7 flinch, 8/9 fall.
     */
    private static byte[] archer() throws IOException {
        Sprite s = new Sprite();
        s.prim(16, 20, 40, 0x30a030);
        s.prim(16, 14, 4, 0xf0f0f0);
        for (int k = 0; k < 5; k++) {
            Frame f = s.frame().prim(0, -10, -40);
            if (k > 0) {
                // The arrow sits at x -14, except in frame 4, where it is at 0.
                f.prim(1, k == 4 ? 0 : -14, -38);
            }
            f.hurt = new int[] {-10, -40, 10, 0};
        }
        for (int a = 0; a < 96; a++) {
            if (a == 4 || a == 5) {
                // Frames 1, 2, 3, 4 for 2 draws each, then frame 0 for 6.
                s.action(0, 0, 0, 1, 2, 2, 2, 3, 2, 4, 2, 0, 6);
            } else if (a >= 6 && a <= 9) {
                s.action(0, 0, 0, 0, 2, 4, 2, 0, 2);
            } else {
                s.action(0);
            }
        }
        return s.bytes();
    }

    /** The arrows (jian.bin): action d flies in direction d, a short line with an attack box. */
    private static byte[] arrows() throws IOException {
        Sprite s = new Sprite();
        s.prim(16, 12, 3, 0xffffff);
        s.prim(16, 3, 12, 0xffffff);
        s.prim(16, 8, 8, 0xffffff);
        int[] look = {0, 0, 1, 1, 2, 2, 2, 2};
        for (int d = 0; d < 8; d++) {
            // Directions 0-1 use the horizontal line, 2-3 the vertical one and 4-7 the square.
            // Frame d and action d are added in the same pass, so their indexes match.
            Frame f = s.frame().prim(look[d], look[d] == 1 ? -1 : -6, look[d] == 0 ? -1 : -6);
            // Attack box values are written one byte each, so they must fit in -128..127.
            f.attack = new int[] {-4, -4, 4, 4};
            s.action(d);
        }
        return s.bytes();
    }

    /**
     * A body of 96 actions: frame 0 stands, frames 1-4 strike. Every frame has a hurt box, and
     * frame 3, the hit, an attack box. Walks (4-7, 46-49) carry their velocity; the attacks of both
     * pose sets (8-33, 50-75) have five frames and lunge a little; the special (32, 74) has ten, as
     * has a boss's charge (16-19, 58-61).
     */
    private static byte[] body(int color, int speed, boolean boss) throws IOException {
        Sprite s = new Sprite();
        s.prim(16, 20, 40, color);
        s.prim(16, 24, 6, 0xf0f0f0);
        for (int k = 0; k < 5; k++) {
            Frame f = s.frame().prim(0, -10, -40);
            if (k > 0) {
                // The weapon sweeps across the frames: at k = 1..4 its x is -20, -12, -4, 4.
                f.prim(1, -12 + (k - 2) * 8, -30);
            }
            f.hurt = new int[] {-10, -40, 10, 0};
            if (k == 3) {
                // The box is written as bytes, and -70..70 fits a signed byte.
                f.attack = new int[] {-70, -50, 70, 10};
            }
        }
        // set % 4 picks the direction: 0 is (0, 1), 1 is (0, -1), 2 is (-1, 0), 3 is (1, 0).
        int[][] step = {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};
        for (int a = 0; a < 96; a++) {
            int set = a >= 42 ? a - 42 : a;
            int[] dir = step[set % 4];
            if (set >= 4 && set <= 7 && a < 84) {
                // Flag bit 1 marks movement along x and bit 2 movement along y. The hero's action
                // 7 gets flags 1 and vx = 768, and action 4 gets flags 2 and vy = 768.
                s.action((dir[0] != 0 ? 1 : 0) | (dir[1] != 0 ? 2 : 0), dir[0] * speed, dir[1] * speed, 0, 3);
            } else if (set == 32 || boss && set >= 16 && set <= 19) {
                s.action(0, 0, 0, 1, 1, 2, 1, 3, 1, 4, 1, 1, 1, 2, 1, 3, 1, 4, 1, 1, 1, 0, 3);
            } else if (set >= 8 && set <= 33) {
                s.action(0, dir[0] * 256, dir[1] * 256, 1, 1, 2, 1, 3, 1, 4, 1, 0, 8);
            } else if (set >= 34 && set <= 41) {
                s.action(0, 0, 0, 0, 2, 0, 2, 0, 2);
            } else {
                s.action(0);
            }
        }
        return s.bytes();
    }

    private static byte[] animationImages() throws IOException {
        Data images = new Data();
        images.out.writeShort(ANIMATIONS);
        // Zero-filled 4-byte slots, then one length-prefixed 1x1 PNG per animation. The whole
        // block is length-prefixed again.
        images.out.write(new byte[4 * ANIMATIONS]);
        for (int i = 0; i < ANIMATIONS; i++) {
            images.out.write(sized(png(1, 1, 0)));
        }
        return sized(images.bytes());
    }

    /**
     * The actors of a level: the hero, the camera actor, two soldiers, a general and a weapon lying
     * on the ground. In the tutorial four weapons lie in a row above the hero and the
     * general's death runs script 38; in a chapter it runs script 39, as does the exit in the top
     * left corner, and a third soldier waits inactive for the kill quest.
     */
    private static byte[] actors(boolean chapter) throws IOException {
        Data d = new Data();
        // The count must equal the actor records written below. The tutorial has 5 + 1 + 3 = 9; a
        // chapter has 5 + 1 + 1 + 1 = 8.
        d.out.writeShort(chapter ? 8 : 9);
        battle(d, chapter ? 39 : 38);
        actor(d, 5, 10, 3, 0x90, 240, 440, 0, -1, ITEM_BOX);
        // Writes y = 520, 490 and 460, and only in the tutorial.
        for (int y = 520; !chapter && y > 440; y -= 30) {
            actor(d, 5, 10, 3, 0x90, 240, y, 0, -1, ITEM_BOX);
        }
        if (chapter) {
            actor(d, 5, 30, 0, 0x90, 40, 56, 0, 39, new int[] {-30, -30, 30, 30, 0, 0, 0, 0});
            soldier(d, 3, 0x10, 400, 300, 9);
        }
        return d.bytes();
    }

    /** Hit and body boxes of the hero and the soldiers, and of things lying on the ground. */
    private static final int[] HERO_BOX = {-12, -40, 12, 0, -10, -8, 10, 0};
    private static final int[] ITEM_BOX = {-8, -16, 8, 0, -8, -8, 8, 0};

    /** The hero, the camera actor, two soldiers and the general, whose death runs the given script. */
    private static void battle(Data d, int generalScript) throws IOException {
        actor(d, 0, 0, 0, 0x90, 240, 560, 0, -1, HERO_BOX, 0, 0, 0, 100, 100, 10, 0, 0, 0);
        actor(d, 4, 1, 0, 0x00, 0, 0, 0, -1, new int[8]);
        soldier(d, 3, 0x90, 160, 260, 1);
        soldier(d, 4, 0x90, 320, 260, 2);
        actor(d, 1, 5, 4, 0x90, 240, 160, 3, generalScript, HERO_BOX, 0, 0, 50, 300, 300, 30, 4, 0, 0);
    }

    /**
     * Free mode (level 35): the battle of the tutorial with every other kind of actor around it.
     * Bosses with tail (8) and wings (18) beside the general, an archer and then a turret that
     * shoots down at the hero, a switch just above the hero between two crates, a row of pick-ups
     * on the left, an obstacle below, the drop templates 101-103, a pad that plays a scene (script
     * 40), a pad in the bottom left corner that leaves for the title (script 41) and two reserve
     * soldiers for the kill quest.
     */
    private static byte[] arena() throws IOException {
        Data d = new Data();
        int[] pad = {-20, -40, 20, 0, 0, 0, 0, 0};
        // Must equal the 25 actor records that follow.
        d.out.writeShort(25);
        battle(d, 38);
        actor(d, 8, 8, 4, 0x90, 100, 140, 4, -1, HERO_BOX, 0, 0, 40, 80, 80, 30, 2, 0, 0);
        actor(d, 9, 18, 4, 0x90, 380, 140, 5, -1, HERO_BOX, 0, 0, 40, 80, 80, 30, 2, 0, 0);
        actor(d, 6, 19, 0, 0x90, 320, 500, 6, -1, HERO_BOX, 0, 0, 15, 20, 20, 10, 0, 0, 0);
        actor(d, 7, 11, 3, 0x90, 240, 440, 7, -1, new int[] {-12, -24, 12, 0, -12, -12, 12, 0}, 0, 0, 0, 50, 50, 8, 0, 0, 0);
        actor(d, 7, 11, 1, 0x90, 240, 520, 8, -1, new int[] {-6, -20, 6, 0, -6, -8, 6, 0}, 0, 0, 0, 10, 10, 0, 0, 0, 0);
        actor(d, 5, 10, 0, 0x90, 190, 560, 0, -1, ITEM_BOX);
        actor(d, 5, 10, 4, 0x90, 290, 560, 0, -1, ITEM_BOX);
        int[] drops = {7, 8, 5, 6, 3};
        for (int k = 0; k < drops.length; k++) {
            actor(d, 5, 10, drops[k], 0x90, 150 - 30 * k, 560, 0, -1, ITEM_BOX);
        }
        actor(d, 7, 9, 0, 0x90, 240, 610, 1, -1, new int[] {-16, -24, 16, 0, -16, -24, 16, 0});
        for (int marker = 101; marker <= 103; marker++) {
            actor(d, 5, 10, marker == 101 ? 7 : marker == 102 ? 3 : 8, 0x10, 0, 0, marker, -1, ITEM_BOX);
        }
        actor(d, 7, 20, 6, 0x90, 420, 610, 1, 40, pad);
        actor(d, 7, 21, 6, 0x90, 40, 610, 2, 41, pad);
        soldier(d, 3, 0x10, 400, 300, 9);
        soldier(d, 4, 0x10, 80, 300, 10);
        return d.bytes();
    }

    /** A soldier of type 3 or 4; flags 0x90 start it active, 0x10 keep it waiting inactive. */
    private static void soldier(Data d, int type, int flags, int x, int y, int extra) throws IOException {
        actor(d, 1, type, 4, flags, x, y, extra, -1, HERO_BOX, 0, 0, 15, 30, 30, 20, 2, 0, 0);
    }

    /**
     * Record: four bytes (kind, type, action, flags), x and y as shorts, an empty name, an int,
     * and the trigger script as a short (-1 for none). Then the box shorts, and a count byte
     * followed by that many param shorts.
     */
    private static void actor(Data d, int kind, int type, int action, int flags, int x, int y, int extra, int trigger,
            int[] boxes, int... params) throws IOException {
        d.out.writeByte(kind);
        d.out.writeByte(type);
        d.out.writeByte(action);
        d.out.writeByte(flags);
        d.out.writeShort(x);
        d.out.writeShort(y);
        d.out.writeUTF("");
        d.out.writeInt(extra);
        d.out.writeShort(trigger);
        for (int v : boxes) {
            d.out.writeShort(v);
        }
        d.out.writeByte(params.length);
        for (int v : params) {
            d.out.writeShort(v);
        }
    }

    /** A 30x40 tile map: layer 0 drawn (floor, walls on the border), layer 1 the collision. */
    private static byte[] map() throws IOException {
        int cols = 30;
        int rows = 40;
        Data d = new Data();
        d.out.writeInt(0);
        d.out.writeByte(2);
        for (int layer = 0; layer < 2; layer++) {
            d.out.writeByte(0);
            d.out.writeShort(cols);
            d.out.writeShort(rows);
            d.out.writeShort(0);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // The outer ring is wall. The collision layer marks walls 0 and open floor -1.
                    boolean wall = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                    d.out.writeShort(layer == 0 ? (wall ? 1 : 0) : (wall ? 0 : -1));
                }
            }
        }
        return d.bytes();
    }

    /** Tile 0 is the floor and tile 1 the wall, 16 pixels each. */
    private static byte[] tileset() throws IOException {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, x < 16 ? 0x507040 : 0x605850);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Scripts: 0 and 1 run at load (the intro texts and variables); level id + 2 opens each level
     * with a dialog on screen 40 (a kill quest after it in chapters and free mode); 38 runs when
     * the general dies and clears the stage; 39 moves a chapter on; 40 and 41 are free mode's pads.
     */
    private static byte[] scripts() throws IOException {
        // 42 scripts: 0-1 at load, 2-37 one per level, then 38-41.
        String[][] scripts = new String[LEVELS + 6][];
        scripts[0] = new String[] {"02s,0", "02q,0", "232,\u4e1c\u6c49\u672b\u5e74\uff0c\u7fa4\u96c4\u5e76\u8d77\u3002,\u8d75\u4e91\u767d\u9a6c\u94f6\u67aa\uff0c\u51b2\u9635\u6276\u5371\u4e3b\u3002"};
        scripts[1] = new String[] {"02k,0", ">138"};
        for (int level = 0; level < LEVELS; level++) {
            scripts[level + 2] = new String[] {"=140", "I", "H", "B21,\u654c\u519b\u6765\u88ad\uff01\u51fb\u8d25\u654c\u5c06\u3002", "C11", "8",
                "O62,\u63f4\u519b\u5230\u4e86\uff01,q,1,4,9"};
        }
        // The tutorial (level 0) drops the seventh line, the kill quest.
        scripts[2] = Arrays.copyOf(scripts[2], 6);
        // Script 37 is level 35's opener, free mode. Its kill quest also names soldier 10. The
        // loop gives each level a fresh array, so changing this one leaves the others untouched.
        scripts[LEVELS + 1][6] = "P71,\u63f4\u519b\u5230\u4e86\uff01,q,1,4,9,10";
        scripts[LEVELS + 2] = new String[] {"=140", "H", "B22,\u654c\u5c06\u5df2\u88ab\u51fb\u8d25\uff01", "C12",
            "Q1\u4efb\u52a1\u5b8c\u6210\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002", "L"};
        // Script 39 moves a chapter on: to the next level of the row, or the stage clear after the last.
        List<String> next = new ArrayList<>();
        for (int[] row : CHAPTERS) {
            for (int i = 0; i < row.length; i++) {
                // For level 3, for example, this writes "51s==3", "N14", "6".
                next.add("51s==" + row[i]);
                if (i + 1 < row.length) {
                    next.add("N1" + row[i + 1]);
                } else {
                    next.add("Q1\u672c\u7ae0\u5b8c\u6210\u3002");
                    next.add("L");
                }
                next.add("6");
            }
        }
        scripts[LEVELS + 3] = next.toArray(new String[0]);
        // Script 40, free mode's pad: a scene with bars, both dialogs, camera moves, a walk, a wipe
        // and a caption; it opens the way down (the obstacle) and hides the pad.
        scripts[LEVELS + 4] = new String[] {"J1false", "=140", "9", "B20,\u524d\u65b9\u6709\u654c\u5c06\u7763\u6218\u3002",
            "C10", "<3240,300,u", "B23,\u6765\u8005\u4f55\u4eba\uff1f", "C13", ";3400,560,d", "A60,0,l,340,580,false", "@30,0,r",
            "?40,0,53,true", "D", "F50,0,240,560,true", "K49,false,1,1", "7320,1,false", "E",
            "G1\u6309\u0030\u952e\u7ee7\u7eed", ":", "12q,2", "51q==2", "H", "6", "I", "J1true", "8"};
        // Script 41, free mode's exit pad: back to the title.
        scripts[LEVELS + 5] = new String[] {"=140", "B21,\u6536\u5175\u56de\u8425\u3002", "C11", "41true", "M"};
        Data d = new Data();
        d.out.writeInt(0);
        d.out.writeShort(scripts.length);
        // Zero-filled offset slots. Each script follows as an int line count and writeUTF lines,
        // each limited to 65535 encoded bytes.
        d.out.write(new byte[4 * scripts.length]);
        for (String[] script : scripts) {
            d.out.writeInt(script.length);
            for (String line : script) {
                d.out.writeUTF(line);
            }
        }
        return d.bytes();
    }

    /** Block pack: count entries that all point at the one block that follows. */
    private static byte[] blocks(int count, byte[] block) throws IOException {
        byte[][] all = new byte[count][];
        // Every entry holds the same array, so blocks() writes one copy.
        Arrays.fill(all, block);
        return blocks(all);
    }

    /** Block pack: entry i points at block i; entries that share one block array share its bytes. */
    private static byte[] blocks(byte[][] blocks) throws IOException {
        List<byte[]> distinct = new ArrayList<>();
        Data d = new Data();
        d.out.writeInt(0);
        d.out.writeShort(blocks.length);
        // The table ends at 6 + 4 * count. For sence.bin, entry 0 starts at 150, entries 1-34
        // start after the battle block, and entry 35 starts after both.
        int base = 6 + 4 * blocks.length;
        for (byte[] block : blocks) {
            int offset = base;
            int k = 0;
            // Compared by reference, not content: two equal arrays would each be written.
            while (k < distinct.size() && distinct.get(k) != block) {
                offset += distinct.get(k++).length;
            }
            if (k == distinct.size()) {
                distinct.add(block);
            }
            d.out.writeInt(offset);
        }
        for (byte[] block : distinct) {
            d.out.write(block);
        }
        return d.bytes();
    }

    // ---------------------------------------------------------------- containers

    /** Single-entry pack: 4 unused bytes, count 1, the payload's absolute offset 10, the payload. */
    private static byte[] pack(byte[] payload) throws IOException {
        Data d = new Data();
        d.out.writeInt(0);
        d.out.writeShort(1);
        // 10 is the header size: 4 unused bytes, a 2-byte count and this 4-byte offset.
        d.out.writeInt(10);
        d.out.write(payload);
        return d.bytes();
    }

    private static byte[] sized(byte[] data) throws IOException {
        Data d = new Data();
        d.out.writeInt(data.length);
        d.out.write(data);
        return d.bytes();
    }

    /** A picture and its cell table: the cells side by side in one row, in a flat colour. */
    private static void sheet(String name, int[][] sizes, int color) throws IOException {
        int[][] rects = layoutRects(sizes);
        int w = 0;
        int h = 0;
        for (int[] r : rects) {
            w = Math.max(w, r[0] + r[2]);
            h = Math.max(h, r[3]);
        }
        image(name + ".png", w, h, color);
        Data d = new Data();
        // One row, then its cell count and four shorts per cell (x, y, w, h).
        d.out.writeShort(1);
        d.out.writeShort(rects.length);
        for (int[] r : rects) {
            for (int v : r) {
                d.out.writeShort(v);
            }
        }
        write(name + ".bin", pack(d.bytes()));
    }

    private static int[][] layoutRects(int[][] sizes) {
        int[][] rects = new int[sizes.length][];
        int x = 0;
        for (int i = 0; i < sizes.length; i++) {
            // Cells share y 0 and follow each other in x: sizes {60, 24}, {12, 16} become {0, 0,
            // 60, 24} and {60, 0, 12, 16}.
            rects[i] = new int[] {x, 0, sizes[i][0], sizes[i][1]};
            x += sizes[i][0];
        }
        return rects;
    }

    private static void image(String name, int w, int h, int color) throws IOException {
        write(name, png(w, h, color));
    }

    private static byte[] png(int w, int h, int color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    private static void write(String name, byte[] data) throws IOException {
        // Replaces any file of that name.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    private static final class Data {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        byte[] bytes() {
            return buffer.toByteArray();
        }
    }

    /** One frame ("group"): parts, and the optional hurt box (0x80) and attack box (0x40). */
    private static final class Frame {
        final List<int[]> parts = new ArrayList<>();
        int[] hurt;
        int[] attack;

        Frame prim(int index, int dx, int dy) {
            // Part type 0 draws a primitive. Slices use row + 1, so their type is never 0.
            parts.add(new int[] {0, index, 0, dx, dy});
            return this;
        }

        Frame slice(int row, int cell, int dx, int dy) {
            parts.add(new int[] {row + 1, cell, 0, dx, dy});
            return this;
        }
    }

    /** The animation format that SpriteData.load reads. */
    private static final class Sprite {
        final List<Integer> images = new ArrayList<>();
        final List<int[]> prims = new ArrayList<>();
        final List<int[][]> rows = new ArrayList<>();
        final List<Frame> frames = new ArrayList<>();
        final List<int[]> actions = new ArrayList<>();

        void prim(int typeBits, int w, int h, int color) {
            prims.add(new int[] {typeBits, w, h, color});
        }

        void row(int[][] cells) {
            rows.add(cells);
        }

        Frame frame() {
            Frame f = new Frame();
            frames.add(f);
            return f;
        }

        /** An action of one frame shown for 4 draws. */
        void action(int frame) {
            action(0, 0, 0, frame, 3);
        }

        /** An action: flags, velocity box x/y, then (frame, delay) pairs. */
        void action(int flags, int vx, int vy, int... frameDelays) {
            boxedAction(flags, new int[] {vx, vy, 0, 0}, frameDelays);
        }

        /** An action: flags, its four box values, then (frame, delay) pairs. */
        void boxedAction(int flags, int[] box, int... frameDelays) {
            int[] a = new int[5 + frameDelays.length];
            a[0] = flags;
            System.arraycopy(box, 0, a, 1, 4);
            System.arraycopy(frameDelays, 0, a, 5, frameDelays.length);
            actions.add(a);
        }

        byte[] bytes() throws IOException {
            Data d = new Data();
            DataOutputStream o = d.out;
            // The image count is a single byte.
            o.writeByte(images.size());
            for (int id : images) {
                o.writeByte(id);
            }
            o.writeShort(prims.size());
            for (int[] p : prims) {
                o.writeShort(p[0]);
                o.writeShort(p[1]);
                o.writeShort(p[2]);
                o.writeInt(p[3]);
            }
            o.writeShort(rows.size());
            for (int[][] row : rows) {
                o.writeShort(row.length);
                for (int[] r : row) {
                    for (int v : r) {
                        o.writeShort(v);
                    }
                }
            }
            o.writeShort(frames.size());
            for (Frame f : frames) {
                o.writeByte((f.hurt != null ? 0x80 : 0) | (f.attack != null ? 0x40 : 0));
                o.writeShort(f.parts.size());
                for (int[] p : f.parts) {
                    o.writeByte(p[0]);
                    o.writeShort(p[1]);
                    o.writeShort(p[2]);
                    o.writeShort(p[3]);
                    o.writeShort(p[4]);
                }
                if (f.hurt != null) {
                    for (int v : f.hurt) {
                        o.writeShort(v);
                    }
                }
                if (f.attack != null) {
                    // Attack values are single bytes, unlike the short hurt values above.
                    for (int v : f.attack) {
                        o.writeByte(v);
                    }
                }
            }
            o.writeShort(actions.size());
            for (int[] a : actions) {
                // The pair count is a single byte.
                int n = (a.length - 5) / 2;
                o.writeByte(n);
                for (int i = 0; i < n; i++) {
                    o.writeShort(a[5 + 2 * i]);
                    o.writeShort(a[6 + 2 * i]);
                }
                // The flags and the four box shorts come after the frame pairs.
                o.writeByte(a[0]);
                for (int i = 1; i < 5; i++) {
                    o.writeShort(a[i]);
                }
            }
            return d.bytes();
        }
    }
}
