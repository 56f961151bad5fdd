package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The screens of a scene stage (state 8), in the entry scene of stage 25 with its teleport circle:
 * the loot of a won fight (30, and 17 for a full bag) and the travel map (21, key 0) with its cost
 * and refusals.
 */
public class ScreensFieldTest {

    private Phone phone;
    private GameMain game;

    @After
    public void backToMap() {
        ScreenSetup.leave(phone);
    }

    /**
     * Stage 25's entry scene, with the given gold and bag, its teleport circle touched. A fresh
     * entry (from the village) puts the hero at the scene's start, far from its right edge, for a
     * walk into a fight.
     */
    private void inScene(boolean fresh, int gold, int... bag) {
        if (fresh) {
            // the level-10 weapon keeps the fights short
            phone = ScreenSetup.onMap(0, ScreenSetup.PROGRESS, 10, gold);
            ScreenSetup.toScene(phone, 25, 0);
        } else {
            phone = ScreenSetup.inScene(25, 0, ScreenSetup.PROGRESS, 2, gold);
        }
        game = phone.game;
        Phone.waitUntil("the circle's node open and its message closed",
            () -> game.battleState.targetStates[3] == 1 && !game.dialogOpen, 5000);
        ScreenSetup.bag(phone, bag);
    }

    /**
     * Walks into a fight and wins it with 5, up to the loot screen (30). A luck of 1000 (the gem-drop
     * stat of the stones) makes the fight drop a gem besides its gold.
     */
    private void winAFight() {
        BattleScene battle = game.battleState;
        battle.embedBonuses[4] = 1000;
        battle.computeHeroStats();
        phone.holdUntil(Phone.RIGHT, "an encounter", () -> game.battleMode != 0, 20000);
        phone.holdUntil(Phone.KEY_5, "the loot screen", () -> game.state == 30, 30000);
        assertEquals("gold first", 24, game.lootResults[0][0]);
        assertTrue("and a gem", game.lootResults.length >= 2);
    }

    @Test
    public void lootOfAWonFightIsCollected() {
        inScene(true, 300);
        winAFight();
        assertFalse(game.bagFull);
        short[][] loot = game.lootResults;
        phone.press(Phone.KEY_5);
        phone.waitForState(8, 2000);
        assertEquals(300 + loot[0][1], game.gold);
        assertEquals(loot.length - 1, game.itemList.size);
        for (int i = 1; i < loot.length; i++) {
            ItemSlot item = (ItemSlot) game.itemList.get(i - 1);
            assertEquals(loot[i][0], item.id);
            assertEquals(loot[i][1], item.level);
        }
    }

    @Test
    public void lootForAFullBagWaitsForTheBagToBeTidied() {
        inScene(true, 300);
        ScreenSetup.fillBag(phone);
        winAFight();
        assertTrue("背包已满请整理背包", game.bagFull);
        short[][] loot = game.lootResults;
        phone.press(Phone.KEY_5);
        phone.waitForState(17, 2000);
        for (int i = 1; i < loot.length; i++) {
            // a potion: 5 picks it, right chooses 丢弃, 5 discards it
            phone.press(Phone.KEY_5);
            phone.press(Phone.RIGHT);
            phone.press(Phone.KEY_5);
            ScreenSetup.waitDialog(phone, 12);
            ScreenSetup.waitDialog(phone);
        }
        assertEquals(40 - (loot.length - 1), game.itemList.size);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(30, 2000);
        assertFalse("room for the loot", game.bagFull);
        phone.press(Phone.KEY_5);
        phone.waitForState(8, 2000);
        assertEquals(300 + loot[0][1], game.gold);
        assertEquals(40, game.itemList.size);
        ItemSlot last = (ItemSlot) game.itemList.get(39);
        assertEquals(loot[loot.length - 1][0], last.id);
    }

    @Test
    public void lootForAFullBagCanBeLeftForItsGold() {
        inScene(true, 300);
        ScreenSetup.fillBag(phone);
        winAFight();
        assertTrue(game.bagFull);
        short[][] loot = game.lootResults;
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(8, 2000);
        assertEquals(300 + loot[0][1], game.gold);
        assertEquals(40, game.itemList.size);
        assertEquals("potions only", "20", ScreenSetup.ids(game.itemList).substring(0, 2));
        for (int i = 0; i < 40; i++) {
            assertEquals(20, ((ItemSlot) game.itemList.get(i)).id);
        }
    }

    /** Key 0 opens the travel map on stage 25's node (index 3 of trackData, at 162, 211). */
    private void openMap() {
        phone.press(Phone.KEY_0);
        phone.waitForState(21, 2000);
        assertEquals(3, game.battleState.currentNode);
        assertEquals(3, game.hitIndex);
    }

    /** Moves the cursor one step up (out of line with node 3's row), then left until it is on node `node`. */
    private void cursorTo(int node) {
        phone.holdUntil(Phone.UP, "the cursor up", () -> game.mapCursorY <= 201, 3000);
        phone.holdUntil(Phone.LEFT, "node " + node, () -> game.hitFound && game.hitIndex == node, 5000);
        phone.frames(1);
        assertEquals(node, game.hitIndex);
    }

    @Test
    public void travelPaysItsCostAndLoadsTheStage() {
        inScene(false, 200);
        openMap();
        // node 1 is the village (stage 0), open from the start
        cursorTo(1);
        phone.press(Phone.KEY_5);
        assertTrue("是否花费125金传送", game.choosingTarget);
        assertEquals("(25 / 23) * |0 - 25| * 5", 125, GameCanvas.travelCost(25, 0));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(75, game.gold);
        ScreenSetup.waitFree(phone, 0);
        assertEquals("the village's autosave", 75, ScreenSetup.recordInt(17));
        assertEquals(0, ScreenSetup.recordByte(5));
    }

    @Test
    public void aClosedCircleIsRefused() {
        inScene(false, 200);
        // node 2, stage 24, whose circle has not been touched
        game.battleState.targetStates[2] = 0;
        openMap();
        cursorTo(2);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 9);
        assertFalse(game.choosingTarget);
        assertEquals(200, game.gold);
        assertEquals(25, game.stageId);
        ScreenSetup.waitDialog(phone);
        phone.press(Phone.KEY_0);
        phone.waitForState(8, 2000);
    }

    @Test
    public void theCurrentCircleIsRefused() {
        inScene(false, 200);
        openMap();
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 10);
        assertFalse(game.choosingTarget);
        assertEquals(200, game.gold);
        assertEquals(25, game.stageId);
    }

    @Test
    public void travelWithoutTheGoldOpensTheSuperShop() {
        inScene(false, 100);
        openMap();
        cursorTo(1);
        phone.press(Phone.KEY_5);
        phone.press(Phone.LEFT_SOFT);
        ScreenSetup.waitDialog(phone, 16);
        phone.waitForState(34, 3000);
        assertEquals(100, game.gold);
        assertEquals(25, game.stageId);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(21, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(8, 2000);
    }
}
