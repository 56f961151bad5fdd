package main;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import unnamed.ItemList;

/**
 * Shared steps of the screen tests (the Screens* classes). The tests share one game played through
 * its prologue to the village, as a new game takes about half a minute; each test puts the
 * player's progress, weapon, gold and bag as it needs them and then plays its screen with keys from
 * the map or the scene that opens it. A game left at the title continues its last save; one that
 * is not back on a map or scene with no screen open (a test failed), or that a test changed beyond
 * that (spoil), is replaced by a new one.
 */
final class ScreenSetup {

    /**
     * Story progress the tests play at: past the weapon tutorial (10), so a level above 1 can be
     * bought, and with the travel map's first six nodes shown. Its objective lies in stage 26,
     * where no test goes, so no script starts on the way.
     */
    static final int PROGRESS = 16;

    private static Phone shared;
    private static boolean spoiled;

    private ScreenSetup() {
    }

    /**
     * The shared game on map stage `stage` with no fade, message, script or screen open, reached
     * from the village the way a door leads there (stage id, then the fade that loads it). The
     * player is then arranged as the arguments say (arrange). The game has bought the full game
     * and no other purchase: a test that buys one spoils it.
     */
    static Phone onMap(int stage, int progress, int level, int gold) {
        Phone phone = shared;
        if (phone == null || spoiled || MIDletBridge.getCurrentMIDlet() != phone.midlet) {
            phone = toVillage();
        } else if (phone.game.state == 5 && phone.game.continueFlag == 1) {
            continueGame(phone);
        } else if (!idle(phone)) {
            phone = toVillage();
        }
        if (phone.game.stageId != stage || phone.game.state != 6) {
            // on the way the progress is one whose objective no stage of the tests holds
            phone.game.difficulty = PROGRESS;
            travelByDoor(phone, stage, 0);
            waitFree(phone, stage);
        }
        arrange(phone, progress, level, gold);
        return phone;
    }

    /**
     * After a test: leaves the screens it left open with the right soft key, back to the map or
     * scene, so the next test can go on with this game. A game at the title goes on with its last
     * save; one that gets nowhere is left to be replaced.
     */
    static void leave(Phone phone) {
        for (int i = 0; i < 30 && phone != null && phone == shared && !spoiled && !idle(phone)
                && phone.game.state != 5; i++) {
            if (phone.game.dialogOpen || phone.game.transitionActive || phone.game.state == 7
                    || phone.game.state == 24 || phone.game.menuMode == 1) {
                phone.frames(2);
            } else {
                phone.press(Phone.RIGHT_SOFT);
            }
        }
    }

    /** Marks the shared game as changed beyond what onMap puts back, so the next test starts anew. */
    static void spoil() {
        spoiled = true;
    }

    /**
     * A new game played through its prologue to the village (stage 0), the full game bought at the
     * prologue's level-up as a paying player buys it (Phone.playPrologueToVillage).
     */
    private static Phone toVillage() {
        Phone phone = newGame();
        phone.playPrologueToVillage();
        return phone;
    }

    /** A new game on a fresh record store, on its first map stage (the prologue's script runs). */
    static Phone newGame() {
        Phone phone = Phone.toTitle(Phone.RIGHT_SOFT);
        shared = phone;
        spoiled = false;
        phone.press(Phone.FIRE);
        Phone.waitUntil("the first map stage", () -> phone.game.state == 6 && !phone.game.transitionActive, 20000);
        return phone;
    }

    /** From the title: the continue entry (5), which loads the last save. */
    private static void continueGame(Phone phone) {
        GameMain game = phone.game;
        Phone.waitUntil("the title menu", () -> game.menuReady, 5000);
        while (game.menuCursor != 5) {
            phone.press(Phone.LEFT);
            Phone.waitUntil("the label slide", () -> !game.moveLocked, 3000);
        }
        phone.press(Phone.KEY_5);
        // a story line of the saved progress may start on arrival: 5 takes it through
        Phone.waitUntil("the saved game", () -> {
            if ((game.state == 6 || game.state == 8) && game.battleState.scriptRunning) {
                phone.press(Phone.KEY_5);
            }
            return idle(phone);
        }, 30000);
    }

    /** On a map or in a scene with no fade, message, script, screen or fight going on. */
    private static boolean idle(Phone phone) {
        GameMain game = phone.game;
        return (game.state == 6 || game.state == 8 && game.battleMode == 0) && !game.transitionActive
                && !game.dialogOpen && !game.battleState.scriptRunning;
    }

    /** True while map stage `stage` runs with no fade, message or script. */
    static boolean free(Phone phone, int stage) {
        GameMain game = phone.game;
        return game.state == 6 && game.stageId == stage && !game.transitionActive && !game.dialogOpen
                && !game.battleState.scriptRunning;
    }

    static void waitFree(Phone phone, int stage) {
        Phone.waitUntil("map stage " + stage + " (now state " + phone.game.state + ", stage "
                + phone.game.stageId + ")", () -> free(phone, stage), 20000);
    }

    /**
     * Leaves the current stage the way a door does: the target stage (and, for a scene stage, its
     * scene), then the fade, after which loading phase 3 or 4 runs.
     */
    static void travelByDoor(Phone phone, int stage, int scene) {
        GameMain game = phone.game;
        game.stageId = (byte) stage;
        game.actionIndex = (byte) scene;
        game.fadeIn = true;
        game.fadeAlpha = 0;
        game.transitionActive = true;
        Phone.waitUntil("stage " + stage, () -> game.state == 7, 5000);
    }

    /**
     * Enters scene `scene` of scene stage `stage` by a door and waits until it plays with no fade
     * and no message (the location banner, or the teleport circle's message on an entry scene).
     */
    static void toScene(Phone phone, int stage, int scene) {
        travelByDoor(phone, stage, scene);
        GameMain game = phone.game;
        Phone.waitUntil("scene stage " + stage, () -> game.state == 8 && !game.transitionActive, 20000);
        Phone.waitUntil("the message to close", () -> !game.dialogOpen, 5000);
    }

    /**
     * The shared game in scene `scene` of scene stage `stage`, playing with no fade, message,
     * screen or fight, arranged as onMap arranges it: the game already there goes on where it is,
     * another enters it from the village by a door.
     */
    static Phone inScene(int stage, int scene, int progress, int level, int gold) {
        Phone phone = shared;
        if (phone != null && !spoiled && MIDletBridge.getCurrentMIDlet() == phone.midlet && idle(phone)
                && phone.game.state == 8 && phone.game.stageId == stage && phone.game.actionIndex == scene) {
            arrange(phone, progress, level, gold);
            return phone;
        }
        phone = onMap(0, progress, level, gold);
        toScene(phone, stage, scene);
        return phone;
    }

    /**
     * Story progress, weapon level (exp 0), gold, an empty bag, empty slots, no hp or rage
     * bonus, full hp and rage.
     */
    static void arrange(Phone phone, int progress, int level, int gold) {
        GameMain game = phone.game;
        BattleScene battle = game.battleState;
        game.difficulty = (byte) progress;
        battle.level = (byte) level;
        battle.exp = 0;
        for (int i = 0; i < battle.embedSlots.length; i++) {
            battle.embedSlots[i] = new int[] {-1, -1, -1};
        }
        battle.embedBonuses = new int[12];
        battle.bonusStats[2] = 0;
        battle.bonusStats[3] = 0;
        battle.computeHeroStats();
        battle.restoreHero();
        game.gold = gold;
        bag(phone);
    }

    /**
     * Replaces the bag by items built as the game builds them (GameMain.addItem), given as
     * {id, level} pairs. The new list is made aside and put in place at once, as the game thread
     * may be drawing the old one.
     */
    static void bag(Phone phone, int... idLevel) {
        ItemList bag = new ItemList(40);
        for (int i = 0; i < idLevel.length; i += 2) {
            add(phone, bag, idLevel[i], idLevel[i + 1]);
        }
        phone.game.itemList = bag;
    }

    /** Fills the rest of the bag with potions (id 20), so it holds 40 items. */
    static void fillBag(Phone phone) {
        ItemList bag = new ItemList(40);
        ItemList old = phone.game.itemList;
        for (int i = 0; i < old.size; i++) {
            bag.add(old.get(i));
        }
        while (bag.remaining() > 0) {
            add(phone, bag, 20, 0);
        }
        phone.game.itemList = bag;
    }

    /** An item as GameMain.addItem builds it, added to list. */
    static void add(Phone phone, ItemList list, int id, int level) {
        try {
            Method addItem = GameMain.class.getDeclaredMethod("addItem", ItemList.class, short.class, short.class);
            addItem.setAccessible(true);
            addItem.invoke(phone.game, list, (short) id, (short) level);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of the bag, in order. */
    static String ids(ItemList list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.size; i++) {
            ids.append(i == 0 ? "" : " ").append(((ItemSlot) list.get(i)).id);
        }
        return ids.toString();
    }

    /** The player's avatar on a map stage (the last of MenuController's slots). */
    static Actor avatar(Phone phone) {
        Actor[] slots = phone.game.menuController.slots;
        return slots[slots.length - 1];
    }

    /** Walks with an arrow held until the avatar's x (or y) has reached the value. */
    static void walk(Phone phone, int key, boolean horizontal, int to) {
        BooleanSupplier there = () -> {
            int at = horizontal ? avatar(phone).x : avatar(phone).y;
            return key == Phone.RIGHT || key == Phone.DOWN ? at >= to : at <= to;
        };
        if (!there.getAsBoolean()) {
            phone.holdUntil(key, "the avatar at " + to, there, 10000);
        }
    }

    /**
     * Walks from the village's start to its save point (tile 7, 6) and opens it with 5: the save
     * point menu (state 23) over the map, on its first entry (融合宝石).
     */
    static Phone atSavePoint(int progress, int level, int gold) {
        Phone phone = onMap(0, progress, level, gold);
        int y = 6 * 32 + 24;
        walk(phone, avatar(phone).y > y ? Phone.UP : Phone.DOWN, false, y);
        walk(phone, avatar(phone).x > 7 * 32 + 16 ? Phone.LEFT : Phone.RIGHT, true, 7 * 32 + 16);
        phone.press(Phone.KEY_5);
        phone.waitForState(23, 2000);
        // the menu keeps its entry from the last visit
        while (phone.game.optionCursor != 0) {
            phone.press(Phone.UP);
        }
        return phone;
    }

    /** Inside shop `stage` (item shop 1, gem house 2), walks up to its counter and opens it with 5. */
    static Phone inShop(int stage, int progress, int gold) {
        Phone phone = onMap(stage, progress, 0, gold);
        walk(phone, Phone.UP, false, 2 * 32 + 24);
        phone.press(Phone.KEY_5);
        phone.waitForState(stage == 1 ? 10 : 18, 2000);
        return phone;
    }

    /**
     * On a purchase screen (31): the left soft key pages through the text and on its last page
     * sends the SMS; waits for the stand-in's answer: menuMode 2 when it failed; when paid, the
     * reward applied and saved (menuMode 3 or 4, then the saved message 6).
     */
    static void sendSms(Phone phone) {
        GameMain game = phone.game;
        for (int i = 0; i < 20 && game.menuMode != 1; i++) {
            phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitUntil("the SMS answer", () -> game.menuMode == 2
                || game.menuMode > 2 && game.dialogOpen && game.dialogId == 6, 5000);
    }

    /** Waits until the open message (dialog) has closed. */
    static void waitDialog(Phone phone) {
        Phone.waitUntil("the message to close", () -> !phone.game.dialogOpen, 5000);
    }

    /** Waits for message `id` to open. */
    static void waitDialog(Phone phone, int id) {
        Phone.waitUntil("message " + id + " (now " + phone.game.dialogOpen + " " + phone.game.dialogId + ")",
                () -> phone.game.dialogOpen && phone.game.dialogId == id, 3000);
    }

    /** Record n of the game's record store, as stored. */
    static byte[] record(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("daohun2_qq", false);
            try {
                return store.getRecord(n);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An int record (gold 17, exp 7, ...). */
    static int recordInt(int n) {
        try {
            return new DataInputStream(new ByteArrayInputStream(record(n))).readInt();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A byte record (level 6, unlock flags 22, ...). */
    static int recordByte(int n) {
        byte[] data = record(n);
        assertTrue("record " + n + " holds a byte", data.length >= 1);
        return data[0];
    }

    /** The ids of the bag saved in record 2 (an int count, then five shorts per item). */
    static String recordBag() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(2)));
            int n = in.readInt();
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < n; i++) {
                ids.append(i == 0 ? "" : " ").append(in.readShort());
                in.skipBytes(8);
            }
            return ids.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
