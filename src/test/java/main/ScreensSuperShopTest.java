package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.SmsSender;

/**
 * The super shop (34, from the left soft key's menu 12) and its SMS purchase screens (36, 31, 33)
 * with the billing stand-in of stubs/, which answers unpaid; the trial check after a level-up.
 * The tests of the rewards set the stand-in to paid, here only, to see each reward applied and
 * saved.
 */
public class ScreensSuperShopTest {

    private Phone phone;
    private GameMain game;

    @After
    public void unpaidAndBackToMap() {
        SmsSender.paid = false;
        ScreenSetup.leave(phone);
    }

    /** In the village with level and gold; the left soft key's menu, its first entry: the super shop. */
    private void toSuperShop(int level, int gold) {
        phone = ScreenSetup.onMap(0, ScreenSetup.PROGRESS, level, gold);
        game = phone.game;
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(12, 2000);
        while (game.mainMenuCursor != 0) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.KEY_5);
        phone.waitForState(34, 2000);
    }

    /** Buys tab `tab` of the super shop: the purchase screen (31) through 36, then the SMS and its answer. */
    private void buy(int tab) {
        while (game.shopTab != tab) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(31, 2000);
        assertEquals(tab + 3, game.itemIndex);
        ScreenSetup.sendSms(phone);
    }

    /** After a paid purchase: the reward is in (menuMode 4) and saved (message 6); back to the shop. */
    private void paidAndBack() {
        assertEquals(4, game.menuMode);
        ScreenSetup.waitDialog(phone, 6);
        ScreenSetup.waitDialog(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(34, 2000);
    }

    @Test
    public void theSendIsRefusedAndNothingIsGranted() {
        toSuperShop(2, 300);
        int flags = game.unlockFlags;
        byte[][] records = {ScreenSetup.record(6), ScreenSetup.record(17), ScreenSetup.record(22),
            ScreenSetup.record(37)};
        buy(2);
        assertEquals("短信发送失败: the failure text", 2, game.menuMode);
        // retry: the left soft key sends again, with the same answer
        ScreenSetup.sendSms(phone);
        assertEquals(2, game.menuMode);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(34, 2000);
        assertEquals(300, game.gold);
        assertEquals(2, game.battleState.level);
        assertEquals(flags, game.unlockFlags);
        assertEquals(0, game.itemCounts[5]);
        assertArrayEquals("nothing saved", records,
            new byte[][] {ScreenSetup.record(6), ScreenSetup.record(17), ScreenSetup.record(22), ScreenSetup.record(37)});
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(12, 2000);
        phone.press(Phone.RIGHT_SOFT);
        ScreenSetup.waitFree(phone, 0);
    }

    @Test
    public void declinedTrialCheckAfterTheFirstLevelUpEndsAtTheTitle() {
        // a new game, which has not bought the full game: its prologue ends in the first level-up
        phone = ScreenSetup.newGame();
        ScreenSetup.spoil();
        game = phone.game;
        Phone.waitUntil("the prologue's level-up", () -> {
            if (game.state == 6 && game.battleState.scriptRunning) {
                phone.press(Phone.FIRE);
            }
            return game.state == 22;
        }, 60000);
        byte[] flags = ScreenSetup.record(22);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(31, 2000);
        assertEquals("the full game purchase", 0, game.itemIndex);
        ScreenSetup.sendSms(phone);
        assertEquals(2, game.menuMode);
        // leaving the failed send goes back to the stats, which offer it again
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(22, 2000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(31, 2000);
        assertEquals(0, game.menuMode);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(33, 2000);
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the title", () -> game.state == 5, 10000);
        assertEquals(0, game.unlockFlags & 1);
        assertArrayEquals(flags, ScreenSetup.record(22));
    }

    @Test
    public void paidPurchasesGrantTheirRewardsAndSaveThem() {
        toSuperShop(2, 300);
        SmsSender.paid = true;
        ScreenSetup.spoil();
        int gain = game.levelExpFor(3, 5);
        buy(0);
        assertEquals("triple experience", 8, game.unlockFlags & 8);
        assertEquals(3 * gain, game.levelExpFor(3, 5));
        assertEquals(8, ScreenSetup.recordByte(22) & 8);
        paidAndBack();
        buy(1);
        assertEquals("the final weapon: level 2 becomes 4", 4, game.battleState.level);
        assertEquals(4, ScreenSetup.recordByte(6));
        paidAndBack();
        buy(2);
        assertEquals(5300, game.gold);
        assertEquals(5300, ScreenSetup.recordInt(17));
        paidAndBack();
        buy(3);
        assertEquals(25300, game.gold);
        assertEquals(25300, ScreenSetup.recordInt(17));
        paidAndBack();
    }

    @Test
    public void paidLevelCapLetsLevelFiveGoOn() {
        phone = ScreenSetup.atSavePoint(ScreenSetup.PROGRESS, 5, 800);
        game = phone.game;
        game.battleState.exp = 3670;
        ScreenSetup.bag(phone, 0, 7);
        phone.press(Phone.KEY_5);
        phone.waitForState(9, 2000);
        phone.press(Phone.KEY_5);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(31, 2000);
        assertEquals(2, game.itemIndex);
        SmsSender.paid = true;
        ScreenSetup.spoil();
        ScreenSetup.sendSms(phone);
        assertEquals(4, game.menuMode);
        assertEquals(6, game.battleState.level);
        assertEquals("level 5's 3675 is paid from the exp", -5, game.battleState.exp);
        assertEquals(800, game.gold);
        assertEquals(4, game.unlockFlags & 4);
        assertEquals(6, ScreenSetup.recordByte(6));
        assertEquals(4, ScreenSetup.recordByte(22) & 4);
        ScreenSetup.waitDialog(phone);
        // back in the list the gem is still fused: the gain at level 6 falls to the gem's level, 7
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(22, 8000);
        assertEquals(2, game.battleState.exp);
        assertEquals("", ScreenSetup.ids(game.itemList));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(23, 2000);
    }

    @Test
    public void paidReviveRestoresTheHeroInItsFight() {
        // the level-10 weapon wins the fight after the revive, whatever the encounter
        phone = ScreenSetup.onMap(0, ScreenSetup.PROGRESS, 10, 300);
        game = phone.game;
        ScreenSetup.toScene(phone, 25, 0);
        BattleScene battle = game.battleState;
        phone.holdUntil(Phone.RIGHT, "an encounter", () -> game.battleMode != 0, 20000);
        Phone.waitUntil("the battle phase", () -> game.battlePhase == 2, 10000);
        battle.hero.hp = 0;
        Phone.waitUntil("the revive offer", () -> game.state == 31, 20000);
        assertEquals(7, game.itemIndex);
        SmsSender.paid = true;
        ScreenSetup.sendSms(phone);
        assertEquals(4, game.menuMode);
        assertFalse(battle.hero.dead);
        assertEquals(battle.hero.maxHp, battle.hero.hp);
        assertTrue(battle.hero.hp > 0);
        assertEquals("hp saved in record 16", battle.hero.hp, ScreenSetup.recordInt(16));
        ScreenSetup.waitDialog(phone);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(8, 2000);
        assertEquals(25, game.stageId);
        // the fight goes on and the hero can win it
        phone.holdUntil(Phone.KEY_5, "the loot screen", () -> game.state == 30, 30000);
        phone.press(Phone.KEY_5);
        phone.waitForState(8, 2000);
    }
}
