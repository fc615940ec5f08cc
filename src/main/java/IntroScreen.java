/*
 * Shows a sound question first (state 0). Once choose is called, it pages through three story
 * pictures with a caption each, one page every PAGE_TIME milliseconds counted from that call.
 * paint works out the page from the clock on each call. It sets done once the last page has had
 * its time, and leaves that page on screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// asks whether to play sound, then shows the story pictures one after the other
public final class IntroScreen {

    public static final int PAGE_TIME = 1500;

    public int state = 0;
    public boolean done = false;
    private int width, height;
    private long startTime;
    private Image[] pictures = new Image[3];

    public IntroScreen(int width, int height) {
        this.width = width;
        this.height = height;
        for (int i = 0; i < pictures.length; i++) {
            try {
                pictures[i] = Image.createImage("/pic/intro" + i + ".png");
            } catch (Exception e) {
                System.out.println("/pic/intro" + i + ".png missing");
            }
        }
        // once the settings are saved, their sound choice stands
        try {
            // A stored settings record skips the question and starts the pages at once.
            if (GameCanvas.readRecord("settings", 0) != null) {
                choose();
            }
        } catch (Exception e) {
        }
    }

    public final void choose() {
        state = 1;
        startTime = System.currentTimeMillis();
    }

    public final void begin() {
        GameCanvas.playMusic(1, 1);
    }

    public final void close() {
        pictures = null;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(GameCanvas.boldFont);
        if (state == 0) {
            g.drawString(Launcher.getString(193), width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString(Launcher.getString(194), 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(Launcher.getString(195), width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // At 3200 ms in, page is 2. From 4500 ms it reaches 3, which sets done and clamps back to
        // the last page.
        int page = (int) (System.currentTimeMillis() - startTime) / PAGE_TIME;
        if (page >= pictures.length) {
            done = true;
            page = pictures.length - 1;
        }
        // A picture that failed to load stays null, so only its caption is drawn.
        if (pictures[page] != null) {
            g.drawImage(pictures[page], width / 2, 10, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString(Launcher.getString(196 + page), width / 2, height - 20, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
