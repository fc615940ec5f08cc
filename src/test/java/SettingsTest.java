import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsAreSavedAndReadBackByANewStart() throws Exception {
        BattleScene scene = Play.start();
        // no record yet: the intro asks about sound
        assertEquals(0, new IntroScreen(320, 240).state);
        // Answers the sound question and opens the settings, type 15.
        Play.keys(Play.RIGHT, Play.FIRE);
        Screen settings = Play.current();
        assertEquals(15, settings.type);
        // LEFT turns sound on; DOWN then RIGHT sets keyLayout to 1.
        Play.keys(Play.LEFT, Play.DOWN, Play.RIGHT);
        assertTrue(GameCanvas.soundSettings[0]);
        assertEquals(1, GameCanvas.keyLayout);
        Play.key(Play.RIGHT_SOFT);
        assertEquals(0, Play.current().type);
        // in layout 2, 3 turns the menu on and the old 6 does nothing
        Play.key(56 - 5);
        assertEquals(2, Play.current().selectedIndex);
        Play.key(54);
        assertEquals(2, Play.current().selectedIndex);

        // Cleared by hand, so only the saved record can bring the values back.
        GameCanvas.soundSettings[0] = false;
        GameCanvas.keyLayout = 0;
        scene.start();
        assertTrue(GameCanvas.soundSettings[0]);
        assertEquals(1, GameCanvas.keyLayout);
        // the saved sound choice stands: the intro does not ask again
        assertEquals(1, new IntroScreen(320, 240).state);
    }
}
