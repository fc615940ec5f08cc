/*
 * fights, their counters and their aftermath, played on a fresh map through Play's keys or by
 * calling the scene directly. Most tests set units side by side with setPosition, start a fight,
 * wait for the scene to be back on the map with no battle, then check hp, state, level, graves,
 * houses and gold. The battle tests instead paint BattleAnimation frame by frame to watch its
 * states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest extends OnTheMap {

    @Test
    public void aSoldierAttacksAnAdjacentSoldierThatStrikesBack() {
        Unit soldier = Play.unit(0, 0);
        Unit enemy = Play.unit(0, 1);
        // one tile to the right, so the fight is adjacent and the enemy strikes back.
        enemy.setPosition(soldier.tileX + 1, soldier.tileY);
        // experience equal to the upgrade cost is what levelUp needs, so the fight ends with level
        // 1.
        soldier.experience = soldier.getUpgradeCost();
        Play.actionsOf(soldier);
        BattleAnimation battle = Play.attack();
        // both start at 100 hp, so each side's remaining hp is 100 less the damage the battle
        // records for it.
        assertEquals(100 - battle.attackDamage, enemy.hp);
        // attackOver is true here, after a counter, and false for the archer's uncountered shot
        // below.
        assertTrue(battle.attackOver);
        assertEquals(100 - battle.defendDamage, soldier.hp);
        // state 2 is the same value a unit has after Wait in MapTest.
        assertEquals(2, soldier.state);
        assertEquals(1, soldier.level);
    }

    @Test
    public void theFightsLastFrameIsPaintedOnceItsPicturesAreGone() throws Exception {
        Unit soldier = Play.unit(0, 0), enemy = Play.unit(0, 1);
        enemy.setPosition(soldier.tileX + 1, soldier.tileY);
        scene.fight(soldier, enemy);
        // painted directly, without the loop's turn; it must still reach battleEnded within 400
        // frames after the pictures are released.
        for (int i = 0; i < 400 && !scene.battleEnded; i++) {
            scene.battle.paint(Play.screen);
        }
        assertTrue(scene.battleEnded);
    }

    @Test
    public void theBlowShakesThePictureSidewaysAndTheDefenderRunsOffBeforeStrikingBack() throws Exception {
        Unit soldier = Play.unit(0, 0), enemy = Play.unit(0, 1);
        enemy.setPosition(soldier.tileX + 1, soldier.tileY);
        scene.fight(soldier, enemy);
        BattleAnimation battle = scene.battle;
        for (int i = 0; i < 400 && battle.state != BattleAnimation.State_ATTACK_P06_COMBAT; i++) {
            battle.paint(Play.screen);
        }
        // one frame after entering the combat state, the picture sits exactly one moveStep to the
        // left.
        battle.paint(Play.screen);
        assertEquals(-battle.moveStep, battle.offsetX);
        for (int i = 0; i < 400 && battle.state != BattleAnimation.State_DEFEND_P02_SCROLLING_PASS; i++) {
            battle.paint(Play.screen);
        }
        // by the defender's scrolling pass, its first sprite has moved past the left edge of the
        // screen.
        assertTrue(battle.defendSprites[0].getX() < 0);
    }

    @Test
    public void anArcherShootsFromTwoTilesWithoutCounter() {
        Unit archer = Play.unit(1, 0);
        // two tiles below is in the archer's reach but not adjacent, so no counter comes back and
        // the archer keeps all 100 hp.
        Play.unit(0, 1).setPosition(archer.tileX, archer.tileY + 2);
        Play.actionsOf(archer);
        BattleAnimation battle = Play.attack();
        assertFalse(battle.attackOver);
        assertEquals(100, archer.hp);
    }

    @Test
    public void theDeadLeaveAGraveFromWhichAWizardRaisesASkeleton() {
        Unit soldier = Play.unit(0, 0);
        Unit enemy = Play.unit(0, 1);
        enemy.setPosition(soldier.tileX + 1, soldier.tileY);
        enemy.hp = 1;
        Play.actionsOf(soldier);
        Play.attack();
        assertFalse(scene.units.contains(enemy));
        // the grave is a unit of the dead one's side, 1, with type 11.
        Unit grave = scene.unitAt(enemy.tileX, enemy.tileY, (byte) 1);
        assertEquals(11, grave.type);
        Unit wizard = Play.unit(3, 0);
        wizard.setPosition(enemy.tileX, enemy.tileY + 2);
        Play.actionsOf(wizard);
        // Raise from two tiles away swaps the grave for a type 10 skeleton on the wizard's side,
        // 0.
        Play.choose("Raise");
        assertNull(scene.unitAt(enemy.tileX, enemy.tileY, (byte) 1));
        Unit skeleton = scene.unitAt(enemy.tileX, enemy.tileY, (byte) 0);
        assertEquals(10, skeleton.type);
        assertEquals(0, skeleton.side);
    }

    @Test
    public void aSoldierOccupiesANeutralHouse() {
        Unit soldier = Play.unit(0, 0);
        soldier.setPosition(5, 5);
        // owner -1 is a house held by no army.
        assertEquals(-1, scene.ownerOf(5, 5));
        Play.actionsOf(soldier);
        Play.choose("Occupy");
        assertEquals(0, scene.ownerOf(5, 5));
        assertTrue(scene.isBlocked(5, 5, (byte) 0));
        // the next turn's gold: castle 50, houses 30 and 30
        scene.endTurn();
        scene.endTurn();
        assertEquals(300 + 110, scene.funds[0]);
    }

    @Test
    public void aCatapultWrecksAHouse() {
        Unit catapult = Unit.create((byte) 7, (byte) 0, 4, 8);
        Play.actionsOf(catapult);
        Play.choose("Attack");
        // the first target has type -1, a tile rather than a unit.
        assertEquals(-1, scene.targets[scene.targetIndex].type);
        int x = scene.cursorX, y = scene.cursorY;
        Play.key(Play.FIRE);
        Play.frame();
        // the tile under the cursor when fire was pressed turns to code 1, and the catapult has
        // acted.
        assertEquals(1, scene.tileCodes[x][y]);
        assertEquals(2, catapult.state);
    }

    @Test
    public void counterOnlyWhenAdjacentAndMelee() {
        Unit soldier = Play.unit(0, 0), archer = Play.unit(1, 1);
        Unit catapult = Unit.create((byte) 7, (byte) 1, soldier.tileX - 1, soldier.tileY);
        archer.setPosition(soldier.tileX + 1, soldier.tileY);
        // an adjacent archer can strike the soldier, an adjacent catapult cannot, and the archer
        // at two tiles cannot.
        assertTrue(archer.canAttack(soldier, soldier.tileX, soldier.tileY));
        assertFalse(catapult.canAttack(soldier, soldier.tileX, soldier.tileY));
        archer.setPosition(soldier.tileX + 2, soldier.tileY);
        assertFalse(archer.canAttack(soldier, soldier.tileX, soldier.tileY));
    }

    @Test
    public void damageIsCappedByTheDefendersHp() {
        Unit king = Play.unit(9, 0), soldier = Play.unit(0, 1);
        soldier.hp = 3;
        // the king's blow is cut to the 3 hp left, so attack returns 3 and hp stops at 0, not
        // below.
        assertEquals(3, king.attack(soldier));
        assertEquals(0, soldier.hp);
    }

    @Test
    public void aLevelCostsItsExperience() {
        Unit soldier = Play.unit(0, 0);
        soldier.experience = soldier.getUpgradeCost() - 1;
        // one point short fails; at exactly the cost the level rises to 1 and all the experience
        // is spent.
        assertFalse(soldier.levelUp());
        soldier.experience++;
        assertTrue(soldier.levelUp());
        assertEquals(1, soldier.level);
        assertEquals(0, soldier.experience);
    }

    @Test
    public void poisonEndsWhenThePoisonersArmyPlaysAgain() {
        Unit spider = Play.unit(5, 1), soldier = Play.unit(0, 0);
        spider.setPosition(soldier.tileX + 1, soldier.tileY);
        // red made the current army so that the spider is the one attacking.
        scene.currentArmy = 1;
        scene.fight(spider, soldier);
        assertEquals(1, soldier.statusFlags & 1);
        Play.waitFor(() -> scene.sceneState == scene.mapState && scene.battle == null, 400);
        // the first endTurn passes to blue and the poison stays; the second brings red, the
        // poisoner's army, back and clears bit 1.
        scene.endTurn();
        assertEquals(1, soldier.statusFlags & 1);
        scene.endTurn();
        assertEquals(0, soldier.statusFlags & 1);
    }
}
