/*
 * Holds one line of text with its position and font, and draws it with a given colour and anchor;
 * WrappedText creates one for each wrapped line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLine {
    private int x;
    private int y;
    public int lineTop;
    private Font font;
    private String text;

    public TextLine(String text, int x, int y, Font font) {
        // The system small font is the default and is replaced only by a non-null font argument; a
        // null text leaves the text field null.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (text != null) {
            this.text = text;
        }

        if (font != null) {
            this.font = font;
        }

        // lineTop keeps the y the line was created with and is the only position exposed.
        this.lineTop = y;
        this.x = x;
        this.y = y;
        JTCMIDlet.logInfo("Входящиеxкоордин. = " + x);
        JTCMIDlet.logInfo("Входящиеyкоордин. = " + y);
    }

    public final void drawLine(Graphics g, int anchor, int color) {
        // Colour and font are set on g before each draw and stay set afterwards.
        g.setColor(color);
        g.setFont(this.font);
        g.drawString(this.text, this.x, this.y, anchor);
    }
}
