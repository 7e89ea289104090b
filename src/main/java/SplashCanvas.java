/*
 * Shows the splash screen. A background thread repaints every 100 ms, and each paint advances the
 * frame counter: paints 1–14 draw logo0 and paints 15–24 draw logo1. The 25th paint clears the
 * running flag shared with run() and switches the display to the game screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash-screen canvas.  Shows logo0 then logo1, one frame per repaint,
 * and then switches the display to the game screen.
 */
public final class SplashCanvas extends Canvas
		implements Runnable {

	public int frame = 0;
	public Image logo0 = null;
	public Image logo1 = null;
	public boolean running = true;

	public SplashCanvas() {
		if (logo0 == null) {
			try {
				logo0 = Image.createImage("/logo0.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (logo1 == null) {
			try {
				logo1 = Image.createImage("/logo1.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.fillRect(0, 0, 240, 320);
		frame++;
		if (frame < 15) {
			g.drawImage(logo0, 0, 0, 0);
		} else if (frame < 25) {
			g.drawImage(logo1, 0, 0, 0);
		} else {
			// Clearing running ends run()'s loop after its current sleep, so repaints stop.
			running = false;
			JTCMIDlet.display.setCurrent(JTCMIDlet.game);
		}
	}

	public final void run() {
		while (running) {
			try {
				this.repaint();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
