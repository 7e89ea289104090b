/*
 * Breaks a string into TextLine objects by system-font pixel width and draws them top to bottom.
 * The constructor stores the position and width and calls wrapLines at once. wrapLines appends
 * characters one by one and emits a line whenever the string built so far grows wider than the
 * limit, without regard to word boundaries. drawLines then draws every stored line with one colour
 * and anchor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    private int cursorX;
    private int indentX;
    private int cursorY;
    private int maxWidth;
    private Vector lines;
    private String text;
    private Font font;
    private int leftMargin;
    private int limitWidth;
    private int lineCount;
    /**
     * Holds the stored lines; it is created on the first drawLines call, sized to the line count
     * at that time.
     */
    private Object[] lineCache;

    public WrappedText(String text, int maxWidth, int height, int x, int y, int indent) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.leftMargin = 10;
        // A null text leaves the field null, but wrapLines, run by the constructor, reads its
        // length, so text must be non-null.
        if (text != null) {
            this.text = text;
        }

        this.cursorX = x;
        this.cursorY = y;
        this.maxWidth = maxWidth;
        // Used as the x of every line after the first; the first line starts at x.
        this.indentX = indent;
        this.limitWidth = this.maxWidth;
        JTCMIDlet.logInfo("Макс. шир. может быть реалистичн. = " + this.limitWidth);
        this.lines = new Vector();
        this.wrapLines();
    }

    public final void wrapLines() {
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        int lineX = this.cursorX;

        // Characters are added one at a time and the whole buffer is measured again after each,
        // which costs one stringWidth call per character.
        while(index < this.text.length()) {
            this.cursorX += this.font.charWidth(this.text.charAt(index));
            buffer.append(this.text.charAt(index));
            int width = this.font.stringWidth(buffer.toString());
            ++index;
            // The character that pushes the width over the limit stays on the emitted line, so a
            // line can be one character wider than limitWidth: with limit 195, a buffer at 190
            // plus an 8-pixel character is emitted at 198.
            if (width > this.limitWidth) {
                System.out.println("Авто оберт., шир. времен. = " + width);
                this.lines.addElement(new TextLine(buffer.toString(), lineX, this.cursorY, this.font));
                buffer = new StringBuffer();
                // Lines after the first start at indentX, and each new line sits one font height
                // lower.
                lineX = this.indentX;
                this.cursorY += this.font.getHeight();
                JTCMIDlet.logInfo("Wrap индекс = " + index);
                this.cursorX = this.leftMargin;
                ++this.lineCount;
            }

            // Whatever remains when the text ends becomes the last line; an empty text produces no
            // lines.
            if (index == this.text.length() && buffer.length() > 0) {
                this.lines.addElement(new TextLine(buffer.toString(), lineX, this.cursorY, this.font));
                buffer = new StringBuffer();
                this.cursorY += this.font.getHeight();
                lineX = this.cursorX;
                this.cursorX = this.leftMargin;
                ++this.lineCount;
            }
        }

    }

    public final void drawLines(Graphics g, int anchor, int color) {
        if (this.lineCache == null) {
            this.lineCache = new Object[this.lines.size()];
        }

        // The lines are copied into lineCache on every call before drawing, and each line's
        // lineTop is printed to standard output.
        for(int i = 0; i < this.lines.size(); ++i) {
            this.lineCache[i] = this.lines.elementAt(i);
            if (this.lineCache[i] instanceof TextLine) {
                ((TextLine)this.lineCache[i]).drawLine(g, anchor, color);
                System.out.println(((TextLine)this.lineCache[i]).lineTop);
            }
        }
    }
}
