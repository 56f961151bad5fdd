package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Scene stages (state 8, run by ShopController): entering one from a map exit, leaving a scene by
 * its edge, the placed units of a boss scene, the recoloured enemy sheets, and the retreat after a lost
 * fight.
 */
public class SceneTest {

    private Phone phone;

    /** Starts a new game and waits for its first map stage (state 6) to take keys. */
    private void newGame() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the first map stage", () -> phone.game.state == 6 && !phone.game.transitionActive, 20000);
    }

    /**
     * Leaves the map the way a map exit into a scene stage does (MenuController's doors): the stage
     * and its scene, then the fade, which ends in loading phase 4. Waits until the scene stage
     * plays (state 8, fade over) and its location message has closed.
     */
    private void enterScene(int stageId, int scene) {
        leaveMap(stageId, scene);
        GameMain game = phone.game;
        Phone.waitUntil("the fade", () -> !game.transitionActive, 5000);
        Phone.waitUntil("the message to close", () -> !game.dialogOpen, 5000);
    }

    /** The map exit alone: returns as the scene stage appears (state 8, its fade still running). */
    private void leaveMap(int stageId, int scene) {
        GameMain game = phone.game;
        game.stageId = (byte) stageId;
        game.actionIndex = (byte) scene;
        game.fadeIn = true;
        game.fadeAlpha = 0;
        game.transitionActive = true;
        Phone.waitUntil("scene stage " + stageId, () -> game.state == 8, 20000);
    }

    /** The player's avatar on a map stage (the last of MenuController's slots). */
    private Actor avatar() {
        Actor[] slots = phone.game.menuController.slots;
        return slots[slots.length - 1];
    }

    /** Walks with an arrow held until the avatar's x (or y) has reached the value or the map changed. */
    private void walk(int key, boolean horizontal, int to) {
        int stage = phone.game.stageId;
        phone.holdUntil(key, "the avatar at " + to, () -> {
            if (phone.game.stageId != stage) {
                return true;
            }
            int at = horizontal ? avatar().x : avatar().y;
            return key == Phone.RIGHT || key == Phone.DOWN ? at >= to : at <= to;
        }, 10000);
    }

    /** Holds a key for n frames. */
    private void hold(int keyCode, int frames) {
        phone.canvas.keyPressed(keyCode);
        phone.frames(frames);
        phone.canvas.keyReleased(keyCode);
        phone.frames(1);
    }

    @Test
    public void mapExitEntersTheSceneAtItsStart() {
        newGame();
        phone.playPrologueToVillage();
        GameMain game = phone.game;
        // village: down the open column 7 to row 11, then east through the gate to the plain (17)
        walk(Phone.DOWN, false, 11 * 32 + 24);
        walk(Phone.RIGHT, true, 14 * 32 + 16);
        Phone.waitUntil("the plain", () -> phone.free(17), 15000);
        // the plain's door to stage 24 is three tiles east of the arrival spot: walk in
        walk(Phone.RIGHT, true, 10 * 32);
        Phone.waitUntil("scene stage 24", () -> game.state == 8 && !game.transitionActive, 20000);
        assertEquals(24, game.stageId);
        assertEquals(1, game.subStage);
        assertEquals(0, game.actionIndex);
        short[] start = game.shopController.sceneTable[0][1];
        assertEquals("entry scene with its teleport circle", 1, start[1]);
        assertEquals(start[2], game.battleState.hero.x);
        assertEquals(280, game.battleState.hero.y);
        assertTrue(game.battleState.hero.visible);
        assertEquals("the field of a scene", 960, game.screen.worldWidth);
    }

    @Test
    public void rightEdgeLeadsToTheNextScene() {
        newGame();
        enterScene(25, 0);
        GameMain game = phone.game;
        Hero hero = game.battleState.hero;
        // close to the right edge, as after walking there
        hero.x = 900;
        hold(Phone.RIGHT, 12);
        Phone.waitUntil("the next scene", () -> game.state == 8 && !game.transitionActive && game.actionIndex == 1, 20000);
        assertEquals(25, game.stageId);
        assertEquals("right edge", 1, game.shopController.exitIndex);
        assertEquals("40 pixels inside the left edge", 40, hero.x);
        assertEquals(280, hero.y);
    }

    @Test
    public void enemyKeepsItsPaletteWhenEarlierTypesAreNotOnTheMap() throws Exception {
        newGame();
        // stage 25 (types {4,0}, {1,1}, {7,0}, {13,0}); its scene 0 lists types 4 and 1
        enterScene(25, 0);
        BattleScene battle = phone.game.battleState;
        int recoloured = typeOneSheetColour(battle);
        // a map that lists type 1 alone: the type 4 row before it is filtered out
        Field info = BattleScene.class.getDeclaredField("enemyInfo");
        info.setAccessible(true);
        info.set(battle, new short[][] {{1, 1, 0, 0, 0, 10, 5, 5, 100}});
        battle.loadEnemyModels();
        assertEquals("the sheet of palette 1", recoloured, typeOneSheetColour(battle));
    }

    /** A pixel of palette entry 0 in the first sheet of the loaded type 1 enemy. */
    private static int typeOneSheetColour(BattleScene battle) throws Exception {
        Field ids = BattleScene.class.getDeclaredField("enemyIds");
        Field sheets = BattleScene.class.getDeclaredField("actorImages");
        ids.setAccessible(true);
        sheets.setAccessible(true);
        byte[][] enemyIds = (byte[][]) ids.get(battle);
        for (int i = 0; i < enemyIds.length; i++) {
            if (enemyIds[i][0] == 1) {
                int[] rgb = new int[1];
                ((Image[][]) sheets.get(battle))[i][0].getRGB(rgb, 0, 1, 1, 1, 1, 1);
                return rgb[0];
            }
        }
        throw new AssertionError("no type 1 enemy loaded");
    }

    @Test
    public void bossScenePlacesItsUnitsAndStartsTheFight() {
        newGame();
        // stage 24 scene 3: the four stageSpawnTable rows {12, 1, 3, x, 280, palette}
        leaveMap(24, 3);
        GameMain game = phone.game;
        BattleScene battle = game.battleState;
        assertTrue("nothing has moved yet", game.transitionActive);
        assertEquals(3, game.shopController.sceneTable[3][1][0]);
        int[][] rows = {{200, 0}, {350, 0}, {500, 2}, {650, 1}};
        assertEquals(rows.length, battle.actorCount);
        for (int i = 0; i < rows.length; i++) {
            assertEquals(12, battle.actors[i].type);
            assertEquals(rows[i][0], battle.actors[i].x);
            assertEquals(280, battle.actors[i].y);
            assertEquals(rows[i][1], battle.actors[i].palette);
            assertTrue(battle.actors[i].visible);
            assertTrue("stats from mapEnemyInfo", battle.actors[i].maxHp > 0);
        }
        assertFalse("no random encounter in a boss scene", battle.hero.encounterEnabled);
        Phone.waitUntil("the fight", () -> game.battleMode == 1, 10000);
        assertTrue(game.shopController.inBattle);
        Phone.waitUntil("the battle phase", () -> game.battlePhase == 2, 10000);
    }

    @Test
    public void wonBossFightEndsInTheLoot() {
        newGame();
        // stage 24: from scene 2 through its right edge into the boss scene 3
        enterScene(24, 2);
        GameMain game = phone.game;
        BattleScene battle = game.battleState;
        battle.hero.x = 900;
        hold(Phone.RIGHT, 12);
        Phone.waitUntil("the boss scene", () -> game.state == 8 && game.actionIndex == 3, 20000);
        Phone.waitUntil("the battle phase", () -> game.battlePhase == 2, 20000);
        for (int i = 0; i < battle.actorCount; i++) {
            battle.actors[i].hp = 0;
        }
        Phone.waitUntil("the loot", () -> game.state == 30, 20000);
        assertFalse(game.shopController.inBattle);
        assertEquals(0, game.battleMode);
    }

    @Test
    public void decliningTheReviveRetreatsToTheTown() {
        newGame();
        // stage 30 (up to 30 retreat to the snow town, stage 5), scene 3 is a boss scene
        enterScene(30, 3);
        GameMain game = phone.game;
        Hero hero = game.battleState.hero;
        Phone.waitUntil("the battle phase", () -> game.battlePhase == 2, 20000);
        hero.hp = 0;
        Phone.waitUntil("the revive offer", () -> game.state == 31, 20000);
        assertEquals(7, game.itemIndex);
        assertTrue(game.shopController.closed);
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the town", () -> game.state == 6 && !game.transitionActive, 20000);
        assertEquals(5, game.stageId);
        assertEquals(5, game.stage);
        assertEquals(hero.maxHp * 30 / 100, hero.hp);
        assertFalse(hero.dead);
        phone.frames(30);
        assertSame("the game plays on in the town", phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(6, game.state);
    }
}
