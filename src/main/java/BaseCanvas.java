/*
 * Provides the shared base for the game's full-screen 240 by 320 canvases. It loads four bitmap
 * fonts with matching colours and keeps a static current font index. setFontIndex changes that
 * index, and the measuring and drawing helpers read it. splitText has two paths chosen by
 * GameScreen.screenState: in states 575 and 576 it wraps by measuring character ranges, and
 * elsewhere it hands the work to the chosen BitmapFont's glyph-based splitter. The font arrays are
 * static but are filled by the constructor, so a canvas must be constructed before setFontIndex,
 * measureText or currentFontHeight run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {
    public static int smallOffsetX = -6;
    public static int smallOffsetY = -6;
    public static int largeOffsetX = -7;
    public static int largeOffsetY = -8;
    public static int itemGap = 6;
    public static int bodyFrameCount = 21;
    public static int explosionFrameCount = 8;
    public static int iconGap = 3;
    public static int cursorWidth = 9;
    public static int mapCount = 27;
    public static int borderWidth = 2;
    public static long animDelay = 40L;
    public long frameTimeout = 1000L;
    public int screenWidthHint = 130;
    public int lineSpacing = 12;
    public static int labelFontSize = 24;
    /**
     * Shared by all instances, indexed 0 to 3 by fontIndex; each construction replaces both fonts
     * and fontColors.
     */
    private static BitmapFont[] fonts;
    private static int[] fontColors;
    /**
     * Vertical shift for text drawn with font index 0 to 2; setFontIndex copies the chosen entry
     * into currentOffset.
     */
    private static int[] fontOffsets = new int[3];
    /**
     * Current font state read by measureText, currentFontHeight and the draw methods; setFontIndex
     * keeps fontIndex and currentOffset in step.
     */
    private static int fontIndex;
    private static int currentOffset;
    /**
     * Scratch space reused by splitText and grown on demand; callers get a trimmed copy.
     */
    public int[] indexBuffer = new int[20];
    /**
     * Character at which splitText may wrap a line in screen states 575 and 576.
     */
    public char separator = ' ';
    /**
     * Holds a single saved clip rectangle, so saveClip and restoreClip must be paired and cannot
     * nest: a second save overwrites the first.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public BaseCanvas() {
        this.setFullScreenMode(true);

        fonts = new BitmapFont[4];

        fontColors = new int[4];
        // Slots are filled from resources 227, 228, 225 and 226; fontColors gives each slot the
        // colour used by setFontIndex and drawShadowText.
        fonts[0] = new BitmapFont(ResourcePack.getResource(227));
        fonts[3] = new BitmapFont(ResourcePack.getResource(228));
        fonts[1] = new BitmapFont(ResourcePack.getResource(225));
        fonts[2] = new BitmapFont(ResourcePack.getResource(226));
        fontColors[0] = 13002794;
        fontColors[1] = 16744704;
        fontColors[2] = 16765699;
        fontColors[3] = 16744704;
    }

    public static final void setFontIndex(Graphics g, int index) {
        // The colour is applied to g only in screen states 575 and 576, while the index and offset
        // change in every state.
        if (GameScreen.screenState == 575 || GameScreen.screenState == 576) {
            g.setColor(fontColors[index]);
        }

        fontIndex = index;
        currentOffset = fontOffsets[index];
    }

    public final void drawCenteredText(Graphics g, String text, int x, int y, int anchor) {
        // The clip is saved first and restored last so the caller gets its clip rectangle back
        // after drawing.
        this.saveClip(g);
        g.setColor(16711935);
        JTCMIDlet.logInfo(text + "    Главное меню:"  + GameScreenView.selectedItem + "     Нарис. соотв. координ.:X =" + x + "     Координаты:Y = " + y);
        TextResources.drawOutlinedText(g, x, y, text, 16733184, 16777215, anchor);
        this.restoreClip(g);
    }

    public final void drawOffsetText(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        this.saveClip(g);
        JTCMIDlet.logInfo("currentOffsetЗначение:" + currentOffset);
        // Draws with the current bitmap font, moved down by currentOffset; BitmapFont.drawText
        // decides the layout.
        fonts[fontIndex].drawText(g, text, offset, length, x, y + currentOffset, anchor);
        this.restoreClip(g);
    }

    public final void drawShadowText(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        // A zero length draws nothing.
        if (length != 0) {
            // The black copy one pixel right and down is drawn first, so the copy in the current
            // font's colour lands on top of it as a drop shadow.
            g.setColor(0);
            g.drawSubstring(text, offset, length, x + 1, y + 1 + currentOffset, anchor);
            g.setColor(fontColors[fontIndex]);
            g.drawSubstring(text, offset, length, x, y + currentOffset, anchor);
        }
    }

    // Returns pairs of (start, length) for each line of the wrapped text
    public final int[] splitText(int fontId, String text, char delimiter, int maxWidth) {
        // Outside states 575 and 576 the chosen font splits by glyph indices and breaks at
        // characters that have no glyph, not at separator.
        if (GameScreen.screenState != 575 && GameScreen.screenState != 576) {
            return fonts[fontId].splitIndices(text, delimiter, maxWidth);
        } else {
            int length = text.length();
            // measureRange is reached through fonts[fontIndex], so the index is switched to fontId
            // for the loop and restored before returning.
            int previousFont = fontIndex;
            fontIndex = fontId;
            int lineStart = 0;
            int count = 0;
            // Two entries a line, and at most one line more than there are characters.
            if (this.indexBuffer.length < (length + 1) * 2) {
                this.indexBuffer = new int[(length + 1) * 2];
            }

            int lastBreak = 0;
            int width = 0;

            for (int pos = 0; pos < length; ++pos) {
                // A delimiter ends the current line at that point whatever its width.
                if (text.charAt(pos) == delimiter) {
                    this.indexBuffer[count++] = lineStart;
                    this.indexBuffer[count++] = pos - lineStart;
                    lastBreak = pos;
                    lineStart = pos + 1;
                } else if (text.charAt(pos) == this.separator || pos == length - 1) {
                    // At the last character the measured range stops just before it, so that
                    // character's width is not counted.
                    if ((width = fonts[fontIndex].measureRange(text, lineStart, pos - lineStart)) <= maxWidth && pos != length - 1) {
                        lastBreak = pos;
                    } else {
                        if (pos == length - 1 && width <= maxWidth) {
                            lastBreak = length;
                        }
                        // A line with no break point yet ends after its first word, however wide.
                        if (lastBreak <= lineStart) {
                            lastBreak = pos == length - 1 ? length : pos;
                        }

                        // A line runs from lineStart up to the last break, and the next line
                        // starts one past it, which skips the separator.
                        this.indexBuffer[count++] = lineStart;
                        this.indexBuffer[count++] = lastBreak - lineStart;
                        lineStart = lastBreak + 1;
                        // At the end of the text, any characters left after the line just written
                        // become a final line.
                        if (pos == length - 1 && lineStart < length) {
                            lastBreak = length;
                            this.indexBuffer[count++] = lineStart;
                            this.indexBuffer[count++] = lastBreak - lineStart;
                        }
                    }
                }
            }

            // Trimmed to the entries used, because indexBuffer is reused between calls.
            int[] result = new int[count];
            System.arraycopy(this.indexBuffer, 0, result, 0, result.length);
            fontIndex = previousFont;
            return result;
        }
    }

    public final void saveClip(Graphics g) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
    }

    public final void restoreClip(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Uses whichever font setFontIndex last selected.
     */
    public static final int measureText(String text) {
        return fonts[fontIndex].measureText(text);
    }

    /**
     * BitmapFont takes this height from the system small font, not from its own data.
     */
    public static final int currentFontHeight() {
        return fonts[fontIndex].lineHeight;
    }

    public final void drawTiledBar(Graphics g, int x, int y, int width, int height, int anchor) {
        // Tiles cover the height plus one more tile, so the column can run past it: height 20 with
        // 8-pixel tiles gives 20 / 8 + 1 = 3 tiles, or 24 pixels.
        int tileHeight = ResourcePack.getImage(57).getHeight();
        int tileCount = height / tileHeight + 1;
        int tileY = 0;

        for(int tile = 0; tile < tileCount; ++tile) {
            // Tiles start at x, y and stack downward.
            g.drawImage(ResourcePack.getImage(57), x, y + tileY, Graphics.TOP | Graphics.LEFT);
            tileY += tileHeight;
        }

    }

    /**
     * Passes straight to Image.getRGB with the same argument order.
     */
    public static final void getImageRgb(Image image, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgbData, offset, scanLength, x, y, width, height);
    }

    public static final void drawRgbData(Graphics g, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        g.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Reports a fixed 240 by 320 size instead of the display's own size, so layout code sees those
     * values on any device.
     */
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }
}
