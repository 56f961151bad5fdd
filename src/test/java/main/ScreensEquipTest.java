/*
 * Tests the map's right-soft-key screen (state 11) on the game shared through ScreenSetup. Each
 * test first calls openTab, which puts the village game at level 2 with the given gold and bag,
 * opens state 11 and steps right to the wanted tab; the @After step hands the game to
 * ScreenSetup.leave so the next test can reuse it. An embed runs 11, then the bag list 16, then
 * the preview 20, then back to 11, and the tests read gold, embedSlots rows {id, level, value},
 * embedBonuses and heroMaxStats after it. Refusals are checked through embedResult, the state kept
 * and the message id, with nothing paid or moved.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The right soft key's screen on a map (state 11): status (tab 0), embedding and unequipping
 * (tab 1, then 16 and 20) with their refusals, and using or discarding bag items (tab 2).
 */
public class ScreensEquipTest {

    /**
     * What ScreenSetup.arrange puts in every slot; compared with assertArrayEquals, so only its
     * entries matter.
     */
    private static final int[] EMPTY = {-1, -1, -1};

    /**
     * Set by openTab, which every test calls before anything else.
     */
    private Phone phone;
    private GameMain game;
    private BattleScene battle;

    /** In the village at level 2 (slots 0, 1 and 4) with the gold and the bag {id, level}...; opens tab `tab` of state 11. */
    private void openTab(int tab, int gold, int... bag) {
        phone = ScreenSetup.onMap(0, ScreenSetup.PROGRESS, 2, gold);
        game = phone.game;
        battle = game.battleState;
        // arrange in onMap has already emptied the bag; this fills it with the {id, level} pairs
        // given.
        ScreenSetup.bag(phone, bag);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(11, 2000);
        for (int i = 0; i < tab; i++) {
            phone.press(Phone.RIGHT);
        }
        // Three tabs: from tab 2 one more right wraps to 0, so presses equal the index only for
        // tab 0 to 2.
        assertEquals(tab, game.rsoftUi.index);
    }

    /** Slot 0 holds the level-3 attack gem (value 11), as after embedding it. */
    private void embedAttackGem() {
        // Recomputing after the bonus makes heroMaxStats[0] level 2's 50 + 11 = 61, as a real
        // embed leaves it.
        battle.embedSlots[0] = new int[] {0, 3, 11};
        battle.embedBonuses[0] = 11;
        battle.computeHeroStats();
    }

    @After
    public void backToMap() {
        // phone is null if onMap failed in openTab; leave does nothing then.
        ScreenSetup.leave(phone);
    }

    @Test
    public void statusTabsTurnAndLeave() {
        openTab(0, 100);
        // Kept so the check below can see that leaving pops exactly one entry from stateStack.
        int depth = game.stateStack.top;
        assertTrue("the objective is laid out", phone.canvas.lineCount > 0);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, game.rsoftUi.index);
        phone.press(Phone.RIGHT);
        assertEquals(0, game.rsoftUi.index);
        phone.press(Phone.RIGHT_SOFT);
        ScreenSetup.waitFree(phone, 0);
        assertEquals("the map's entry is taken back", depth - 1, game.stateStack.top);
    }

    @Test
    public void embeddingPaysFillsTheSlotAndReturnsTheOldItem() {
        // Bag: attack gem level 3 (id 0) and defense gem level 4 (id 1). Gold goes 100 to 75 to
        // 50, so each embed costs 25 here.
        openTab(1, 100, 0, 3, 1, 4);
        phone.press(Phone.KEY_5);
        phone.waitForState(16, 2000);
        assertEquals("gems and stones only", 2, game.bagList.size);
        phone.press(Phone.KEY_5);
        phone.waitForState(20, 2000);
        assertEquals("the preview: level 2's 50 + 11", 61, game.combatStats[0]);
        phone.press(Phone.KEY_5);
        phone.waitForState(11, 3000);
        assertEquals(75, game.gold);
        assertArrayEquals(new int[] {0, 3, 11}, battle.embedSlots[0]);
        assertEquals(11, battle.embedBonuses[0]);
        assertEquals(61, battle.heroMaxStats[0]);
        assertEquals("1", ScreenSetup.ids(game.itemList));

        // the level-4 defense gem (value 4 * 8 = 32) into the same slot: the attack gem comes back
        phone.press(Phone.KEY_5);
        // After the first embed the bag list holds only the defense gem, so 5 picks it.
        phone.waitForState(16, 2000);
        phone.press(Phone.KEY_5);
        phone.waitForState(20, 2000);
        phone.press(Phone.KEY_5);
        phone.waitForState(11, 3000);
        assertEquals(50, game.gold);
        assertArrayEquals(new int[] {1, 4, 32}, battle.embedSlots[0]);
        // The attack bonus leaves with its gem while the defense bonus takes index 1.
        assertEquals(0, battle.embedBonuses[0]);
        assertEquals(32, battle.embedBonuses[1]);
        assertEquals("level 2's 45 + 32", 77, battle.heroMaxStats[1]);
        assertEquals("0", ScreenSetup.ids(game.itemList));
        assertEquals(3, ((ItemSlot) game.itemList.get(0)).level);
    }

    @Test
    public void sevenUnequipsIntoTheBag() {
        openTab(1, 100);
        embedAttackGem();
        // Unequipping takes effect at once and costs nothing: gold stays 100.
        phone.press(Phone.KEY_7);
        assertArrayEquals(EMPTY, battle.embedSlots[0]);
        assertEquals("0", ScreenSetup.ids(game.itemList));
        assertEquals(3, ((ItemSlot) game.itemList.get(0)).level);
        assertEquals(0, battle.embedBonuses[0]);
        assertEquals(50, battle.heroMaxStats[0]);
        assertEquals(100, game.gold);
    }

    /** From tab 1 on slot `slot`'s place in the level's route, opens the bag list and tries the first item. */
    private void tryEmbedding(int upPresses) {
        // The UP count alone picks the slot on level 2's route, starting from slot 0.
        for (int i = 0; i < upPresses; i++) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.KEY_5);
        phone.waitForState(16, 2000);
        phone.press(Phone.KEY_5);
        // A refusal keeps state 16, so two frames are waited rather than a state change.
        phone.frames(2);
    }

    /** Nothing was embedded, paid or taken from the bag. */
    private void assertNothingChanged(int gold, String bag) {
        for (int i = 0; i < battle.embedSlots.length; i++) {
            assertArrayEquals(EMPTY, battle.embedSlots[i]);
        }
        assertEquals(gold, game.gold);
        assertEquals(bag, ScreenSetup.ids(game.itemList));
        assertEquals(0, battle.embedBonuses[0]);
    }

    @Test
    public void aGemDoesNotGoIntoAStoneSlot() {
        openTab(1, 100, 0, 3);
        // level 2's route is slots 0, 1, 4: up twice reaches stone slot 4
        tryEmbedding(2);
        assertEquals(4, game.activeSlot);
        assertEquals("神石槽不能镶嵌宝石", 0, game.embedResult);
        assertEquals(16, game.state);
        assertNothingChanged(100, "0");
    }

    @Test
    public void aStoneDoesNotGoIntoAGemSlot() {
        openTab(1, 100, 4, 0);
        tryEmbedding(0);
        assertEquals(0, game.activeSlot);
        assertEquals("宝石槽不能镶嵌神石", 1, game.embedResult);
        assertEquals(16, game.state);
        assertNothingChanged(100, "4");
    }

    @Test
    public void anEmptyListEmbedsNothing() {
        // The only item is a potion, which the list of gems and stones leaves out.
        openTab(1, 100, 20, 0);
        tryEmbedding(0);
        assertEquals("the list holds no gem or stone", 0, game.bagList.size);
        assertEquals("此处无物品", 3, game.embedResult);
        assertEquals(16, game.state);
        assertNothingChanged(100, "20");
    }

    @Test
    public void embeddingWithoutTheGoldOpensTheSuperShop() {
        // 20 gold is less than the 25 an embed costs, so 5 on the preview opens message 16 and
        // then the shop screen 34 without paying; the right soft key returns to the preview.
        openTab(1, 20, 0, 3);
        tryEmbedding(0);
        assertEquals(20, game.state);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 16);
        phone.waitForState(34, 3000);
        assertNothingChanged(20, "0");
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(20, 2000);
    }

    @Test
    public void unequippingIntoAFullBagIsRefused() {
        openTab(1, 100);
        embedAttackGem();
        // With 40 items the gem has no room: message 11 opens and slot 0 keeps it.
        ScreenSetup.fillBag(phone);
        phone.press(Phone.KEY_7);
        ScreenSetup.waitDialog(phone, 11);
        assertArrayEquals(new int[] {0, 3, 11}, battle.embedSlots[0]);
        assertEquals(11, battle.embedBonuses[0]);
        assertEquals(40, game.itemList.size);
    }

    /** On tab 2: 5 picks the item under the cursor (the first), 5 again uses it. */
    private void useFirst() {
        phone.press(Phone.KEY_5);
        // The first 5 only picks the item; the second acts on it.
        assertTrue(game.itemPicking);
        phone.press(Phone.KEY_5);
    }

    @Test
    public void bagItemsHealRaiseTheMaximaOrAreDiscarded() {
        openTab(2, 100, 20, 0, 21, 0, 22, 0, 23, 0, 0, 3, 20, 0);
        // Lowered so the potions have room to heal. Each used item leaves the bag, so the next is
        // first: potion 20 gives 64 (164), potion 21 gives 160 but is capped at 320, item 22 adds
        // 50 max hp (370) and item 23 adds 50 max rage (170).
        battle.hero.hp = 100;
        // level 2: max hp 320, max rage 120
        useFirst();
        ScreenSetup.waitDialog(phone, -2);
        assertEquals("100 + 20% of 320", 164, battle.hero.hp);
        ScreenSetup.waitDialog(phone);
        useFirst();
        ScreenSetup.waitDialog(phone, -3);
        assertEquals("164 + 50% of 320, no more than 320", 320, battle.hero.hp);
        ScreenSetup.waitDialog(phone);
        useFirst();
        ScreenSetup.waitDialog(phone, 13);
        assertEquals(50, battle.bonusStats[2]);
        assertEquals(370, battle.hero.maxHp);
        ScreenSetup.waitDialog(phone);
        useFirst();
        ScreenSetup.waitDialog(phone, 14);
        assertEquals(50, battle.bonusStats[3]);
        assertEquals(170, battle.hero.maxRage);
        ScreenSetup.waitDialog(phone);
        assertEquals("0 20", ScreenSetup.ids(game.itemList));
        // a gem can only be discarded ("是否丢弃")
        useFirst();
        assertEquals("20", ScreenSetup.ids(game.itemList));
        // a potion: right chooses 丢弃
        phone.press(Phone.KEY_5);
        // For a potion the choice starts on use; right moves it to discard, confirmed by message
        // 12.
        phone.press(Phone.RIGHT);
        phone.press(Phone.KEY_5);
        ScreenSetup.waitDialog(phone, 12);
        assertEquals("", ScreenSetup.ids(game.itemList));
        assertEquals(320, battle.hero.hp);
        assertEquals(100, game.gold);
    }

    @Test
    public void aPotionAtFullHpIsKept() {
        // At full hp the potion is refused with message 15 and stays in the bag.
        openTab(2, 100, 20, 0);
        int hp = battle.hero.hp;
        assertEquals(battle.hero.maxHp, hp);
        useFirst();
        ScreenSetup.waitDialog(phone, 15);
        assertEquals("20", ScreenSetup.ids(game.itemList));
        assertEquals(hp, battle.hero.hp);
    }
}
