import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// an animated picture whose actions (frame sequences) come from a .sprite file beside its .png sheet
public final class ResourceManager extends Sprite {

    private static Hashtable sheets = new Hashtable();
    private static Image missing;

    private int[][] actions;
    private int action;
    private boolean looping;
    public boolean animationDone;

    public ResourceManager(String spritePath, String pngPath) {
        super(sheet(pngPath));
        try {
            DataInputStream stream = new DataInputStream(Loader.open(spritePath));
            int width = stream.readShort();
            int height = stream.readShort();
            int refX = stream.readShort();
            int refY = stream.readShort();
            actions = new int[stream.readByte()][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new int[stream.readByte()];
                for (int j = 0; j < actions[i].length; j++) {
                    actions[i][j] = stream.readByte();
                }
            }
            stream.close();
            setImage(sheet(pngPath), width, height);
            defineReferencePixel(refX, refY);
        } catch (Exception e) {
            // a missing picture shows nothing and keeps the game going
            System.out.println(spritePath + " missing");
            actions = new int[10][1];
        }
        setAction(0);
    }

    private static Image sheet(String path) {
        Image image = (Image) sheets.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                sheets.put(path, image);
            } catch (Exception e) {
                if (missing == null) {
                    missing = Image.createImage(1, 1);
                }
                image = missing;
            }
        }
        return image;
    }

    public final void setAction(int action) {
        this.action = action;
        setFrameSequence(actions[action]);
        animationDone = false;
    }

    public final void playAction(int action, boolean loop) {
        setAction(action);
        looping = loop;
    }

    public final int getAction() {
        return action;
    }

    public final void setLooping(boolean loop) {
        looping = loop;
    }

    // a non-looping action stays on its last frame and reports that it is done
    public final void nextFrame() {
        if (looping || getFrame() < getFrameSequenceLength() - 1) {
            super.nextFrame();
        } else {
            animationDone = true;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        setRefPixelPosition(x, y);
        paint(g);
    }

    public static final void clear() {
        sheets.clear();
    }

    // BattleAnimation.release calls it once for each picture it lets go: a full collection each time
    // would stall the frame, dropping the cached sheets is enough
    public static final void freeMemory() {
        clear();
    }
}
