/*
 * Opens a shop counter on a simulated phone with a chosen gold and bag, then buys with 5 on the
 * buy tab or, after RIGHT selects the sell tab, sells the first bag entry with 5 and the left soft
 * key, checking gold, bag ids and stock after each message. Refusals show as messages: 3 followed
 * by the super shop (34) for too little gold, 2 for a full bag, 5 for a key item.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The shops, opened with 5 at their counters: the item shop (state 10, the village's stage 1,
 * stock itemShopList) and the gem house (state 18, stage 2, stock gemShopList); buying, selling
 * and their refusals.
 */
public class ScreensShopTest {

    private Phone phone;
    private GameMain game;

    private void shop(int stage, int gold, int... bag) {
        phone = ScreenSetup.inShop(stage, ScreenSetup.PROGRESS, gold);
        game = phone.game;
        ScreenSetup.bag(phone, bag);
    }

    @After
    public void backToMap() {
        ScreenSetup.leave(phone);
    }

    @Test
    public void itemShopSellsPotionsAndElixirsAndBuysBack() {
        shop(1, 5000);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 1);
        assertEquals("a potion costs 80", 4920, game.gold);
        assertEquals("20", ScreenSetup.ids(game.itemList));
        ScreenSetup.waitDialog(phone);
        // 生命之源 (id 22): its price doubles with each level bought
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        ItemSlot stock = (ItemSlot) game.itemShopList.get(2);
        assertEquals(22, stock.id);
        // Level and price are read before buying because the purchase raises both on this same
        // stock object, e.g. level 0 becomes 1 and the price 500 << 1 = 1000; from level 5 the
        // price stays at 16000.
        int level = stock.level;
        int price = stock.price;
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 1);
        assertEquals(4920 - price, game.gold);
        assertEquals("20 22", ScreenSetup.ids(game.itemList));
        assertEquals(level + 1, ((ItemSlot) game.itemList.get(1)).level);
        assertEquals(level + 1, stock.level);
        assertEquals(level + 1 < 5 ? 500 << (level + 1) : 16000, stock.price);
        ScreenSetup.waitDialog(phone);
        // the sell tab lists the bag; a potion sells for 8, with the left soft key
        phone.press(Phone.RIGHT);
        assertEquals(1, game.dealUi.index);
        phone.press(Phone.KEY_5);
        assertTrue("是否卖出", game.confirmingSale);
        phone.press(Phone.LEFT_SOFT);
        ScreenSetup.waitDialog(phone, 4);
        // The potion was the bag's first entry, so selling it at 8 leaves only id 22.
        assertEquals(4920 - price + 8, game.gold);
        assertEquals("22", ScreenSetup.ids(game.itemList));
    }

    @Test
    public void gemHouseSellsGemsAndBuysBack() {
        // Bag 1, 5 is one level-5 gem of id 1.
        shop(2, 1000, 1, 5);
        ItemSlot stock = (ItemSlot) game.gemShopList.get(0);
        assertEquals("the village's stock starts with the level-7 attack gem", 0, stock.id);
        assertEquals(7, stock.level);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 1);
        assertEquals("7 * 7 * 10 gold", 510, game.gold);
        assertEquals("1 0", ScreenSetup.ids(game.itemList));
        assertEquals(7, ((ItemSlot) game.itemList.get(1)).level);
        ScreenSetup.waitDialog(phone);
        phone.press(Phone.RIGHT);
        // The sale takes the bag's first entry, the level-5 gem of id 1, so only the bought id 0
        // remains.
        phone.press(Phone.KEY_5);
        phone.press(Phone.LEFT_SOFT);
        ScreenSetup.waitDialog(phone, 4);
        assertEquals("a level-5 gem sells for 5 * 5", 535, game.gold);
        assertEquals("0", ScreenSetup.ids(game.itemList));
    }

    @Test
    public void buyingWithoutTheGoldOpensTheSuperShop() {
        // 50 gold is below the potion's 80.
        shop(1, 50);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 3);
        phone.waitForState(34, 3000);
        assertEquals(3, game.shopTab);
        assertEquals(50, game.gold);
        assertEquals("", ScreenSetup.ids(game.itemList));
        phone.press(Phone.RIGHT_SOFT);
        // Leaving the super shop returns to the item shop (10).
        phone.waitForState(10, 2000);
    }

    @Test
    public void buyingIntoAFullBagIsRefused() {
        shop(1, 1000);
        ScreenSetup.fillBag(phone);
        phone.press(Phone.KEY_5);
        // fillBag leaves 40 entries, so the purchase is refused with message 2 and no gold is
        // taken.
        ScreenSetup.waitDialog(phone, 2);
        assertEquals(1000, game.gold);
        assertEquals(40, game.itemList.size);
    }

    @Test
    public void aKeyItemIsNotSold() {
        shop(1, 100, 25, 0);
        phone.press(Phone.RIGHT);
        phone.press(Phone.KEY_5);
        phone.press(Phone.LEFT_SOFT);
        ScreenSetup.waitDialog(phone, 5);
        assertEquals(100, game.gold);
        assertEquals("25", ScreenSetup.ids(game.itemList));
    }
}
