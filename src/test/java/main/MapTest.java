package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map stages: a new game, walking through an exit, saving at a save point and continuing after a
 * restart, and the screens opened from the map.
 */
public class MapTest {

    private Phone phone;

    /** The player's avatar on the map. */
    private Actor avatar() {
        Actor[] slots = phone.game.menuController.slots;
        return slots[slots.length - 1];
    }

    /** Waits until the map of the stage runs with no fade, no dialog and no script. */
    private void onMap(int stage) {
        Phone.waitUntil("map stage " + stage + " (now state " + phone.game.state + ", stage " + phone.game.stageId + ")",
                () -> phone.free(stage), 15000);
    }

    /** Title with music off, then a new game on a fresh record store: the prologue map 22. */
    private void newGame() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        assertEquals("a fresh store offers no continue", 0, phone.game.menuCursor);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the prologue map", () -> phone.game.state == 6 && !phone.game.transitionActive, 15000);
    }

    /** A new game played through the prologue to the village (stage 0), the full game bought on the way. */
    private void toVillage() {
        newGame();
        phone.playPrologueToVillage();
    }

    /** Walks (holding the arrow) until the avatar's x or y, as chosen, has reached the value. */
    private void walk(int key, boolean horizontal, int to) {
        phone.holdUntil(key, "the avatar at " + to, () -> {
            Actor a = avatar();
            int at = horizontal ? a.x : a.y;
            return key == Phone.RIGHT || key == Phone.DOWN ? at >= to : at <= to;
        }, 10000);
    }

    /** Walks to the tile (col, row) of the village: down or up to the open lane of row 6, across, then along the column. */
    private void walkTo(int col, int row) {
        int x = col * 32 + 16;
        int y = row * 32 + 24;
        int lane = 6 * 32 + 24;
        walk(avatar().y < lane ? Phone.DOWN : Phone.UP, false, lane);
        walk(avatar().x < x ? Phone.RIGHT : Phone.LEFT, true, x);
        walk(avatar().y < y ? Phone.DOWN : Phone.UP, false, y);
    }

    /** Opens a screen with a key and leaves it with the right soft key, back on the map. */
    private void opensAndReturns(int key, int screen, int stage) {
        phone.press(key);
        phone.waitForState(screen, 2000);
        phone.press(Phone.RIGHT_SOFT);
        onMap(stage);
    }

    @Test
    public void newGameOpensStage22() {
        newGame();
        assertEquals(22, phone.game.stageId);
        assertEquals(22, phone.game.stage);
        assertNotNull(phone.game.menuController.slots);
        assertEquals("start spot x", 48, avatar().x);
        assertEquals("start spot y", 184, avatar().y);
        assertEquals("level 10 in the prologue", 10, phone.game.battleState.level);
    }

    @Test
    public void walkingToAnExitLoadsTheNextStage() {
        toVillage();
        walkTo(3, 5);
        phone.holdUntil(Phone.UP, "the item shop", () -> phone.game.stageId == 1, 5000);
        onMap(1);
        assertEquals(1, phone.game.stage);
        assertEquals("stands inside the door", 112, avatar().x);
        assertEquals(280, avatar().y);
        phone.holdUntil(Phone.DOWN, "the village", () -> phone.game.stageId == 0, 5000);
        Phone.waitUntil("the village's autosave", () -> phone.game.dialogOpen && phone.game.dialogId == 6, 10000);
        onMap(0);
        assertEquals("stands before the shop's door", 112, avatar().x);
        assertEquals(184, avatar().y);
    }

    @Test
    public void savedGameContinuesAfterRestart() {
        toVillage();
        walkTo(7, 6);
        phone.press(Phone.FIRE);
        phone.waitForState(23, 2000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the save", () -> phone.game.dialogOpen && phone.game.dialogId == 6, 3000);
        Phone.waitUntil("the saved message to close", () -> !phone.game.dialogOpen && !phone.game.saving, 3000);
        phone.press(Phone.RIGHT_SOFT);
        onMap(0);
        int x = avatar().x;
        int y = avatar().y;
        int gold = phone.game.gold;
        int bag = phone.game.itemList.size;
        assertTrue("the bag holds the starter potions", bag > 0);

        phone = Phone.restart().playToTitle(Phone.RIGHT_SOFT);
        assertEquals("the title offers continue", 5, phone.game.menuCursor);
        phone.press(Phone.FIRE);
        onMap(0);
        assertEquals(x, avatar().x);
        assertEquals(y, avatar().y);
        assertEquals(gold, phone.game.gold);
        assertEquals(bag, phone.game.itemList.size);
        assertEquals(20, ((ItemSlot) phone.game.itemList.get(0)).id);
    }

    @Test
    public void screensOpenFromTheMapAndReturn() {
        toVillage();
        opensAndReturns(Phone.LEFT_SOFT, 12, 0);
        opensAndReturns(Phone.RIGHT_SOFT, 11, 0);
        opensAndReturns(Phone.KEY_0, 21, 0);
        // The menu's first entry is the super shop; each screen goes back to the one that opened it.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(12, 2000);
        phone.press(Phone.FIRE);
        phone.waitForState(34, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(12, 2000);
        phone.press(Phone.RIGHT_SOFT);
        onMap(0);
        // Embedding: the status screen's second tab, then its bag list.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(11, 2000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForState(16, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(11, 2000);
        phone.press(Phone.RIGHT_SOFT);
        onMap(0);
    }

    @Test
    public void shopsAndSavePointOpenFromTheirSpots() {
        toVillage();
        walkTo(7, 6);
        phone.press(Phone.FIRE);
        phone.waitForState(23, 2000);
        phone.press(Phone.FIRE);
        phone.waitForState(9, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(23, 2000);
        phone.press(Phone.RIGHT_SOFT);
        onMap(0);

        walkTo(3, 5);
        phone.holdUntil(Phone.UP, "the item shop", () -> phone.game.stageId == 1, 5000);
        onMap(1);
        walk(Phone.UP, false, 2 * 32 + 24);
        opensAndReturns(Phone.FIRE, 10, 1);
        phone.holdUntil(Phone.DOWN, "the village", () -> phone.game.stageId == 0, 5000);
        onMap(0);

        walkTo(10, 5);
        phone.holdUntil(Phone.UP, "the gem house", () -> phone.game.stageId == 2, 5000);
        onMap(2);
        walk(Phone.UP, false, 2 * 32 + 24);
        opensAndReturns(Phone.FIRE, 18, 2);
    }
}
