/*
 * Something that can be drawn at a point with an anchor, with a known width.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {

    public void draw(Graphics g, int x, int y, int anchor);

    public int getWidth();
}
