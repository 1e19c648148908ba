/*
 * Builds the game's data files from code: main asks entry for each index in turn, and entry
 * returns either a PNG made by png or battle data made by level. Each entry's length, as five
 * ASCII digits, goes before the scrambled entry, and all of them are joined into p.dat in index
 * order. Five copies of a silent MIDI file follow. The packing steps are the inverse of the
 * canvas's reading methods named in the comments below, so any change here has to be matched
 * there.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data: /p.dat, the 49 packed entries that HanDynastyCanvas.loadResource reads,
 * and the music /0.mid to /4.mid. All art and music are blank placeholders.
 * Run from the project's root: java tools/Packer.java src/main/resources
 */
public class Packer
{
    /** The canvas's paletteFrom blues: sprites use one of them so that enemies turn red. */
    private static final int SPRITE_BLUE = 21658;

    public static void main(String[] args) throws IOException
    {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();

        for (int index = 0; index < 49; index++)
        {
            byte[] entry = entry(index);
            // The length counts the unscrambled entry, which has the same size since scramble only
            // reorders bytes; an entry of 100000 bytes or more would widen the prefix to six
            // digits.
            packed.write(String.format("%05d", entry.length).getBytes("US-ASCII"));
            packed.write(scramble(entry));
        }

        write(new File(dir, "p.dat"), packed.toByteArray());

        for (int music = 0; music < 5; music++)
        {
            write(new File(dir, music + ".mid"), silentMidi());
        }
    }

    private static byte[] entry(int index) throws IOException
    {
        // Indices 1 to 5, 11, 39 and 41 to 47 match no branch and get the 1x1 single-colour image
        // at the end.
        if (index == 0)
        {
            return png(176, 208, new int[]{0x2a1a10}, (x, y) -> 0);
        }

        if (index >= 6 && index <= 10)
        {
            return png(176, 115, new int[]{0x203040}, (x, y) -> 0);
        }

        if (index == 12)
        {
            return png(128, 128, new int[]{0x802020}, (x, y) -> 0);
        }

        if (index == 13)
        {
            // Six 15-pixel rows, one a main menu entry, each a plain shade of its own.
            return png(176, 90, new int[]{0x303030, 0x505050, 0x707070, 0x909090, 0xb0b0b0, 0xd0d0d0},
                    (x, y) -> y / 15);
        }

        if (index >= 14 && index <= 19)
        {
            return png(16, 16, new int[]{SPRITE_BLUE}, (x, y) -> 0);
        }

        if (index >= 20 && index <= 38)
        {
            return level(index - 20);
        }

        if (index == 40)
        {
            // Terrain tiles at x 0, 16, 32, 48 (plain, forest, mountain, granary), panel tiles at
            // 180 (corner), 198 (fill), 234 (side) and 252 (top).
            int[] palette = {0x4a7a30, 0x1e4a1e, 0x7a7060, 0xb08a30, 0x000000, 0x6a4422, 0x3a2616, 0x553319};
            // Palette index by column, for example x 20 gives 1 (forest), x 190 gives 5, x 200
            // gives 6 and x 240 gives 7; columns 64 to 179, 196 to 197 and 214 to 233 fall through
            // to 4 (black).
            return png(268, 16, palette, (x, y) -> x < 64 ? x / 16
                    : x >= 180 && x < 196 ? 5
                    : x >= 198 && x < 214 ? 6
                    : x >= 234 ? 7 : 4);
        }

        if (index == 48)
        {
            return png(176, 106, new int[]{0x301010}, (x, y) -> 0);
        }

        return png(1, 1, new int[]{0}, (x, y) -> 0);
    }

    /**
     * Level data as BattleScreen.prepare reads it: terrain id, 11x11 map, granaries (x, y, stock),
     * units (side, type, x, y, force, command, military force, physical force, provisions).
     */
    private static byte[] level(int level) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Seeding with the level number makes every run write the same map for a level.
        Random random = new Random(level);
        out.writeByte(level);

        for (int y = 0; y < 11; y++)
        {
            for (int x = 0; x < 11; x++)
            {
                // The units' rows stay plain; the middle gets forests and mountains.
                int roll = random.nextInt(10);
                // A roll is drawn for every cell, even in the plain rows, so each cell's tile
                // depends only on its position; rolls 0 to 5 and 9 give plain, 6 to 7 forest, 8
                // mountain.
                int tile = y < 2 || y > 8 ? 0 : roll < 6 ? 0 : roll < 8 ? 1 : roll < 9 ? 2 : 0;
                // Cells (1, 5) and (9, 5) are always tile 3, the granary tile, at the same places
                // as the two granaries written below.
                out.writeByte((x == 1 || x == 9) && y == 5 ? 3 : tile);
            }
        }

        out.writeByte(2);
        for (int x = 1; x <= 9; x += 8)
        {
            out.writeByte(x);
            out.writeByte(5);
            // Stock is 10 plus the level, at most 28 for level 18, so it always takes one byte.
            writeCompactShort(out, 10 + level);
        }

        // Level 0 gets 2 enemies and level 18 gets 8, so the unit count written next runs from 7
        // to 13.
        int enemies = 2 + level / 3;
        out.writeByte(5 + enemies);
        int[][] players = {{0, 3, 9}, {1, 5, 9}, {2, 7, 9}, {3, 4, 10}, {4, 6, 10}};

        for (int[] player : players)
        {
            writeUnit(out, 0, player[0], player[1], player[2], 300, 60, 70, 80, 20);
        }

        for (int i = 0; i < enemies; i++)
        {
            // Enemies fill x 1, 3, 5, 7, 9 along row 0 and then row 1, so the sixth enemy sits at
            // (1, 1); force is 150 plus 20 per level, always at least 128 and so always two bytes.
            writeUnit(out, 1, (level + i) % 6, 1 + i % 5 * 2, i / 5, 150 + 20 * level, 40 + 2 * level,
                    50 + 2 * level, 60 + level, 20 + level);
        }

        return bytes.toByteArray();
    }

    private static void writeUnit(DataOutputStream out, int side, int type, int x, int y, int force,
            int command, int military, int physical, int provisions) throws IOException
    {
        out.writeByte(side);
        out.writeByte(type);
        out.writeByte(x);
        out.writeByte(y);
        writeCompactShort(out, force);
        out.writeByte(command);
        out.writeByte(military);
        out.writeByte(physical);
        out.writeByte(provisions);
    }

    /** The inverse of HanDynastyCanvas.readCompactShort. */
    private static void writeCompactShort(DataOutputStream out, int value) throws IOException
    {
        // Below 128 one byte; otherwise the high byte carries flag bit 128, so 300 is written as
        // 129 then 44. Values above 32767 would reach the flag bit.
        if (value < 128)
        {
            out.writeByte(value);
        }
        else
        {
            out.writeByte(128 | value >> 8);
            out.writeByte(value & 255);
        }
    }

    /** Stores the entry so that HanDynastyCanvas.permuteBytes restores it. */
    private static byte[] scramble(byte[] data)
    {
        // Both steps read from the untouched input and write into the copy: the first eight bytes
        // become input bytes 1, 3, 5, 7, 0, 2, 4, 6, and four bytes starting eight from the end
        // are swapped in pairs. The entry needs at least eight bytes.
        byte[] stored = data.clone();
        int[] head = {1, 3, 5, 7, 0, 2, 4, 6};

        for (int i = 0; i < 8; i++)
        {
            stored[i] = data[head[i]];
        }

        int end = data.length - 8;
        stored[end] = data[end + 1];
        stored[end + 1] = data[end + 3];
        stored[end + 2] = data[end];
        stored[end + 3] = data[end + 2];
        return stored;
    }

    interface Pixels
    {
        int index(int x, int y);
    }

    /** An indexed-colour PNG (colour type 3, 8 bits) with the given palette. */
    private static byte[] png(int width, int height, int[] palette, Pixels pixels) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        // Bit depth 8, colour type 3 (palette), then default compression, filter and interlace
        // methods.
        headerData.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] colours = new byte[palette.length * 3];

        for (int i = 0; i < palette.length; i++)
        {
            colours[i * 3] = (byte) (palette[i] >> 16);
            colours[i * 3 + 1] = (byte) (palette[i] >> 8);
            colours[i * 3 + 2] = (byte) palette[i];
        }

        chunk(out, "PLTE", colours);
        // Each row begins with a filter-type byte, left at 0 (no filter), which is why a row takes
        // width plus one bytes.
        byte[] raw = new byte[(width + 1) * height];

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                raw[y * (width + 1) + 1 + x] = (byte) pixels.index(x, y);
            }
        }

        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        // A single deflate call; only the bytes it reports are copied into the IDAT chunk.
        int length = deflater.deflate(buffer);
        byte[] compressed = new byte[length];
        System.arraycopy(buffer, 0, compressed, 0, length);
        chunk(out, "IDAT", compressed);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        DataOutputStream chunk = new DataOutputStream(out);
        // PNG chunk layout: length, type, data, then a CRC over the type and data but not the
        // length.
        chunk.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        chunk.write(typeBytes);
        chunk.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunk.writeInt((int) crc.getValue());
    }

    /** A one-track MIDI file holding one bar of silence, so that looping it stays quiet. */
    private static byte[] silentMidi()
    {
        // Format 0 with one track and 96 ticks per quarter note; the track's only event waits 0x83
        // 0x00, which is 384 ticks or four quarters, before the end-of-track meta event.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
    }

    private static void write(File file, byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(data);
        }
    }
}
