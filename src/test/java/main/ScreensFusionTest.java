/*
 * Drives the save point's screens on a simulated phone: each test sets up a game at the save
 * point, presses keys, waits for state numbers and then checks experience, weapon level, gold, the
 * bag and the saved records. toFusion seeds exp and bag before 5 opens the fusion list, and every
 * test ends with ScreenSetup.leave from the @After method, which reads the phone field each test
 * assigns.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The save point (state 23, 5 on its spot in the village): fusing gems into the weapon (9), the
 * paid level-up with its weapon (24) and stats (22) screens, the level-up's refusals, and saving.
 */
public class ScreensFusionTest {

    private Phone phone;

    /** At the save point with the given weapon level, exp and gold and the bag {id, level}...; 5 opens the fusion list. */
    private GameMain toFusion(int progress, int level, int exp, int gold, int... bag) {
        // The bag is filled after the exp is set and before 5 is pressed, so the list opened by
        // that press sees it; bag entries come as id, level pairs, so 0, 1, 20, 0 is a level-1 gem
        // of id 0 and an item of id 20.
        phone = ScreenSetup.atSavePoint(progress, level, gold);
        phone.game.battleState.exp = exp;
        ScreenSetup.bag(phone, bag);
        phone.press(Phone.KEY_5);
        phone.waitForState(9, 2000);
        return phone.game;
    }

    @After
    public void backToMap() {
        ScreenSetup.leave(phone);
    }

    @Test
    public void aGemAddsExperience() {
        GameMain game = toFusion(ScreenSetup.PROGRESS, 1, 0, 100, 0, 1, 20, 0);
        assertEquals("the list holds the gems only", 1, game.gemList.size);
        phone.press(Phone.KEY_5);
        // Below the level threshold no price is asked, so the gem's use shows as the list emptying
        // with no confirmation pending.
        Phone.waitUntil("the gem to be used", () -> game.gemList.size == 0 && !game.confirmPending, 3000);
        // level 1, exp 0, a level-1 gem: (12 - 2 - (2 + 1 - 1) * 3) * 1 * 1 * 50 / 50 * 5 / 4 = 5
        assertEquals(5, game.battleState.exp);
        assertEquals(1, game.battleState.level);
        assertEquals("below the threshold it costs nothing", 100, game.gold);
        assertEquals("20", ScreenSetup.ids(game.itemList));
        assertEquals(9, game.state);
    }

    @Test
    public void crossingTheThresholdBuysTheLevelThenShowsWeaponAndStats() {
        GameMain game = toFusion(ScreenSetup.PROGRESS, 1, 45, 100, 0, 7);
        BattleScene battle = game.battleState;
        phone.press(Phone.KEY_5);
        // 45 + (22 * 50 / 95) * 5 / 4 = 58 reaches level 1's 50: the price is asked first
        assertTrue("the gold prompt", game.shopPending);
        // While the gold prompt is open nothing is applied yet: exp stays at 45 until the left
        // soft key pays.
        assertEquals(45, battle.exp);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(24, 3000);
        assertEquals(2, battle.level);
        // 58 minus level 1's threshold of 50 leaves 8.
        assertEquals("the exp above the threshold carries over", 8, battle.exp);
        assertEquals("1 * 1 * 30 gold", 70, game.gold);
        assertEquals("", ScreenSetup.ids(game.itemList));
        // The weapon screen (24) comes first, and the stats screen (22) is given up to 8 seconds
        // to follow it.
        phone.waitForState(22, 8000);
        assertEquals("level 2's attack", battle.levelTable[2][3], battle.heroMaxStats[0]);
        assertEquals(battle.levelTable[2][6], battle.hero.maxHp);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(23, 2000);
        assertEquals("at level 2 the super shop's weapon is announced", 19, game.dialogId);
    }

    @Test
    public void levelUpWithoutTheGoldOpensTheSuperShop() {
        // Level 2 with 340 exp and a level-7 gem crosses the threshold, but 100 gold is short of
        // the price.
        GameMain game = toFusion(ScreenSetup.PROGRESS, 2, 340, 100, 0, 7);
        phone.press(Phone.KEY_5);
        assertTrue(game.shopPending);
        phone.press(Phone.LEFT_SOFT);
        // 2 * 2 * 30 = 120 gold
        ScreenSetup.waitDialog(phone, 16);
        phone.waitForState(34, 3000);
        assertEquals("on the 20000 gold tab", 3, game.shopTab);
        assertEquals(100, game.gold);
        assertEquals(2, game.battleState.level);
        assertEquals(340, game.battleState.exp);
        assertEquals("the gem stays", "0", ScreenSetup.ids(game.itemList));
        // Leaving the super shop from here returns to the fusion list, not the save point menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(9, 2000);
    }

    @Test
    public void levelUpTooEarlyInTheStoryIsRefused() {
        // progress 7 is before the weapon tutorial (10)
        GameMain game = toFusion(7, 2, 340, 1000, 0, 7);
        phone.press(Phone.KEY_5);
        // Message 23 refuses before any price is asked; the second wait lets it close, after which
        // the fusion list (9) is still shown and nothing has changed.
        ScreenSetup.waitDialog(phone, 23);
        assertFalse("no price asked", game.shopPending);
        ScreenSetup.waitDialog(phone);
        assertEquals(9, game.state);
        assertEquals(1000, game.gold);
        assertEquals(2, game.battleState.level);
        assertEquals(340, game.battleState.exp);
        assertEquals("0", ScreenSetup.ids(game.itemList));
    }

    @Test
    public void levelFiveAsksForPurchaseItemTwoAndTakesNoGold() {
        GameMain game = toFusion(ScreenSetup.PROGRESS, 5, 3670, 800, 0, 7);
        phone.press(Phone.KEY_5);
        // the gain falls to the gem's level, 7: 3677 reaches level 5's 3675
        assertTrue(game.shopPending);
        phone.press(Phone.LEFT_SOFT);
        // At level 5 the confirm leads to the purchase screen (31) rather than taking gold.
        phone.waitForState(31, 2000);
        assertEquals("the level cap purchase", 2, game.itemIndex);
        assertEquals(800, game.gold);
        // the SMS stand-in answers unpaid: nothing changes, and back leads to the fusion list
        ScreenSetup.sendSms(phone);
        assertEquals("the send failed", 2, game.menuMode);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(9, 2000);
        assertEquals(5, game.battleState.level);
        assertEquals(3670, game.battleState.exp);
        assertEquals(800, game.gold);
        assertEquals("0", ScreenSetup.ids(game.itemList));
        // Bit 4 of unlockFlags stays clear because the purchase was not paid.
        assertEquals("no level cap flag", 0, game.unlockFlags & 4);
    }

    @Test
    public void savingWritesTheGame() {
        phone = ScreenSetup.atSavePoint(ScreenSetup.PROGRESS, 3, 1234);
        GameMain game = phone.game;
        game.battleState.exp = 77;
        ScreenSetup.bag(phone, 20, 0, 0, 4);
        // DOWN moves to the menu's second entry, the save; 5 on the first entry opens the fusion
        // list, as in toFusion.
        phone.press(Phone.DOWN);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 6);
        // The records are read only after saving turns false, so the write has finished; bag 20,
        // 0, 0, 4 shows in record order as ids 20 and 0.
        Phone.waitUntil("the save to end", () -> !game.saving, 3000);
        assertEquals("a save to continue", 1, ScreenSetup.recordByte(1));
        assertEquals("20 0", ScreenSetup.recordBag());
        assertEquals(ScreenSetup.PROGRESS, ScreenSetup.recordByte(4));
        assertEquals("the village", 0, ScreenSetup.recordByte(5));
        assertEquals(3, ScreenSetup.recordByte(6));
        assertEquals(77, ScreenSetup.recordInt(7));
        assertEquals(1234, ScreenSetup.recordInt(17));
        assertEquals("the avatar's place", ScreenSetup.avatar(phone).x, ScreenSetup.recordInt(25));
        assertEquals(ScreenSetup.avatar(phone).y, ScreenSetup.recordInt(26));
    }
}
