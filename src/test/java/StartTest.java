import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenuWhichTurnsAndExits() throws Exception {
        Play.start();
        Screen menu = Play.current();
        assertEquals(0, menu.type);
        // hidden by the host it pauses; * goes on
        GameMidlet.engine.hideNotify();
        assertTrue(GameCanvas.paused);
        // 42 is the * key.
        Play.key(42);
        assertFalse(GameCanvas.paused);
        Play.key(Play.RIGHT);
        assertEquals(1, menu.selectedIndex);
        // Action 1 plays while the menu turns.
        assertEquals(1, BattleScene.menuAnimation.getAction());
        // the turn ends, the label of the selected item shows again
        Play.waitFor(() -> BattleScene.menuAnimation.getAction() == 2, 20);
        Play.keys(Play.RIGHT, Play.FIRE);
        assertTrue(Play.current().showLogo);
        // The last item shows the logo and the MIDlet ends.
        Play.waitFor(() -> GameMidlet.instance == null, 100);
    }
}
