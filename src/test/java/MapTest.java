/*
 * the map screen driven by keys: the cursor and the scrolling view, selecting and moving a unit
 * with undo, the info and danger views, the game menu with its minimap, help and end of turn, and
 * the reach and path rules behind movement. Each test starts on a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends OnTheMap {

    @Test
    public void newGameShowsTheMapWithTheCursorOnTheKing() {
        assertEquals(10, scene.units.size());
        // only x is compared; the cursor starts on blue's first unit of unitsByArmy.
        assertEquals(scene.unitsByArmy[0][0].tileX, scene.cursorX);
        assertEquals(34, scene.tileCodes[7][9]);
    }

    @Test
    public void theViewFollowsTheCursorWhichStaysOnTheMap() {
        Play.cursorTo(12, 5);
        // tiles are 40 px wide: tile 12 spans 480 to 520, and the view scrolls just far enough
        // that 520 is its right edge.
        assertEquals(12 * 40 + 40 - scene.viewWidth, scene.viewX);
        Play.keys(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT);
        // four steps right from 12 stop at 15, the map's last column.
        assertEquals(15, scene.cursorX);
        Play.cursorTo(0, 0);
        Play.keys(Play.LEFT, Play.UP);
        // all four are zero only if neither the cursor nor the view goes below 0.
        assertEquals(0, scene.cursorX + scene.cursorY + scene.viewX + scene.viewY);
    }

    @Test
    public void aSoldierWalksInItsReachAndWaits() {
        Unit soldier = Play.unit(0, 0);
        Play.cursorTo(soldier.tileX, soldier.tileY);
        Play.key(Play.FIRE);
        // a tile out of reach is refused, the selection stays
        Play.cursorTo(soldier.tileX + 5, soldier.tileY);
        Play.key(Play.FIRE);
        assertEquals(BattleScene.SELECTED, scene.mode);
        Play.cursorTo(soldier.tileX + 3, soldier.tileY);
        Play.key(Play.FIRE);
        Play.waitFor(() -> GameMidlet.engine.screen != scene, 40);
        // after the walk the action menu shows, type 13; the soldier went from 4 to 7.
        assertEquals(13, Play.current().type);
        assertEquals(7, soldier.tileX);
        // back puts it where it was
        Play.key(Play.RIGHT_SOFT);
        assertEquals(4, soldier.tileX);
        Play.key(Play.FIRE);
        Play.waitFor(() -> GameMidlet.engine.screen != scene, 40);
        // fire again walks it back to 7 and reopens the menu, whose last item is Wait.
        assertEquals("Wait", Play.current().items[Play.current().itemCount - 1]);
        Play.keys(Play.LEFT, Play.FIRE);
        assertEquals(2, soldier.state);
        assertEquals(7, soldier.tileX);
    }

    @Test
    public void infoAndDangerAreaOfAUnit() {
        Unit archer = Play.unit(1, 1);
        Play.cursorTo(archer.tileX, archer.tileY);
        Play.key(Play.INFO);
        assertSame(archer, Play.current().unit);
        Play.key(Play.RIGHT_SOFT);
        // from the info screen, back and fire turn on the danger view for that unit.
        Play.key(Play.FIRE);
        assertEquals(BattleScene.DANGER, scene.mode);
        // it walks up to the river at x 8, and shoots 2 tiles beyond
        assertEquals(2, scene.roadCosts[9][4]);
        // tiles it reaches by walking keep a cost, the two tiles it only shoots at hold 127, and
        // 6,4 beyond both holds 0.
        assertEquals(127, scene.roadCosts[8][4]);
        assertEquals(127, scene.roadCosts[7][4]);
        assertEquals(0, scene.roadCosts[6][4]);
    }

    @Test
    public void theGameMenuShowsTheMinimapAndHelpAndEndsTheTurn() {
        Play.key(Play.RIGHT_SOFT);
        assertEquals(11, Play.current().type);
        Play.keys(Play.DOWN, Play.FIRE);
        // the minimap draws from the very array the map uses, not a copy.
        assertSame(scene.tileCodes, Play.current().mapData);
        Play.keys(Play.RIGHT_SOFT, Play.RIGHT_SOFT, Play.DOWN, Play.DOWN, Play.FIRE);
        String help = "";
        for (int i = 0; i < Play.current().items.length; i++) {
            help += Play.current().items[i] + " ";
        }
        // the help text names the key whose code is 32.
        assertTrue(help, help.indexOf(GameMidlet.engine.keyNameOf(32)) > 0);
        Play.keys(Play.RIGHT_SOFT, Play.RIGHT_SOFT, Play.FIRE);
        // the red army's castle and house: 50 + 30
        assertEquals(1, scene.currentArmy);
        // red starts with 300 gold too, so 380 once its turn begins.
        assertEquals(380, scene.funds[1]);
        assertNotNull(Play.current().listener);
    }

    @Test
    public void reachAndPathFollowTheTerrainCosts() {
        Unit soldier = Play.unit(0, 0);
        soldier.setPosition(7, 4);
        scene.clearCosts();
        // markReach fills roadCosts left empty by clearCosts; a tile it leaves at 0 is out of
        // reach.
        soldier.markReach(scene.roadCosts);
        // forest costs 2, water stops it: across the river only by the bridge
        assertEquals(1, scene.roadCosts[7][0]);
        assertEquals(0, scene.roadCosts[5][2]);
        assertEquals(0, scene.roadCosts[8][4]);
        assertEquals(1, scene.roadCosts[9][4]);
        java.util.Vector path = soldier.findPath(7, 4, 9, 4);
        // the path's points are short pairs of x and y; the third of five is 8,5, one row below
        // the straight line, where it crosses the river.
        assertEquals(5, path.size());
        assertEquals(8, ((short[]) path.elementAt(2))[0]);
        assertEquals(5, ((short[]) path.elementAt(2))[1]);
    }
}
