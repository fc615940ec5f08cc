/*
 * Shows a full-screen white canvas with the logo centered. The constructor holds the calling
 * thread for 1.5 seconds before handing the display back to whatever was current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// the maker's logo, shown for a moment when the MIDlet starts
public final class SplashScreen extends Canvas {

    private Image logo;

    public SplashScreen(MIDlet midlet) {
        setFullScreenMode(true);
        try {
            logo = Image.createImage("/logo/logo.png");
        } catch (Exception e) {
            System.out.println("/logo/logo.png missing");
        }
        Display display = Display.getDisplay(midlet);
        Displayable previous = display.getCurrent();
        display.setCurrent(this);
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
        }
        // If nothing was current beforehand, the splash stays on screen after the wait.
        if (previous != null) {
            display.setCurrent(previous);
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // If the logo failed to load, the screen stays plain white.
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
