package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fights in scene stages (state 8): a random encounter started by walking, the hero's combo and
 * rage skills, defeat and the revive offer, and the guard of a duel. The game is put into a scene
 * stage the way a map exit does it, then played with keys.
 */
public class CombatTest {

    private Phone phone;

    /** Starts a new game and waits for its first map stage (state 6) to take keys. */
    private void newGame() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the first map stage", () -> phone.game.state == 6 && !phone.game.transitionActive, 20000);
    }

    /**
     * Leaves the map the way a map exit into a scene stage does: the stage and its scene, then the
     * fade, which ends in loading phase 4. Waits until the scene plays (state 8, fade over).
     */
    private void enterScene(int stageId, int scene) {
        GameMain game = phone.game;
        game.stageId = (byte) stageId;
        game.actionIndex = (byte) scene;
        game.fadeIn = true;
        game.fadeAlpha = 0;
        game.transitionActive = true;
        Phone.waitUntil("scene stage " + stageId, () -> game.state == 8 && !game.transitionActive, 20000);
    }

    /** Walks right until a random encounter starts, then waits for the battle phase (battlePhase 2). */
    private void walkIntoFight(int battleMode) {
        GameMain game = phone.game;
        phone.holdUntil(Phone.RIGHT, "an encounter", () -> game.battleMode != 0, 20000);
        assertEquals(battleMode, game.battleMode);
        Phone.waitUntil("the battle phase", () -> game.battlePhase == 2, 10000);
    }

    @Test
    public void pressingFiveWinsAFightAndRollsTheLoot() {
        newGame();
        // stage 25 scene 0: random encounters of kind 1 with weak enemies (one of them shoots)
        enterScene(25, 0);
        GameMain game = phone.game;
        BattleScene battle = game.battleState;
        assertEquals(1, game.shopController.sceneTable[0][1][0]);
        walkIntoFight(1);
        int enemies = battle.actorCount;
        assertTrue(enemies >= 1);
        assertTrue("the enemies come from the right", battle.actors[0].x > battle.hero.x);
        phone.holdUntil(Phone.KEY_5, "the loot screen", () -> game.state == 30, 30000);
        for (int i = 0; i < enemies; i++) {
            assertTrue("enemy " + i + " beaten", battle.actors[i].dead);
        }
        assertNotNull("the loot was rolled", game.lootResults);
        assertEquals(game.oddsCount, game.lootResults.length);
        assertFalse(battle.hero.dead);
    }

    @Test
    public void aSkillKeyNeedsTheRageTheHudAsksFor() {
        newGame();
        enterScene(23, 0);
        GameMain game = phone.game;
        Hero hero = game.battleState.hero;
        walkIntoFight(1);
        // key 7 (skill 1): its key hint shows from 60 rage
        hero.rage = 59;
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.KEY_7);
            assertTrue("no skill below 60 rage", hero.state != 25);
        }
        assertEquals(59, hero.rage);
        hero.rage = 60;
        boolean started = false;
        for (int i = 0; i < 10 && !started; i++) {
            phone.press(Phone.KEY_7);
            started = hero.state == 25;
        }
        assertTrue("the skill of key 7 starts at 60 rage", started);
        assertEquals("its rage is spent", 0, hero.rage);
        assertEquals(4, hero.skillIndex);
    }

    @Test
    public void aBeatenHeroReachesTheReviveOffer() {
        newGame();
        enterScene(23, 0);
        GameMain game = phone.game;
        walkIntoFight(1);
        game.battleState.hero.hp = 0;
        Phone.waitUntil("the revive offer", () -> game.state == 36 || game.state == 31, 20000);
        assertTrue(game.battleState.hero.dead);
        assertEquals("the offer is purchase item 7", 7, game.itemIndex);
    }

    @Test
    public void aDuelGuardBlocksTheEnemysAttack() {
        newGame();
        // stage 25 scene 2 is a duel scene
        enterScene(25, 2);
        GameMain game = phone.game;
        BattleScene battle = game.battleState;
        Hero hero = battle.hero;
        assertEquals(2, game.shopController.sceneTable[2][1][0]);
        // past story progress 2 the hero takes damage, so an unblocked hit would show
        game.difficulty = 3;
        walkIntoFight(2);
        Unit enemy = battle.actors[0];
        int hp = hero.hp;
        boolean[] seen = new boolean[32];
        boolean[] heroSeen = new boolean[32];
        // walking away from an attacking enemy guards
        int back = enemy.x > hero.x ? Phone.LEFT : Phone.RIGHT;
        phone.holdUntil(back, "a blocked attack", () -> {
            seen[battle.actors[0].state] = true;
            heroSeen[hero.state] = true;
            return seen[15] || seen[16];
        }, 60000);
        assertTrue("the enemy attacked (state 18)", seen[18] || seen[15]);
        assertTrue("the hero guarded (state 9)", heroSeen[9]);
        assertFalse("the hero was never hurt", heroSeen[6]);
        assertEquals("a blocked attack costs no hp", hp, hero.hp);
    }
}
