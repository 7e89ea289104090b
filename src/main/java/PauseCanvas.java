import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * "Paused" overlay canvas.  Any key returns to {@link GameScreen}.
 */
public final class PauseCanvas extends Canvas implements Runnable {
    private Font   font;
    private int        labelH;
    private String     msg;
    private String     banner;
    private int        screenW;
    private int        screenH;
    public  boolean stopped;

    /**
     * Constructor -- small system font, pause strings, 240x320.
     */
    public PauseCanvas() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.labelH = this.font.getHeight();
        this.msg = "\u0418\u0433\u0440\u0430 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430...";  // "Игра приостановлена..."
        this.banner = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431. \u043a\u043b\u0430\u0432\u0438\u0448\u0443"; // "Нажмите люб. клавишу"
        // A fixed 240x320 layout, whatever the real canvas size.
        this.screenW = 240;
        this.screenH = 320;
        this.stopped = false;

        setFullScreenMode(true);

        (new Thread(this)).start();
    }

    /**
     * Render the pause overlay.
     */
    public final void paint(final Graphics canvasGraphics) {
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, this.screenW, this.screenH);
        // White in RGB (0xFFFFFF).
        canvasGraphics.setColor(16777215);
        canvasGraphics.setFont(this.font);
        // >> binds looser than -, so y is (screenH - labelH) / 2: vertically centred.
        canvasGraphics.drawString(this.msg, (this.screenW - this.font.stringWidth(this.msg)) >> 1, this.screenH - this.labelH >> 1, 0);
        // Right-aligned on the bottom line.
        canvasGraphics.drawString(this.banner, this.screenW - this.font.stringWidth(this.banner), this.screenH - this.labelH, 0);
    }

    /**
     * Pause-overlay background thread.  Repaints every 100 ms until
     * {@code this.stopped} is set.
     */
    public final void run() {
        // Ends once keyPressed sets stopped; a new canvas starts a new thread.
        while (!this.stopped) {
            try {
                Thread.sleep(100L);
                this.repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any key resumes: return to the game canvas.
     */
    public final void keyPressed(final int keyCode) {
        // Swap back to the game
        JTCMIDlet.display.setCurrent(JTCMIDlet.game);

        // Stop the background thread
        this.stopped = true;

        GameScreen.backToMenuPending = false;
    }

}
