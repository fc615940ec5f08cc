/*
 * rules checked with the game started once and no map needed: the two key layouts, how an action
 * of ResourceManager ends, and text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules that the start and the menus rest on
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void keysMapToActionsInBothLayouts() {
        GameCanvas canvas = GameMidlet.engine;
        // Play's up, down, left, right and fire codes and the two soft keys each map to their own
        // bit.
        int[] layout1 = {canvas.getGameAction(50), canvas.getGameAction(56), canvas.getGameAction(52), canvas.getGameAction(54),
                         canvas.getGameAction(53), canvas.getGameAction(-6), canvas.getGameAction(-7)};
        assertArrayEquals(new int[] {1, 2, 4, 8, 16, 1024, 2048}, layout1);
        GameCanvas.keyLayout = 1;
        int[] layout2 = {canvas.getGameAction(49), canvas.getGameAction(51), canvas.getGameAction(50), canvas.getGameAction(42),
                         canvas.getGameAction(35), canvas.getGameAction(56)};
        // the shared layout is put back before asserting, so that a failing check cannot leave
        // layout 1 set for later tests.
        GameCanvas.keyLayout = 0;
        assertArrayEquals(new int[] {1, 2, 4, 8, 16, 128}, layout2);
    }

    @Test
    public void anActionEndsUnlessItLoops() {
        ResourceManager fighter = new ResourceManager("/fight/b0.sprite", "/fight/b0.png");
        fighter.playAction(3, false);
        // action 3 has three frames: two calls step from frame 0 to 2, and the third finds no
        // frame left and sets animationDone.
        for (int i = 0; i < 3; i++) {
            assertFalse(fighter.animationDone);
            fighter.nextFrame();
        }
        assertTrue(fighter.animationDone);
        fighter.playAction(3, true);
        for (int i = 0; i < 10; i++) {
            fighter.nextFrame();
        }
        assertFalse(fighter.animationDone);
        // a missing picture shows nothing and keeps the game going
        ResourceManager missing = new ResourceManager("/fight/none.sprite", "/fight/none.png");
        // a missing sheet gives ten one-frame actions and looping starts false, so the first
        // nextFrame already ends the action.
        missing.setAction(5);
        missing.nextFrame();
        assertTrue(missing.animationDone);
    }

    @Test
    public void textWrapsAtSpacesAndNewlines() {
        javax.microedition.lcdui.Font font = GameCanvas.boldFont;
        // one pixel wider than "one two" keeps those two words together but pushes "three" down,
        // and the newline breaks before "four".
        String[] lines = Launcher.wrapText("one two three\nfour", font.stringWidth("one two") + 1, font);
        assertArrayEquals(new String[] {"one two", "three", "four"}, lines);
    }
}
