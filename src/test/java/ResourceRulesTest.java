/*
 * Checks the game's resource loading, bitmap font and level reading against data that the test
 * reads itself from the class output directory. pack joins the files listed in FILE. offset reads
 * 4-byte entries from pak.idx, so two consecutive offsets bound one resource inside that joined
 * data. A single emulator start serves every test. The two tests that alter the game's arrays in
 * place restore them in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource pack, the bitmap font and a level segment, read by the game's own code. */
public class ResourceRulesTest {
    /**
     * The directory holding the built classes and resource files. The game.classes system property
     * overrides the default.
     */
    private static final String CLASSES = System.getProperty("game.classes", "target/classes");

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start(null);
    }

    private static byte[] pack() throws Exception {
        // FILE starts with a short count followed by that many UTF names, and the files are
        // appended in that order. A count of zero or less gives an empty pack.
        DataInputStream names = new DataInputStream(new FileInputStream(new File(CLASSES, "FILE")));
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (int i = names.readShort(); i > 0; i--) {
            all.write(java.nio.file.Files.readAllBytes(new File(CLASSES, names.readUTF()).toPath()));
        }
        return all.toByteArray();
    }

    /**
     * Entries are big-endian 4-byte ints, so entry n starts at byte 4n. For example, entry 25 is
     * read after skipping 100 bytes.
     */
    private static int offset(int index) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(CLASSES, "pak.idx")));
        in.skipBytes(index * 4);
        return in.readInt();
    }

    @Test
    public void resourcesAreCopiedSlicesOfThePack() throws Exception {
        byte[] all = pack();
        // Each slot is compared with the bytes between its own offset and the next slot's offset.
        for (int index : new int[]{0, 25, 77, 233}) {
            byte[] expected = java.util.Arrays.copyOfRange(all, offset(index), offset(index + 1));
            byte[] slice = (byte[]) Emulator.invoke("ResourcePack", "getResource", index);
            assertArrayEquals("slot " + index, expected, slice);
        }
        // Flipping a bit in one returned array must not show up in the next call for slot 77, so
        // each call hands out its own array.
        byte[] first = (byte[]) Emulator.invoke("ResourcePack", "getResource", 77);
        first[0] ^= 1;
        assertEquals((byte) (first[0] ^ 1), ((byte[]) Emulator.invoke("ResourcePack", "getResource", 77))[0]);
    }

    @Test
    public void theLastResourceIsReadToTheEndOfThePack() throws Exception {
        // A pack whose last slot holds data: the last 10 bytes of slot 232 become slot 234.
        int[] index = (int[]) Emulator.get("ResourcePack", "indexOffsets");
        int[] kept = index.clone();
        // Clearing dataLoaded makes the next getResource read the pack again using the altered
        // offsets. The expected bytes are the last 10 of the whole pack, so the check holds only
        // if entry 235 equals the pack length.
        index[233] = index[234] = index[235] - 10;
        Emulator.set("ResourcePack", "dataLoaded", false);
        try {
            byte[] all = pack();
            assertArrayEquals(java.util.Arrays.copyOfRange(all, all.length - 10, all.length),
                    (byte[]) Emulator.invoke("ResourcePack", "getResource", 234));
        } finally {
            // Copies the saved entries back into the same array, because the changes were made in
            // place and not by replacing the array.
            System.arraycopy(kept, 0, index, 0, index.length);
        }
    }

    @Test
    public void frameTablesKeepTheLowShortOfEachEntry() throws Exception {
        // Resource 76 gives 21 rows of 6 shorts. In row 3, entry 0 must be 3*40 = 120 and entry 2
        // must be 40.
        short[] frames = (short[]) Emulator.invoke("ResourcePack", "getShortArray", 76);
        assertEquals(21 * 6, frames.length);
        assertEquals(3 * 40, frames[3 * 6]);
        assertEquals(40, frames[3 * 6 + 2]);
    }

    @Test
    public void formatStringFillsNumberedPlaceholders() throws Exception {
        // Placeholders are chosen by the digit after %: %0i takes the first string and %1s the
        // second, whatever letter follows. A % without a digit, as in "100 %", stays as it is.
        assertEquals("Player 2 has reached 3rd place.", Emulator.invoke("ResourcePack", "formatString",
                "Player %0i has reached %1s place.", new String[]{"2", "3rd"}));
        assertEquals("100 %", Emulator.invoke("ResourcePack", "formatString", "100 %", new String[0]));
    }

    @Test
    public void paletteSwapRewritesThePaletteAndItsCrc() throws Exception {
        // The call with image 75 and palette 2 must leave Vehicle.bodyData carrying resource 78 as
        // its palette, with a matching CRC.
        assertNotNull(Emulator.invoke("ResourcePack", "getImageWithPalette", 75, 2));
        assertPaletteAndCrc((byte[]) Emulator.get("Vehicle", "bodyData"),
                (byte[]) Emulator.invoke("ResourcePack", "getResource", 78));

        // A sheet of 128 colours: its palette chunk length, 384, has a low byte of 0x80.
        byte[] levels = new byte[128];
        // Grey levels 0, 2, ..., 254 give 128 distinct entries, so ImageIO writes an indexed PNG
        // whose palette is 128*3 = 384 bytes.
        for (int i = 0; i < levels.length; i++) levels[i] = (byte) (2 * i);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED,
                new java.awt.image.IndexColorModel(8, 128, levels, levels, levels));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        byte[][] palettes = (byte[][]) Emulator.get("Vehicle", "palettes");
        byte[] keptSheet = (byte[]) Emulator.get("Vehicle", "bodyData");
        byte[] keptPalette = palettes[1];
        // The replacement palette counts down from 255 and wraps past 0, so it differs from the
        // sheet's own palette.
        byte[] palette = new byte[384];
        for (int i = 0; i < palette.length; i++) palette[i] = (byte) (255 - i);
        // The test asks for palette 2 and expects palettes[1] in the result, so palette n is read
        // from slot n - 1.
        Emulator.set("Vehicle", "bodyData", png.toByteArray());
        palettes[1] = palette;
        try {
            assertNotNull(Emulator.invoke("ResourcePack", "getImageWithPalette", 75, 2));
            assertPaletteAndCrc((byte[]) Emulator.get("Vehicle", "bodyData"), palette);
        } finally {
            Emulator.set("Vehicle", "bodyData", keptSheet);
            palettes[1] = keptPalette;
        }
    }

    private static void assertPaletteAndCrc(byte[] sheet, byte[] palette) throws Exception {
        // A PNG starts with an 8-byte signature and a 25-byte IHDR chunk. The next chunk's length
        // therefore ends at byte 36, its type fills bytes 37 to 40, and its data starts at 41.
        // This layout holds only when PLTE directly follows IHDR.
        assertEquals("PLTE", new String(sheet, 37, 4, "ISO-8859-1"));
        assertArrayEquals(palette, java.util.Arrays.copyOfRange(sheet, 41, 41 + palette.length));
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length. It is stored right after the
        // data as a big-endian int, and the mask turns the signed readInt into the unsigned range
        // that CRC32.getValue returns.
        crc.update(sheet, 37, 4 + palette.length);
        long stored = new DataInputStream(new java.io.ByteArrayInputStream(sheet, 41 + palette.length, 4)).readInt() & 0xFFFFFFFFL;
        assertEquals(crc.getValue(), stored);
    }

    @Test
    public void fontMeasuresGlyphsSpacingAndMissingCharacters() throws Exception {
        Object font = Emulator.create("BitmapFont", (Object) Emulator.invoke("ResourcePack", "getResource", 225));
        // With resource 225, A and B each measure 6 with 1 between glyphs. A character without a
        // glyph measures 4, the width of a space.
        assertEquals(6 + 1 + 6, Emulator.invoke(font, "measureText", "AB"));
        assertEquals("no glyph counts as a space", 6 + 1 + 4, Emulator.invoke(font, "measureText", "A\u2603"));
        assertEquals(-1, Emulator.invoke(font, "measureRange", "AB", 1, 0));
    }

    @Test
    public void fontSplitsAtDelimitersAndWhereLinesGetTooWide() throws Exception {
        Object font = Emulator.create("BitmapFont", (Object) Emulator.invoke("ResourcePack", "getResource", 225));
        // Results come in pairs of start and length, so "AB|CD" gives 0,2 and 3,2. At width 30,
        // "AAAA" measures 4*6+3 = 27, and adding a space and a B would pass 30. The line therefore
        // breaks at the space, and the next line starts at 5, after the skipped space.
        assertArrayEquals(new int[]{0, 2, 3, 2}, (int[]) Emulator.invoke(font, "splitIndices", "AB|CD", '|', 100));
        assertArrayEquals(new int[]{0, 4, 5, 4}, (int[]) Emulator.invoke(font, "splitIndices", "AAAA BBBB", '|', 30));
        // 12 lines of 2 entries each give 24.
        assertEquals("two entries for each of many short lines", 24,
                ((int[]) Emulator.invoke(font, "splitIndices", "A|B|C|D|E|F|G|H|I|J|K|L", '|', 100)).length);
        // Ten A's measure 10*6+9 = 69, wider than 30, yet they form one line of length 10 instead
        // of being split.
        assertArrayEquals("a first word wider than the line stands alone", new int[]{0, 10, 11, 2},
                (int[]) Emulator.invoke(font, "splitIndices", "AAAAAAAAAA BB", '|', 30));
    }

    @Test
    public void fontDrawsEachRangeOfATextAtItsOwnPlace() throws Exception {
        Object font = Emulator.create("BitmapFont", (Object) Emulator.invoke("ResourcePack", "getResource", 225));
        Object graphics = Emulator.invoke(Emulator.invoke("javax.microedition.lcdui.Image", "createImage", 240, 320), "getGraphics");
        // The two calls draw the ranges at 0 and 3, each 2 characters long, at y 20 and y 40.
        // Afterwards the text block holds only the last range, CD at y 40.
        Emulator.invoke(font, "drawText", graphics, "AB|CD", 0, 2, 10, 20, 20);
        Emulator.invoke(font, "drawText", graphics, "AB|CD", 3, 2, 10, 40, 20);
        java.util.Vector<?> lines = (java.util.Vector<?>) Emulator.field(Emulator.field(font, "textBlock"), "lines");
        assertEquals(1, lines.size());
        assertEquals("CD", Emulator.field(lines.get(0), "text"));
        assertEquals(40, Emulator.field(lines.get(0), "y"));
    }

    @Test
    public void levelHeightsInterpolateAndFlagsNeedTwoColumns() throws Exception {
        // Loads the images that include 14, which is handed to the level as its tile sheet.
        Emulator.invoke("ResourcePack", "loadImages", new int[]{14, 59, 60, 61}, false);
        byte[] segment = (byte[]) Emulator.invoke("ResourcePack", "getResource", 25 + 18);
        Object level = Emulator.create("ScrollingLevel", (Object) Emulator.invoke("ResourcePack", "getResource", 229));
        Emulator.invoke(level, "setTileSheet", Emulator.invoke("ResourcePack", "getImage", 14));
        // Reads the segment independently: it skips 32 header bytes, reads a width, then skips
        // width times the next int in bytes, leaving 2*width+1 height shorts.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(segment));
        in.skipBytes(32);
        int width = in.readInt();
        in.skipBytes(width * in.readInt());
        short[] heights = new short[2 * width + 1];
        for (int i = 0; i < heights.length; i++) heights[i] = in.readShort();
        // Heights are 16.16 fixed point, and every expected value subtracts 4 << 16. At x = 100
        // the height is 240.
        long quarterTile = 4L << 16;
        assertEquals((240L << 16) - quarterTile, Emulator.invoke(level, "mapHeightAt", 100L << 16));
        int edge = 0;
        while (heights[edge] == heights[edge + 1]) edge++;
        // Samples are 8 units apart, so edge*8+4 is the midpoint between them. Linear
        // interpolation adds half the difference there, which is why the shift is 15 rather than
        // 16. For example, heights 200 and 210 give 205 << 16 before the quarter tile is
        // subtracted.
        long between = ((long) edge * 8 + 4) << 16;
        long expected = ((long) heights[edge] << 16) + ((long) (heights[edge + 1] - heights[edge]) << 15) - quarterTile;
        assertEquals(expected, Emulator.invoke(level, "mapHeightAt", between));
        // Flag 2 is found at x 870 but not at 880, the last column of its run. A negative x gives
        // 0.
        assertEquals(2, Emulator.invoke(level, "flagAt", 870));
        assertEquals("the run's last column alone", 0, Emulator.invoke(level, "flagAt", 880));
        assertEquals(0, Emulator.invoke(level, "flagAt", -50));
        assertEquals("the last column carrying it", 880, Emulator.invoke(level, "flagToX", 2));
    }
}
