/*
 * Loads a sheet of equal-size frames, with the frame size read from a .sprite file, and draws one
 * frame at a time. The frame index picks a cell in row-major order across the sheet. animate steps
 * the index round and setFrame sets it. The stored position offsets both draw calls, while paint
 * and drawFrame take absolute coordinates. setActive(false) makes every draw do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a picture of one or more frames of the same size, side by side in one sheet
public class Cursor implements Drawable {

    public int frameWidth;
    public int frameHeight;
    public short posX;
    public short posY;
    public int anchorX;
    public int anchorY;
    Image sheet;
    int frameCount;
    int currentFrame;
    boolean active = true;

    // name: the sheet's path in the jar without its ending; the .sprite beside it gives the frame size
    public Cursor(String name) {
        try {
            // The .sprite holds four shorts in this order: frame width, frame height, anchorX,
            // anchorY.
            DataInputStream stream = new DataInputStream(Loader.open("/" + name + ".sprite"));
            frameWidth = stream.readShort();
            frameHeight = stream.readShort();
            anchorX = stream.readShort();
            anchorY = stream.readShort();
            stream.close();
            sheet = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            // Any read or image failure ends construction with the path, lacking its ending.
            throw new IllegalArgumentException("/" + name);
        }
        // Only whole cells count: a 64x32 sheet of 16x16 frames gives 4 columns times 2 rows, so 8
        // frames.
        frameCount = (sheet.getWidth() / frameWidth) * (sheet.getHeight() / frameHeight);
    }

    // shares the template's frames
    public Cursor(Cursor template) {
        // The Image object is shared, not copied. Position, current frame and active are not taken
        // from the template, so they start at 0, 0, 0 and true.
        sheet = template.sheet;
        frameWidth = template.frameWidth;
        frameHeight = template.frameHeight;
        anchorX = template.anchorX;
        anchorY = template.anchorY;
        frameCount = template.frameCount;
    }

    public void setFrame(int frame) {
        currentFrame = frame;
    }

    public final int getFrame() {
        return currentFrame;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final void animate() {
        // Wraps to the first frame: with 8 frames, frame 7 becomes 0.
        currentFrame = (currentFrame + 1) % frameCount;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public void setPosition(int x, int y) {
        placeAt(x, y);
    }

    public final void placeAt(int x, int y) {
        // Coordinates outside the short range wrap when stored.
        posX = (short) x;
        posY = (short) y;
    }

    public void draw(Graphics g, int dx, int dy) {
        drawFrame(g, currentFrame, posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, currentFrame, x + posX, y + posY, anchor);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        if (active) {
            int columns = sheet.getWidth() / frameWidth;
            // With 4 columns and 16x16 frames, frame 5 is column 1, row 1, so it is cut from (16,
            // 16).
            g.drawRegion(sheet, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                    0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        drawFrame(g, currentFrame, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }
}
