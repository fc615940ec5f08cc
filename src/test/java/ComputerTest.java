/*
 * the computer's turn played through the real game: blue ends its turn from the game menu, the red
 * army acts alone, and each test checks the map once blue plays again. lastRedSoldierBeside trims
 * the red army to one known soldier, so that the unit able to act is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerTest extends OnTheMap {

    // the red army left with its one soldier, beside the blue soldier
    static Unit lastRedSoldierBeside(Unit soldier) {
        Unit red = Play.unit(0, 1);
        // walked from the end, as taking a unit out may shift the later indices.
        for (int i = scene.units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) scene.units.elementAt(i);
            if (unit.side == 1 && unit != red) {
                unit.remove();
            }
        }
        red.setPosition(soldier.tileX + 1, soldier.tileY);
        return red;
    }

    @Test
    public void theRedArmyAttacksAndHandsTheTurnBack() {
        Unit soldier = Play.unit(0, 0);
        lastRedSoldierBeside(soldier);
        // the right soft key opens the game menu and fire takes its first item, which ends the
        // blue turn; red may take up to 1000 frames before blue plays again.
        Play.keys(Play.RIGHT_SOFT, Play.FIRE);
        Play.waitFor(() -> scene.currentArmy == 1, 20);
        Play.waitFor(() -> scene.currentArmy == 0, 1000);
        int hp = 0;
        for (int i = 0; i < scene.units.size(); i++) {
            Unit unit = (Unit) scene.units.elementAt(i);
            hp += unit.side == 0 ? unit.hp : 0;
        }
        assertTrue(hp < 500);
    }

    @Test
    public void aCatapultShootsFromWhereItStandsAndLeavesTheHouses() {
        Unit soldier = Play.unit(0, 0);
        lastRedSoldierBeside(soldier).remove();
        // with its last soldier removed, the catapult is the only red unit, so any hp the blue
        // soldier loses comes from it.
        Unit catapult = Unit.create((byte) 7, (byte) 1, 4, 8);
        Play.keys(Play.RIGHT_SOFT, Play.FIRE);
        Play.waitFor(() -> scene.currentArmy == 1, 20);
        Play.waitFor(() -> scene.currentArmy == 0, 1000);
        assertEquals(4, catapult.tileX);
        assertEquals(8, catapult.tileY);
        assertTrue(soldier.hp < 100);
        // aCatapultWrecksAHouse shows a wrecked tile turning to code 1, so code 8 still at 6,8
        // means the catapult left it standing.
        assertEquals(8, scene.tileCodes[6][8]);
    }

    @Test
    public void beatingTheLastEnemyWinsThenNewGameStartsAfresh() {
        Unit soldier = Play.unit(0, 0);
        lastRedSoldierBeside(soldier).hp = 1;
        Play.actionsOf(soldier);
        Play.attack();
        assertEquals("Victory! Every enemy unit is beaten.", Play.current().items[0]);
        Play.key(Play.DOWN);
        assertEquals(0, Play.current().type);
        Play.newGame();
        assertEquals(10, scene.units.size());
        // losing every blue unit is a defeat
        for (int i = scene.units.size() - 1; i >= 0; i--) {
            if (((Unit) scene.units.elementAt(i)).side == 0) {
                scene.units.removeElementAt(i);
            }
        }
        scene.checkEnd();
        assertEquals("Defeat... your army is lost.", Play.current().items[0]);
    }
}
