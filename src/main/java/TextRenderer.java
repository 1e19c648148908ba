import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts. Inside a text, $ and & end a line, ^ (headings) and # (terms) switch
 * to the bold font and * back to the plain one. The markers stay in the wrapped lines, so a line
 * is drawn starting in the style that the line before it ended in.
 */
public final class TextRenderer
{
    /** Styles of drawBytes and wrapText: 0 plain, 1 heading, 2 term. */
    private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Colours of drawStyledText: 0 plain white, 1 normal, 2 highlighted. */
    private static final int[] styleColours = {16777215, 15259792, 16744448};

    private static final int LINE_HEIGHT = 9;

    /**
     * The style that a marker switches to, or -1 for any other character.
     */
    private static int markerStyle(char c)
    {
        return "*^#".indexOf(c);
    }

    private static Font fontOf(int style)
    {
        return style == 0 ? HanDynastyCanvas.textFont : boldFont;
    }

    /**
     * Width of text drawn from the given style on; markers take no room.
     */
    private static int widthOf(String text, int style)
    {
        int width = 0;

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (markerStyle(c) >= 0)
            {
                style = markerStyle(c);
            }
            else
            {
                width += fontOf(style).charWidth(c);
            }
        }

        return width;
    }

    private static int styleAfter(String text, int style)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (markerStyle(text.charAt(i)) >= 0)
            {
                style = markerStyle(text.charAt(i));
            }
        }

        return style;
    }

    /**
     * Splits text into lines no wider than width, one byte array a line.
     */
    public static byte[][] wrapText(int style, String text, int width)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int start = 0;

        // A $ that opens the text makes no empty first line.
        if (text.startsWith("$"))
        {
            start = 1;
        }

        while (start < text.length())
        {
            char c = text.charAt(start);

            if (c == '$' || c == '&')
            {
                lines.addElement(line.toString().getBytes());
                line.setLength(0);
                lineWidth = 0;
                start++;
                continue;
            }

            if (c == ' ')
            {
                start++;
                continue;
            }

            int end = start;
            while (end < text.length() && " $&".indexOf(text.charAt(end)) < 0)
            {
                end++;
            }

            String word = text.substring(start, end);
            int wordWidth = widthOf(word, style);
            int spaceWidth = line.length() == 0 ? 0 : fontOf(style).charWidth(' ');

            // A word that does not fit goes to a new line; one wider than a whole line stands
            // alone.
            if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > width)
            {
                lines.addElement(line.toString().getBytes());
                line.setLength(0);
                lineWidth = 0;
                spaceWidth = 0;
            }

            if (spaceWidth > 0)
            {
                line.append(' ');
            }

            line.append(word);
            lineWidth += spaceWidth + wordWidth;
            style = styleAfter(word, style);
            start = end;
        }

        if (line.length() > 0)
        {
            lines.addElement(line.toString().getBytes());
        }

        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws one wrapped line in the caller's colour, starting in style, and returns the style in
     * effect at the line's end.
     */
    public static int drawBytes(Graphics g, int style, byte[] line, int x, int y, int anchor)
    {
        String text = new String(line);

        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= widthOf(text, style) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= widthOf(text, style);
        }

        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        int start = 0;

        for (int i = 0; i <= text.length(); i++)
        {
            int next = i < text.length() ? markerStyle(text.charAt(i)) : -1;

            // Each run of one style is drawn in its font when a marker or the line's end closes it.
            if (next < 0 && i < text.length())
            {
                continue;
            }

            g.setFont(fontOf(style));
            g.drawString(text.substring(start, i), x, y, vertical | Graphics.LEFT);
            x += fontOf(style).substringWidth(text, start, i - start);
            start = i + 1;

            if (next >= 0)
            {
                style = next;
            }
        }

        g.setFont(HanDynastyCanvas.textFont);
        return style;
    }

    /**
     * Draws a one-line text in the colour of style 0, 1 or 2.
     */
    public static void drawStyledText(Graphics g, int style, String text, int x, int y, int anchor)
    {
        g.setColor(styleColours[style]);
        g.setFont(HanDynastyCanvas.textFont);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws each $-separated line of text under the one before; with a BOTTOM anchor the last line
     * sits on y.
     */
    public static void drawTextLine(Graphics g, int style, String text, int x, int y, int anchor)
    {
        int lineCount = 1;

        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '$')
            {
                lineCount++;
            }
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= (lineCount - 1) * LINE_HEIGHT;
        }

        int start = 0;

        for (int line = 0; line < lineCount; line++)
        {
            int end = text.indexOf('$', start);
            if (end < 0)
            {
                end = text.length();
            }

            drawStyledText(g, style, text.substring(start, end).trim(), x, y + line * LINE_HEIGHT, anchor);
            start = end + 1;
        }
    }
}
