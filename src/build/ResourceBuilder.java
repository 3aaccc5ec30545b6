/*
 * Generates three binary resources for the game into the directory named by the first argument.
 * They are r0, a 153157-byte image of images, tables, menus, sounds, music and the level; text, a
 * sequence of length-prefixed UTF strings; and start1, one PNG. In r0, fixed images and index
 * tables sit at hard-coded offsets, and alloc appends everything else into listed free ranges. So
 * main's call order decides every allocated offset the tables point to. Level turns a character
 * map into run-length layers, uses Script to emit the level's bytecode, and writes their offsets
 * into per-level tables in r0. Images come from a small indexed-PNG encoder, sounds from an 8-bit
 * WAV writer and music from a one-track MIDI writer that pads to an exact size.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's class-path resources /r0, /text and /start1 (see README).
 * Art, sounds and music are blank placeholders; the tables, menus, texts and the
 * level are the game's own data. Run by the build: java ResourceBuilder.java OUTDIR
 */
public class ResourceBuilder {
    /**
     * Every offset in this file is an absolute index into this buffer; bytes nobody writes stay
     * zero in the output.
     */
    static byte[] r0 = new byte[153157];
    /**
     * Free ranges as [start, end): alloc places data only where start + length <= end, and
     * advances start past it. The gaps between ranges hold the fixed images and, from 66530 to
     * 68665, the fixed-offset tables.
     */
    static int[][] free = {{4332, 51884}, {52124, 56447}, {68665, 88783}, {89962, 148647}, {148752, 153157}};
    /**
     * Index of the free range alloc currently fills. It only moves forward, so space left at the
     * end of an earlier range is never reused; if no range fits, the index runs off the array and
     * the build fails with ArrayIndexOutOfBoundsException.
     */
    static int region;

    /**
     * The order of calls matters: fixedImages and tables run before Level.build, and each alloc
     * takes the next free bytes, so reordering shifts every allocated offset.
     */
    public static void main(String[] args) throws IOException {
        // A missing argument fails here with ArrayIndexOutOfBoundsException.
        File out = new File(args[0]);
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // in write reports it.
        out.mkdirs();
        fixedImages();
        tables();
        menus();
        Level.build();
        write(new File(out, "r0"), r0);
        write(new File(out, "text"), texts());
        // start1 is a standalone file, not part of r0.
        write(new File(out, "start1"), png(120, 16, 0xffffff, false));
    }

    // ---- placement in r0 ----

    static void put(int offset, byte[] data, int slot) {
        // A slot is the distance to the next fixed offset; for example the image at 0 has slot
        // 574, and the next image starts at 574. The check stops the build rather than letting a
        // larger image overwrite its neighbour.
        if (data.length > slot) {
            throw new IllegalStateException("data of " + data.length + " bytes at " + offset + " overflows its slot of " + slot);
        }
        // If data is shorter than its slot, the rest of the slot keeps zero bytes.
        System.arraycopy(data, 0, r0, offset, data.length);
    }

    /** Places data in the free space; returns its offset. */
    static int alloc(byte[] data) {
        // First fit, moving forward: a 300-byte block with only 200 bytes left in region 0 goes to
        // 52124, the start of region 1, and those 200 bytes stay unused.
        while (free[region][0] + data.length > free[region][1]) {
            region++;
        }
        int offset = free[region][0];
        System.arraycopy(data, 0, r0, offset, data.length);
        // The start of the range moves past the placed data, so the next alloc lands directly
        // after it.
        free[region][0] += data.length;
        return offset;
    }

    /**
     * Big-endian 32-bit store, most significant byte first.
     */
    static void putInt(int offset, int value) {
        r0[offset] = (byte) (value >> 24);
        r0[offset + 1] = (byte) (value >> 16);
        r0[offset + 2] = (byte) (value >> 8);
        r0[offset + 3] = (byte) value;
    }

    /** Writes an (offset, length) pair into a table. */
    static void putEntry(int table, int index, byte[] data) {
        // Each table entry is 8 bytes, the allocated offset and then the length, so entry i sits
        // at table + 8 * i.
        putInt(table + index * 8, alloc(data));
        putInt(table + index * 8 + 4, data.length);
    }

    /**
     * One copy of data is allocated, and all count entries point at it; for example, 26 animation
     * entries share one image.
     */
    static void putEntries(int table, int count, byte[] data) {
        int offset = alloc(data);
        for (int i = 0; i < count; i++) {
            putInt(table + i * 8, offset);
            putInt(table + i * 8 + 4, data.length);
        }
    }

    /**
     * Each value is cut to its low 8 bits, so -1 is stored as 0xFF.
     */
    static void putBytes(int offset, int... values) {
        for (int i = 0; i < values.length; i++) {
            r0[offset + i] = (byte) values[i];
        }
    }

    static void write(File file, byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }

    // ---- images: placeholders of one flat colour ----

    static void fixedImages() {
        // The offsets chain exactly: 0 + 574 = 574, 574 + 937 = 1511, and so on up to 4088 + 244 =
        // 4332, the start of free range 0. Likewise 51885 + 239 reaches range 1 at 52124, and the
        // run from 56448 ends at 59768 + 6762 = 66530, where the animation table begins.
        put(0, png(120, 90, 0x8866aa, false), 574);
        put(574, png(120, 90, 0x448866, false), 937);
        put(1511, png(120, 90, 0xaa6644, false), 420);
        put(1931, png(176, 30, 0xccaa44, false), 1221);
        put(3152, png(70, 18, 0xccaa44, true), 222);
        put(3374, png(48, 32, 0x99bbdd, false), 714);
        put(4088, png(16, 16, 0xffee66, false), 244);
        put(51885, png(16, 14, 0xccaa44, false), 239);
        put(56448, png(24, 20, 0x221100, false), 365);
        put(56813, png(176, 30, 0x443322, false), 1489);
        put(58302, png(8, 6, 0xff3333, false), 161);
        put(58463, png(6, 4, 0xffff66, false), 150);
        put(58613, png(6, 4, 0xffff66, false), 148);
        // Four identical images at four separate fixed offsets, each checked against a 159-byte
        // slot.
        for (int i = 0; i < 4; i++) {
            put(new int[] {58761, 58921, 59080, 59239}[i], png(6, 6, 0x886644, false), 159);
        }
        put(59399, png(8, 8, 0x886644, false), 164);
        put(59563, png(24, 7, 0x886644, false), 205);
        put(59768, png(120, 80, 0xccaa44, false), 6762);
    }

    /** A w x h image of one colour; framed: only a 2-pixel border, transparent inside. */
    static byte[] png(int w, int h, int rgb, boolean framed) {
        // When framed is true, pixels more than 2 from every edge become -1 and so transparent; in
        // the 70 x 18 image, only columns 0-1 and 68-69 and rows 0-1 and 16-17 keep the colour.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean border = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                pixels[y * w + x] = framed && !border ? -1 : rgb;
            }
        }
        return png(w, h, pixels);
    }

    /** An indexed PNG of the given pixels (0xRRGGBB, or -1 for transparent). */
    static byte[] png(int w, int h, int[] pixels) {
        // Colours are indexed in order of first appearance by a linear search. More than 256
        // distinct colours would overflow this array.
        int[] palette = new int[256];
        int colours = 0;
        // Each scanline is one filter-type byte, left at 0 for no filter, followed by w palette
        // indexes; so a row takes w + 1 bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int index = 0;
                while (index < colours && palette[index] != c) {
                    index++;
                }
                if (index == colours) {
                    palette[colours++] = c;
                }
                // The + 1 skips the row's leading filter byte.
                raw[y * (w + 1) + 1 + x] = (byte) index;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        // Width and height are big-endian, followed by bit depth 8, colour type 3 (palette
        // indexes), and compression, filter and interlace methods 0.
        chunk(out, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        byte[] plte = new byte[colours * 3];
        byte[] trns = new byte[colours];
        for (int i = 0; i < colours; i++) {
            // The transparent marker -1 shifts to 0xFF in every channel, so it is stored as white;
            // only its alpha of 0 below hides it.
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
            // tRNS gives one alpha per palette entry: 0 for the -1 marker and 255 for every real
            // colour.
            trns[i] = (byte) (palette[i] == -1 ? 0 : 255);
        }
        chunk(out, "PLTE", plte);
        chunk(out, "tRNS", trns);
        // Deflater's default mode emits a zlib stream, which is the form PNG requires for IDAT
        // data; level 9 is the strongest compression.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        // deflate returns the number of compressed bytes written into buffer; only that many are
        // copied into the IDAT chunk.
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Each chunk is a 4-byte big-endian length, the 4-letter type, the data, and a CRC-32.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length,
                (byte) type.charAt(0), (byte) type.charAt(1), (byte) type.charAt(2), (byte) type.charAt(3)};
        CRC32 crc = new CRC32();
        // The CRC covers the type bytes (head[4..7]) and the data but not the length field, as PNG
        // defines it.
        crc.update(head, 4, 4);
        crc.update(data);
        long sum = crc.getValue();
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(new byte[] {(byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum}, 0, 4);
    }

    // ---- tables ----

    // tile flags: 1 solid, 2 pushable block, 8/4 ladder facing right/left, 64 door
    static final int LADDER = 0, DOOR = 1, BLOCK = 4, DECOR = 9, GROUND = 17, BACK = 28;
    /**
     * Flags for each of 128 tile numbers, indexed by tile; unset tiles have no flags.
     */
    static short[] tileFlags = new short[128];

    static void tables() {
        // 12 sets both ladder bits, 8 and 4.
        tileFlags[LADDER] = 12;
        tileFlags[DOOR] = 64;
        tileFlags[BLOCK] = 1 | 2;
        tileFlags[GROUND] = 1;
        for (int t = 23; t <= 27; t++) {
            tileFlags[t] = 1;
        }
        // 128 big-endian shorts fill 67260 to 67515, ending right where Level's per-level layer
        // table starts at 67516.
        for (int t = 0; t < 128; t++) {
            r0[67260 + t * 2] = (byte) (tileFlags[t] >> 8);
            r0[67260 + t * 2 + 1] = (byte) tileFlags[t];
        }
        // Three sheets of 16 tiles each cover tile numbers 0 to 47; their entries fill 67010 to
        // 67033.
        for (int image = 0; image < 3; image++) {
            putEntry(67010, image, tileImage(image));
        }
        // Lara: one 12 x 24 frame for every animation, the same image for each facing
        putEntries(66530, 26, png(12, 24, 0xdd7733, false));
        // Colour -1 makes every pixel transparent, so this image has a single palette entry with
        // alpha 0.
        putEntries(66738, 16, png(12, 24, -1, false));
        // rows: [back image, front image, first frame, last frame, frame width, frame height]
        int[] frames = {
            0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 7, 0, 7, 0, 9, 0, 9, 0, 3, // 0 stand .. 18 jump up
            0, 0, 0, 2, 0, 2, 0, 2, 0, 5, 0, 5, 0, 0, 0, 0, 0, 0, 0, 4, // 20 hang .. 38 long jump
            0, 0, 0, 3, 0, 3, 0, 0, 0, 0, 0, 2, 0, 4, 0, 2, 0, 0, 0, 3, // 40 fall .. 58 jump in place
            0, 0};                                                       // 60 wall grip
        // 31 rows of 6 bytes span 67074 to 67259, ending at the tile-flag table. Each row takes
        // its first and last frame from the frames pair for that row.
        for (int row = 0; row < 31; row++) {
            // Rows 1 and 24 get a frame height of 14; every other row gets 24.
            boolean low = row == 1 || row == 24;
            putBytes(67074 + row * 6, 0, -1, frames[row * 2], frames[row * 2 + 1], 12, low ? 14 : 24);
        }
        // enemy strips: kind 0 (shoots) 12 x 24 frames, kind 1 (bites) 16 x 12 frames; kind 0's heads
        int[] strips = {0x556677, 0x556677, 0x774444, 0x774444, 0x333333, 0x333333};
        // Each of the 6 kind/pose slots is 16 bytes, two entries sharing one strip. Kind 1, pose 2
        // writes at 66866 + 5 * 16 and holds a 48 x 12 strip (3 frames of 16).
        for (int kind = 0; kind < 2; kind++) {
            for (int pose = 0; pose < 3; pose++) {
                int count = new int[] {4, 2, 3}[pose];
                byte[] strip = kind == 0 ? png(12 * count, 24, strips[pose * 2], false) : png(16 * count, 12, 0x886633, false);
                putEntries(66866 + (pose + kind * 3) * 16, 2, strip);
            }
        }
        // 66866 + 96 = 66962; 6 entries of 8 bytes end at 67010, where the tile-sheet entries
        // start.
        putEntries(66866 + 12 * 8, 6, png(8, 6, 0xeebb99, false));
        // pickups: 0 small medipack, 1 large medipack, 2 ammo, 3 weapon, 4.. items
        for (int kind = 0; kind < 16; kind++) {
            // 16 entries fill 68028 to 68155. Each kind's colour is the base plus kind times
            // 0x0b0905, so every kind gets a different colour.
            putEntry(68028, kind, png(10, 10, 0x224466 + kind * 0x0b0905, false));
        }
        // objects: [image offset, image length, flags]
        int[][] objects = {
            {16, 16, 0x777777, 1},     // 0 lever
            {16, 16, 0x7777cc, 3},     // 1 shootable switch
            {8, 4, 0x444444, 4},       // 2 dart
            {0, 0, 0, 8},              // 3 pressure plate
            {12, 12, 0xaa8855, 0x110}, // 4 receptacle
            {48, 16, 0x663300, 0x20},  // 5 fire
            {48, 16, 0xff6600, 0x20},  // 6 fire, burning
            {4, 4, 0x222222, 0x40},    // 7 bullet
            {24, 12, 0x999999, 0x80},  // 8 spikes
            {0, 0, 0, 0x200},          // 9 invisible spikes
            {16, 16, 0x886644, 0x100}, // 10 picture
        };
        // Each source row holds width, height, colour and flags; each stored 12-byte record holds
        // image offset, image length and flags. A width of 0 stores offset 0 and length 0 without
        // allocating. The 11 records end at 68288.
        for (int type = 0; type < 11; type++) {
            byte[] image = objects[type][0] == 0 ? new byte[0] : png(objects[type][0], objects[type][1], objects[type][2], false);
            putInt(68156 + type * 12, image.length == 0 ? 0 : alloc(image));
            putInt(68156 + type * 12 + 4, image.length);
            putInt(68156 + type * 12 + 8, objects[type][3]);
        }
        // enemies: [health, damage, speed, attack pause, walk, attack and death frames]
        putBytes(68401, 6, 64, 32, 16, 4, 2, 3, 3, 96, 48, 8, 4, 2, 3);
        // condition rules: [n, n tokens, result]
        putBytes(68415, 2, '!', '0', '1', 2, '!', '1', '0',
                3, '0', '&', '0', '0', 3, '0', '&', '1', '0', 3, '1', '&', '0', '0', 3, '1', '&', '1', '1',
                3, '0', '|', '0', '0', 3, '0', '|', '1', '1', 3, '1', '|', '0', '1', 3, '1', '|', '1', '1',
                3, '(', '0', ')', '0', 3, '(', '1', ')', '1');
        // default keys of up, down, left, right, action, weapons, menu: 2 8 4 6 5 0 *
        putBytes(68304, 2, 8, 4, 6, 5, 0, 11);
        // the level map: 15 levels zigzagging down, each [x, y, in dx, in dy, out dx, out dy]
        for (int level = 0; level < 15; level++) {
            // x alternates between 60 and 190 and y grows by 17 per level, so level 14 sits at y =
            // 246. The 15 rows end at 68401, the enemy table.
            putBytes(68311 + level * 6, level % 2 == 0 ? 60 : 190, 8 + level * 17, 0, -1, 0, 1);
        }
        // sounds: one short silent WAV for all 13; the menu music: a short MIDI tune
        putEntries(148648, 13, wav());
        // 88784 + 1178 = 89962, the start of free range 3, so the MIDI file must be exactly 1178
        // bytes; midi pads it to that size.
        put(88784, midi(1178), 1178);
    }

    /** A 96 x 96 image of 4 x 4 tiles of 24 x 24, coloured by the tiles' flags. */
    static byte[] tileImage(int image) {
        // Each tile's colour is chosen by priority: pushable block, then solid, ladder, door, then
        // background tiles (BACK and 38 to 42). Any other tile stays transparent.
        int[] pixels = new int[96 * 96];
        for (int i = 0; i < 16; i++) {
            int tile = image * 16 + i;
            int flags = tileFlags[tile];
            int colour = -1;
            if ((flags & 2) != 0) {
                colour = 0x888888;
            } else if ((flags & 1) != 0) {
                // GROUND gets a lighter shade than the other solid tiles, 23 to 27.
                colour = tile == GROUND ? 0x996633 : 0x8a5c2e;
            } else if ((flags & 12) != 0) {
                colour = 0xddcc44;
            } else if ((flags & 64) != 0) {
                colour = 0x332211;
            } else if (tile == BACK || tile >= 38 && tile <= 42) {
                colour = 0x665544;
            }
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 24; x++) {
                    int c = colour;
                    // DECOR has no flags and so no base colour; only its bottom four rows are
                    // painted.
                    if (tile == DECOR && y >= 20) {
                        c = 0x447722;
                    } else if ((flags & 12) != 0 && x > 3 && x < 20 && y % 6 != 0) {
                        c = -1;
                    }
                    // Tile i of the sheet goes to grid row i >> 2 and column i & 3; i = 5 starts
                    // at pixel (24, 24).
                    pixels[(((i >> 2) & 3) * 24 + y) * 96 + (i & 3) * 24 + x] = c;
                }
            }
        }
        return png(96, 96, pixels);
    }

    /**
     * 400 unsigned 8-bit mono samples at 8000 Hz last 0.05 seconds; the value 128 is the zero
     * level.
     */
    static byte[] wav() {
        int samples = 400;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        // The RIFF size counts everything after these first 8 bytes: 36 header bytes plus 400
        // samples.
        writeLE(out, 36 + samples, 4);
        writeAscii(out, "WAVEfmt ");
        // A 16-byte fmt chunk: format 1 (PCM), 1 channel, sample rate 8000, byte rate 8000 (rate
        // times 1 byte per sample), block align 1, 8 bits per sample.
        writeLE(out, 16, 4);
        writeLE(out, 1, 2);
        writeLE(out, 1, 2);
        writeLE(out, 8000, 4);
        writeLE(out, 8000, 4);
        writeLE(out, 1, 2);
        writeLE(out, 8, 2);
        writeAscii(out, "data");
        writeLE(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    /** A MIDI file of one track, a few quiet notes, padded with a text event to the given size. */
    static byte[] midi(int size) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = {57, 60, 64, 62};
        for (int i = 0; i < notes.length; i++) {
            // Each note is 8 bytes: delta 0, note-on at velocity 40, then delta 0x60 (96 ticks,
            // one quarter note at the header's division), and a note-off.
            track.write(new byte[] {0, (byte) 0x90, (byte) notes[i], 40, 0x60, (byte) 0x80, (byte) notes[i], 0}, 0, 8);
        }
        // 22 bytes go to the MThd header (14) and the MTrk header (8), plus the note events, 5
        // bytes of text-event header and 4 bytes of end-of-track. For 1178 that leaves 1178 - 22 -
        // 32 - 5 - 4 = 1115 spaces.
        int pad = size - 22 - track.size() - 5 - 4;
        // Text meta event FF 01 with a two-byte variable-length size: 1115 is 8 * 128 + 91, giving
        // 0x88 then 0x5B. This form holds sizes up to 16383.
        track.write(new byte[] {0, (byte) 0xff, 1, (byte) (0x80 | pad >> 7), (byte) (pad & 0x7f)}, 0, 5);
        for (int i = 0; i < pad; i++) {
            track.write(' ');
        }
        // The end-of-track meta event, which every MIDI track must close with.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        out.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 10);
        writeAscii(out, "MTrk");
        int length = track.size();
        out.write(new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length}, 0, 4);
        out.write(track.toByteArray(), 0, length);
        return out.toByteArray();
    }

    static void writeAscii(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Only the low 8 bits of each char are written, which is enough for the ASCII chunk
            // tags used here.
            out.write(text.charAt(i));
        }
    }

    static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian, lowest byte first; ByteArrayOutputStream.write keeps only the low 8
            // bits of each shifted value.
            out.write(value >> (8 * i));
        }
    }

    // ---- menus: [text id, target screen or -1, flags] ----
    // flags: 4 text, 5 button, 6 greyed button, 1 picture; +16 left half, +32 right half

    static void menus() {
        // Each item is 3 bytes, so the six main-menu items take 18 bytes. Every block below starts
        // where the previous one ends, and the last ends at 68665, the start of free range 2.
        putBytes(68473, 1, 7, 5, 2, 8, 6, 3, 12, 5, 4, 14, 5, 5, 21, 5, 6, 20, 5);  // 6 main
        putBytes(68491, 21, -1, 4, 24, -1, 5, 7, 6, 5);                               // 7 training
        putBytes(68500, 11, -1, 4, -1, -1, 5, -1, -1, 5, 8, 13, 5, 7, 6, 5);          // 12 options
        putBytes(68515, 30, -1, 4, 38, 15, 5);                                        // 14 help 1
        // Text 40 ("Previous") leads to screen 14 with flags 21 = 5 + 16, a button on the left
        // half; text 38 ("Next") leads to 16 with 37 = 5 + 32, a button on the right half.
        putBytes(68521, 31, -1, 4, 40, 14, 21, 38, 16, 37);                           // 15 help 2
        putBytes(68530, 32, -1, 4, 40, 15, 21, 38, 17, 37);                           // 16 help 3
        putBytes(68539, 36, -1, 4, 40, 16, 21, 7, 6, 37);                             // 17 help 4
        // The first seven items have text id -1 and no target.
        putBytes(68548, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5,
                7, 12, 5, 12, -1, 5, 20, -1, 4);                                      // 13 keys
        putBytes(68578, 25, 9, 5, 26, 10, 5, 27, 11, 5, 7, 6, 5);                     // 8 adventure
        putBytes(68590, 41, -1, 5, 42, 6, 5);                                         // 19 pause
        putBytes(68596, 28, -1, 4, -1, -1, 4, 29, -1, 5, 7, 8, 5);                    // 11 time trial
        putBytes(68608, 44, -1, 4, -1, -1, 4, 45, 11, 5, 86, 6, 5);                   // 24 slower
        putBytes(68620, 43, -1, 4, -1, -1, 4, 45, 11, 5, 86, 6, 5);                   // 23 best time
        putBytes(68632, 64, -1, 4, 7, -1, 5, 65, -1, 5);                              // 25 replay warning
        putBytes(68641, 66, -1, 4, 83, -1, 5, 84, -1, 5);                             // 26 missing item
        putBytes(68650, 84, -1, 5, 86, 6, 5);                                         // 28 died
        putBytes(68656, -1, -1, 1, -1, -1, 4, 86, 6, 5);                              // 27 game complete
    }

    // ---- texts ----

    static String[] text = new String[137];

    /**
     * Index 0 to 86 come from fixed and 87 to 88 from Level; every slot left null is written as an
     * empty string, so the file always holds 137 entries.
     */
    static byte[] texts() throws IOException {
        String[] fixed = {
            "Loading", "Training", "Adventure", "Options", "Help", "Collection", "Exit", "Back", "Controls",
            "Mute sound: %N", "Mute music: %N", "Options", "Restore defaults",
            "Up: %N", "Down: %N", "Left: %N", "Right: %N", "Action: %N", "Weapons: %N", "Menu: %N",
            "Choose an action, then press its new key.",
            "Learn Lara's moves in the training ground. There is no clock here.",
            "off", "on", "Start training", "Level map", "Replay a level", "Time trial",
            "Run the training ground against the clock.", "Start the run",
            "Walk with %K2 and %K3, press them twice to run. %K0 climbs and jumps up, %K1 crouches, picks up and climbs down.",
            "%K4 acts: jump forward, pull a lever, grab a block, use an item. Hold %K4 with left or right to push and pull a block.",
            "%K5 draws and holsters the pistols; with them drawn %K4 shoots. Pickups: medipacks heal, clips feed the special weapon.",
            "Thank you for playing Tomb Raider. Goodbye!",
            "That does not fit here.", "Inventory",
            "%K6 pauses the game. Find the item each level asks for, then go up at the exit door.",
            "Collection: every item you have found. Left and right look through them.",
            "Next", "No best time yet", "Previous", "Resume", "Quit level", "New best time!", "Too slow this time.",
            "Continue", "The way is shut.", "There is nothing to use here.",
            "Small medipack", "Large medipack", "Uzi clips", "Uzis", "Gold key", "Silver key", "Scarab", "Idol",
            "Ankh", "Crystal", "Eye of Horus", "Cog", "Fuse", "Map piece", "Amulet", "Artefact",
            "Replaying an earlier level locks the levels after it again.", "Replay it",
            "You need the level's item to leave.",
            "Congratulations! Lara has found every secret. The game is complete.",
            "1 Caves", "2 City of Vilcabamba", "3 Lost Valley", "4 Tomb of Qualopec", "5 St. Francis' Folly",
            "6 Colosseum", "7 Palace Midas", "8 The Cistern", "9 Tomb of Tihocan", "10 City of Khamoon",
            "11 Obelisk of Khamoon", "12 Sanctuary of the Scion", "13 Natla's Mines", "14 Atlantis",
            "15 The Great Pyramid",
            "Go back in", "Restart level", "Lara has died.", "Main menu",
        };
        // fixed has exactly 87 strings, so the level messages at index 87 follow directly after
        // "Main menu".
        System.arraycopy(fixed, 0, text, 0, fixed.length);
        Level.texts(text);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 137; i++) {
            // writeUTF writes a 2-byte length followed by modified UTF-8, and throws if a string
            // encodes to more than 65535 bytes.
            out.writeUTF(text[i] == null ? "" : text[i]);
        }
        out.close();
        return bytes.toByteArray();
    }
}

/**
 * The level: a map drawn one character a tile, and its script written op by op.
 * Every level slot shares them; levels 0 and 1 begin with an empty inventory and full health.
 */
class Level {
    // '#' ground, '_' ground with its top half cut, 'H' ladder, 'D' door, 'B' block, 'L' Lara
    static final String[] MAP = {
        "####################################################################",
        "#.............................#....................................#",
        "#.............................#....................................#",
        "#.............................#....................................#",
        "#.............................#....................................#",
        "#.............................#....................................#",
        "#....................H#########....................................#",
        "#....................H.............................................#",
        "#..............##....H.................#...........#...............#",
        "#.L...__....#..##....H..B..............#...........#.............DD#",
        "###################.####################################.#....######",
        "###################.####################################......######",
        "########################################################.....D######",
        "####################################################################",
    };
    /**
     * Index of the level's first message text, and the value written as every level slot's message
     * byte at 68288.
     */
    static final int MESSAGES = 87;
    /**
     * Positions are in 1/256 of a tile, and a y value is the top edge of a tile row, the surface a
     * figure stands on. FLOOR is the top of row 10 and UPPER the top of row 6.
     */
    static final int FLOOR = 10 * 256, UPPER = 6 * 256;
    // static actors: 0 the map, 1 the door the lever opens, 2 the platform, 3 the collapsing floor
    static final int DOOR = 1, PLATFORM = 2, COLLAPSE = 3;
    // pickups: [kind, x, y]; 5 (the idol) is placed by the receptacle, 6 by the shootable switch
    static final int[][] PICKUPS = {{3, at(23), UPPER}, {2, at(24), UPPER}, {0, at(25), UPPER},
        {1, at(26), UPPER}, {4, at(27), UPPER}, {7, at(27), UPPER}, {1, at(49), FLOOR}};
    /**
     * Pickup kinds, not pickup indexes: PICKUPS[4] has kind 4 (the key) and PICKUPS[5] has kind 7
     * (the idol).
     */
    static final int KEY = 4, IDOL = 7;
    // objects: [type, x, y, direction, switch]; 5 is the dart the timer throws
    static final int LEVER = 0, RECEPTACLE = 1, PLATE = 2, SPIKES = 3, FIRE = 4, DART = 5, SHOOTABLE = 6;
    /**
     * The first column is an object type from the object table in ResourceBuilder.tables, so entry
     * 0 is type 0 and entry 5 is type 2. In the last column, -1 means no switch.
     */
    static final int[][] OBJECTS = {{0, at(29) + 64, UPPER, 1, 0}, {4, at(28) + 128, UPPER, 0, -1},
        {3, at(32), FLOOR, 0, 3}, {8, at(34) + 64, FLOOR, 0, -1}, {5, at(36) + 64, FLOOR, 0, -1},
        {2, at(38) + 64, FLOOR - 128, -1, -1}, {1, at(50) + 128, FLOOR - 128, 1, 1}};
    // enemies: [kind, x, y, direction]
    static final int[][] ENEMIES = {{1, at(43) + 64, FLOOR, -1}, {0, at(47) + 64, FLOOR, -1}};
    // timers: 0 lowers the spikes, 1 raises them, 2 lights the fire, 3 throws a dart
    static final int SPIKES_DOWN = 0, SPIKES_UP = 1, FIRE_TIMER = 2, DART_TIMER = 3;

    /** x of the left half of a tile column, where Lara and pickups stand */
    static int at(int column) {
        // For example, at(2) = 2 * 256 + 64 = 576.
        return column * 256 + 64;
    }

    static void texts(String[] text) {
        text[MESSAGES] = "Find the idol: the key opens its shrine. The lever opens the way out.";
        text[MESSAGES + 1] = "Training: %K0 climbs and jumps up, %K4 jumps forward, %K5 draws the pistols.";
    }

    static void build() {
        // Every MAP row is read with charAt up to the first row's length, so all rows need at
        // least that length.
        int width = MAP[0].length();
        int height = MAP.length;
        byte[] front = new byte[width * height];
        byte[] back = new byte[width * height];
        byte[] cut = new byte[width * height];
        int startX = 0;
        int startY = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char c = MAP[y].charAt(x);
                int i = y * width + x;
                // '#' maps to 0, '_' to 1, 'H' to 2, 'D' to 3 and 'B' to 4. Any other character,
                // including '.' and 'L', gives -1 and an empty front cell.
                int tile = "#_HDB".indexOf(c);
                front[i] = (byte) (tile == -1 ? -1 : new int[] {ResourceBuilder.GROUND, ResourceBuilder.GROUND,
                    ResourceBuilder.LADDER, ResourceBuilder.DOOR, ResourceBuilder.BLOCK}[tile]);
                // Every cell that is not '#' gets the background tile, including ladders, doors
                // and blocks.
                back[i] = (byte) (c == '#' ? -1 : ResourceBuilder.BACK);
                // Only '_' cells carry a value in the third layer.
                cut[i] = (byte) (c == '_' ? 2 : -1);
                if (c == 'L') {
                    startX = at(x);
                    // The start y is the bottom of the 'L' row: 'L' in row 9 gives 10 * 256 =
                    // FLOOR.
                    startY = (y + 1) * 256;
                }
            }
        }
        // All three layers use the same cell order, row by row. Each layer is allocated with its
        // offset and length kept in table.
        byte[][] layers = {pack(front), pack(back), pack(cut)};
        int[] table = new int[6];
        for (int k = 0; k < 3; k++) {
            table[k * 2] = ResourceBuilder.alloc(layers[k]);
            table[k * 2 + 1] = layers[k].length;
        }
        // The two scripts differ only in the health and inventory ops chosen by fresh.
        byte[] first = script(width, height, startX, startY, true);
        byte[] later = script(width, height, startX, startY, false);
        int[] offsets = {ResourceBuilder.alloc(first), ResourceBuilder.alloc(later)};
        // All 16 slots share the same layers: 24-byte layer rows at 67516 fill up to 67900, 8-byte
        // script entries fill up to 68028, and message bytes fill 68288 to 68303. Slots 0 and 1
        // get the first script.
        for (int level = 0; level < 16; level++) {
            for (int k = 0; k < 6; k++) {
                ResourceBuilder.putInt(67516 + level * 24 + k * 4, table[k]);
            }
            ResourceBuilder.putInt(67900 + level * 8, offsets[level < 2 ? 0 : 1]);
            ResourceBuilder.putInt(67900 + level * 8 + 4, (level < 2 ? first : later).length);
            ResourceBuilder.r0[68288 + level] = (byte) MESSAGES;
        }
    }

    static byte[] script(int width, int height, int startX, int startY, boolean fresh) {
        Script s = new Script();
        // actors: the map; the door, the platform and the collapsing floor, each with inline layers
        s.op(5, 0, width, height).shorts(0, 0).bytes(-1);
        // The door is 1 x 3: three ground cells, then six empty cells for the other two layers,
        // placed at column 64 with its top at row 7.
        s.op(5, DOOR, 1, 3, 17, 17, 17, -1, -1, -1, -1, -1, -1).shorts(64 * 256, 7 * 256).bytes(-1);
        s.op(5, PLATFORM, 2, 1, 17, 17, -1, -1, -1, -1).shorts(58 * 256, FLOOR).bytes(-1);
        s.op(5, COLLAPSE, 1, 1, 17, -1, -1).shorts(56 * 256, FLOOR).bytes(-1);
        if (fresh) {
            s.op(13);
            s.op(12, 100);
        } else {
            s.op(12, 0);
        }
        s.op(19, IDOL);
        // Only pickups 0 to 4 appear at load; code 3 places pickup 5 and code 9 places pickup 6.
        for (int p = 0; p < 5; p++) {
            s.op(16, p, PICKUPS[p][0], 0).shorts(PICKUPS[p][1], PICKUPS[p][2]);
        }
        for (int o = 0; o < OBJECTS.length; o++) {
            // The dart is left out here and created later by code 5.
            if (o != DART) {
                s.op(17, o, OBJECTS[o][0], 0).shorts(OBJECTS[o][1], OBJECTS[o][2]).bytes(OBJECTS[o][3], OBJECTS[o][4]);
            }
        }
        for (int e = 0; e < ENEMIES.length; e++) {
            s.op(29, e, ENEMIES[e][0], 0).shorts(ENEMIES[e][1], ENEMIES[e][2]).bytes(ENEMIES[e][3]);
        }
        // the platform waits at column 58, rides to 60, waits and rides back, for ever
        s.op(26, PLATFORM, 25, 1);
        // (point + 1) & 2 is zero for points 0 and 3, which gives x = 58, 60, 60, 58 with bytes
        // 10, 30, 10, 30; a fifth point at 58 with byte 1 follows.
        for (int point = 0; point < 4; point++) {
            s.shorts((point + 1 & 2) == 0 ? 58 * 256 : 60 * 256, FLOOR).bytes(point % 2 == 0 ? 10 : 30);
        }
        s.shorts(58 * 256, FLOOR).bytes(1);
        // These two timers start at load; the others are armed only by event code.
        s.op(25, SPIKES_DOWN).shorts(20);
        s.op(25, FIRE_TIMER).shorts(15);
        // Uses the start position found at 'L' in MAP.
        s.op(11, 0).shorts(startX, startY).bytes(1);

        // doors: [actor, tile x, tile y, destination actor or -1 for the exit, x, y, condition]
        s.zones();
        // After the tile coordinates and destination, each door's condition is a token count
        // followed by the tokens. The exit door below uses tokens 2, 0, the same test as event 2.
        s.bytes(0, 61, 12, 0, 65, 9, 1, 4);
        s.bytes(0, 65, 9, 0, 63, 9, 1, 4);
        s.bytes(0, 66, 9, -1, 0, 0, 2, 2, 0);

        s.events();
        // Events are numbered to match the code index they run, so event n runs code n.
        s.event(0, true, s.at(0, startX, startY));
        int[] trainingSpot = s.at(0, at(4), FLOOR);
        // The training condition is token 1 and '&' (marked with 0x80), followed by the six
        // position tokens.
        int[] training = new int[trainingSpot.length + 2];
        training[0] = 1;
        training[1] = 0x80 | '&';
        System.arraycopy(trainingSpot, 0, training, 2, trainingSpot.length);
        s.event(1, true, training);
        s.event(2, true, new int[] {2, 0});
        s.event(3, true, new int[] {6, RECEPTACLE, KEY});
        // Events 4 to 8 are not once-only, so their codes can run again each time their test
        // holds.
        s.event(4, false, new int[] {2, 3});
        s.event(5, false, new int[] {3, DART_TIMER});
        s.event(6, false, new int[] {3, SPIKES_DOWN});
        s.event(7, false, new int[] {3, SPIKES_UP});
        s.event(8, false, new int[] {3, FIRE_TIMER});
        s.event(9, true, new int[] {2, 1});
        s.event(10, true, s.at(COLLAPSE, 64, 0));

        s.main();
        // code must be called in index order 0, 1, 2 and so on, because offsets records positions
        // in call order. Each code ends with op 4.
        s.code(0).op(24, 0).op(4);
        s.code(1).op(22, 1).op(4);
        // the lever: the door slides up while the camera shows it
        s.code(2).op(26, DOOR, 10, 0).shorts(64 * 256, 7 * 256).bytes(20).shorts(64 * 256, 4 * 256).bytes(1)
                .op(27).shorts(64 * 256 + 128, 8 * 256).bytes(20).op(4);
        // the receptacle takes the key and gives the idol
        s.code(3).op(15, KEY).op(16, 5, IDOL, 0).shorts(PICKUPS[5][1], PICKUPS[5][2]).op(4);
        s.code(4).op(25, DART_TIMER).shorts(1).op(4);
        int[] dart = OBJECTS[DART];
        s.code(5).op(17, DART, dart[0], 0).shorts(dart[1], dart[2]).bytes(dart[3], dart[4]).op(4);
        // Codes 6 and 7 arm each other's timers with 20 each, so the spikes keep alternating
        // through the repeatable events 6 and 7.
        s.code(6).op(28, SPIKES, 0).op(25, SPIKES_UP).shorts(20).op(4);
        s.code(7).op(28, SPIKES, 1).op(25, SPIKES_DOWN).shorts(20).op(4);
        s.code(8).op(28, FIRE, 1).op(25, FIRE_TIMER).shorts(15).op(4);
        s.code(9).op(16, 6, PICKUPS[6][0], 0).shorts(PICKUPS[6][1], PICKUPS[6][2]).op(4);
        s.code(10).op(30, COLLAPSE, -1).op(4);
        // The counts are 4 static actors, 2 enemies, 7 pickups, 4 switches, 7 objects and 4
        // timers.
        return s.finish(4, ENEMIES.length, PICKUPS.length, 4, OBJECTS.length, 4);
    }

    /** Run-length packing: b < 128 is one cell b-1; b >= 128 is cell b-129 repeated next+1 times. */
    static byte[] pack(byte[] cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < cells.length;) {
            int run = 1;
            // A run stops at 256 cells, so its count byte, run - 1, never exceeds 255.
            while (i + run < cells.length && cells[i + run] == cells[i] && run < 256) {
                run++;
            }
            // Runs of one or two cells are written one byte per cell, because a two-byte run gains
            // nothing. Five cells of 17 become 146, 4.
            if (run > 2) {
                out.write(cells[i] + 129);
                out.write(run - 1);
            } else {
                run = 1;
                // Cell values must lie in -1 to 126 so that the single form, cell + 1, stays below
                // 128; -1 becomes 0.
                out.write(cells[i] + 1);
            }
            i += run;
        }
        return out.toByteArray();
    }
}

/** A level script: load ops, zones, events, main code and the event code offsets. */
class Script {
    /**
     * The script body; op, bytes and shorts append to it in call order.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The next three fields are section starts, as byte positions in the body rather than in the
     * finished script.
     */
    int zoneStart;
    int eventStart;
    int mainStart;
    int events;
    ByteArrayOutputStream offsets = new ByteArrayOutputStream();

    Script op(int code, int... args) {
        // The op code and each argument are written as single bytes cut to 8 bits, so -1 becomes
        // 0xFF.
        out.write(code);
        return bytes(args);
    }

    Script bytes(int... values) {
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
        return this;
    }

    Script shorts(int... values) {
        for (int i = 0; i < values.length; i++) {
            // Big-endian 16-bit values: FLOOR = 2560 is written as 0x0A, 0x00.
            out.write(values[i] >> 8);
            out.write(values[i]);
        }
        return this;
    }

    void zones() {
        zoneStart = out.size();
    }

    void events() {
        eventStart = out.size();
    }

    void main() {
        mainStart = out.size();
    }

    /** Condition 0: Lara at x, y of an actor. */
    int[] at(int actor, int x, int y) {
        // The 16-bit coordinates are split into high and low bytes: at(4) = 1088 gives 4, 64.
        return new int[] {0, actor, x >> 8 & 255, x & 255, y >> 8 & 255, y & 255};
    }

    /** An event entry: when its tokens hold, the code of the given index runs, once or each time. */
    void event(int code, boolean once, int[] tokens) {
        // The entry is the token count, the tokens, a byte that is 48 for once-only and 0
        // otherwise, and the code index.
        bytes(tokens.length).bytes(tokens).bytes(once ? 48 : 0, code);
    }

    /** Marks where the code of the next index starts. */
    Script code(int index) {
        // Offsets are relative to the start of the main section and kept to 16 bits.
        int at = out.size() - mainStart;
        offsets.write(at >> 8);
        offsets.write(at);
        return this;
    }

    /**
     * The 13-byte header holds the static actor count, the code count (two bytes per recorded
     * offset), the three 16-bit section starts and five counts. The body follows, then the code
     * offset table.
     */
    byte[] finish(int staticActors, int enemies, int pickups, int switches, int objects, int timers) {
        byte[] body = out.toByteArray();
        byte[] ends = offsets.toByteArray();
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        script.write(staticActors);
        script.write(ends.length / 2);
        int[] starts = {zoneStart, eventStart, mainStart};
        for (int i = 0; i < 3; i++) {
            script.write(starts[i] >> 8);
            script.write(starts[i]);
        }
        script.write(enemies);
        script.write(pickups);
        script.write(switches);
        script.write(objects);
        script.write(timers);
        script.write(body, 0, body.length);
        script.write(ends, 0, ends.length);
        return script.toByteArray();
    }
}
