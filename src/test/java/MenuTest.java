/*
 * Checks the main menu and the screens it opens, in one emulator started for the class. open walks
 * the cursor with RIGHT and selects an entry. Each test returns to screen 2 with RIGHT_SOFT so the
 * next one finds the menu. Some tests call static canvas and TextRenderer methods by reflection
 * instead of pressing keys. The progress test writes the record store itself before opening the
 * screen and deletes it at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu, the packed resources, the progress screen and the texts, with Kiel running in the
 * emulator. Every test leaves the main menu open.
 */
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMenu();
    }

    private static int cursor() throws Exception
    {
        return ((Integer) Game.get(Game.canvas, "cursor")).intValue();
    }

    /** Moves the menu cursor to entry and selects it. */
    private static void open(int entry) throws Exception
    {
        while (cursor() != entry)
        {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
    }

    private static byte[][] lines() throws Exception
    {
        return (byte[][]) Game.get(Game.canvas, "textLines");
    }

    @Test
    public void menuEntriesCycleWithLeftAndRight() throws Exception
    {
        int first = cursor();
        for (int i = 1; i <= 6; i++)
        {
            Game.press(Game.LEFT);
            // LEFT raises the cursor by one modulo 6 and RIGHT lowers it: from 4, six LEFTs give
            // 5, 0, 1, 2, 3, 4 and one RIGHT then gives 3.
            assertEquals((first + i) % 6, cursor());
        }
        Game.press(Game.RIGHT);
        assertEquals((first + 5) % 6, cursor());
    }

    @Test
    public void keptFramesComeBackWhileOtherEntriesAreHandedOutOnce() throws Exception
    {
        Class canvas = Game.type("HanDynastyCanvas");
        byte[] frame = (byte[]) Game.call(canvas, "loadResource", 9);

        // Unscrambled at both ends: the PNG signature and the IEND tag.
        assertEquals((byte) 0x89, frame[0]);
        assertEquals('P', frame[1]);
        assertEquals('I', frame[frame.length - 8]);
        // Entry 9 is kept, so a second call hands back the same array, while entry 41 returns null
        // when asked for again.
        assertSame(frame, Game.call(canvas, "loadResource", 9));
        assertNotNull(Game.call(canvas, "loadResource", 41));
        assertNull(Game.call(canvas, "loadResource", 41));
    }

    @Test
    public void progressScreenReadsBothSlotsFromKi() throws Exception
    {
        // Each later step appends six records: the first slot value, four zero bytes, and a
        // two-byte record whose second byte is the other value. Step 1 writes 3 and 7, and step 2
        // adds 5 and 2 for the second slot.
        int[][] expected = {{-1, -1, -1, -1}, {3, 7, -1, -1}, {3, 7, 5, 2}};

        for (int step = 0; step < 3; step++)
        {
            if (step > 0)
            {
                // Opening with true creates the store on the first step.
                RecordStore store = RecordStore.openRecordStore("ki", true);
                store.addRecord(new byte[]{(byte) expected[step][step * 2 - 2]}, 0, 1);
                for (int record = 0; record < 4; record++)
                {
                    store.addRecord(new byte[]{0}, 0, 1);
                }
                store.addRecord(new byte[]{9, (byte) expected[step][step * 2 - 1]}, 0, 2);
                store.closeRecordStore();
            }

            open(4);
            Game.waitForScreen(10, 2000);
            assertArrayEquals(expected[step], (int[]) Game.get(Game.canvas, "campaignSlots"));

            // An empty slot cannot be loaded: the screen stays.
            if (step < 2)
            {
                // In steps 0 and 1 the slot reached with DOWN is still empty.
                Game.press(Game.DOWN);
                Game.press(Game.SELECT);
                assertEquals(10, Game.screen());
            }

            Game.press(Game.RIGHT_SOFT);
            Game.waitForScreen(2, 2000);
        }

        // The store is deleted so that later tests find no saved progress.
        RecordStore.deleteRecordStore("ki");
    }

    @Test
    public void creditsWrapIntoTheTwelveLinesOfTheirSteps() throws Exception
    {
        open(1);
        Game.waitForScreen(7, 2000);
        byte[][] lines = lines();

        assertEquals(12, lines.length);
        // wrapText keeps the # and * markers in the lines, so the stored line starts with them.
        assertEquals("#PLANNING: *Ada Moss", new String(lines[0]));
        assertEquals("*www.northwind.example", new String(lines[11]));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(2, 2000);
    }

    @Test
    public void basicOperationWrapsWithinThePageAndPagesThroughIt() throws Exception
    {
        open(2);
        Game.waitForScreen(3, 2000);
        Game.press(Game.SELECT);
        byte[][] lines = lines();
        int empty = 0;

        assertEquals("Left Soft Key:", new String(lines[0]));
        for (int i = 0; i < lines.length; i++)
        {
            // Headings, in bold, have lines of their own here.
            String line = new String(lines[i]);
            // A line opening with ^ is measured in bold; markers become spaces that trim removes,
            // and 160 is the width the page wraps to.
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, line.startsWith("^") ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            assertTrue(line, font.stringWidth(line.replace('^', ' ').replace('*', ' ').trim()) <= 160);
            // wrapText only puts a space between two words, so no line starts or ends with one.
            assertEquals(line.trim(), line);
            empty += line.length() == 0 ? 1 : 0;
        }

        // The two "&$" gaps between paragraphs, and "1 / N" counts every page that down reaches.
        assertEquals(2, empty);
        int pages = 1;
        // DOWN is pressed until selectedIndex stops changing, and pages counts the presses that
        // moved it plus the first page.
        for (int index = 0; ; pages++)
        {
            Game.press(Game.DOWN);
            int next = ((Integer) Game.get(Game.canvas, "selectedIndex")).intValue();
            if (next == index)
            {
                break;
            }
            index = next;
        }
        // At eleven lines a page, 23 lines make (23 + 10) / 11 = 3 pages.
        assertEquals((lines.length + 10) / 11, pages);

        // The first RIGHT_SOFT leaves the text and the second leaves help for the menu.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(2, 2000);
    }

    @Test
    public void drawnLinesHandTheirStyleOn() throws Exception
    {
        String[] helpTexts = (String[]) Game.get(Game.canvas, "helpTexts");
        Class renderer = Game.type("TextRenderer");
        byte[][] lines = (byte[][]) Game.call(renderer, "wrapText", 0, helpTexts[5], 160);
        Graphics g = Image.createImage(176, 208).getGraphics();
        int style = 0;

        for (int i = 0; i < lines.length; i++)
        {
            int before = style;
            // Anchor 20 is TOP | LEFT, and each call starts in the style the previous line ended
            // in.
            style = ((Integer) Game.call(renderer, "drawBytes", g, style, lines[i], 8, 0, 20)).intValue();
            String line = new String(lines[i]);
            // A #FORCE: line opens a term and is expected to end still in style 2, while a line
            // without markers must end in the style it began with.
            if (line.startsWith("#FORCE:"))
            {
                assertEquals(2, style);
            }
            else if (line.indexOf('^') < 0 && line.indexOf('#') < 0 && line.indexOf('*') < 0)
            {
                assertEquals(line, before, style);
            }
        }
        // The whole text ends back in plain style.
        assertEquals(0, style);
    }
}
