package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The story: the prologue of a new game, objectives that advance when their target is reached, and
 * the gates that story progress opens.
 */
public class StoryTest {

    private Phone phone;

    /** Waits until the stage runs in its play state (6 map, 8 scene) with no fade, dialog or script. */
    private void free(int stage, long millis) {
        Phone.waitUntil("stage " + stage + " free (now state " + phone.game.state + ", stage " + phone.game.stageId
                + ", script running " + phone.game.battleState.scriptRunning + ")", () -> phone.game.stageId == stage
                && (phone.game.state == 6 || phone.game.state == 8) && !phone.game.transitionActive
                && !phone.game.dialogOpen && !phone.game.battleState.scriptRunning, millis);
    }

    /** Title with music off, then a new game: the prologue on stage 22. */
    private void newGame() {
        phone = Phone.toTitle(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the prologue map", () -> phone.game.state == 6 && phone.game.stageId == 22, 15000);
    }

    /**
     * Plays the prologue to its level-up screen and leaves it; the trial gate there is passed by buying
     * the full game (Phone.buyFullGame), which returns to the level-up screen, left again.
     */
    private void prologue() {
        Phone.waitUntil("the objective over black", () -> phone.canvas.overlayText != null
                && phone.canvas.overlayVisible && phone.canvas.overlayFrontAlpha <= 0, 10000);
        assertEquals("the text is the first objective", phone.canvas.storyTexts[0], phone.canvas.overlayText);
        // It stays until the player confirms.
        phone.frames(10);
        assertTrue(phone.canvas.overlayVisible);
        while (phone.canvas.overlayVisible) {
            phone.press(Phone.FIRE);
        }
        phone.waitForState(24, 20000);
        phone.waitForState(22, 15000);
        phone.press(Phone.LEFT_SOFT);
        phone.buyFullGame();
        phone.press(Phone.LEFT_SOFT);
    }

    /** Closes the script's dialog once it shows, and waits until the script is over. */
    private void closeDialog() {
        Phone.waitUntil("the script's dialog", () -> canvasField("dialogText") != null, 15000);
        while (phone.game.battleState.scriptRunning) {
            phone.press(Phone.FIRE);
        }
    }

    private Object canvasField(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(phone.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The plain text the canvas laid out last (its runs without the colour tags). */
    private String laidOut() {
        String[] runs = (String[]) canvasField("textLines");
        StringBuilder b = new StringBuilder();
        for (String r : runs) {
            if (r != null) {
                b.append(r);
            }
        }
        return b.toString();
    }

    /** The player's avatar on the map. */
    private Actor avatar() {
        Actor[] slots = phone.game.menuController.slots;
        return slots[slots.length - 1];
    }

    /** Walks (holding the arrow) until the avatar's x or y, as chosen, has reached the value. */
    private void walk(int key, boolean horizontal, int to) {
        phone.holdUntil(key, "the avatar at " + to, () -> {
            Actor a = avatar();
            int at = horizontal ? a.x : a.y;
            return key == Phone.RIGHT || key == Phone.DOWN ? at >= to : at <= to;
        }, 10000);
    }

    /** Opens the status screen with the right soft key and returns the objective it shows. */
    private String statusObjective() {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(11, 2000);
        assertEquals("tab 0", 0, phone.game.rsoftUi.index);
        String shown = laidOut();
        phone.press(Phone.RIGHT_SOFT);
        return shown;
    }

    /** storyTexts[p] as the status screen lays it out: without its colour tag. */
    private String objective(int p) {
        return phone.canvas.storyTexts[p].replace("<1>", "");
    }

    @Test
    public void prologueReachesProgress2AndTheNextMapLoadResets() {
        newGame();
        assertEquals(0, phone.game.difficulty);
        assertEquals("a level-10 weapon", 10, phone.game.battleState.level);
        assertEquals(0, phone.game.gold);
        prologue();
        assertEquals("the prologue ends at progress 2", 2, phone.game.difficulty);
        assertEquals("the weapon became level 2's", 2, phone.game.battleState.level);
        Phone.waitUntil("the village", () -> phone.game.stageId == 0 && phone.game.state == 6
                && !phone.game.transitionActive, 20000);
        assertEquals("weapon level 0", 0, phone.game.battleState.level);
        assertEquals("300 gold", 300, phone.game.gold);
        assertEquals("three potions", 3, phone.game.itemList.size);
        for (int i = 0; i < 3; i++) {
            assertEquals(20, ((ItemSlot) phone.game.itemList.get(i)).id);
        }
        closeDialog();
        assertEquals("arriving in the village completes objective 2", 3, phone.game.difficulty);
        free(0, 5000);
    }

    @Test
    public void reachingTheTargetAdvancesTheObjective() {
        newGame();
        phone.playPrologueToVillage();
        assertEquals(3, phone.game.difficulty);
        assertEquals("status shows objective 3", objective(3), statusObjective());
        free(0, 5000);
        // Objective 3's target is the node trackData marks for it: stage 24, east of the village over
        // the plain (17).
        assertEquals(24, phone.game.battleState.trackData[2][2]);
        walk(Phone.DOWN, false, 11 * 32 + 24);
        phone.holdUntil(Phone.RIGHT, "the plain", () -> phone.game.stageId == 17, 10000);
        free(17, 15000);
        assertEquals("the plain does not complete it", 3, phone.game.difficulty);
        phone.holdUntil(Phone.RIGHT, "the forest", () -> phone.game.stageId == 24, 10000);
        closeDialog();
        assertEquals("arriving completes objective 3", 4, phone.game.difficulty);
        free(24, 5000);
        assertEquals(8, phone.game.state);
        assertEquals("status shows objective 4", objective(4), statusObjective());
        free(24, 5000);
    }

    @Test
    public void aGateShutAtProgress10OpensAtTheNext() {
        newGame();
        phone.playPrologueToVillage();
        // As a game saved at progress 10 (objective: the first weapon level-up) would load: weapon level 0
        // and two level-20 attack gems in the bag.
        phone.game.difficulty = 10;
        for (int i = 0; i < 2; i++) {
            ItemSlot gem = new ItemSlot();
            gem.id = 0;
            gem.level = 20;
            phone.game.itemList.add(gem);
        }
        // The save point of the village, then its first entry: fusing gems into the weapon.
        walk(Phone.UP, false, 6 * 32 + 24);
        phone.press(Phone.FIRE);
        phone.waitForState(23, 2000);
        phone.press(Phone.FIRE);
        phone.waitForState(9, 2000);
        // The gem is worth a level: at level 0 the level-up costs 0 gold, confirmed with the left soft key.
        phone.press(Phone.FIRE);
        Phone.waitUntil("the offer to pay for the level", () -> phone.game.shopPending, 2000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(24, 5000);
        phone.waitForState(22, 10000);
        assertEquals(1, phone.game.battleState.level);
        assertTrue("the level-up screen reached objective 10", phone.game.battleState.scriptRunning);
        // The level-up screen returns to the save point's menu.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(23, 2000);
        assertEquals(10, phone.game.difficulty);
        phone.press(Phone.FIRE);
        phone.waitForState(9, 2000);
        // Still at progress 10: a level beyond 1 is refused (dialog 23).
        phone.press(Phone.FIRE);
        Phone.waitUntil("the refusal", () -> phone.game.dialogOpen, 2000);
        assertEquals(23, phone.game.dialogId);
        assertFalse(phone.game.shopPending);
        Phone.waitUntil("the refusal to close", () -> !phone.game.dialogOpen, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(23, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(6, 2000);
        // Back on the map the objective's script runs: the next objective.
        closeDialog();
        assertEquals(11, phone.game.difficulty);
        free(0, 5000);
        phone.press(Phone.FIRE);
        phone.waitForState(23, 2000);
        phone.press(Phone.FIRE);
        phone.waitForState(9, 2000);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the offer to pay for the level", () -> phone.game.shopPending, 2000);
        assertFalse(phone.game.dialogOpen);
    }

    /**
     * From the village, goes to area a of scene stage s the way a door into a dungeon does, with the
     * hero placed at x (a pending result, as the script's own travel sets it).
     */
    private void enter(int s, int a, int x) {
        phone.game.uiManager.pendingPosition = new int[] {x, 280, 0};
        phone.game.actionIndex = (byte) a;
        phone.game.stageId = (byte) s;
        phone.game.fadeIn = true;
        phone.game.fadeAlpha = 0;
        phone.game.transitionActive = true;
        Phone.waitUntil("stage " + s, () -> phone.game.state == 8 && phone.game.stageId == s
                && !phone.game.transitionActive, 20000);
    }

    /** Waits until the fight runs, then lets its enemies fall (the fighting itself is CombatTest's). */
    private void winFight() {
        Phone.waitUntil("the fight", () -> phone.game.battleMode != 0 && phone.game.battlePhase == 2, 15000);
        for (int i = 0; i < phone.game.battleState.actorCount; i++) {
            phone.game.battleState.actors[i].dead = true;
        }
        phone.waitForState(30, 15000);
        phone.press(Phone.FIRE);
    }

    @Test
    public void scriptedFightInTheNextAreaContinuesTheScript() {
        newGame();
        phone.playPrologueToVillage();
        // As at progress 11, whose place is area 2 of stage 25; the hero comes into area 1 by its right edge.
        phone.game.difficulty = 11;
        enter(25, 1, 930);
        assertEquals(1, phone.game.actionIndex);
        assertFalse("area 1 is not the place", phone.game.battleState.scriptRunning);
        phone.holdUntil(Phone.RIGHT, "area 2", () -> phone.game.actionIndex == 2, 10000);
        Phone.waitUntil("the scripted fight", () -> phone.game.battleMode == 1, 15000);
        assertEquals(12, phone.game.difficulty);
        assertEquals("against the area's type-7 enemy", 7, phone.game.battleState.actors[0].type);
        assertEquals(1, phone.game.battleState.actorCount);
        assertFalse("the hero's keys fight", phone.game.battleState.scriptRunning);
        winFight();
        closeDialog();
        assertEquals("the loot closed, the script went on", 13, phone.game.difficulty);
        free(25, 5000);
    }

    @Test
    public void promptAfterTheBossTravelsToTheVillage() {
        newGame();
        phone.playPrologueToVillage();
        // As at progress 4, whose place is the boss area 3 of stage 24; the hero walks in from area 2.
        phone.game.difficulty = 4;
        enter(24, 2, 930);
        assertFalse("area 2 is not the place", phone.game.battleState.scriptRunning);
        phone.holdUntil(Phone.RIGHT, "area 3", () -> phone.game.actionIndex == 3, 10000);
        winFight();
        Phone.waitUntil("the prompt", () -> phone.game.battleState.scriptRunning && phone.canvas.dialogMode == -9
                && canvasField("dialogText") != null, 10000);
        assertEquals(5, phone.game.difficulty);
        assertEquals("it asks about the new objective", phone.canvas.storyTexts[5], canvasField("dialogText"));
        // Yes: the script travels to the village, where objective 5 is reached.
        phone.press(Phone.FIRE);
        Phone.waitUntil("the village", () -> phone.game.state == 6 && phone.game.stageId == 0, 20000);
        assertEquals("placed by the script's result", 240, avatar().x);
        assertEquals(248, avatar().y);
        closeDialog();
        assertEquals(6, phone.game.difficulty);
        free(0, 5000);
    }
}
