/*
 * the shop of blue's castle at 2,6, opened by fire on a new map: buying, refusal for lack of gold,
 * and buying back a fallen king.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class ShopTest extends OnTheMap {

    @Before
    public void toTheCastle() {
        Play.cursorTo(2, 6);
    }

    @Test
    public void aSoldierIsBoughtAtTheOwnFreeCastle() {
        Play.key(Play.FIRE);
        Screen shop = Play.current();
        assertEquals(3, shop.type);
        assertEquals("Soldier", shop.items[0]);
        assertEquals("Wyvern", shop.items[8]);
        Play.key(Play.RIGHT);
        // moving in the shop shows the highlighted unit's sprite in the panel.
        assertSame(shop.sprites[1], scene.panel.unit);
        Play.keys(Play.LEFT, Play.FIRE);
        // 300 less 150 for the soldier; it stands on the castle and has already acted.
        assertEquals(150, scene.funds[0]);
        Unit soldier = scene.unitAt(2, 6, (byte) 0);
        assertEquals(0, soldier.type);
        assertEquals(2, soldier.state);
        // a castle held by a unit opens no shop
        Play.key(Play.FIRE);
        assertSame(scene, GameMidlet.engine.screen);
    }

    @Test
    public void aUnitDearerThanTheGoldIsRefused() {
        Play.key(Play.FIRE);
        Screen shop = Play.current();
        // left from the first item selects one dearer than 300 gold.
        Play.keys(Play.LEFT, Play.FIRE);
        assertEquals("Not enough gold", Play.current().items[0]);
        Play.waitFor(() -> GameMidlet.engine.screen == shop, 100);
        // once the message gives way to the shop, gold and the castle are untouched.
        assertEquals(300, scene.funds[0]);
        assertNull(scene.unitAt(2, 6, (byte) 0));
    }

    @Test
    public void theWaitingKingIsBoughtBack() {
        Unit king = scene.unitsByArmy[0][0];
        king.remove();
        king.hp = 0;
        // hp 0 and state 3 mark the king as fallen and off the map.
        king.state = 3;
        scene.funds[0] = 500;
        // another army's offer holds no king of this one
        assertEquals(scene.extraSlots + 1, Unit.getArmy((byte) 1).length);
        Play.key(Play.FIRE);
        assertSame(king, Play.current().sprites[0]);
        Play.key(Play.FIRE);
        assertSame(king, scene.unitAt(2, 6, (byte) 0));
        assertEquals(100, king.hp);
        // bought back at full hp for 400 of the 500 gold.
        assertEquals(100, scene.funds[0]);
    }
}
