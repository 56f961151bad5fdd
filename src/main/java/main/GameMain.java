/*
 * Central controller of the game: it holds nearly all shared state and drives it through the byte
 * `state` field. Each frame the canvas calls processInput, which handles keys for the current
 * state, and updateFrame, which advances timers and per-state logic. State 7 is a staged loader
 * whose sequence is chosen by nextPhase, with heavy work spread across 20 frames. stateStack
 * serves as a stack: push(state) before opening a sub-screen and pop() to return. Progress is
 * stored in a RecordStore under fixed record indices 1..37, read at construction and by loading
 * phase 2, and written by saveNewGame, saveRecord and onSelect. Purchases run through costQuery (state
 * 36), states 31/32 and startPick, and the result comes back through onSelect.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Camera;
import unnamed.CostQuery;
import unnamed.CostResult;
import unnamed.ImageLoader;
import unnamed.InputHandler;
import unnamed.ItemList;
import unnamed.Music;
import unnamed.RandomSource;
import unnamed.SmsSender;
import unnamed.UiLayer;
import unnamed.UiLoader;

public final class GameMain {

    /**
     * The canvas that owns this controller. Flags read and written throughout this class live on
     * it (paused, dialogClosing, dialogMode, pageIndex, the overlay fields), so GameMain and the
     * canvas share that state.
     */
    GameCanvas canvas;
    Camera screen;
    MenuController menuController;
    ShopController shopController;
    /**
     * Holds the player, enemies, level, exp and the stat arrays. It is created only at step 2 of
     * loading phase 0, so it stays null until the first load has run.
     */
    BattleScene battleState;

    Music music = new Music();
    boolean paused;

    int cursorIndex;
    boolean inputLocked;

    int goldCap = 100;
    /**
     * setState sets it to zero, and updateFrame counts it up to 60 and then back to 0, so each
     * state gets a tick that restarts on entry.
     */
    byte tickCounter;
    /**
     * Starts at 1 without going through setState, so the first frames run the 20-frame countdown
     * of state 1, which then switches to state 2 through setState.
     */
    byte state = 1;
    /**
     * battleMode is 0 while roaming, 1 in a fight and 2 in a duel; battlePhase is the phase of
     * BattleScene.updatePhase. With battleMode nonzero, the player only receives keys in state 8
     * once battlePhase is 2. startScene puts them back to 0 and -1 on every scene
     * load.
     */
    byte battleMode = 0;
    byte battlePhase = -1;
    /**
     * Frames since the current battle began, 0 outside a battle; BattleScene.drawCharge draws
     * the charge effect only once it is above 3.
     */
    int battleTicks;
    /**
     * Frame counter shared by every multi-frame sequence: the state 0 and 1 countdowns, the
     * 20-step loading phases of state 7, and the 10-step sequences of updateEquip, updateSave
     * and updateFusion. Because it is shared, only one such sequence can run at a time.
     */
    byte stepCounter;
    /**
     * Selects the loading sequence state 7 runs. Callers set it just before setState(7): for
     * example 1 starts a new game, 2 continues the save, 6 returns to the title and 7 travels to
     * the chosen stageId.
     */
    byte nextPhase;
    /**
     * stage mirrors stageId for ids below 23; subStage holds stageId minus 23 for higher ids, so
     * stageId 25 gives subStage 2. actionIndex selects the current row of
     * shopController.sceneTable and is saved as record 20.
     */
    byte stage = 0;
    byte subStage = 0;
    byte actionIndex = 0;

    UiManager uiManager;
    /**
     * Saved as record 4. It indexes canvas.storyTexts when state 11 is entered and also acts as a
     * threshold: above 2 unlocks entry 0 of state 12, and the values 2 and 10 resume uiManager on
     * entering state 22.
     */
    byte difficulty;
    /**
     * Saved as record 5. Ids below 23 are run by menuController and keep a saved map position; ids
     * 23 and above are run by shopController with subStage = stageId - 23.
     */
    byte stageId;
    byte spare;

    /**
     * Used here only as a stack of states. Its values array holds the entries and top is the
     * top index, as updateEquip shows. Loading phase 6 empties it by setting top to -1.
     */
    RandomSource stateStack;
    /**
     * The player's inventory. gemList and bagList are filtered views that hold the same ItemSlot
     * objects, and removeItem deletes the matching entry here as well. remaining() is checked
     * before items are added.
     */
    ItemList itemList = new ItemList(40);
    int gold;

    /**
     * While true, states 6 and 8 run updateTransition instead of gameplay, most of their input is
     * ignored, and updateDialog is not advanced.
     */
    boolean transitionActive;

    /**
     * Blocks every state branch of processInput until updateDialog closes it. That happens after
     * 10 frames, or 20 for dialogId 19; dialogTicks counts those frames. dialogId picks the
     * message, and negative ids are used too.
     */
    boolean dialogOpen;
    private int dialogTicks;
    int dialogId;

    /**
     * Item ids that saveNewGame places into itemShopList, one of each at level 0, when a new game starts.
     */
    private byte[] itemShopIds = {20, 21, 22, 23};
    /**
     * Three stock lists of {item id, level} pairs. Loading phase 3 copies gemShopStocks[0],
     * gemShopStocks[1] or gemShopStocks[2] into gemShopList when the stage is 2, 8 or 14.
     */
    private byte[][][] gemShopStocks =
    {{{0, 7}, {1, 7}, {2, 7}, {3, 7}, {18, 0}, {12, 0}},

    {{0, 12}, {1, 12}, {2, 12}, {3, 12}, {16, 0}, {14, 0}, {13, 0}, {8, 0},
     {4, 0}, {6, 0}, {10, 0}},

     {{0, 20}, {1, 20}, {2, 20}, {3, 20}, {19, 0}, {17, 0}, {15, 0}, {9, 0},
      {5, 0}, {7, 0}, {11, 0}}};
    /**
     * itemShopList is the stock bought from on tab 0 of state 10 and is saved as record 19.
     * gemShopList is the stage stock for state 18. gemList and bagList are rebuilt by
     * filterItems from itemList, keeping ids below 4 and below 20 respectively.
     */
    ItemList itemShopList = new ItemList(10);
    ItemList gemShopList = new ItemList(15);
    ItemList gemList = new ItemList();
    ItemList bagList = new ItemList();
    private SmsSender smsSender = null;

    /**
     * Purchase status shared by states 31 to 33: 0 idle, 1 after startPick sent a request (most
     * keys are then ignored), 2 after a failed onSelect, 3 after a success, 4 once the item's
     * count reached its maximum and the reward was applied.
     */
    byte menuMode = 0;
    /**
     * Index 0..7 into the parallel purchase arrays below; -1 until a purchase screen is opened.
     */
    byte itemIndex = -1;
    /**
     * Record 23, eight bytes long. Only saveBuffer[6] is consulted: in state 32, values 0 and 1
     * allow buying item 6 and value 2 closes that screen.
     */
    byte[] saveBuffer = new byte[8];

    /**
     * Record 22. onSelect sets bits 0 to 3 when purchase items 0 to 3 are completed. Bit 0 stops
     * state 22 from offering item 0, and bit 3 hides shop tab 0 and triples experience.
     */
    byte unlockFlags;

    /**
     * Multiplies every result of levelExpFor. It is 1 by default and becomes 3 once bit 3 of
     * unlockFlags is set, either from the saved flags or through onSelect.
     */
    private byte bonusMultiplier = 1;

    /**
     * Last song id started by playSong, so re-entering a state with the same song does not restart
     * it.
     */
    private int lastSong;

    String[] gemNames = {
                        "攻击宝石","防御宝石","敏捷宝石","生命宝石",

                        "精灵神石","真精灵神石",

                        "巨人神石","真巨人神石","圣女神石","真圣女神石",

                        "武神神石","真武神神石","幸运神石","激运神石",

                        "隐秘神石","绝影神石","招财神石","万财神石",

                        "怒之神石","激怒神石","生命药水","生命精华",

                        "生命之源","激怒之源","精灵之弓","赤炎神石","巨人之斧",

                        "圣女之枪","武神之戟"};

    /**
     * Image sets loaded at step 3 of loading phase 0 and kept for the whole session. Only the
     * menu, cartoon and weapon images are dropped and reloaded.
     */
    Image[] mixedImages;
    Image[] frameImages;
    Image[] letterImages;
    Image[] buttonImages;
    Image[] fightImages;
    Image[] itemImages;
    Image[] downtipImages;
    Image loadingImage;
    /**
     * Layouts loaded together by loadUiAll and cleared by unloadUiAll. helpUi and neatenUi are
     * loaded on demand and set to null when their screens close.
     */
    UiLayer rsoftUi;
    UiLayer lsoftUi;
    UiLayer helpUi;
    UiLayer inlayUi;
    UiLayer neatenUi;
    UiLayer bottomBorderUi;
    UiLayer middleBorderUi;
    UiLayer itemIntroUi;
    UiLayer ceasisUi;
    UiLayer dealUi;
    UiLayer pitchOnUi1;
    UiLayer pitchOnUi2;
    UiLayer middleCueUi;
    UiLayer pfightUi;
    UiLayer efightUi;
    UiLayer peFightUi;
    UiLayer smsUi;
    private UiLoader uiLoader = UiLoader.create(this);
    Image[] menuCartoonImages;
    short[][] menuPosTable = {{0, 246, 0, 70, 85}, {0, 203, 0, 43, 85},
                  {0, 194, 0, 9, 85}, {0, 151, 0, 43, 85},
                  {0, 82, 0, 69, 85}, {0, 0, 0, 82, 85},
             {1, 181, 0, 33, 70},
             {1, 131, 0, 50, 70},
             {1, 68, 0, 63, 70},
             {1, 0, 0, 68, 70}};
    /**
     * Cycles 0..11 in state 4, one step per frame. cartoonFrameMap turns it into frames 0..5, so
     * each frame is shown for two ticks.
     */
    int cartoonStep;
    short[][][] menuCartoonPos;
    byte[] cartoonFrameMap = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
    byte introPart;
    Image[] menuImages;
    short[][] menuModel;
    int cartoonIndex;
    boolean menuReady;
    /**
     * Title intro sequence. State 5 moves cartoonIndex through these 26 entries, one per frame,
     * before setting menuReady, so menu keys are ignored for the first 25 frames. The values 0..19
     * index menuCartoonModels.
     */
    byte[] cartoonFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
    12, 13, 14, 15, 16, 15, 16, 15, 17, 18, 19, 18, 19, 18};
    short[][][] menuCartoonModels;
    Image[] menuTextImages;
    Image arrowImage;
    /**
     * Title menu entry. It wraps over all menuTextImages when a save exists and over all but the
     * last entry otherwise, so entry 5 can only be reached with continueFlag 1.
     */
    public byte menuCursor;
    public boolean submenuOpen;
    /**
     * Record 1. It is 1 once saveRecord has stored a game, and 0 after a new game starts or when
     * the store has just been created.
     */
    byte continueFlag;
    /**
     * After a move in state 5, moveDelay is set to -1 and counts up to canvas.scrollSteps while
     * moveLocked blocks further moves, which throttles held keys.
     */
    boolean moveLeft;
    boolean moveLocked;
    public int moveDelay = 10;
    /**
     * Result triple of stepBack/stepForward, unpacked into navIndex, navSub and navScroll after
     * each move.
     */
    private int[] navState = new int[3];
    /**
     * navIndex is the selected position in the whole list and navSub is the row inside the visible
     * window. navScroll always equals navSub - navIndex, the negated index of the first visible
     * row.
     */
    int navSub;
    int navIndex;
    int navScroll;
    /**
     * Second step after selectItem in states 11 and 17. Left and right then toggle confirmChoice
     * instead of moving the list, and the confirm key calls useItem.
     */
    boolean itemPicking;
    /**
     * Equipment slot targeted in state 11. It is always read from the cursorRoutes row for the
     * current level, with cursorX as the position along that route.
     */
    int activeSlot;
    private int cursorX;
    /**
     * Order in which slots are visited, one row per value of levelTable[level][12]. Row 2 is {0,
     * 1, 2, 4}, so cursorX 3 selects slot 4 and slot 3 is skipped.
     */
    int[][] cursorRoutes = {{0}, {0, 1, 4}, {0, 1, 2, 4},
    {0, 1, 2, 3, 4}, {0, 1, 2, 3, 5, 4}, {0, 1, 2, 3, 6, 5, 4}};
    /**
     * Set by state 20 once 25 gold is paid. updateEquip then runs a 10-frame sequence that
     * installs the item and clears this flag.
     */
    boolean effectRunning;
    /**
     * Result of checkTarget: -1 when the chosen bag item fits activeSlot, 0 for a gem aimed at
     * slots 4 and up, 1 for ids 4..19 aimed at slots 0..3, 2 for ids 20 and up, 3 when the bag is
     * empty. Only -1 lets state 16 go on.
     */
    byte embedResult;
    /**
     * Preview values that updateStats computes from tempStats before state 20 asks for
     * confirmation.
     */
    short[] combatStats = new short[8];
    /**
     * Working copy of battleState.embedBonuses. updateStats edits it to preview a swap, and step 5 of
     * updateEquip copies it back, which commits the change.
     */
    int[] tempStats = new int[12];
    /**
     * Maps an item id to the embedBonuses index it changes. Ids 0..3 map to themselves; the pairs 4/5,
     * 6/7, 8/9 and 10/11 map to 8..11; the pairs 12/13 through 18/19 map to 4..7. Both ids of a
     * pair therefore count as the same stat.
     */
    private byte[] statIndexMap = {0, 1, 2, 3, 8, 8, 9, 9,
    10, 10, 11, 11, 4, 4, 5, 5, 6, 6, 7, 7};
    /**
     * 1 for item ids above 19, which offer a use-or-discard choice; 0 for all others, which
     * useItem discards directly.
     */
    byte itemKind;
    /**
     * Kept at 0 or 1 by (x + 2) % 2 and only moved when itemKind is 1. In useItem, 0 uses the item
     * and 1 discards it.
     */
    int confirmChoice;
    int mainMenuCursor;
    /**
     * Index into canvas.helpText. State 13 wraps it, so stepping back from 0 reaches the last text.
     */
    private byte helpIndex;
    /**
     * Music choice of state 14, 0 (on) or 1 (off). playSong only starts music while it is 0, and
     * the second choice of state 2 sets it to 1 together with music.mode 0.
     */
    byte musicChoice;
    private byte clearFlag;
    /**
     * True when itemList lacks room for the pending drops, that is remaining() < oddsCount - 1.
     * State 30 then offers the neaten screen instead of collecting the items.
     */
    boolean bagFull;
    /**
     * confirmPending makes updateFusion consume the selected gem in state 9. shopPending waits for
     * a yes/no on paying gold for the level-up.
     */
    boolean confirmPending;
    boolean shopPending;
    /**
     * Set when a level is gained. updateFusion then moves to the weapon animation of state 24, and
     * state 22 clears the flag.
     */
    private boolean leveledUp;
    /**
     * Record 24. It is set to 3 on reaching level 3, and to 4 on reaching level 6 through gems or
     * level 5 through purchase item 2.
     */
    byte rank;
    boolean dropPending;
    /**
     * True while a sale awaits confirmation in states 10 and 18; updateDeal handles the keys
     * during that time.
     */
    boolean confirmingSale;
    /**
     * Holds the resale amount of the item sold most recently.
     */
    short lastSaleGold;
    /**
     * Map cursor of state 21 in map pixels. It moves 10 per frame while a key is held and is
     * clamped to 0..286 horizontally and 0..306 vertically.
     */
    short mapCursorX;
    short mapCursorY;
    /**
     * Column of trackData under the cursor, or -1, as found by updateMapCursor.
     */
    int hitIndex;
    boolean hitFound;
    /**
     * Second step of state 21: a reachable point was chosen and its travel cost now waits for
     * confirmation.
     */
    boolean choosingTarget;
    int optionCursor;
    /**
     * Set by option 1 of state 23. updateSave saves at frame 8 and clears the flag after 10
     * frames; state 23 ignores input meanwhile.
     */
    boolean saving;
    /**
     * 0 or 1 on the two-choice prompt handled by handleDialogKeys.
     */
    byte choiceCursor;
    /**
     * While canvas.showMarker is set in state 6, it counts up by one per frame until it reaches 3
     * and then stays there.
     */
    byte markerFrame = -1;
    /**
     * Timer of the current intro part in state 4; the parts end at 75, 90, 75 and 80 frames. A
     * first key press jumps it to 55, 70, 55 or 50 and sets skipping, and a second press ends the
     * part at once.
     */
    byte introTimer;
    private boolean skipping;
    private Image[] weaponImages;
    short[][] weaponModel;
    short[][][] weaponModels;
    int weaponFrame;
    /**
     * Frame order of the level-up animation. Its values 0..19 index weaponModels, and state 24
     * steps weaponFrame through all 50 entries before moving to state 22.
     */
    byte[] weaponSequence = {8, 9, 10, 11, 12, 13, 12, 11, 10,
    9, 8, 9, 10, 11, 12, 13, 12, 11, 10, 9, 8,
    0, 1, 2, 3, 4, 5, 6, 7,
    14, 15, 16, 17, 18, 19,
    18, 17, 16, 15, 14,
    15, 16, 17, 18, 19,
    18, 17, 16, 15, 14};
    /**
     * Images drawn by the animation: [0] is weapon image 7, [1] the weapon of the previous level
     * and [2] the weapon of the new one, all chosen by prepareLevel.
     */
    Image[] weaponParts = new Image[3];
    /**
     * Makes the next prepareLevel show the change from the current level's weapon to level 2's,
     * and sets the level to 2.
     */
    boolean swapWeapon;
    /**
     * When set, loading phases 4 and 5 take actionIndex from savedIndex instead of the scene
     * table. It is cleared after use and at the end of every fade.
     */
    boolean useSavedIndex;
    byte savedIndex;
    /**
     * Fade state read by updateTransition. With fadeIn, fadeAlpha rises by fadeSpeed per frame and a
     * load starts once it reaches 255; without it, fadeAlpha falls from 255 to 0. At 51 per step a
     * full fade takes 5 frames.
     */
    boolean fadeIn = true;
    int fadeAlpha = 255;
    private int fadeSpeed = 51;
    int fadeDelay = 0;
    int[] snapshot;
    /**
     * Makes the next fade-in of a scene stage load phase 4, the full stage, even when coming from
     * state 8. It is cleared when used.
     */
    boolean forceFullLoad;
    /**
     * Set once the overlay text has faded in in state 6, so uiManager.resume is called only one
     * time.
     */
    boolean overlayShown = false;
    /**
     * updateWait counts waitCounter down to 0, then clears waitActive and calls uiManager.resume.
     */
    boolean waitActive;
    int waitCounter;
    /**
     * Records 25 and 26. They are read on continue only when stageId is below 23, because only map
     * stages save a position.
     */
    int savedPosX;
    int savedPosY;

    /**
     * The store opened by checkRecords and closed by closeStore. readRecord leaves the last record
     * in recordData, with streams over it in bai and dis, for the read helpers to consume.
     */
    private RecordStore rs;
    private ByteArrayInputStream bai;
    private DataInputStream dis;
    private byte[] recordData;

    /**
     * Per-gem inputs to addItem. baseValues enters as base / 3, so only id 0 (3 / 3 = 1) gets the
     * quadratic term; baseBonuses adds level * bonus.
     */
    private byte[] baseValues =
    {3, 2, 1, 0};
    private byte[] baseBonuses =
    {0, 8, 2, 20};

    /**
     * Fixed value for item ids 4..19, indexed by id - 4.
     */
    private byte[] itemValues =
    {10, 20, 10, 20, 10,

     20, 10, 20, 5, 10, 20,

     30, 20, 30, 1, 2};

    /**
     * Number of drops that succeeded in the last rollDrops draw. bagFull is decided by
     * comparing it with the free inventory room.
     */
    byte oddsCount;
    /**
     * lootResults holds the rewards collected in state 30: row 0 column 1 is gold, and later rows
     * are {id, level} items. oddsResults has one drawn {id, amount} per odds row, or null where
     * nothing dropped.
     */
    short[][] lootResults;
    short[][] oddsResults;
    /**
     * Odds rows of the current scene, set by loadOdds. Each row is a run of {weight, id, amount}
     * triples.
     */
    private short[][] oddsTable;

    /**
     * Tab of state 34, wrapped over canvas.fusionLabels. The purchase index it selects is shopTab +
     * 3.
     */
    byte shopTab;

    /**
     * Last answer from CostQuery. Its names and cost are copied into the per-item arrays below.
     */
    private CostResult costResult;
    /**
     * Filled by costQuery. When both names are non-null the item is marked as sold, and startPick
     * then sends these names instead of the item names.
     */
    private String[] costNames = new String[8];
    private String[] costSecondNames = new String[8];
    /**
     * Item name strings per purchase slot, saved as records 33 to 35. They start as empty strings
     * and resetSlot empties them again.
     */
    private String[] itemNames = {"", "", "", "", "", "", "", ""};
    private String[] itemSecondNames = {"", "", "", "", "", "", "", ""};
    /**
     * Amount added to itemCounts for each successful request.
     */
    int[] itemCosts = new int[8];
    String[] itemThirdNames = {"", "", "", "", "", "", "", ""};
    /**
     * Grows on each success. When it equals itemMaxCounts, onSelect applies the reward and
     * resetSlot clears the slot; item 6 needs 4 and the others 2.
     */
    int[] itemCounts = new int[8];
    int[] itemMaxCounts = {2, 2, 2, 2, 2, 2, 4, 2};
    /**
     * 0/1 flags per item, saved as records 31 and 32. An owned item reopens state 31 directly,
     * while an unowned one first queries its costs in state 36.
     */
    int[] itemOwned = new int[8];
    int[] itemSold = new int[8];


    /**
     * Sets up smsSender before anything else, then fixes the screen at 240x320. It reads the few
     * records the title needs (continue flag, unlock flags, saveBuffer) and loads the loading and
     * logo images.
     */
    public GameMain(GameCanvas canvas, Camera screen) {
        try {
            smsSender = new SmsSender(this);
            smsSender.open("sms://");
        } catch (ClassNotFoundException e) {
            // If SmsSender cannot be loaded, construction stops here, and canvas, screen,
            // stateStack and every record-derived field stay unset.
            return;
        }
        this.canvas = canvas;
        this.screen = screen;
        stateStack = new RandomSource(20);
        screen.viewWidth = 240;
        screen.viewHeight = 320;
        screen.moveTo(0, 0);
        screen.setPosition(0, 0);
        // Opens the store, creating it on first run. rs stays open for the reads below until
        // closeStore.
        checkRecords();
        // With a save present the cursor starts on entry 5, which continues the saved game.
        continueFlag = readByte(1);
        if (continueFlag == 1) {
            menuCursor = 5;
        } else {
            menuCursor = 0;
        }
        unlockFlags = readByte(22);
        saveBuffer = readBytes(23);
        // Bit 3 of the saved unlock flags triples experience gain from the start.
        if (((unlockFlags >> 3) & 1) != 0) {
            bonusMultiplier = 3;
        }
        closeStore();
        loadingImage = ImageLoader.loadImage("/loading.png");
        canvas.pictureImage = ImageLoader.loadImage("/logo/cwa.png");
    }

    /**
     * Every state change passes through here. The tick and step counters restart, a few states run
     * entry hooks, playStateMusic picks the music, and ImageLoader.collectGarbage runs on every
     * transition.
     */
    public final void setState(byte newState) {
        tickCounter = 0;
        stepCounter = 0;
        state = newState;
        // Entering state 11 plays the storyTexts entry chosen by difficulty.
        if (state == 11) {
            canvas.layoutText(canvas.storyTexts[difficulty], 176);
        }
        if (state == 7) {
            // Entering state 7 chooses a random entry of canvas.tips.
            canvas.textIndex = (byte) ImageLoader.nextInt(canvas.tips.length);
        }
        if ((difficulty == 2 || difficulty == 10) && state == 22) {
            uiManager.resume();
        }
        playStateMusic();
        ImageLoader.collectGarbage();
    }

    /**
     * Maps the new state to music: states 5, 6 and 14 use song 3, state 8 uses song 7, and state 7
     * fades the current song out. Other states leave the music as it is.
     */
    private void playStateMusic() {
        switch (state) {
            case 5:
                playSong(3);
                return;
            case 6:
                playSong(3);
                return;
            case 7:
                music.fadeOut();
                break;
            case 8:
                playSong(7);
                return;
            case 14:
                playSong(3);
                return;
            default:
                break;
        }
    }

    /**
     * Starts /datas/<id>.mid only while music is enabled (mode > 0) and page 0 is shown. The id
     * must differ from the last one, or that song must have stopped (music.current null). For
     * example, going from state 5 to 6 keeps song 3 playing.
     */
    private void playSong(int id) {
        if ((id != lastSong || music.current == null) &&
        music.mode > 0 && musicChoice == 0) {
            lastSong = id;
            music.play("/datas/" + id + ".mid");
        }
    }

    /**
     * Called each frame. It polls keys if input is pending and clears them otherwise. While
     * paused, only the 131072 mask resumes; while a dialog is open, every key is swallowed;
     * otherwise the branch for the current state runs.
     */
    public final void processInput() {
        if (InputHandler.pendingInput) {
            InputHandler.pollKeys();
        } else {
            InputHandler.clearKeys();
        }
        if (canvas.paused) {
            if (InputHandler.pressed(131072)) {
                canvas.paused = false;
                music.resume();
                return;
            }
        } else if (!dialogOpen) {
            switch (state) {
                case 0:
                    return;
                case 1:
                    return;
                // Both choices stop the music and start loading phase 0. The 65536 mask enables
                // music (mode 2); the 131072 mask disables it and sets musicChoice 1.
                case 2:
                    if (InputHandler.pressed(65536)) {
                        music.mode = 2;
                        music.stop();
                        nextPhase = 0;
                        setState((byte) 7);
                        return;
                    }
                    if (InputHandler.pressed(131072)) {
                        music.mode = 0;
                        music.stop();
                        nextPhase = 0;
                        musicChoice = 1;
                        setState((byte) 7);
                        return;
                    }
                    return;
                // Intro parts 0..3. The first press fast-forwards introTimer near the end of the
                // part, and a second press ends the part; part 3 then enters the title.
                // updateFrame also ends parts on timeout and clears skipping.
                case 4:
                    if (InputHandler.pressed(1)) {
                        switch (introPart) {
                            case 0:
                                if (!skipping) {
                                    introTimer = 55;
                                    skipping = true;
                                } else {
                                    introPart = 1;
                                    introTimer = 0;
                                    skipping = false;
                                }
                                break;
                            case 1:
                                if (!skipping) {
                                    introTimer = 70;
                                    skipping = true;
                                } else {
                                    introPart = 2;
                                    introTimer = 0;
                                    skipping = false;
                                }
                                break;
                            case 2:
                                if (!skipping) {
                                    introTimer = 55;
                                    skipping = true;
                                } else {
                                    introPart = 3;
                                    introTimer = 0;
                                    skipping = false;
                                }
                                break;
                            case 3:
                                if (!skipping) {
                                    introTimer = 50;
                                    skipping = true;
                                } else {
                                    introTimer = 0;
                                    skipping = false;
                                    setState((byte) 5);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 5:
                    // Menu keys wait until the intro cartoon has finished and set menuReady.
                    if (menuReady) {
                        if (submenuOpen) {
                            // Confirmation after choosing a new game while a save exists.
                            // Accepting starts phase 1, whose saveNewGame overwrites the save.
                            if (InputHandler.pressed(327712)) {
                                nextPhase = 1;
                                submenuOpen = false;
                                setState((byte) 7);
                            } else if (InputHandler.pressed(131072)) {
                                submenuOpen = false;
                            }
                        } else {
                            // Moves are checked before the lock is updated. A press sets moveDelay
                            // to -1, and the following frames stay locked until it climbs back to
                            // canvas.scrollSteps.
                            if (InputHandler.pressed(16400) && !moveLocked) {
                                menuCursor--;
                                moveDelay = -1;
                                moveLeft = true;
                            }
                            if (InputHandler.pressed(32832) && !moveLocked) {
                                menuCursor++;
                                moveDelay = -1;
                                moveLeft = false;
                            }
                            if (moveDelay < canvas.scrollSteps) {
                                moveDelay++;
                                moveLocked = true;
                            } else {
                                moveLocked = false;
                            }
                            if (InputHandler.pressed(327712)) {
                                // Entry 0 starts a new game, asking for confirmation when a save
                                // exists. Entries 1..3 open sub-screens that return through the
                                // state stack, 4 quits, and 5 continues the saved game.
                                switch (menuCursor) {
                                    case 0:
                                        if (continueFlag == 0) {
                                            nextPhase = 1;
                                            setState((byte) 7);
                                            break;
                                        }
                                        submenuOpen = true;
                                        break;
                                    case 1:
                                        stateStack.push(state);
                                        setState((byte) 14);
                                        break;
                                    case 2:
                                        helpIndex = 0;
                                        canvas.layoutText(canvas.helpText[helpIndex], 200);
                                        stateStack.push(state);
                                        setState((byte) 13);
                                        break;
                                    case 3:
                                        stateStack.push(state);
                                        setState((byte) 15);
                                        break;
                                    case 4:
                                        music.fadeOut();
                                        canvas.stop();
                                        break;
                                    case 5:
                                        nextPhase = 2;
                                        setState((byte) 7);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // without a saved game the "continue" entry is skipped
                        if (continueFlag == 1) {
                            // With 6 entries and a save, -1 wraps to 5. Without a save the modulus
                            // is 5, so -1 becomes 4 and 5 becomes 0.
                            menuCursor =
                                (byte) ((menuCursor +
                                menuTextImages.length) % menuTextImages.length);
                        } else {
                            menuCursor =
                                (byte) ((menuCursor +
                                menuTextImages.length - 1) %
                                (menuTextImages.length - 1));
                        }
                    }
                    return;
                case 6:
                    if (!transitionActive) {
                        menuController.handleInput();
                    }
                    return;
                case 8:
                    // Scene play. The player reads keys only outside transitions, pause and its
                    // own menu. With battleMode set it also needs battlePhase 2 and no round reset
                    // in progress; inside its menu it gets menu keys instead.
                    if (!transitionActive && !paused && !battleState.hero.inMenu) {
                        if (battleMode == 0) {
                            battleState.hero.handleInput();
                            return;
                        }
                        if (battlePhase == 2 && !battleState.hpRefilling) {
                            battleState.hero.handleInput();
                        }
                        return;
                    }
                    if (battleState.hero.inMenu) {
                        battleState.hero.handleMenuInput();
                    }
                    return;
                case 9:
                    // Gem consumption over gemList. The 4100 mask steps back and 8448 steps
                    // forward in a four-row window, with scrollOffset cleared after each move.
                    if (!confirmPending && !shopPending) {
                        if (InputHandler.pressed(4100)) {
                            navState = stepBack(navIndex, gemList.size,
                            navSub, 4, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                            canvas.scrollOffset = 0;
                        } else if (InputHandler.pressed(8448)) {
                            navState = stepForward(navIndex, gemList.size,
                            navSub, 4, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                            canvas.scrollOffset = 0;
                        } else if (InputHandler.pressed(327712)) {
                            // Consuming needs a level below 10 and at least one gem. If the gain
                            // keeps exp under the level threshold, the gem is consumed at once.
                            // Otherwise dialog 23 shows when difficulty is at most 10 and the
                            // level is above 0; in the remaining cases the level-up must be paid
                            // for.
                            if (battleState.level < 10 && gemList.size > 0) {
                                ItemSlot slot = (ItemSlot) gemList.get(navIndex);
                                if (battleState.exp +
                                        levelExpFor(battleState.level, slot.level) <
                                        levelUpExp(battleState.level)) {
                                    confirmPending = true;
                                } else if (difficulty <= 10 &&
                                        battleState.level > 0) {
                                    dialogOpen = true;
                                    dialogId = 23;
                                } else {
                                    shopPending = true;
                                }
                            }
                        } else if (InputHandler.pressed(131072)) {
                            resetCursor();
                            canvas.scrollOffset = 0;
                            setState((byte) stateStack.pop());
                        }
                        return;
                    }
                    if (shopPending) {
                        if (InputHandler.pressed(65536)) {
                            shopPending = false;
                            // The level-up price is level squared times 30, e.g. 270 gold at level
                            // 3. With canvas.canLevelUp set, purchase item 2 is offered and no gold
                            // is taken. Short of gold, dialog 16 opens, which leads to state 34
                            // when it closes.
                            if (gold >= battleState.level * battleState.level * 30) {
                                if (canvas.canLevelUp) {
                                    menuMode = 0;
                                    itemIndex = 2;
                                    canvas.canLevelUp = false;
                                    stateStack.push(state);
                                    if (itemOwned[itemIndex] == 0) {
                                        setState((byte) 36);
                                    } else {
                                        setState((byte) 31);
                                    }
                                    return;
                                }
                                gold -= battleState.level * battleState.level * 30;
                                confirmPending = true;
                                return;
                            }
                            dialogOpen = true;
                            dialogId = 16;
                            return;
                        }
                        if (InputHandler.pressed(131072)) {
                            shopPending = false;
                        }
                    }
                    return;
                case 10:
                    // Trade screen with two tabs chosen by dealUi.index. Tab 0 buys from itemShopList
                    // through buyItem; tab 1 marks an inventory item for sale, which updateDeal
                    // then confirms.
                    if (!confirmingSale) {
                        // 4 for the 16400 mask and 8 for 32832, 0 when neither was pressed; it is
                        // passed to dealUi.moveCursor. The list cursor restarts whenever either
                        // key is pressed.
                        int tabDirection = 0;
                        if (InputHandler.pressed(16400)) {
                            resetCursor();
                            tabDirection = 4;
                        } else if (InputHandler.pressed(32832)) {
                            resetCursor();
                            tabDirection = 8;
                        }
                        if (dealUi.index == 0) {
                            if (InputHandler.pressed(4100)) {
                                navState = stepBack(navIndex, itemShopList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(8448)) {
                                navState = stepForward(navIndex, itemShopList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(327712)) {
                                buyItem(itemShopList);
                            } else if (InputHandler.pressed(131072)) {
                                resetCursor();
                                dealUi.index = 0;
                                setState((byte) stateStack.pop());
                            }
                        } else if (dealUi.index == 1) {
                            if (InputHandler.pressed(4100)) {
                                navState = stepBack(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(8448)) {
                                navState = stepForward(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(327712)) {
                                if (itemList.size > 0) {
                                    confirmingSale = true;
                                }
                            } else if (InputHandler.pressed(131072)) {
                                resetCursor();
                                dealUi.index = 0;
                                setState((byte) stateStack.pop());
                            }
                        }
                        dealUi.moveCursor(tabDirection);
                        return;
                    }
                    updateDeal();
                    return;
                case 11:
                    // Equipment screen. rsoftUi.index 1 moves among slots and 2 browses the
                    // inventory. Once battleState.scriptRunning is set, keys only reach handleDialogKeys.
                    if (!battleState.scriptRunning) {
                        int tabDirection = 0;
                        if (rsoftUi.index == 1) {
                            if (InputHandler.pressed(4100)) {
                                // Here the 4100 mask increases cursorX and 8448 decreases it, the
                                // reverse of the list screens.
                                cursorX++;
                            } else if (InputHandler.pressed(8448)) {
                                cursorX--;
                            } else if (InputHandler.pressed(128)) {
                                if (battleState.embedSlots[activeSlot][0] != -1) {
                                    if (itemList.remaining() >= 1) {
                                        ItemSlot newSlot = new ItemSlot();
                                        newSlot.id = (short) battleState.embedSlots[activeSlot][0];
                                        newSlot.level = (short) battleState.embedSlots[activeSlot][1];
                                        newSlot.value = (short) battleState.embedSlots[activeSlot][2];
                                        addItem(itemList, newSlot.id, newSlot.level);
                                        if (battleState.embedSlots[activeSlot][0] < 4) {
                                            battleState.embedBonuses[battleState.embedSlots[activeSlot][0]] -=
                                            battleState.embedSlots[activeSlot][2];
                                        } else {
                                            battleState.embedBonuses[statIndexMap[battleState.embedSlots[activeSlot][0]]] -=
                                            battleState.embedSlots[activeSlot][2];
                                        }
                                        battleState.computeHeroStats();
                                        battleState.embedSlots[activeSlot] = new int[] {-1, -1, -1};
                                    } else {
                                        dialogOpen = true;
                                        dialogId = 11;
                                    }
                                }
                                battleState.refreshHeroStats();
                            } else if (InputHandler.pressed(1)) {
                                helpIndex = 2;
                                canvas.layoutText(canvas.helpText[helpIndex], 200);
                                stateStack.push(state);
                                setState((byte) 13);
                            }
                            // Wraps cursorX over the current route and reads the slot. For a
                            // 4-entry route, cursorX -1 becomes 3, giving activeSlot 4.
                            cursorX =
                                (cursorX +
                                cursorRoutes[battleState.levelTable[battleState.level][12]].length) %
                                cursorRoutes[battleState.levelTable[battleState.level][12]].length;
                            activeSlot =
                                cursorRoutes[battleState.levelTable[battleState.level][12]][cursorX];
                        } else if (rsoftUi.index == 2 && !itemPicking) {
                            if (InputHandler.pressed(4100) ||
                                InputHandler.repeated(4100, 5)) {
                                navState = stepBack(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(8448) ||
                                       InputHandler.repeated(8448, 5)) {
                                navState = stepForward(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            }
                        }
                        // Left and right either switch rsoftUi tabs, with the list cursor reset,
                        // or, while an item is being picked, toggle confirmChoice for kind-1
                        // items.
                        if (InputHandler.pressed(16400)) {
                            if (!itemPicking) {
                                tabDirection = 4;
                                resetCursor();
                            } else {
                                if (itemKind == 1) {
                                    confirmChoice--;
                                }
                                confirmChoice = (confirmChoice + 2) % 2;
                            }
                        } else if (InputHandler.pressed(32832)) {
                            if (!itemPicking) {
                                tabDirection = 8;
                                resetCursor();
                            } else {
                                if (itemKind == 1) {
                                    confirmChoice++;
                                }
                                confirmChoice = (confirmChoice + 2) % 2;
                            }
                        } else if (InputHandler.pressed(327712)) {
                            // On the slot tab, confirm opens the bag (state 16) holding items
                            // below id 20 for the current slot, and pushes this state so
                            // updateEquip can come back here.
                            if (rsoftUi.index == 1) {
                                filterItems(bagList, 0, 20);
                                stateStack.push(state);
                                setState((byte) 16);
                            } else if (rsoftUi.index == 2) {
                                if (!itemPicking) {
                                    selectItem();
                                } else {
                                    useItem();
                                    confirmChoice = 0;
                                    itemPicking = false;
                                }
                            }
                        } else if (InputHandler.pressed(131072)) {
                            if (!itemPicking) {
                                resetCursor();
                                rsoftUi.index = 0;
                                activeSlot = 0;
                                cursorX = 0;
                                setState((byte) stateStack.pop());
                            } else {
                                confirmChoice = 0;
                                itemPicking = false;
                            }
                        }
                        rsoftUi.moveCursor(tabDirection);
                        return;
                    }
                    if (canvas.dialogClosing) {
                        handleDialogKeys();
                    }
                    return;
                case 12:
                    if (InputHandler.pressed(4100)) {
                        mainMenuCursor--;
                    } else if (InputHandler.pressed(8448)) {
                        mainMenuCursor++;
                    }
                    // Wraps the in-game menu cursor over canvas.menuItems.
                    mainMenuCursor =
                        (mainMenuCursor +
                        canvas.menuItems.length) % canvas.menuItems.length;
                    if (InputHandler.pressed(327712)) {
                        switch (mainMenuCursor) {
                            case 0:
                                // Entry 0 opens the shop only when difficulty is above 2, and
                                // shows dialog 20 otherwise.
                                if (difficulty > 2) {
                                    stateStack.push(state);
                                    setState((byte) 34);
                                } else {
                                    dialogOpen = true;
                                    dialogId = 20;
                                }
                                return;
                            case 1:
                                setState((byte) stateStack.pop());
                                return;
                            case 2:
                                helpIndex = 0;
                                canvas.layoutText(canvas.helpText[helpIndex], 200);
                                stateStack.push(state);
                                setState((byte) 13);
                                return;
                            case 3:
                                stateStack.push(state);
                                setState((byte) 14);
                                return;
                            // Entry 4 returns to the title through loading phase 6.
                            case 4:
                                nextPhase = 6;
                                setState((byte) 7);
                                return;
                            default:
                                return;
                        }
                    } else if (InputHandler.pressed(131072)) {
                        setState((byte) stateStack.pop());
                    }
                    return;
                case 13:
                    if (InputHandler.pressed(4100)) {
                        if (canvas.firstLine > 0) {
                            canvas.firstLine--;
                        }
                    } else if (InputHandler.pressed(8448)) {
                        // Scrolling stops 8 lines before the end, so firstLine stays within
                        // 0..lineCount - 8.
                        if (canvas.firstLine < canvas.lineCount - 8) {
                            canvas.firstLine++;
                        }
                    } else if (InputHandler.pressed(16400)) {
                        helpIndex--;
                        helpIndex =
                            (byte) ((helpIndex +
                            canvas.helpText.length) % canvas.helpText.length);
                        canvas.layoutText(canvas.helpText[helpIndex], 200);
                    } else if (InputHandler.pressed(32832)) {
                        helpIndex++;
                        helpIndex =
                            (byte) ((helpIndex +
                            canvas.helpText.length) % canvas.helpText.length);
                        canvas.layoutText(canvas.helpText[helpIndex], 200);
                    } else if (InputHandler.pressed(458784)) {
                        setState((byte) stateStack.pop());
                    }
                    return;
                case 14:
                    if (InputHandler.pressed(16400)) {
                        musicChoice--;
                    } else if (InputHandler.pressed(32832)) {
                        musicChoice++;
                    } else if (InputHandler.pressed(458784)) {
                        setState((byte) stateStack.pop());
                    }
                    // The choice is wrapped to 0 or 1 every frame. Choice 0 turns music on and
                    // calls playStateMusic every frame, and playSong's checks keep that from
                    // restarting the song; choice 1 fades the music out.
                    musicChoice = (byte) ((musicChoice + 2) % 2);
                    if (musicChoice == 0) {
                        music.mode = 2;
                        playStateMusic();
                        return;
                    }
                    music.fadeOut();
                    return;
                case 15:
                    if (InputHandler.pressed(458784)) {
                        setState((byte) stateStack.pop());
                    }
                    return;
                case 16:
                    // Bag screen for the slot chosen in state 11. Navigation repeats while the key
                    // is held (repeated with 5).
                    if (!effectRunning && !battleState.scriptRunning) {
                        if (InputHandler.pressed(4100) ||
                            InputHandler.repeated(4100, 5)) {
                            navState = stepBack(navIndex, bagList.size, navSub, 4, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                        } else if (InputHandler.pressed(8448) ||
                                   InputHandler.repeated(8448, 5)) {
                            navState = stepForward(navIndex, bagList.size, navSub, 4, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                        } else if (InputHandler.pressed(327712)) {
                            checkTarget();
                            // Only an item that fits the slot goes on: updateStats fills the
                            // preview, and state 20 asks for confirmation with state 16 pushed.
                            if (embedResult == -1) {
                                updateStats();
                                stateStack.push(state);
                                setState((byte) 20);
                            }
                        } else if (InputHandler.pressed(131072)) {
                            resetCursor();
                            setState((byte) stateStack.pop());
                        }
                        return;
                    }
                    if (canvas.dialogClosing) {
                        handleDialogKeys();
                    }
                    return;
                case 17:
                    // Neaten screen for discarding inventory items while drops are waiting. List
                    // movement is ignored while an item is being picked.
                    if (InputHandler.pressed(4100) ||
                        InputHandler.repeated(4100, 5)) {
                        if (!itemPicking) {
                            navState = stepBack(navIndex, itemList.size, navSub, 5, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                        }
                    } else if (InputHandler.pressed(8448) ||
                               InputHandler.repeated(8448, 5)) {
                        if (!itemPicking) {
                            navState = stepForward(navIndex, itemList.size, navSub, 5, navScroll);
                            navIndex = navState[0];
                            navSub = navState[1];
                            navScroll = navState[2];
                        }
                    } else if (InputHandler.pressed(16400) ||
                               InputHandler.repeated(16400, 5)) {
                        if (itemPicking) {
                            if (itemKind == 1) {
                                confirmChoice--;
                            }
                            confirmChoice = (confirmChoice + 2) % 2;
                        }
                    } else if (InputHandler.pressed(32832) ||
                               InputHandler.repeated(32832, 5)) {
                        if (itemPicking) {
                            if (itemKind == 1) {
                                confirmChoice++;
                            }
                            confirmChoice = (confirmChoice + 2) % 2;
                        }
                    } else if (InputHandler.pressed(327712)) {
                        if (!itemPicking) {
                            selectItem();
                        } else {
                            useItem();
                            confirmChoice = 0;
                            itemPicking = false;
                        }
                    } else if (InputHandler.pressed(131072)) {
                        if (!itemPicking) {
                            // Leaving rebuilds HelpUi and recomputes bagFull from the room
                            // freed. With room for oddsCount - 1 items, labels 7 and 28 are hidden
                            // and state 30 can collect the items.
                            resetCursor();
                            helpUi = loadUi("HelpUi");
                            if (itemList.remaining() >= oddsCount - 1) {
                                bagFull = false;
                                hideLabel(helpUi, "label7");
                                hideLabel(helpUi, "label28");
                            } else {
                                bagFull = true;
                                setLabelImage(helpUi, "label27", letterImages[15]);
                                setLabelImage(helpUi, "label28", letterImages[14]);
                            }
                            neatenUi = null;
                            setState((byte) stateStack.pop());
                        } else {
                            confirmChoice = 0;
                            itemPicking = false;
                        }
                    }
                    return;
                case 18:
                    // Stage shop: the same handling as state 10, except that tab 0 buys from
                    // gemShopList.
                    if (!confirmingSale) {
                        int tabDirection = 0;
                        if (InputHandler.pressed(16400)) {
                            resetCursor();
                            tabDirection = 4;
                        } else if (InputHandler.pressed(32832)) {
                            resetCursor();
                            tabDirection = 8;
                        }
                        if (dealUi.index == 0) {
                            if (InputHandler.pressed(4100)) {
                                navState = stepBack(navIndex, gemShopList.size, navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(8448)) {
                                navState = stepForward(navIndex, gemShopList.size, navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(327712)) {
                                buyItem(gemShopList);
                            } else if (InputHandler.pressed(131072)) {
                                resetCursor();
                                setState((byte) stateStack.pop());
                            }
                        } else if (dealUi.index == 1) {
                            if (InputHandler.pressed(4100)) {
                                navState = stepBack(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(8448)) {
                                navState = stepForward(navIndex, itemList.size,
                                navSub, 5, navScroll);
                                navIndex = navState[0];
                                navSub = navState[1];
                                navScroll = navState[2];
                            } else if (InputHandler.pressed(327712)) {
                                if (itemList.size > 0) {
                                    confirmingSale = true;
                                }
                            } else if (InputHandler.pressed(131072)) {
                                resetCursor();
                                dealUi.index = 0;
                                setState((byte) stateStack.pop());
                            }
                        }
                        dealUi.moveCursor(tabDirection);
                        return;
                    }
                    updateDeal();
                    return;
                case 20:
                    // Confirming the equip costs 25 gold and starts updateEquip; with less gold,
                    // dialog 16 opens. Once battleState.scriptRunning is set, keys go to handleDialogKeys.
                    if (!effectRunning && !battleState.scriptRunning) {
                        if (InputHandler.pressed(327712)) {
                            if (gold >= 25) {
                                gold -= 25;
                                effectRunning = true;
                                return;
                            }
                            dialogId = 16;
                            dialogOpen = true;
                            return;
                        }
                        if (InputHandler.pressed(131072)) {
                            setState((byte) stateStack.pop());
                        }
                        return;
                    }
                    if (canvas.dialogClosing) {
                        handleDialogKeys();
                    }
                    return;
                case 21:
                    if (!choosingTarget) {
                        // held() moves the cursor continuously, 10 pixels per frame, clamped to
                        // the map limits.
                        if (InputHandler.held(4100)) {
                            mapCursorY -= 10;
                            if (mapCursorY <= 0) {
                                mapCursorY = 0;
                            }
                        } else if (InputHandler.held(8448)) {
                            mapCursorY += 10;
                            if (mapCursorY >= 306) {
                                mapCursorY = 306;
                            }
                        } else if (InputHandler.held(16400)) {
                            mapCursorX -= 10;
                            if (mapCursorX <= 0) {
                                mapCursorX = 0;
                            }
                        } else if (InputHandler.held(32832)) {
                            mapCursorX += 10;
                            if (mapCursorX >= 286) {
                                mapCursorX = 286;
                            }
                        } else if (InputHandler.held(327712)) {
                            if (hitFound) {
                                // The point's stage id is looked up through findTrackSlot in
                                // targetStates, which must hold 1. Choosing the current point gives
                                // dialog 10, and any other value gives dialog 9.
                                if (battleState.targetStates[battleState.findTrackSlot((byte) battleState.trackData[2][hitIndex])] == 1) {
                                    if (hitIndex == battleState.currentNode) {
                                        dialogId = 10;
                                        dialogOpen = true;
                                    } else {
                                        choosingTarget = true;
                                    }
                                } else {
                                    dialogId = 9;
                                    dialogOpen = true;
                                }
                            }
                        } else if (InputHandler.pressed(131072) ||
                                   InputHandler.pressed(1)) {
                            // The popped state decides the way back: 6 resumes menuController,
                            // while anything else restores the 960-wide world and returns to state 8.
                            if (stateStack.pop() == 6) {
                                menuController.resume();
                                setState((byte) 6);
                            } else {
                                screen.setBounds(0, 0, 960, 320);
                                setState((byte) 8);
                            }
                        }
                        return;
                    }
                    if (InputHandler.pressed(65536)) {
                        // Confirming pays GameCanvas.travelCost for the target, makes the
                        // target's stage id the new stageId and loads it through phase 7; short of
                        // gold, dialog 16 opens. Either answer ends the target choice.
                        if (gold >= GameCanvas.travelCost(stageId, battleState.trackData[2][hitIndex])) {
                            gold -= GameCanvas.travelCost(stageId, battleState.trackData[2][hitIndex]);
                            stageId = (byte) battleState.trackData[2][hitIndex];
                            nextPhase = 7;
                            setState((byte) 7);
                        } else {
                            dialogOpen = true;
                            dialogId = 16;
                        }
                        choosingTarget = false;
                    } else if (InputHandler.pressed(131072)) {
                        choosingTarget = false;
                    }
                    return;
                case 22:
                    if (InputHandler.pressed(65536) ||
                        InputHandler.pressed(131072)) {
                        leveledUp = false;
                        // Until purchase item 0 is completed, closing this screen leads to its
                        // purchase screen: state 36 when not owned, 31 otherwise.
                        if ((unlockFlags & 1) == 0) {
                            itemIndex = 0;
                            menuMode = 0;
                            stateStack.push(state);
                            if (itemOwned[itemIndex] == 0) {
                                setState((byte) 36);
                            } else {
                                setState((byte) 31);
                            }
                            return;
                        }
                        // At levels 2, 5 and 8, dialog 19 is shown for 20 frames after returning.
                        if (battleState.level == 2 ||
                            battleState.level == 5 ||
                            battleState.level == 8) {
                            dialogOpen = true;
                            dialogId = 19;
                        }
                        setState((byte) stateStack.pop());
                    }
                    return;
                case 23:
                    // Two entries wrapped by optionCursor. Entry 0 rebuilds gemList from ids
                    // below 4 and opens gem consumption; entry 1 starts the save run by
                    // updateSave.
                    if (!saving) {
                        if (InputHandler.pressed(4100)) {
                            optionCursor--;
                        } else if (InputHandler.pressed(8448)) {
                            optionCursor++;
                        } else if (InputHandler.pressed(327712)) {
                            switch (optionCursor) {
                                case 0:
                                    filterItems(gemList, 0, 4);
                                    stateStack.push(state);
                                    setState((byte) 9);
                                    break;
                                case 1:
                                    saving = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (InputHandler.pressed(131072)) {
                            setState((byte) stateStack.pop());
                        }
                        optionCursor = (optionCursor + 2) % 2;
                    }
                    return;
                case 24:
                    return;
                case 30:
                    if (InputHandler.pressed(327712)) {
                        // With bagFull set, the inventory lacks room, so confirm opens the
                        // neaten screen. Otherwise the rewards are collected and the result screen
                        // closes.
                        if (bagFull) {
                            neatenUi = loadUi("NeatenUi");
                            stateStack.push(state);
                            setState((byte) 17);
                            return;
                        }
                        if (clearFlag == 0) {
                            clearFlag = 1;
                        }
                        // The gold from lootResults[0][1] and the item rows are added only when
                        // difficulty is above 2.
                        if (!bagFull && difficulty > 2) {
                            gold += lootResults[0][1];
                            for (int i = 1; i < lootResults.length; i++) {
                                addItem(itemList, lootResults[i][0],
                                lootResults[i][1]);
                            }
                        }
                        bagFull = false;
                        helpUi = null;
                        uiManager.closeResult();
                        setState((byte) stateStack.pop());
                        return;
                    }
                    // Back while room is short takes only the gold and leaves the items behind.
                    if (InputHandler.pressed(131072) && bagFull) {
                        gold += lootResults[0][1];
                        bagFull = false;
                        helpUi = null;
                        uiManager.closeResult();
                        setState((byte) stateStack.pop());
                    }
                    return;
                case 31:
                    // Page cursor clamped to 0..pageLayout.length - 1, without wrapping.
                    if (InputHandler.pressed(4100)) {
                        canvas.pageIndex--;
                        canvas.pageIndex = (canvas.pageIndex < 0) ? 0 : canvas.pageIndex;
                    } else if (InputHandler.pressed(8448)) {
                        canvas.pageIndex++;
                        canvas.pageIndex = (canvas.pageIndex > canvas.pageLayout.length - 1) ?
                            (canvas.pageLayout.length - 1) : canvas.pageIndex;
                    } else if (InputHandler.pressed(65536) &&
                               menuMode != 1 && menuMode != 4) {
                        // The 65536 mask first pages forward. On the last page, or after a failure
                        // (menuMode 2), it resets the page and sends the request for itemIndex
                        // 0..7.
                        if (canvas.pageIndex < canvas.pageLayout.length - 1 &&
                            menuMode != 2) {
                            canvas.pageIndex++;
                            return;
                        }
                        canvas.pageIndex = 0;
                        switch (itemIndex) {
                            case 0:
                                startPick();
                                return;
                            case 1:
                                startPick();
                                return;
                            case 2:
                                startPick();
                                return;
                            case 3:
                                startPick();
                                return;
                            case 4:
                                startPick();
                                return;
                            case 5:
                                startPick();
                                return;
                            case 6:
                                startPick();
                                return;
                            case 7:
                                startPick();
                                return;
                            default:
                                return;
                        }
                    } else if (InputHandler.pressed(131072) && menuMode != 1) {
                        // Back from items 0 and 1 opens screen 33 when idle. Item 7, unless
                        // completed, picks a return stage (28 gives 5, 32 gives 11, 36 or 26 gives
                        // 0), clears the fight state and loads it through phase 8; once completed
                        // it returns to state 8.
                        canvas.pageIndex = 0;
                        switch (itemIndex) {
                            case 0:
                            case 1:
                                if (menuMode == 0) {
                                    stateStack.push(state);
                                    setState((byte) 33);
                                    return;
                                }
                                setState((byte) stateStack.pop());
                                return;
                            case 7:
                                if (menuMode != 4) {
                                    if (stageId > 26) {
                                        if (stageId <= 30) {
                                            stageId = 5;
                                        } else if (stageId <= 34) {
                                            stageId = 11;
                                        } else {
                                            stageId = 0;
                                        }
                                    } else {
                                        stageId = 0;
                                    }
                                    nextPhase = 8;
                                    battleState.phaseTick = 0;
                                    battleState.hero.dead = false;
                                    battleMode = 0;
                                    battleTicks = 0;
                                    setState((byte) 7);
                                    return;
                                }
                                setState((byte) 8);
                                return;
                            default:
                                setState((byte) stateStack.pop());
                                return;
                        }
                    }
                    return;
                case 32:
                    // Extra step for item 6, ruled by saveBuffer[6]. Values 0 and 1 allow sending
                    // or going back to state 31; 2 clears the byte and returns through the stack.
                    if (InputHandler.pressed(65536) && menuMode != 1) {
                        switch (itemIndex) {
                            case 6:
                                switch (saveBuffer[6]) {
                                    case 0:
                                    case 1:
                                        startPick();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (InputHandler.pressed(131072) && menuMode != 1) {
                        switch (itemIndex) {
                            case 6:
                                switch (saveBuffer[6]) {
                                    case 0:
                                        menuMode = 0;
                                        setState((byte) 31);
                                        break;
                                    case 1:
                                        menuMode = 0;
                                        setState((byte) 31);
                                        break;
                                    case 2:
                                        menuMode = 0;
                                        saveBuffer[6] = 0;
                                        setState((byte) stateStack.pop());
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 33:
                    // The 65536 mask returns through the stack unless a request is pending or has
                    // just succeeded. Back from idle returns to the title through phase 6.
                    if (InputHandler.pressed(65536) &&
                        menuMode != 1 && menuMode != 3) {
                        setState((byte) stateStack.pop());
                    } else if (InputHandler.pressed(131072) &&
                               menuMode != 1) {
                        if (menuMode == 0) {
                            nextPhase = 6;
                            setState((byte) 7);
                        } else {
                            setState((byte) stateStack.pop());
                        }
                    }
                    return;
                case 34:
                    if (InputHandler.pressed(4100)) {
                        shopTab--;
                    } else if (InputHandler.pressed(8448)) {
                        shopTab++;
                    } else if (InputHandler.pressed(65536)) {
                        switch (shopTab) {
                            case 0:
                                // Tab 0 (item 3) only opens while bit 3 of unlockFlags is clear.
                                if (((unlockFlags >> 3) & 1) == 0) {
                                    itemIndex = (byte) (shopTab + 3);
                                    menuMode = 0;
                                    stateStack.push(state);
                                    if (itemOwned[itemIndex] == 0) {
                                        setState((byte) 36);
                                    } else {
                                        setState((byte) 31);
                                    }
                                }
                                break;
                            case 1:
                                // Tab 1 depends on the level: 0 and 1 show dialog 18, 4, 7 and 10
                                // show dialog 21, and the rest open the purchase. This matches
                                // onSelect item 4, which raises 2/3 to 4, 5/6 to 7 and 8/9 to 10.
                                switch (battleState.level) {
                                    case 0:
                                    case 1:
                                        dialogOpen = true;
                                        dialogId = 18;
                                        break;
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 6:
                                    case 8:
                                    case 9:
                                        itemIndex = (byte) (shopTab + 3);
                                        menuMode = 0;
                                        stateStack.push(state);
                                        if (itemOwned[itemIndex] == 0) {
                                            setState((byte) 36);
                                        } else {
                                            setState((byte) 31);
                                        }
                                        break;
                                    case 4:
                                    case 7:
                                    case 10:
                                        dialogOpen = true;
                                        dialogId = 21;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                            case 3:
                                itemIndex = (byte) (shopTab + 3);
                                menuMode = 0;
                                stateStack.push(state);
                                if (itemOwned[itemIndex] == 0) {
                                    setState((byte) 36);
                                } else {
                                    setState((byte) 31);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (InputHandler.pressed(131072)) {
                        shopTab = 0;
                        setState((byte) stateStack.pop());
                    }
                    // Wraps the tab, so stepping back from 0 reaches the last name.
                    shopTab = (byte) ((shopTab + canvas.fusionLabels.length) % canvas.fusionLabels.length);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads every shared layout. Phases 3 and 4 call unloadUiAll first, so the layouts come back
     * in their initial state.
     */
    private void loadUiAll() {
        rsoftUi = loadUi("RsoftUi");
        lsoftUi = loadUi("LsoftUi");
        itemIntroUi = loadUi("ItemIntroUi");
        pitchOnUi1 = loadUi("PitchOnUi1");
        pitchOnUi2 = loadUi("PitchOnUi2");
        bottomBorderUi = loadUi("BottomBorderUi");
        middleBorderUi = loadUi("MiddleBorderUi");
        middleCueUi = loadUi("MiddleCueUi");
        ceasisUi = loadUi("CeasisUi");
        dealUi = loadUi("DealUi");
        inlayUi = loadUi("InlayUi");
        pfightUi = loadUi("PfightUi");
        efightUi = loadUi("EfightUi");
        peFightUi = loadUi("PEfightUi");
        smsUi = loadUi("SmsUi");
    }

    private void unloadUiAll() {
        rsoftUi = null;
        lsoftUi = null;
        itemIntroUi = null;
        pitchOnUi1 = null;
        pitchOnUi2 = null;
        bottomBorderUi = null;
        middleBorderUi = null;
        middleCueUi = null;
        ceasisUi = null;
        dealUi = null;
        inlayUi = null;
        pfightUi = null;
        efightUi = null;
        peFightUi = null;
        smsUi = null;
        ImageLoader.collectGarbage();
    }

    /**
     * Each load registers a new LoadTask and the 240x320 size before reading /UiData/<path>.uid.
     * Index 0 makes a fresh screen start on its first entry.
     */
    public final UiLayer loadUi(String path) {
        UiLoader.setListener(new LoadTask(this));
        UiLoader.setScreenSize(240, 320);
        UiLayer ui = uiLoader.load("/UiData/" + path + ".uid");
        ui.index = 0;
        return ui;
    }

    public static void hideLabel(UiLayer ui, String name) {
        ui.child(name).setImage(null);
    }

    public static void setLabelImage(UiLayer ui, String name, Image image) {
        ui.child(name).setImage(image);
    }

    /**
     * The only one of these label helpers that tolerates a missing child.
     */
    public static void setLabelPos(UiLayer ui, String name, int x, int y) {
        UiLayer text = ui.child(name);
        if (text != null) {
            text.x = x;
            text.y = y;
        }
    }

    /**
     * Drops the cartoon images and position tables. ImageLoader.collectGarbage runs even when nothing was
     * loaded.
     */
    private void unloadMenuCartoon() {
        if (menuCartoonImages != null) {
            menuCartoonImages = null;
            menuPosTable = null;
            menuCartoonPos = null;
        }
        ImageLoader.collectGarbage();
    }

    private void loadMenuCartoon() {
        // Six frames of five parts each; every part is a row of four shorts read by the drawing
        // code, with images taken from /menucartoon.
        menuCartoonImages = ImageLoader.loadImages("/menucartoon", 2);
        menuCartoonPos = new short[][][] {
        {{9, 0, -68, -70}, {9, 2, 68, -70},
        {9, 1, -68, 70}, {9, 3, 68, 70}, {5, 0, -41, -43}},
        {{8, 0, -68, -70}, {8, 2, 58, -70},
        {8, 1, -68, 70}, {8, 3, 58, 70}, {4, 0, -40, -42}},
        {{7, 0, -53, -70}, {7, 2, 47, -70},
        {7, 1, -53, 70}, {7, 3, 47, 70}, {3, 0, -25, -42}},
        {{6, 0, -32, -69}, {6, 2, 33, -69},
        {6, 1, -32, 70}, {6, 3, 33, 70}, {2, 0, -4, -42}},
        {{7, 2, 53, -70}, {7, 0, -47, -70},
        {7, 3, 53, 70}, {7, 1, -47, 70}, {1, 0, -18, -42}},
        {{8, 2, 67, -70}, {8, 0, -59, -70},
        {8, 1, -59, 70}, {8, 3, 67, 70}, {0, 0, -30, -42}}
        };
    }

    private void unloadMenuImages() {
        if (menuImages != null) {
            menuImages = null;
            menuModel = null;
            menuCartoonModels = null;
            menuTextImages = null;
            arrowImage = null;
        }
        ImageLoader.collectGarbage();
    }

    private void loadMenuImages() {
        menuModel = ImageLoader.loadModules(9, 5, "/menu/0.mou");
        menuImages = ImageLoader.loadImages("/menu", 2);
        // Twenty frame layouts, one for each value 0..19 found in cartoonFrames; frame 5 is empty.
        // Each part is a row of four shorts.
        menuCartoonModels = new short[][][] {
        {{6, 0, 27, -135}, {6, 3, 116, 185}, {6, 0, -106, -135}, {6, 3, 9, 185}},
        {{6, 0, -171, -135}, {6, 3, 187, 185}, {6, 0, -35, -135}, {6, 3, 51, 185}, {6, 0, -65, -92},
        {6, 0, 98, -135}, {6, 3, -82, 185}},
        {{6, 0, -171, -135}, {6, 3, 187, 185}, {6, 0, -35, -135}, {6, 3, 51, 185}, {6, 0, 96, -135},
        {6, 3, -72, 185}},
        {{6, 0, -191, -135}, {6, 3, 31, 185}, {6, 3, 210, 185}, {6, 0, -12, -135}, {6, 0, 103, -135},
        {6, 3, -91, 185}}, {{6, 0, -223, -135}, {6, 3, -1, 185}, {6, 3, 254, 185}, {6, 0, 32, -135}},
        new short[0][], {{6, 6, -182, 280}, {6, 5, 218, -239}},
        {{6, 6, -182, 243}, {6, 5, 146, 136}, {6, 5, 218, -216}},
        {{5, 0, -102, -105}, {4, 0, -102, 49}, {4, 0, -103, -34}, {4, 0, -102, -117}, {4, 0, 18, 49},
        {4, 0, 17, -34}, {4, 0, 18, -117}, {6, 5, 218, -216}, {6, 6, -182, 243}, {6, 5, 168, 133}},
        {{5, 0, -102, -105}, {6, 5, 218, -216}, {6, 6, -182, 243}, {6, 5, 147, 132}},
        {{6, 5, 218, -216}, {6, 6, -182, 243}, {6, 5, 142, 132}, {5, 0, -102, -105}, {8, 0, -46, -201},
        {7, 0, -60, 142}},
        {{5, 0, -102, -105}, {8, 0, -73, -104}, {7, 0, -18, -6}, {6, 5, 218, -216}, {6, 5, 172, 152},
        {6, 6, -148, 243}},
        {{5, 0, -102, -105}, {8, 0, -81, -72}, {7, 0, -6, -49}, {6, 5, 217, -216}, {6, 6, -149, 243},
        {6, 5, 171, 151}},
        {{5, 0, -102, -105}, {8, 0, -87, -59}, {7, 0, 0, -74}, {6, 5, 218, -216}, {6, 6, -150, 243},
        {6, 5, 170, 153}},
        {{5, 0, -102, -105}, {3, 0, -4, -97}, {8, 0, -87, -59}, {7, 0, 0, -74}, {6, 5, 218, -216},
        {6, 5, 174, 151}, {6, 6, -146, 243}},
        {{5, 0, -102, -105}, {3, 0, -4, -97}, {2, 0, -3, -80}, {8, 0, -87, -59}, {7, 0, 0, -74},
        {6, 5, 218, -216}, {6, 5, 175, 151}, {6, 6, -143, 243}},
        {{5, 0, -102, -102}, {3, 0, -4, -94}, {2, 0, -3, -77}, {8, 0, -87, -56}, {7, 0, 0, -71},
        {6, 5, 218, -213}, {6, 5, 169, 156}, {6, 6, -151, 246}},
        {{5, 0, -102, -105}, {3, 0, -4, -97}, {2, 0, -3, -80}, {1, 0, 24, -91}, {8, 0, -87, -59},
        {7, 0, 0, -74}, {6, 5, 217, -216}, {6, 5, 177, 154}, {6, 6, -144, 243}},
        {{5, 0, -102, -105}, {3, 0, -4, -97}, {2, 0, -3, -80}, {1, 0, 24, -91}, {0, 0, 24, -77},
        {8, 0, -87, -59}, {7, 0, 0, -74}, {6, 5, 218, -216}, {6, 5, 178, 152}, {6, 6, -142, 243}},
        {{5, 0, -102, -102}, {3, 0, -4, -94}, {2, 0, -3, -77}, {1, 0, 24, -88}, {0, 0, 24, -74},
        {8, 0, -87, -56}, {7, 0, 0, -71}, {6, 5, 218, -213}, {6, 5, 186, 156}, {6, 6, -134, 246}}
        };
        menuTextImages = ImageLoader.loadImages("/menustr", 6);
        arrowImage = ImageLoader.loadImage("/arrow.png");
    }

    /**
     * Moves a list selection up one row inside a window of `windowRows` rows, scrolling (pageOffset
     * + 1) when already at the window top. From row 0 it wraps to the last row: total 10 and
     * windowRows 4 give row 9, windowRow 3, pageOffset -6, showing rows 6..9. An empty list gives 0, 0, 0.
     */
    private static int[] stepBack(int row, int total, int windowRow, int windowRows, int pageOffset)
    {
        int[] result = {row, windowRow, pageOffset};
        if (row > 0) {
            if (windowRow > 0) {
                row--;
                windowRow--;
            } else {
                row--;
                pageOffset++;
            }
        } else {
            row = total - 1;
            if (row < 0) {
                row = 0;
            }
            if (total > windowRows) {
                windowRow = windowRows - 1;
                pageOffset = windowRow - row;
            } else {
                windowRow = row;
                pageOffset = 0;
            }
        }
        result[0] = row;
        result[1] = windowRow;
        result[2] = pageOffset;
        return result;
    }

    /**
     * Moves down one row, scrolling (pageOffset - 1) when already on the window's bottom row. From
     * the last row, or on an empty list, it returns to the top with all three values 0. In both
     * methods pageOffset stays equal to windowRow - row.
     */
    private static int[] stepForward(int row, int total, int windowRow, int windowRows, int pageOffset) {
        int[] result = {row, windowRow, pageOffset};
        if (row < total - 1) {
            if (windowRow < windowRows - 1) {
                row++;
                windowRow++;
            } else {
                row++;
                pageOffset--;
            }
        } else {
            row = 0;
            windowRow = 0;
            pageOffset = 0;
        }
        result[0] = row;
        result[1] = windowRow;
        result[2] = pageOffset;
        return result;
    }

    /**
     * Puts the selection back at the top of the list. It is used on tab changes and whenever a
     * removal leaves navIndex past the end.
     */
    private void resetCursor() {
        navSub = 0;
        navIndex = 0;
        navScroll = 0;
    }

    /**
     * Ten-frame equip sequence of state 20. Frame 1 moves the chosen bag item into activeSlot;
     * frame 5 commits the previewed stats; after frame 9 the stack is unwound.
     */
    private void updateEquip() {
        if (effectRunning) {
            if (stepCounter < 10) {
                if (stepCounter == 1) {
                    equipItem(battleState.embedSlots, activeSlot, bagList, navIndex);
                    // Removing the item from bagList can leave navIndex out of range, so the
                    // cursor restarts.
                    resetCursor();
                } else if (stepCounter == 5) {
                    // Commits the preview that updateStats built, then reapplies bonuses and the
                    // player's level stats.
                    System.arraycopy(tempStats, 0, battleState.embedBonuses, 0,
                    tempStats.length);
                    battleState.refreshHeroStats();
                    if (battleState.hero != null) {
                        battleState.hero.applyLevelStats(battleState.level);
                    }
                }
                stepCounter++;
                return;
            }
            effectRunning = false;
            stepCounter = 0;
            // discard the top entry of the state stack
            stateStack.values[stateStack.top] = 0;
            stateStack.top--;
            // State 11 was pushed by the equipment screen and 16 by the bag, so discarding 16 and
            // popping 11 returns straight to the equipment screen.
            setState((byte) stateStack.pop());
        }
    }

    /**
     * Hit-tests the map cursor of state 21 against trackData (rows 0 and 1 are coordinates, row 2
     * a stage id). It stores the first point hit in hitIndex and sets hitFound, then scrolls the
     * view.
     */
    private void updateMapCursor() {
        BattleScene battle = battleState;
        int cursorScreenX = screen.toScreenX(mapCursorX);
        hitFound = false;
        int result = -1;
        for (int i = 0; i < battle.openNodeCount; i++) {
            // Points with stage -1 cannot be hit. The box spans ±13 pixels (27 square) around each
            // point, shifted by screen.viewX horizontally only.
            if (battle.trackData[2][i] != -1
                    && cursorScreenX >= battle.trackData[0][i] - 13 - screen.viewX
                    && cursorScreenX <= battle.trackData[0][i] + 13 - screen.viewX
                    && mapCursorY >= battle.trackData[1][i] - 13
                    && mapCursorY <= battle.trackData[1][i] + 13) {
                hitFound = true;
                result = i;
                break;
            }
        }
        hitIndex = result;
        // The origin follows the cursor, 120 pixels to its left, kept inside a 300x320 area.
        screen.moveTo(mapCursorX - 120, 0);
        screen.limitTo(0, 0, 300, 320);
    }

    /**
     * Save run of state 23: saveRecord runs at frame 8, and after 10 frames saving clears so
     * input resumes.
     */
    private void updateSave() {
        if (saving) {
            if (stepCounter < 10) {
                if (stepCounter == 8) {
                    saveRecord();
                }
                stepCounter++;
                return;
            }
            stepCounter = 0;
            saving = false;
        }
    }

    /**
     * Sorts the selected bag item against activeSlot: gems (ids below 4) fit slots 0..3, ids 4..19
     * fit slots 4 and up, and ids 20 and up never fit. For example, id 6 aimed at slot 5 gives -1,
     * so the equip can go on.
     */
    final void checkTarget() {
        if (bagList.size > 0) {
            ItemSlot item = (ItemSlot) bagList.get(navIndex);
            if (item.id < 4) {
                if (activeSlot < 4) {
                    embedResult = -1;
                } else {
                    embedResult = 0;
                }
            } else if (item.id >= 20) {
                embedResult = 2;
                return;
            } else if (activeSlot > 3) {
                embedResult = -1;
            } else {
                embedResult = 1;
            }
        } else {
            embedResult = 3;
        }
    }

    /**
     * Builds the stat preview for putting the selected bag item into activeSlot: it copies
     * embedBonuses into tempStats, recomputes the affected stat and derives combatStats.
     */
    final void updateStats() {
        if (bagList.size > 0) {
            System.arraycopy(battleState.embedBonuses, 0, tempStats, 0,
            battleState.embedBonuses.length);
            ItemSlot item = (ItemSlot) bagList.get(navIndex);
            // For a gem, the stat becomes the sum of same-id gems in the other slots 0..3, then
            // has the replaced item's value removed if that item was a different stat, then gains
            // the new value. Example: slot 0 holds id 0 worth 5, activeSlot 1 holds id 0 worth 8,
            // new id 0 worth 12 gives 5 + 12 = 17.
            if (item.id < 4) {
                int sum = 0;
                for (int i = 0; i < 4; i++) {
                    if (i != activeSlot && battleState.embedSlots[i][0] != -1
                            && item.id == battleState.embedSlots[i][0]) {
                        sum += battleState.embedSlots[i][2];
                    }
                }
                tempStats[item.id] = (short) sum;
                if (battleState.embedSlots[activeSlot][0] != -1 &&
                item.id != battleState.embedSlots[activeSlot][0]) {
                    tempStats[battleState.embedSlots[activeSlot][0]] -= battleState.embedSlots[activeSlot][2];
                }
                tempStats[item.id] += item.value;
            } else {
                // The same rebuild for ids 4..19 over slots 4 and up, with ids compared through
                // statIndexMap so both ids of a pair add to one stat.
                int sum = 0;
                for (int i = 4; i < battleState.embedSlots.length; i++) {
                    if (i != activeSlot && battleState.embedSlots[i][0] != -1
                            && statIndexMap[item.id] == statIndexMap[battleState.embedSlots[i][0]]) {
                        sum += battleState.embedSlots[i][2];
                    }
                }
                tempStats[statIndexMap[item.id]] = (short) sum;
                if (battleState.embedSlots[activeSlot][0] != -1 &&
                statIndexMap[item.id] != statIndexMap[battleState.embedSlots[activeSlot][0]]) {
                    tempStats[statIndexMap[battleState.embedSlots[activeSlot][0]]] -=
                           battleState.embedSlots[activeSlot][2];
                }
                tempStats[statIndexMap[item.id]] += item.value;
            }
        }
        // Each of the first four stats is the level base plus gems plus a percentage of that sum
        // from tempStats 11, 9, 8 and 10; index 3 also adds bonusStats[2]. Example: base 100, gems
        // 20 and 10 percent give 120 + 12 = 132, with integer division truncating.
        combatStats[0] =
             (short) (battleState.levelTable[battleState.level][3] +
             tempStats[0] + (battleState.levelTable[battleState.level][3] + tempStats[0]) * tempStats[11] / 100);
        combatStats[1] =
             (short) (battleState.levelTable[battleState.level][4] +
             tempStats[1] + (battleState.levelTable[battleState.level][4] + tempStats[1]) * tempStats[9] / 100);
        combatStats[2] =
             (short) (battleState.levelTable[battleState.level][5] +
             tempStats[2] + (battleState.levelTable[battleState.level][5] + tempStats[2]) * tempStats[8] / 100);
        combatStats[3] =
             (short) (battleState.levelTable[battleState.level][6] +
             tempStats[3] + battleState.bonusStats[2] + (battleState.levelTable[battleState.level][6] + tempStats[3]) * tempStats[10] / 100);
        combatStats[4] = (short) tempStats[4];
        combatStats[5] = (short) tempStats[5];
        combatStats[6] = (short) tempStats[6];
        combatStats[7] = (short) tempStats[7];
    }

    /**
     * Moves the item at listIndex of sourceList into slotData[slotIndex]. The item is taken out of
     * sourceList and itemList first. If the slot was occupied, its contents are rebuilt into
     * itemList through addItem and also added to sourceList as an ItemSlot, so both lists regain
     * it.
     */
    final void equipItem(int[][] slotData, int slotIndex,
        ItemList sourceList, int listIndex)
    {
        ItemSlot replacedItem = new ItemSlot();
        // Fetched before removal, so its data is still available when the slot is written last.
        ItemSlot pickedItem = (ItemSlot) sourceList.get(listIndex);
        removeItem(sourceList, listIndex);
        if (slotData[slotIndex][0] != -1) {
            replacedItem.id = (short) slotData[slotIndex][0];
            replacedItem.level = (short) slotData[slotIndex][1];
            replacedItem.value = (short) slotData[slotIndex][2];
            addItem(itemList, replacedItem.id, replacedItem.level);
            sourceList.add(replacedItem);
        }
        slotData[slotIndex] = new int[] {pickedItem.id, pickedItem.level, pickedItem.value};
    }

    /**
     * Does nothing on an empty inventory, so picking only starts with an item under the cursor.
     */
    private void selectItem() {
        if (itemList.size > 0) {
            ItemSlot slot = (ItemSlot) itemList.get(navIndex);
            if (slot.id > 19) {
                itemKind = 1;
            } else {
                itemKind = 0;
            }
            itemPicking = true;
        }
    }

    /**
     * Applies the picked item. For kind 1 with choice 0, id 20 heals 20% and id 21 heals 50% of
     * heroMaxStats[3], both capped there and refused at full health with dialog 15, which keeps the
     * item. Ids 22 and 23 add 50 to bonusStats[2] or [3]. Choice 1 and kind 0 discard the item.
     */
    private void useItem() {
        if (itemKind == 1) {
            switch (confirmChoice) {
                case 0:
                    ItemSlot slot = (ItemSlot) itemList.get(navIndex);
                    switch (slot.id) {
                        case 20:
                            if (battleState.hero.hp < battleState.heroMaxStats[3]) {
                                // Example: heroMaxStats[3] 300 and hp 250 give 250 + 60 = 310, which
                                // is capped to 300.
                                battleState.hero.hp += battleState.heroMaxStats[3] * 20 / 100;
                                if (battleState.hero.hp >= battleState.heroMaxStats[3]) {
                                    battleState.hero.hp =
                                    battleState.heroMaxStats[3];
                                }
                                dialogOpen = true;
                                dialogId = -2;
                                itemList.removeAt(navIndex);
                            } else {
                                dialogOpen = true;
                                dialogId = 15;
                            }
                            break;
                        case 21:
                            if (battleState.hero.hp < battleState.heroMaxStats[3]) {
                                battleState.hero.hp += battleState.heroMaxStats[3] * 50 / 100;
                                if (battleState.hero.hp >= battleState.heroMaxStats[3]) {
                                    battleState.hero.hp =
                                    battleState.heroMaxStats[3];
                                }
                                dialogOpen = true;
                                dialogId = -3;
                                itemList.removeAt(navIndex);
                            } else {
                                dialogOpen = true;
                                dialogId = 15;
                            }
                            break;
                        case 22:
                            battleState.bonusStats[2] += 50;
                            battleState.computeHeroStats();
                            dialogOpen = true;
                            dialogId = 13;
                            itemList.removeAt(navIndex);
                            break;
                        case 23:
                            battleState.bonusStats[3] += 50;
                            battleState.computeHeroStats();
                            dialogOpen = true;
                            dialogId = 14;
                            itemList.removeAt(navIndex);
                            break;
                        default:
                            break;
                    }
                    // Runs for every choice-0 use, including refused ones.
                    battleState.refreshHeroStats();
                    break;
                case 1:
                    itemList.removeAt(navIndex);
                    dialogOpen = true;
                    dialogId = 12;
                    break;
                default:
                    break;
            }
        } else {
            itemKind = 0;
            itemList.removeAt(navIndex);
        }
        // Removal can leave the cursor past the shrunken list; stepping back to the top keeps
        // later get(navIndex) calls in range.
        if (navIndex >= itemList.size) {
            resetCursor();
        }
    }

    /**
     * Clears `filtered` and fills it with the itemList entries whose id lies in 0..to-1, keeping
     * the same ItemSlot objects. Only `to` bounds the range; the lower bound is fixed at 0.
     */
    final void filterItems(ItemList filtered, int from, int to)
    {
        filtered.clear();
        for (int i = 0; i < itemList.size; i++) {
            ItemSlot item = (ItemSlot) itemList.get(i);
            if (item.id >= 0 &&
            item.id < to) {
                filtered.add(item);
            }
        }
    }

    /**
     * Removes list[index] and also the first itemList entry with the same id and level, so a
     * filtered view and the inventory stay in step. The target is read before either removal.
     */
    private void removeItem(ItemList list, int index) {
        ItemSlot target = (ItemSlot) list.get(index);
        for (int i = 0; i < itemList.size; i++) {
            ItemSlot item = (ItemSlot) itemList.get(i);
            if (item.id == target.id &&
            item.level == target.level) {
                itemList.removeAt(i);
                break;
            }
        }
        list.removeAt(index);
    }

    /**
     * Experience needed to leave a level: 50 at level 0, 100·L² - 50 for levels 1..4, and from
     * level 5 that base plus (L/6)·250·L, times 3/2. Level 3 needs 850, level 5 needs 3675, and
     * level 6 needs (3600 - 50 + 1500)·3/2 = 7575.
     */
    static int levelUpExp(int level) {
        if (level == 0) {
            return 50;
        } else if (level > 4) {
            return (level * 100 * level - 50 + level / 6 * 250 * level) * 3 / 2;
        } else {
            return level * 100 * level - 50 + level / 6 * 250 * level;
        }
    }

    /**
     * Experience one gem of level gemLevel gives at player level playerLevel, using level =
     * max(playerLevel - 1, 1). The result shrinks as exp builds up, through the factor
     * levelUpExp(playerLevel) / (exp + levelUpExp(playerLevel)); a non-positive result falls back
     * to gemLevel. Both are multiplied by bonusMultiplier.
     */
    public final int levelExpFor(int playerLevel, int gemLevel)
    {
        int level = playerLevel - 1;
        if (level <= 1) {
            level = 1;
        }
        if (level <= 6) {
            // Example: playerLevel 3 and gemLevel 5 give level 2 and the factor 12 - 4 - (5 - 5)·3 = 8. With
            // exp 0: 8·2·2·850/850 = 32, then ·5/4 = 40.
            int gain = (12 - (level << 1) + level / 5 + ((level / 6) << 1) - ((level << 1) + 1 - gemLevel) * 3)
                    * level * level * levelUpExp(playerLevel) / (battleState.exp + levelUpExp(playerLevel)) * 5 / 4;
            if (gain <= 0) {
                return gemLevel * bonusMultiplier;
            }
            return gain * bonusMultiplier;
        }
        if ((2 - (15 - gemLevel)) * level * level * levelUpExp(playerLevel) / (battleState.exp + levelUpExp(playerLevel)) * 5 / 4 <= 0) {
            return gemLevel * bonusMultiplier;
        }
        return (2 - (15 - gemLevel)) * level * level * levelUpExp(playerLevel) / (battleState.exp + levelUpExp(playerLevel)) * 5 / 4
                * bonusMultiplier;
    }

    /**
     * Confirms or cancels a sale. Ids up to 23 pay their resale into gold and leave the inventory,
     * with dialog 4; higher ids are refused with dialog 5. For example, a level-0 id 20 item
     * yields 8 gold.
     */
    private void updateDeal() {
        if (InputHandler.pressed(65536)) {
            confirmingSale = false;
            ItemSlot item = (ItemSlot) itemList.get(navIndex);
            if (item.id <= 23) {
                gold += item.resale;
                lastSaleGold = item.resale;
                itemList.removeAt(navIndex);
                if (navIndex >= itemList.size) {
                    resetCursor();
                }
                dialogOpen = true;
                dialogId = 4;
                return;
            }
            dialogOpen = true;
            dialogId = 5;
        } else if (InputHandler.pressed(131072)) {
            confirmingSale = false;
        }
    }

    /**
     * Buys the selected stock entry. It needs gold of at least the price (else dialog 3) and free
     * room (else dialog 2), then pays and adds a copy built by addItem.
     */
    private void buyItem(ItemList fromList) {
        ItemSlot item = (ItemSlot) fromList.get(navIndex);
        if (gold < item.price) {
            dialogOpen = true;
            dialogId = 3;
            return;
        }
        if (itemList.remaining() <= 0) {
            dialogOpen = true;
            dialogId = 2;
            return;
        }
        gold -= item.price;
        // Ids 22 and 23 level up the stock entry itself, and the copy added below takes the new
        // level. The price then becomes (500 + (id - 22)·50) times GameCanvas.power(2, level),
        // fixed at 16000 from level 5 on.
        if (item.id > 21) {
            item.level++;
            if (item.level < 5) {
                item.price = (short) ((500 + (item.id - 22) * 50) * GameCanvas.power(2, item.level));
            } else {
                item.price = 16000;
            }
        }
        addItem(itemList, item.id, item.level);
        dialogOpen = true;
        dialogId = 1;
    }

    /**
     * Key handling for game prompts. dialogMode -10 only accepts the 262176 mask. Type -9 is a
     * two-choice prompt: choice 0 resumes uiManager, while choice 1 and the back key decline the
     * prompt, each only while canvas.dialogClosing. Any other type just confirms.
     */
    final void handleDialogKeys() {
        if (canvas.dialogMode == -10) {
            if (InputHandler.pressed(262176)) {
                canvas.updateDialog();
            }
        } else if (canvas.dialogMode == -9) {
            if (InputHandler.pressed(16400)) {
                choiceCursor--;
            } else if (InputHandler.pressed(32832)) {
                choiceCursor++;
            } else if (InputHandler.pressed(262176)) {
                canvas.resetDialog();
                switch (choiceCursor) {
                    case 0:
                        if (canvas.dialogClosing) {
                            canvas.dialogClosing = false;
                            uiManager.resume();
                        }
                        break;
                    case 1:
                        if (canvas.dialogClosing) {
                            canvas.dialogClosing = false;
                            uiManager.declinePrompt();
                        }
                        break;
                    default:
                        break;
                }
                choiceCursor = 0;
            } else if (InputHandler.pressed(131072)) {
                canvas.resetDialog();
                if (canvas.dialogClosing) {
                    canvas.dialogClosing = false;
                    choiceCursor = 0;
                    uiManager.declinePrompt();
                }
            }
            choiceCursor = (byte) ((choiceCursor + 2) % 2);
        } else if (InputHandler.pressed(262176)) {
            canvas.updateDialog();
        }
    }

    /**
     * Ages the open dialog and closes it after 10 frames, or 20 for dialog 19. The counter is
     * shared, so it must be back at 0 when the next dialog opens; both close paths reset it.
     */
    private void updateDialog() {
        if (dialogOpen) {
            if (dialogId == 19) {
                if (dialogTicks < 20) {
                    dialogTicks++;
                    return;
                }
                dialogTicks = 0;
                dialogOpen = false;
                return;
            }
            if (dialogTicks < 10) {
                dialogTicks++;
                return;
            }
            dialogTicks = 0;
            dialogOpen = false;
            // not enough gold: open the shop
            if (dialogId == 3 || dialogId == 16) {
                // Opens the shop on tab 3 with purchase item 6 selected, pushing the current state
                // for the way back.
                shopTab = 3;
                itemIndex = 6;
                stateStack.push(state);
                setState((byte) 34);
            }
        }
    }

    /**
     * Per-frame update. Music pauses or resumes with the canvas, then the branch for the current
     * state runs. After that the dialog timer advances, except during transitions and loading, and
     * the tick counter steps.
     */
    public final void updateFrame() {
        if (canvas.paused) {
            music.pause();
        } else {
            music.resume();
            music.update();
        }
        if (canvas.paused) {
            return;
        }
        switch (state) {
            case 0:
                // Counts 35 frames, then moves to state 1.
                if (stepCounter >= 35) {
                    setState((byte) 1);
                }
                stepCounter++;
                break;
            case 1:
                // After 20 frames the logo image is dropped and the title choice of state 2
                // begins.
                stepCounter++;
                if (stepCounter >= 20) {
                    if (canvas.pictureImage != null) {
                        canvas.pictureImage = null;
                    }
                    ImageLoader.collectGarbage();
                    setState((byte) 2);
                }
                break;
            case 4:
                // Intro: the blink frame loops, and each part advances on its own timer, with
                // skipping cleared whenever a part ends.
                if (cartoonStep < cartoonFrameMap.length - 1) {
                    cartoonStep++;
                } else {
                    cartoonStep = 0;
                }
                switch (introPart) {
                    case 0:
                        if (introTimer < 75) {
                            introTimer++;
                        } else {
                            introPart = 1;
                            introTimer = 0;
                            skipping = false;
                        }
                        break;
                    case 1:
                        if (introTimer < 90) {
                            introTimer++;
                        } else {
                            introPart = 2;
                            introTimer = 0;
                            skipping = false;
                        }
                        break;
                    case 2:
                        if (introTimer < 75) {
                            introTimer++;
                        } else {
                            introPart = 3;
                            introTimer = 0;
                            skipping = false;
                        }
                        break;
                    case 3:
                        if (introTimer < 80) {
                            introTimer++;
                        } else {
                            setState((byte) 5);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Advances the intro cartoon one entry per frame and marks the menu ready at the
                // last one.
                if (!menuReady) {
                    if (cartoonIndex < cartoonFrames.length - 1) {
                        cartoonIndex++;
                    } else {
                        menuReady = true;
                    }
                }
                break;
            case 6:
                // Map play. Order matters: controller, player, UI, enemies, effects, camera, UI
                // effects.
                if (!transitionActive) {
                    menuController.update();
                    battleState.updatePlayer();
                    uiManager.update();
                    battleState.updateEnemies();
                    battleState.updateEffects();
                    battleState.updateScene();
                    uiManager.updateEffects();
                    // Overlay text fades. While overlayVisible, the front alpha drops by 15 per
                    // frame and then uiManager resumes once. Otherwise the alpha rises by 15 to 255
                    // while overlayClosing, then both alphas fall by fadeSpeed until the overlay is
                    // dropped.
                    if (canvas.overlayText != null) {
                        if (canvas.overlayVisible) {
                            if (canvas.overlayFrontAlpha > 0) {
                                canvas.overlayFrontAlpha -= 15;
                            } else if (!overlayShown) {
                                uiManager.resume();
                                overlayShown = true;
                            }
                        } else if (canvas.overlayFrontAlpha < 255 &&
                        canvas.overlayClosing) {
                            canvas.overlayFrontAlpha += 15;
                        } else {
                            canvas.overlayClosing = false;
                            if (canvas.overlayFrontAlpha > 0) {
                                canvas.overlayFrontAlpha -= fadeSpeed;
                                canvas.overlayBackAlpha -= fadeSpeed;
                            } else {
                                canvas.overlayBuffer = null;
                                canvas.overlayText = null;
                                ImageLoader.collectGarbage();
                                uiManager.resume();
                            }
                        }
                    }
                    if (canvas.showMarker) {
                        if (markerFrame < 3) {
                            markerFrame++;
                            break;
                        }
                        markerFrame = 3;
                    }
                    break;
                }
                // During a transition only the fade runs.
                updateTransition();
                break;
            case 7:
                // Staged loader. Each phase does one piece of work at fixed step numbers while
                // stepCounter is below 20, incrementing it every frame, and then switches to its
                // target state. This spreads heavy loading over 20 frames.
                switch (nextPhase) {
                    case 0:
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    // Phase 0, first load. The scene and controllers are created
                                    // here, and every equipment slot starts empty as {-1, -1, -1},
                                    // which the code treats as no item.
                                    battleState = new BattleScene(this);
                                    for (int i = 0; i < battleState.embedSlots.length; i++) {
                                        battleState.embedSlots[i] = new int[] {-1, -1, -1};
                                    }
                                    menuController = new MenuController(this);
                                    shopController = new ShopController(this);
                                    uiManager = new UiManager(this);
                                    break;
                                case 3:
                                    // The second argument is the number of images loaded from each
                                    // folder.
                                    mixedImages = ImageLoader.loadImages("/mixed", 24);
                                    frameImages = ImageLoader.loadImages("/frame", 8);
                                    letterImages = ImageLoader.loadImages("/letter", 16);
                                    fightImages = ImageLoader.loadImages("/fightinterface", 11);
                                    buttonImages = ImageLoader.loadImages("/button", 12);
                                    itemImages = ImageLoader.loadImages("/item", 29);
                                    downtipImages = ImageLoader.loadImages("/downtips", 5);
                                    break;
                                case 4:
                                    loadUiAll();
                                    break;
                                case 5:
                                    battleState.loadPhiz();
                                    break;
                                case 6:
                                    {
                                        BattleScene battle = battleState;
                                        battle.trackImages = ImageLoader.loadImages("/minimap", 10);
                                        battle.trackRegions = new short[][][] {{{93, 60, 0, 66, 188, 256, 349, 417, 541,
                                                311, 285}, {0, 94, 157, 157, 189, 189, 221, 221, 317, 0, 94},
                                                {226, 132, 65, 131, 255, 322, 416, 483, 640, 420, 482},
                                                {93, 156, 257, 322, 322, 322, 354, 354, 418, 93, 194},
                                                {56, 57, 53, 73, 102, 112, 138, 148, 165, 90, 95},
                                                {156, 177, 173, 187, 196, 194, 199, 205, 194, 132, 143}},
                                                {{0, 62, 160, 289, 288, 288, 288, 447, 480, 511, 383, 383, 126,
                                                93, 93},
                                                {415, 253, 160, 125, 184, 267, 362, 128, 159, 93, 0, 34, 0, 31,
                                                112},
                                                {131, 193, 288, 384, 450, 450, 451, 512, 576, 576, 512, 512,
                                                226, 256, 192},
                                                {514, 416, 254, 160, 266, 361, 448, 192, 295, 160, 33, 128, 31,
                                                112, 192},
                                                {165, 168, 171, 192, 214, 215, 216, 226, 241, 244, 210, 211,
                                                155, 152, 148},
                                                {194, 185, 174, 159, 173, 187, 201, 162, 168, 137, 135, 143,
                                                133, 142, 151}},
                                                {{320, 256, 127, 0, 127, 0, 0, 97, 224, 333, 417},
                                                {288, 224, 288, 160, 224, 352, 32, 32, 96, 96, 96},
                                                {456, 383, 256, 127, 256, 160, 96, 256, 332, 416, 544},
                                                {416, 352, 352, 352, 288, 416, 128, 160, 224, 224, 237},
                                                {209, 195, 175, 162, 179, 169, 128, 146, 186, 205, 222},
                                                {124, 108, 105, 102, 94, 115, 40, 37, 38, 46, 54}},
                                                {{480, 544, 416, 256, 256, 160, 0, 192, 128, 128, 256, 384, 544},
                                                {192, 288, 288, 352, 416, 352, 352, 224, 128, 64, 0, 32, 0},
                                                {640, 640, 512, 416, 416, 256, 128, 416, 320, 320, 384, 544,
                                                640},
                                                {288, 384, 352, 416, 480, 416, 480, 288, 244, 128, 96, 128, 128},
                                                {157, 157, 123, 81, 86, 70, 53, 94, 87, 81, 96, 114, 125},
                                                {102, 102, 100, 115, 125, 118, 143, 81, 72, 63, 45, 43, 41}}};
                                        // Rows 0 and 1 are point coordinates and row 2 the stage
                                        // id reached (-1 for none), used by updateMapCursor and state
                                        // 21.
                                        battle.trackData = new short[][] {{42, 88, 125, 162, 174, 213, 217, 257, 208,
                                                143, 103, 54, 57, 77, 170, 236, 102, 143, 187, 258, 226, 165,
                                                79},
                                                {166, 197, 192, 211, 162, 159, 220, 174, 109, 99, 99, 120, 177,
                                                47, 37, 57, 156, 163, 63, 119, 163, 103, 110},
                                                {23, 0, 24, 25, 26, 5, 27, 28, 29, 30, 11, 31, -1, 32, 33, 34,
                                                40, 43, 41, 42, -1, -1, -1},
                                                {0, 0, 1, 2, 3, 4, 5, 5, 5, 8, 9, 10, 11, 10, 13, 14, 16, 17,
                                                18, 19},
                                                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22, 21,
                                                21, 20}};
                                        break;
                                    }
                                case 7:
                                    loadMenuImages();
                                    break;
                                case 10:
                                    loadMenuCartoon();
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        setState((byte) 4);
                        break;
                    case 1:
                        // Phase 1, new game: unload the menu, reset and write every record through
                        // saveNewGame, then build the map stage. It ends in state 6.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    unloadMenuImages();
                                    unloadMenuCartoon();
                                    saveNewGame();
                                    stage = stageId;
                                    actionIndex = 0;
                                    break;
                                case 5:
                                    menuController.load();
                                    battleState.computeHeroStats();
                                    battleState.restoreHero();
                                    break;
                                case 13:
                                    menuController.prepare();
                                    break;
                                case 15:
                                    uiManager.init();
                                    break;
                                case 17:
                                    for (int i = 0; i < 20; i++) {
                                        menuController.step();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        setState((byte) 6);
                        break;
                    case 2:
                        // Phase 2, continue: read every record back, rebuild the stage, and end in
                        // state 6 for map stages or through startScene for scene stages.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 5:
                                    unloadMenuImages();
                                    unloadMenuCartoon();
                                    if (itemShopList.size != 0) {
                                        itemShopList.clear();
                                    }
                                    if (itemList.size != 0) {
                                        itemList.clear();
                                    }
                                    checkRecords();
                                    // readItems appends, so both lists were cleared above first.
                                    readItems(itemList, 2);
                                    battleState.embedBonuses =
                                        readIntArray(3, battleState.embedBonuses.length);
                                    difficulty = readByte(4);
                                    stageId = readByte(5);
                                    battleState.level = readByte(6);
                                    battleState.exp = readRecordInt(7);
                                    for (int i = 8; i < 15; i++) {
                                        battleState.embedSlots[i - 8] =
                                            readIntArray(i,
                                            battleState.embedSlots[i - 8].length);
                                    }
                                    battleState.bonusStats =
                                        readIntArray(16, battleState.bonusStats.length);
                                    gold = readRecordInt(17);
                                    battleState.targetStates =
                                        readIntArray(18, battleState.targetStates.length);
                                    readItems(itemShopList, 19);
                                    actionIndex = readByte(20);
                                    battleState.stageWinCounts = readBytes(21);
                                    rank = readByte(24);
                                    // Only map stages saved a cursor position.
                                    if (stageId < 23) {
                                        savedPosX = readRecordInt(25);
                                        savedPosY = readRecordInt(26);
                                    }
                                    clearFlag = readByte(27);
                                    itemOwned = readIntArray(31, itemOwned.length);
                                    itemSold = readIntArray(32, itemSold.length);
                                    // The item name records are read only if at least one item is
                                    // owned; otherwise the empty defaults stay.
                                    for (int i = 0; i < 8; i++) {
                                        if (itemOwned[i] == 1) {
                                            itemNames = readStrings(33);
                                            itemSecondNames = readStrings(34);
                                            itemThirdNames = readStrings(35);
                                            break;
                                        }
                                    }
                                    itemCosts =
                                        readIntArray(36, itemCosts.length);
                                    itemCounts =
                                        readIntArray(37, itemCounts.length);
                                    closeStore();
                                    // saveRecord copied hp and maxHp into bonusStats[0] and [1],
                                    // so they are restored from there.
                                    battleState.hero.hp =
                                        (short) battleState.bonusStats[0];
                                    battleState.hero.maxHp =
                                        (short) battleState.bonusStats[1];
                                    closeStore();
                                    if (stageId < 23) {
                                        stage = stageId;
                                    } else {
                                        subStage = (byte) (stageId - 23);
                                    }
                                    break;
                                case 7:
                                    if (stageId < 23) {
                                        menuController.load();
                                    } else {
                                        shopController.load();
                                    }
                                    break;
                                case 9:
                                    if (stageId > 22) {
                                        battleState.loadStage();
                                        setupScene();
                                    }
                                    break;
                                case 13:
                                    if (stageId > 22) {
                                        // The player is placed at the scene table's x (row 1
                                        // column 4) and y 280.
                                        battleState.hero.x = shopController.sceneTable[actionIndex][1][4];
                                        battleState.hero.y = 280;
                                        battleState.hero.visible = true;
                                        battleState.hero.setState((byte) 0, false, true);
                                    }
                                    break;
                                case 15:
                                    if (stageId > 22) {
                                        battleState.createAlly();
                                    }
                                    break;
                                case 17:
                                    uiManager.init();
                                    break;
                                case 18:
                                    if (stageId < 23) {
                                        for (int i = 0; i < 20; i++) {
                                            menuController.step();
                                        }
                                    }
                                    break;
                                case 19:
                                    battleState.computeHeroStats();
                                    if (stageId < 23) {
                                        menuController.prepare();
                                    } else {
                                        battleState.hero.refresh();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        if (stageId < 23) {
                            setState((byte) 6);
                            break;
                        }
                        startScene();
                        break;
                    case 3:
                        // Phase 3, reached when a fade into a map stage completes. It releases
                        // everything, reloads UI and the map stage, and ends with a fade out of
                        // black in state 6.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    uiManager.release();
                                    menuController.release();
                                    battleState.releaseActorImages();
                                    shopController.release();
                                    battleState.releaseActors();
                                    battleState.releaseAlly();
                                    battleState.hero.release();
                                    stage = stageId;
                                    unloadUiAll();
                                    break;
                                case 3:
                                    loadUiAll();
                                    break;
                                case 4:
                                    battleState.releaseEffects();
                                    battleState.releaseChargeImages();
                                    break;
                                case 5:
                                    // Difficulty value 2 resets the player to level 0 with 300
                                    // gold and three id-20 items.
                                    if (difficulty == 2) {
                                        battleState.level = 0;
                                        gold = 300;
                                        itemList.clear();
                                        addItem(itemList, (short) 20, (short) 0);
                                        addItem(itemList, (short) 20, (short) 0);
                                        addItem(itemList, (short) 20, (short) 0);
                                        battleState.computeHeroStats();
                                        battleState.restoreHero();
                                    }
                                    break;
                                case 7:
                                    // Stages 2, 8 and 14 restock gemShopList from the
                                    // matching gemShopStocks list.
                                    if (stage == 2) {
                                        gemShopList.clear();
                                        for (int i = 0; i < gemShopStocks[0].length; i++) {
                                            addItem(gemShopList,
                                            gemShopStocks[0][i][0],
                                            gemShopStocks[0][i][1]);
                                        }
                                        break;
                                    }
                                    if (stage == 8) {
                                        gemShopList.clear();
                                        for (int i = 0; i < gemShopStocks[1].length; i++) {
                                            addItem(gemShopList,
                                            gemShopStocks[1][i][0],
                                            gemShopStocks[1][i][1]);
                                        }
                                        break;
                                    }
                                    if (stage == 14) {
                                        gemShopList.clear();
                                        for (int i = 0; i < gemShopStocks[2].length; i++) {
                                            addItem(gemShopList,
                                            gemShopStocks[2][i][0],
                                            gemShopStocks[2][i][1]);
                                        }
                                    }
                                    break;
                                case 10:
                                    menuController.load();
                                    break;
                                case 16:
                                    // A pending position from uiManager.result is applied once to
                                    // the last menuController slot and then cleared.
                                    if (uiManager.pendingPosition != null) {
                                        menuController.slots[menuController.slots.length - 1].x = uiManager.pendingPosition[0];
                                        menuController.slots[menuController.slots.length - 1].y = uiManager.pendingPosition[1];
                                        menuController.slots[menuController.slots.length - 1].command = (byte) uiManager.pendingPosition[2];
                                        BattleScene.applyActorCommand(menuController.slots[menuController.slots.length - 1]);
                                        uiManager.pendingPosition = null;
                                    }
                                    menuController.prepare();
                                    break;
                                case 17:
                                    uiManager.init();
                                    break;
                                case 18:
                                    for (int i = 0; i < 20; i++) {
                                        menuController.step();
                                    }
                                    break;
                                case 19:
                                    canvas.showMarker = false;
                                    // Stages 0, 5 and 11 save automatically on arrival.
                                    if (stage == 0 || stage == 5 || stage == 11) {
                                        saveRecord();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        transitionActive = true;
                        fadeIn = false;
                        fadeAlpha = 255;
                        // Every other stage opens dialog -1 unless battleState.scriptRunning is set.
                        if (stage != 0 && stage != 5 && stage != 11 && !battleState.scriptRunning) {
                            dialogOpen = true;
                            dialogId = -1;
                        }
                        setState((byte) 6);
                        break;
                    case 4:
                        // Phase 4, entering a scene stage: release, reload UI, the scene set and
                        // the first scene, restore position, then startScene.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    shopController.release();
                                    battleState.releaseActors();
                                    battleState.releaseAlly();
                                    battleState.hero.release();
                                    uiManager.release();
                                    menuController.release();
                                    battleState.releaseActorImages();
                                    subStage = (byte) (stageId - 23);
                                    // A saved scene index, when present, replaces actionIndex
                                    // once.
                                    if (useSavedIndex) {
                                        actionIndex = savedIndex;
                                        useSavedIndex = false;
                                    }
                                    shopController.closed = false;
                                    unloadUiAll();
                                    break;
                                case 3:
                                    loadUiAll();
                                    break;
                                case 5:
                                    battleState.hero.moving = false;
                                    shopController.load();
                                    break;
                                case 7:
                                    battleState.loadStage();
                                    break;
                                case 10:
                                    setupScene();
                                    break;
                                case 15:
                                    battleState.createAlly();
                                    break;
                                case 16:
                                    restorePosition();
                                    battleState.hero.refresh();
                                    break;
                                case 17:
                                    uiManager.init();
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        canvas.showMarker = false;
                        dialogOpen = true;
                        dialogId = -1;
                        startScene();
                        break;
                    case 5:
                        // Phase 5, next scene inside the same stage: the exit taken (exitIndex)
                        // selects the new row of sceneTable, unless a saved index overrides it.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 1:
                                    battleState.releaseActorImages();
                                    break;
                                case 2:
                                    battleState.releaseAlly();
                                    battleState.releaseActors();
                                    break;
                                case 6:
                                    battleState.hero.moving = false;
                                    if (!useSavedIndex) {
                                        actionIndex = (byte) shopController.sceneTable[actionIndex][0][shopController.exitIndex];
                                        break;
                                    }
                                    actionIndex = savedIndex;
                                    useSavedIndex = false;
                                    break;
                                case 12:
                                    battleState.loadMapEnemies(subStage, actionIndex);
                                    battleState.loadEnemyModels();
                                    battleState.createActors();
                                    // Scene type 3 in sceneTable[actionIndex][1][0] loads the boss
                                    // scene. Other scenes make sure drawQueue contains the player,
                                    // prepare enemies and load the odds.
                                    if (shopController.sceneTable[actionIndex][1][0] == 3) {
                                        battleState.hero.facingRight = false;
                                        battleState.createActorsForStage(subStage, actionIndex);
                                        battleState.spawnActors(subStage, actionIndex);
                                        break;
                                    }
                                    if (battleState.drawQueue == null) {
                                        battleState.drawQueue = new ItemList();
                                        battleState.drawQueue.add(battleState.hero);
                                    }
                                    battleState.createPreviewActors();
                                    battleState.encounterPending = false;
                                    battleState.hero.facingRight = true;
                                    battleState.hero.dead = false;
                                    loadOdds();
                                    break;
                                case 14:
                                    battleState.createAlly();
                                    break;
                                case 16:
                                    restorePosition();
                                    battleState.hero.refresh();
                                    break;
                                case 17:
                                    uiManager.enterNextScene();
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        startScene();
                        break;
                    case 6:
                        // Phase 6, back to the title. It empties the state stack, releases the
                        // stage, resets the intro and the menu cursor, restores the 240x320 clip
                        // and view, and reloads the menu images.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    stateStack.top = -1;
                                    uiManager.release();
                                    menuController.release();
                                    battleState.releaseActorImages();
                                    shopController.release();
                                    battleState.releaseAlly();
                                    break;
                                case 3:
                                    battleState.hero.release();
                                    battleState.releaseActors();
                                    break;
                                case 5:
                                    menuReady = false;
                                    cartoonIndex = 0;
                                    if (continueFlag == 1) {
                                        menuCursor = 5;
                                        break;
                                    }
                                    menuCursor = 0;
                                    break;
                                case 9:
                                    stateStack.top = -1;
                                    screen.setBounds(0, 0, 240, 320);
                                    screen.moveTo(0, 0);
                                    screen.limitTo(0, 0, 240, 320);
                                    break;
                                case 15:
                                    loadMenuImages();
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        canvas.showMarker = false;
                        setState((byte) 5);
                        break;
                    case 7:
                        // Phase 7, travel to the stageId chosen on the map. Map stages also drop
                        // the player sprite, the effect images and the charge image, then reload.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 5:
                                    uiManager.release();
                                    menuController.release();
                                    battleState.releaseActorImages();
                                    shopController.release();
                                    battleState.releaseAlly();
                                    battleState.releaseActors();
                                    break;
                                case 7:
                                    if (stageId < 23) {
                                        battleState.hero.release();
                                        battleState.releaseEffects();
                                        battleState.releaseChargeImages();
                                    }
                                    break;
                                case 10:
                                    {
                                        if (stageId < 23) {
                                            stage = stageId;
                                            menuController.load();
                                            break;
                                        }
                                        subStage = (byte) (stageId - 23);
                                        actionIndex = 0;
                                        shopController.load();
                                        // first scene flagged as the entry scene, or -1
                                        int found = -1;
                                        for (int i = 0; i < shopController.sceneTable.length; i++) {
                                            if (shopController.sceneTable[i][1][1] == 1) {
                                                found = i;
                                                break;
                                            }
                                        }
                                        actionIndex = (byte) found;
                                        break;
                                    }
                                case 15:
                                    if (stageId < 23) {
                                        for (int i = 0; i < 20; i++) {
                                            menuController.step();
                                        }
                                        menuController.prepare();
                                        break;
                                    }
                                    battleState.loadStage();
                                    battleState.createAlly();
                                    setupScene();
                                    // The player starts at the entry scene's x and y from columns
                                    // 2 and 3 of sceneTable row 1.
                                    battleState.hero.x = shopController.sceneTable[actionIndex][1][2];
                                    battleState.hero.y = shopController.sceneTable[actionIndex][1][3];
                                    battleState.hero.visible = true;
                                    battleState.hero.setState((byte) 0, false, true);
                                    battleState.hero.refresh();
                                    break;
                                case 17:
                                    uiManager.init();
                                    break;
                                case 19:
                                    // Automatic save at stages 0, 5 and 11, skipped while
                                    // battleState.scriptRunning.
                                    if ((stageId == 0 || stageId == 5 || stageId == 11) && !battleState.scriptRunning) {
                                        saveRecord();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        menuController.travelMapOpen = false;
                        if (stageId < 23) {
                            transitionActive = true;
                            fadeIn = false;
                            fadeAlpha = 255;
                            setState((byte) 6);
                            break;
                        }
                        startScene();
                        break;
                    case 8:
                        // Phase 8, return to the stage set by state 31 with the player partly
                        // restored.
                        if (stepCounter < 20) {
                            switch (stepCounter) {
                                case 2:
                                    uiManager.release();
                                    menuController.release();
                                    battleState.releaseActorImages();
                                    shopController.release();
                                    battleState.releaseActors();
                                    battleState.releaseAlly();
                                    stage = stageId;
                                    break;
                                case 5:
                                    // hp becomes 30% of maxHp, e.g. 400 gives 120; rage is the
                                    // level table's column 7 plus bonusStats[3].
                                    battleState.hero.hp =
                                        (short) (battleState.hero.maxHp * 30 / 100);
                                    battleState.hero.rage =
                                        (short) (battleState.levelTable[battleState.level][7] +
                                        battleState.bonusStats[3]);
                                    break;
                                case 10:
                                    menuController.load();
                                    break;
                                case 16:
                                    menuController.prepare();
                                    break;
                                case 17:
                                    uiManager.init();
                                    break;
                                case 18:
                                    for (int i = 0; i < 20; i++) {
                                        menuController.step();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            stepCounter++;
                            break;
                        }
                        canvas.showMarker = false;
                        transitionActive = true;
                        fadeIn = false;
                        fadeAlpha = 255;
                        setState((byte) 6);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Scene play. It pauses while shopController is busy, and the wait countdown runs
                // with it.
                if (!transitionActive) {
                    if (!shopController.busy) {
                        shopController.update();
                        battleState.updatePlayer();
                        uiManager.update();
                        battleState.updateEnemies();
                        battleState.updateScene();
                        battleState.updateEffects();
                        uiManager.updateEffects();
                        battleTicks = battleMode == 0 ? 0 : battleTicks + 1;
                        updateWait();
                    }
                    break;
                }
                updateTransition();
                break;
            case 9:
                updateFusion();
                break;
            case 11:
            case 16:
                updateWait();
                uiManager.update();
                break;
            case 20:
                updateEquip();
                updateWait();
                uiManager.update();
                break;
            case 21:
                updateMapCursor();
                break;
            case 23:
                updateSave();
                break;
            case 24:
                // Steps through weaponSequence one entry per frame. At the last entry it drops the
                // weapon images and shows state 22.
                if (weaponFrame < weaponSequence.length - 1) {
                    weaponFrame++;
                    break;
                }
                releaseWeaponImages();
                setState((byte) 22);
                break;
            case 36:
                // Asks for the remaining count, e.g. "1" when max 2 and count 1. costQuery
                // switches to state 31, so the query runs once per visit.
                costQuery("" + (itemMaxCounts[itemIndex] - itemCounts[itemIndex]));
                break;
            default:
                break;
        }
        // Dialogs do not age during transitions or loading, so they stay up for their full time
        // after a load.
        if (!transitionActive && state != 7) {
            updateDialog();
        }
        if (tickCounter < 60) {
            tickCounter++;
            return;
        }
        tickCounter = 0;
    }

    /**
     * Loads the weapon images and their 20 frame layouts (indexed by weaponSequence values) for
     * the level-up animation. It chooses the old and new weapon from levelTable column 0, so it
     * needs a level of at least 1 unless swapWeapon is set.
     */
    final void prepareLevel() {
        weaponImages = ImageLoader.loadImages("/weapon", 8);
        weaponModel = ImageLoader.loadModules(12, 5, "/weapon/7.mou");
        weaponModels = new short[][][] {{{10, 0, -18, -48}, {8, 0, 0, 0}, {8, 2, 0, 0}, {8, 1, 0, 0}, {8, 3, 0, 0}},
                {{9, 5, 0, 0}, {9, 3, 0, 0}, {9, 0, 0, 0}, {9, 1, 0, 0}},
                {{4, 0, -46, 0}, {4, 2, 46, 0}, {4, 7, 0, 45}, {4, 1, -46, -1}, {4, 3, 46, -1}, {4, 6, 0, 45},
                {4, 4, 1, -47}, {4, 5, -1, -47}},
                {{11, 0, -18, -48}, {6, 0, 16, -62}, {6, 3, -10, 66}, {2, 0, 25, -51}, {2, 3, -20, 53},
                {2, 5, -43, -35}, {2, 6, 35, 36}, {5, 0, -29, -27}, {5, 3, 30, 27}, {3, 0, -40, -79}, {3, 0, -22, -71},
                {3, 0, -42, -48}, {3, 0, 9, -66}, {3, 0, 27, -37}, {3, 0, 20, -5}, {3, 0, 5, 13}, {3, 0, -26, 14},
                {3, 0, -46, 0}, {3, 0, 17, 20}, {3, 0, 2, -54}, {3, 0, -36, -61}, {3, 0, 37, -9}, {3, 0, -53, -46},
                {1, 0, -42, -56}, {1, 0, 31, -51}, {1, 0, 38, -20}, {1, 0, 33, 14}, {1, 0, -57, -2}, {1, 0, -40, -9},
                {1, 0, -6, -50}, {1, 0, -26, 1}, {1, 0, -34, -3}, {1, 0, 25, -12}, {1, 0, 0, 25}, {1, 0, -55, 27},
                {1, 0, 13, 43}, {1, 0, 54, -34}, {1, 0, -60, -51}, {0, 0, -63, 10}, {0, 0, -57, -36}, {0, 0, -70, -38},
                {0, 0, 20, -75}, {0, 0, 46, 21}, {0, 0, 46, 32}, {0, 0, -43, 53}, {0, 0, 24, 60}, {0, 0, 52, -47},
                {0, 0, 60, -45}, {1, 0, -4, 33}, {0, 0, -76, -18}, {0, 0, 62, 14}, {0, 0, -11, -89}, {3, 0, -1, -83},
                {3, 0, -63, -72}, {3, 0, 43, -49}, {1, 0, 53, 23}, {3, 0, 34, 44}, {3, 0, -10, 54}, {3, 0, -79, 25},
                {3, 0, -72, -14}, {3, 0, -40, 29}, {3, 0, -56, -28}, {3, 0, -94, -24}, {1, 0, -88, 3}, {1, 0, 60, -11},
                {1, 0, 72, 20}, {3, 0, 52, -10}, {1, 0, -16, 48}, {3, 0, -41, 48}},
                {{6, 0, 24, -81}, {6, 3, -16, 82}, {2, 0, 33, -67}, {2, 3, -36, 83}, {2, 5, -61, -44}, {3, 0, -24, -71},
                {3, 0, -49, -37}, {3, 0, 38, -29}, {3, 0, 28, 0}, {3, 0, 11, 18}, {3, 0, -33, 22}, {3, 0, 6, -49},
                {3, 0, -43, -51}, {3, 0, 46, -9}, {1, 0, -49, -52}, {1, 0, 39, -45}, {1, 0, 47, -11}, {1, 0, -69, -2},
                {1, 0, -50, -10}, {1, 0, -36, 5}, {1, 0, -46, 2}, {1, 0, 35, -14}, {1, 0, 1, 35}, {0, 0, -79, 11},
                {0, 0, -66, -28}, {0, 0, -83, -28}, {0, 0, 22, -73}, {0, 0, 59, 27}, {0, 0, 57, 41}, {0, 0, -50, 63},
                {0, 0, 29, 69}, {0, 0, 59, -40}, {0, 0, 72, -38}, {7, 0, -102, 15}, {7, 3, 91, -4}, {7, 6, 12, 89},
                {7, 5, -5, -96}, {1, 0, 19, -53}, {0, 0, -63, 43}, {0, 0, 20, 52}, {0, 0, 47, 22}, {0, 0, 68, -23},
                {0, 0, -64, -44}, {0, 0, -38, -69}, {1, 0, -61, 10}, {1, 0, 32, 34}, {1, 0, -60, -28}, {0, 0, 1, -47},
                {0, 0, 40, -26}, {0, 0, 38, -21}, {0, 0, 35, -31}, {1, 0, 28, 24}, {1, 0, 44, 26}, {0, 0, -47, 9},
                {0, 0, -39, -2}, {11, 0, -18, -48}},
                {{1, 0, -57, -60}, {1, 0, 65, -10}, {1, 0, -85, -1}, {1, 0, -66, -9}, {1, 0, -48, 6}, {1, 0, 46, -14},
                {1, 0, 3, 49}, {0, 0, -92, 14}, {0, 0, -75, -32}, {0, 0, -97, -32}, {0, 0, 28, -80}, {0, 0, 69, 33},
                {0, 0, 70, 47}, {0, 0, -57, 72}, {0, 0, 34, 79}, {0, 0, 66, -47}, {0, 0, 83, -43}, {1, 0, 24, -62},
                {0, 0, -72, 55}, {0, 0, 23, 64}, {0, 0, 52, 28}, {0, 0, 83, -26}, {0, 0, -73, -50}, {0, 0, -44, -82},
                {1, 0, -78, 20}, {1, 0, 46, 48}, {0, 0, 3, -63}, {0, 0, 47, -29}, {0, 0, 44, -22}, {0, 0, 44, -36},
                {1, 0, 35, 35}, {1, 0, 56, 35}, {0, 0, -61, 8}, {0, 0, -48, -4}, {1, 0, -23, -79}, {1, 0, 16, -54},
                {1, 0, 56, -28}, {1, 0, 68, 2}, {1, 0, -33, 41}, {1, 0, -55, -35}, {0, 0, 50, -50}, {0, 0, 55, 18},
                {0, 0, -53, 7}, {0, 0, 27, 45}, {0, 0, -42, -47}, {0, 0, -67, -31}, {11, 0, -18, -48}},
                {{1, 0, -86, -10}, {1, 0, -73, 13}, {1, 0, 62, -16}, {0, 0, -92, -41}, {0, 0, 34, -88}, {0, 0, 84, 36},
                {0, 0, 77, -56}, {0, 0, -87, 68}, {0, 0, 28, 77}, {0, 0, 63, 34}, {0, 0, -91, -62}, {0, 0, 8, -77},
                {0, 0, 56, -36}, {0, 0, 57, -31}, {0, 0, 49, -42}, {1, 0, 45, 46}, {0, 0, -79, 9}, {0, 0, -66, -6},
                {1, 0, 21, -63}, {1, 0, -45, 58}, {1, 0, -73, -47}, {0, 0, 59, -60}, {0, 0, 64, 26}, {0, 0, -71, 9},
                {0, 0, 34, 60}, {0, 0, -53, -58}, {0, 0, -83, -37}, {0, 0, 34, -68}, {0, 0, 84, -10}, {0, 0, 89, 7},
                {0, 0, 74, -33}, {0, 0, 73, 48}, {0, 0, 62, 63}, {0, 0, -97, 32}, {0, 0, -98, 3}, {0, 0, -27, -97},
                {0, 0, -67, -72}, {11, 0, -18, -48}},
                {{0, 0, -94, -42}, {0, 0, 37, -93}, {0, 0, 90, 38}, {0, 0, 84, -58}, {0, 0, -92, 71}, {0, 0, -82, 11},
                {0, 0, -70, -5}, {0, 0, 71, 29}, {0, 0, -75, 10}, {0, 0, -55, -60}, {0, 0, -83, -40}, {0, 0, 80, -35},
                {0, 0, -71, -73}, {0, 0, -43, 67}, {0, 0, -82, -5}, {0, 0, -71, -46}, {11, 0, -18, -48}},
                {{10, 0, -18, -48}}, {{10, 0, -18, -47}}, {{10, 0, -18, -45}}, {{10, 0, -18, -42}}, {{10, 0, -18, -40}},
                {{10, 0, -18, -39}}, {{11, 0, -18, -48}}, {{11, 0, -18, -47}}, {{11, 0, -18, -45}}, {{11, 0, -18, -42}},
                {{11, 0, -18, -40}}, {{11, 0, -18, -39}}};
        weaponParts = new Image[3];
        weaponFrame = 0;
        weaponParts[0] = weaponImages[7];
        // With swapWeapon, the animation shows the current level's weapon changing to level 2's,
        // and the level is forced to 2.
        if (swapWeapon) {
            weaponParts[1] = weaponImages[battleState.levelTable[battleState.level][0]];
            weaponParts[2] =
                weaponImages[battleState.levelTable[2][0]];
            battleState.level = 2;
            swapWeapon = false;
            return;
        }
        weaponParts[1] =
            weaponImages[battleState.levelTable[battleState.level - 1][0]];
        weaponParts[2] =
            weaponImages[battleState.levelTable[battleState.level][0]];
    }

    /**
     * Clears every image reference before dropping the arrays, then lets ImageLoader release
     * memory.
     */
    private void releaseWeaponImages() {
        for (int i = 0; i < weaponImages.length; i++) {
            weaponImages[i] = null;
        }
        weaponImages = null;
        weaponModel = null;
        weaponModels = null;
        for (int i = 0; i < weaponParts.length; i++) {
            weaponParts[i] = null;
        }
        weaponParts = null;
        ImageLoader.collectGarbage();
    }

    /**
     * Ten-frame gem consumption of state 9. Frame 3 adds the gem's experience and removes the gem;
     * frame 5 rebuilds gemList. At the end, a level gained leads to the weapon animation.
     */
    private void updateFusion() {
        if (confirmPending) {
            if (stepCounter < 10) {
                if (stepCounter == 3) {
                    ItemSlot slot = (ItemSlot) gemList.get(navIndex);
                    battleState.exp += levelExpFor(battleState.level, slot.level);
                    // Only one level is gained per gem, and the excess carries over. Example: at
                    // level 2 the threshold is 350, so exp 330 + 40 gives level 3 with 20 exp.
                    if (battleState.exp >= levelUpExp(battleState.level)) {
                        leveledUp = true;
                        battleState.exp -= levelUpExp(battleState.level);
                        battleState.level++;
                        prepareLevel();
                        if (battleState.level == 3) {
                            rank = 3;
                        } else if (battleState.level == 6) {
                            rank = 4;
                        }
                        battleState.hero.resetAnimation();
                        battleState.hero.loadLevelFrames(battleState.level);
                        battleState.hero.applyLevelStats(battleState.level);
                        battleState.hero.frames = battleState.hero.frameTable;
                        battleState.computeHeroStats();
                        battleState.restoreHero();
                    }
                    // Removes the gem from gemList and the matching entry from itemList.
                    removeItem(gemList, navIndex);
                    if (navIndex >= gemList.size) {
                        resetCursor();
                    }
                } else if (stepCounter == 5) {
                    filterItems(gemList, 0, 4);
                }
                stepCounter++;
                return;
            }
            confirmPending = false;
            stepCounter = 0;
            if (leveledUp) {
                setState((byte) 24);
            }
        }
    }

    /**
     * Builds the current scene of a scene stage. Type 3 starts the boss scene after a 40-frame
     * spawn delay; other scenes make sure drawQueue contains the player, prepare enemies, start
     * the fight and load its odds.
     */
    private void setupScene() {
        battleState.releaseAlly();
        battleState.loadMapEnemies(subStage, actionIndex);
        if (shopController.sceneTable[actionIndex][1][0] == 3) {
            battleState.hero.facingRight = false;
            battleState.encounterDelay = 40;
            battleState.createActorsForStage(subStage, actionIndex);
            battleState.spawnActors(subStage, actionIndex);
            return;
        }
        if (battleState.drawQueue == null) {
            battleState.drawQueue = new ItemList();
            battleState.drawQueue.add(battleState.hero);
        }
        battleState.createPreviewActors();
        battleState.resetEncounterState();
        loadOdds();
    }

    /**
     * Applies a pending {x, y, flag} from uiManager.result to the player once; flag 1 hides the
     * player. The result is then cleared.
     */
    private void restorePosition() {
        if (uiManager.pendingPosition != null) {
            battleState.hero.x = uiManager.pendingPosition[0];
            battleState.hero.y = uiManager.pendingPosition[1];
            battleState.hero.visible = uiManager.pendingPosition[2] != 1;
            battleState.hero.setState((byte) 0, false, true);
            uiManager.pendingPosition = null;
        }
    }

    /**
     * Common end of scene-stage loads: a fade out of black starts from 255, the battle mode
     * and phase reset, the player takes its idle pose, and state 8 begins.
     */
    private void startScene() {
        transitionActive = true;
        fadeIn = false;
        fadeAlpha = 255;
        battleMode = 0;
        battlePhase = -1;
        battleState.hero.setState((byte) 0, false, true);
        setState((byte) 8);
    }

    /**
     * Runs fades and swallows keys. Fading in, alpha rises to 255 and then a load starts: phase 5
     * for a scene change from state 8, phase 4 otherwise (clearing forceFullLoad), and phase 3 for
     * map stages. Fading out, alpha falls to 0 and the transition ends.
     */
    private void updateTransition() {
        InputHandler.clearKeys();
        if (fadeIn) {
            if (fadeAlpha < 255) {
                fadeAlpha += fadeSpeed;
                return;
            }
            transitionActive = false;
            if (stageId > 22) {
                if (state == 8 && !forceFullLoad) {
                    nextPhase = 5;
                } else {
                    nextPhase = 4;
                    if (forceFullLoad) {
                        forceFullLoad = false;
                    }
                }
            } else {
                nextPhase = 3;
            }
            setState((byte) 7);
            return;
        }
        if (fadeAlpha > 0) {
            fadeAlpha -= fadeSpeed;
            return;
        }
        transitionActive = false;
        useSavedIndex = false;
        snapshot = null;
        ImageLoader.collectGarbage();
    }

    /**
     * Counts the wait down one per frame and resumes uiManager when it reaches 0.
     */
    private void updateWait() {
        if (waitActive) {
            if (waitCounter > 0) {
                waitCounter--;
                return;
            }
            waitActive = false;
            uiManager.resume();
        }
    }

    /**
     * Opens the store. On first creation it writes 0 to record 1, so no continue is offered. rs
     * stays open, and every caller closes it with closeStore.
     */
    private void checkRecords() {
        if (openRecords("daohun2_qq", 40) == 1) {
            writeByte((byte) 0, 1);
        }
    }

    /**
     * Starts a new game by resetting memory and writing records 1..14, 16..27 and 31..37 with
     * starting values: an empty inventory, zero stats, stageId 22, level 10, no gold, the initial
     * targetStates and the four itemShopIds in itemShopList.
     */
    private void saveNewGame() {
        if (itemShopList.size != 0) {
            itemShopList.clear();
        }
        if (itemList.size != 0) {
            itemList.clear();
        }
        for (int i = 0; i < itemShopIds.length; i++) {
            addItem(itemShopList, itemShopIds[i], (short) 0);
        }
        battleState.targetStates =
            new int[] {-2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1};
        checkRecords();
        continueFlag = 0;
        writeByte((byte) 0, 1);
        // Record 2 is written with the cleared inventory; the three starter items below exist only
        // in memory until the next save.
        writeItems(itemList, 2);
        writeIntArray(battleState.embedBonuses = new int[12], 3, battleState.embedBonuses.length);
        if (itemList.size > 0) {
            itemList.clear();
        }
        if (((unlockFlags >> 3) & 1) != 0) {
            bonusMultiplier = 3;
        }
        addItem(itemList, (short) 20, (short) 0);
        addItem(itemList, (short) 20, (short) 0);
        addItem(itemList, (short) 20, (short) 0);
        difficulty = 0;
        writeByte((byte) 0, 4);
        stageId = 22;
        writeByte((byte) 22, 5);
        battleState.level = 10;
        writeByte((byte) 10, 6);
        battleState.exp = 0;
        writeInt(0, 7);
        for (int i = 8; i < 15; i++) {
            writeIntArray(battleState.embedSlots[i - 8], i,
            battleState.embedSlots[i - 8].length);
        }
        writeIntArray(battleState.bonusStats, 16, battleState.bonusStats.length);
        gold = 0;
        writeInt(0, 17);
        writeIntArray(battleState.targetStates, 18, battleState.targetStates.length);
        writeItems(itemShopList, 19);
        actionIndex = 0;
        writeByte((byte) 0, 20);
        writeBytes(battleState.stageWinCounts = new byte[15], 21);
        writeByte((byte) 0, 22);
        writeBytes(saveBuffer = new byte[8], 23);
        writeByte((byte) 0, 24);
        writeInt(0, 25);
        writeInt(0, 26);
        clearFlag = 0;
        writeByte((byte) 0, 27);
        writeIntArray(itemOwned, 31, itemOwned.length);
        writeIntArray(itemSold, 32, itemSold.length);
        writeStrings(itemNames, 33);
        writeStrings(itemSecondNames, 34);
        writeStrings(itemThirdNames, 35);
        writeIntArray(itemCosts, 36, itemCosts.length);
        writeIntArray(itemCounts, 37, itemCounts.length);
        closeStore();
    }

    /**
     * Writes the whole game. It marks a save as present, copies hp and maxHp into bonusStats[0]
     * and [1] so phase 2 can restore them, stores the map position for map stages, and opens
     * dialog 6.
     */
    private void saveRecord() {
        checkRecords();
        if (continueFlag == 0) {
            continueFlag = 1;
        }
        battleState.bonusStats[0] = battleState.hero.hp;
        battleState.bonusStats[1] = battleState.hero.maxHp;
        writeByte(continueFlag, 1);
        writeItems(itemList, 2);
        writeIntArray(battleState.embedBonuses, 3, battleState.embedBonuses.length);
        writeByte(difficulty, 4);
        writeByte(stageId, 5);
        writeByte(battleState.level, 6);
        writeInt(battleState.exp, 7);
        for (int i = 8; i < 15; i++) {
            writeIntArray(battleState.embedSlots[i - 8], i,
            battleState.embedSlots[i - 8].length);
        }
        writeIntArray(battleState.bonusStats, 16, battleState.bonusStats.length);
        writeInt(gold, 17);
        writeIntArray(battleState.targetStates, 18, battleState.targetStates.length);
        writeItems(itemShopList, 19);
        writeByte(actionIndex, 20);
        writeBytes(battleState.stageWinCounts, 21);
        writeByte(unlockFlags, 22);
        writeBytes(saveBuffer, 23);
        writeByte(rank, 24);
        if (stageId < 23) {
            writeInt(menuController.slots[menuController.slots.length - 1].x, 25);
            writeInt(menuController.slots[menuController.slots.length - 1].y, 26);
        }
        clearFlag = 0;
        writeByte((byte) 0, 27);
        writeIntArray(itemOwned, 31, itemOwned.length);
        writeIntArray(itemSold, 32, itemSold.length);
        writeStrings(itemNames, 33);
        writeStrings(itemSecondNames, 34);
        writeStrings(itemThirdNames, 35);
        writeIntArray(itemCosts, 36, itemCosts.length);
        writeIntArray(itemCounts, 37, itemCounts.length);
        dialogOpen = true;
        dialogId = 6;
        closeStore();
    }

    /**
     * Opens the store if it exists and returns 0. Otherwise it creates it with 40 one-byte zero
     * records, which a new store numbers 1..40, and returns 1. A failed creation returns 2. The
     * record count is fixed at 40 in the loop.
     */
    private byte openRecords(String name, int size) {
        try {
            System.out.println("length = " + 40);
            rs = RecordStore.openRecordStore(name, false);
            return 0;
        } catch (RecordStoreException err) {
            try {
                rs = RecordStore.openRecordStore(name, true);
                recordData = new byte[1];
                for (int i = 0; i < 40; i++) {
                    rs.addRecord(recordData, 0, recordData.length);
                }
                return 1;
            } catch (Exception err1) {
                System.out.println("Creat new store error");
                return 2;
            }
        }
    }

    /**
     * Closes rs if one was opened and ignores close errors. rs keeps its reference afterwards.
     */
    private void closeStore() {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException err) {
        }
    }

    /**
     * Record layout: an int count, then five shorts per item (id, level, value, price, resale), so
     * 4 + 10·n bytes; three items take 34 bytes. Errors are printed and the record is left
     * unchanged.
     */
    private void writeItems(ItemList source, int index) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);
        try {
            dos.writeInt(source.size);
            for (int i = 0; i < source.size; i++) {
                ItemSlot slot = (ItemSlot) source.get(i);
                dos.writeShort(slot.id);
                dos.writeShort(slot.level);
                dos.writeShort(slot.value);
                dos.writeShort(slot.price);
                dos.writeShort(slot.resale);
            }
            rs.setRecord(index, bo.toByteArray(), 0, bo.toByteArray().length);
            dos.flush();
            dos.close();
            bo.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Appends items read in the writeItems layout, so callers clear the list first. A read error
     * keeps the items already added.
     */
    private void readItems(ItemList target, int index) {
        readRecord(index);
        try {
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                ItemSlot item = new ItemSlot();
                item.id = dis.readShort();
                item.level = dis.readShort();
                item.value = dis.readShort();
                item.price = dis.readShort();
                item.resale = dis.readShort();
                target.add(item);
            }
            dis.close();
            bai.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * recordData is cleared first, so a failed read leaves it null, and the helpers below then fall into
     * their error paths.
     */
    private void readRecord(int index) {
        try {
            recordData = null;
            recordData = rs.getRecord(index);
            bai = new ByteArrayInputStream(recordData);
            dis = new DataInputStream(bai);
        } catch (Exception err) {
        }
    }

    /**
     * Returns 0 when the record is missing or shorter than four bytes.
     */
    private int readRecordInt(int index) {
        readRecord(index);
        try {
            return dis.readInt();
        } catch (Exception err) {
            return 0;
        }
    }

    /**
     * Decodes `size` big-endian ints from recordData, four bytes each, matching writeIntArray; e.g. bytes
     * 0, 0, 1, 2 give 258. A short or missing record returns null.
     */
    private int[] readIntArray(int id, int size) {
        readRecord(id);
        int[] values = new int[size];
        try {
            for (int i = 0; i < size; i++) {
                values[i] = (0xFF & recordData[i << 2]) << 24 |
                            (0xFF & recordData[(i << 2) + 1]) << 16 |
                            (0xFF & recordData[(i << 2) + 2]) << 8 |
                            (0xFF & recordData[(i << 2) + 3]);
            }
            return values;
        } catch (Exception err) {
            System.out.println("get ints data error");
            return null;
        }
    }

    /**
     * First byte of the record; freshly created records hold a single 0.
     */
    private byte readByte(int id) {
        readRecord(id);
        return recordData[0];
    }

    private byte[] readBytes(int id) {
        readRecord(id);
        return recordData;
    }

    /**
     * Four big-endian bytes, read back by readRecordInt.
     */
    private void writeInt(int value, int index) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(value);
            dos.flush();
            rs.setRecord(index, bos.toByteArray(), 0,
            bos.toByteArray().length);
        } catch (Exception err) {
            System.out.println("write int error");
        }
    }

    /**
     * Encodes `length` ints big-endian into the shared buffer recordData and writes it as one record; 258
     * becomes 0, 0, 1, 2.
     */
    private void writeIntArray(int[] values, int index, int length) {
        recordData = new byte[length << 2];
        try {
            for (int i = 0; i < length; i++) {
                recordData[i << 2] = (byte) (values[i] >> 24);
                recordData[(i << 2) + 1] = (byte) (values[i] >>> 16);
                recordData[(i << 2) + 2] = (byte) (values[i] >>> 8);
                recordData[(i << 2) + 3] = (byte) values[i];
            }
            writeBytes(recordData, index);
        } catch (Exception err) {
            System.out.println("write ints error");
        }
    }

    private void writeByte(byte value, int index) {
        byte[] bytes = new byte[1];
        bytes[0] = value;
        try {
            rs.setRecord(index, bytes, 0, 1);
        } catch (Exception err) {
            System.out.println("write byte error");
        }
    }

    private void writeBytes(byte[] data, int index) {
        try {
            rs.setRecord(index, data, 0, data.length);
        } catch (Exception err) {
            System.out.println("write bytes error");
        }
    }

    /**
     * Writes exactly eight modified-UTF strings. A shorter array or a null entry throws, which is
     * reported, and the record stays unchanged.
     */
    private void writeStrings(String[] strs, int index) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);
        try {
            for (int i = 0; i < 8; i++) {
                dos.writeUTF(strs[i]);
            }
            dos.flush();
            rs.setRecord(index, bo.toByteArray(), 0, bo.toByteArray().length);
            return;
        } catch (Exception err)
        {
            System.out.println("write String error");
            return;
        }
    }

    /**
     * Reads the eight strings of writeStrings. Any read error returns null.
     */
    private String[] readStrings(int index) {
        byte[] b = null;
        String[] strs = new String[8];
        try {
            b = rs.getRecord(index);
        } catch (Exception err) {
            err.printStackTrace();
        }
        ByteArrayInputStream bai = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bai);
        try {
            for (int i = 0; i < 8; i++) {
                strs[i] = dis.readUTF();
            }
            return strs;
        } catch (Exception err) {
            System.out.println("get String data error");
            return null;
        }
    }

    /**
     * Creates an item from id and level and derives value, price and resale. Gems (ids 0..3) get
     * value base/3·((L-1)·L - L/11·5 - L/14·15 + 5) + L·bonus, price L²·10 and resale L·5. For
     * example, id 0 at level 4 gives 17, and id 1 at level 4 gives 32.
     */
    private void addItem(ItemList list, short id, short level) {
        ItemSlot slot = new ItemSlot();
        slot.id = id;
        slot.level = level;
        if (slot.id < 4) {
            byte base = baseValues[slot.id];
            byte bonus = baseBonuses[slot.id];
            slot.value = (short) (base / 3 * ((level - 1) * level - level / 11 * 5 -
            level / 14 * 15 + 5) + level * bonus);
            slot.price = (short) (slot.level * slot.level * 10);
            slot.resale = (short) (slot.level * 5);
        } else if (slot.id < 20) {
            slot.value = itemValues[slot.id - 4];
            if (slot.id < 12) {
                if (slot.id % 2 == 0) {
                    slot.price = 2800;
                } else {
                    slot.price = 4200;
                }
            } else if (slot.id % 2 == 0) {
                slot.price = 1000;
            } else {
                slot.price = 2500;
            }
            slot.resale = 100;
        } else if (slot.id < 21) {
            slot.value = 20;
            slot.price = 80;
            slot.resale = 8;
        } else if (slot.id < 22) {
            slot.value = 50;
            slot.price = 160;
            slot.resale = 16;
        } else if (slot.id < 23) {
            slot.value = 50;
            // Ids 22 and 23 cost 500 or 550 times GameCanvas.power(2, level), capped at 16000 so
            // the price fits in a short. Ids 24 and above get no value, price or resale here.
            int price = 500 * GameCanvas.power(2, slot.level);
            if (price >= 16000) {
                price = 16000;
            }
            slot.price = (short) price;
            slot.resale = 1;
        } else if (slot.id < 24) {
            slot.value = 50;
            int price = 550 * GameCanvas.power(2, slot.level);
            if (price >= 16000) {
                price = 16000;
            }
            slot.price = (short) price;
            slot.resale = 1;
        }
        list.add(slot);
    }

    /**
     * Draws one result per oddsTable row, each with a new ImageLoader.nextInt(100) roll, and
     * counts the hits in oddsCount. oddsResults has four rows, so oddsTable can have at most four.
     */
    final void rollDrops() {
        oddsResults = new short[4][2];
        oddsCount = 0;
        for (byte i = 0; i < oddsTable.length; i++) {
            oddsResults[i] = drawCard(i, ImageLoader.nextInt(100));
        }
        // For stage ids 25..39 whose stageWinCounts entry is 1, in a type-2 scene, the last row's first
        // triple is also given directly, overriding its roll.
        if (stageId > 24 && stageId < 40 &&
        battleState.stageWinCounts[stageId - 25] == 1 &&
        shopController.sceneTable[actionIndex][1][0] == 2) {
            short[] bonusDrop = new short[2];
            bonusDrop[0] = oddsTable[oddsTable.length - 1][1];
            bonusDrop[1] = oddsTable[oddsTable.length - 1][2];
            oddsResults[oddsTable.length - 1] = bonusDrop;
        }
    }

    /**
     * Walks the row's {weight, id, amount} triples and returns the first whose running weight
     * total exceeds the roll; null means no drop. Rows 2 and up raise every threshold by
     * heroMaxStats[4] divided by the number of triples.
     */
    private short[] drawCard(byte type, int roll) {
        short[] dropData = new short[2];
        for (byte i = 0; i < oddsTable[type].length / 3; i++) {
            if (type < 2) {
                if (roll < sumOdds(type, i)) {
                    dropData[0] = (byte) oddsTable[type][i * 3 + 1];
                    // Id 24 amounts are random between 3/5 and all of the listed amount, halved,
                    // then raised by heroMaxStats[6] percent. For example, a roll of 80 becomes 40,
                    // and with 25 percent it becomes 50.
                    if (dropData[0] == 24) {
                        dropData[1] =
                            (short) ImageLoader.randomRange(oddsTable[type][i * 3 + 2] * 3 / 5,
                            oddsTable[type][i * 3 + 2]);
                        dropData[1] /= 2;
                        dropData[1] += dropData[1] * battleState.heroMaxStats[6] / 100;
                    } else {
                        dropData[1] = oddsTable[type][i * 3 + 2];
                    }
                    oddsCount++;
                    return dropData;
                }
            } else if (roll < sumOdds(type, i) +
            battleState.heroMaxStats[4] / (oddsTable[type].length / 3)) {
                dropData[0] = oddsTable[type][i * 3 + 1];
                dropData[1] = oddsTable[type][i * 3 + 2];
                oddsCount++;
                return dropData;
            }
        }
        return null;
    }

    /**
     * Running total of the weights of triples 0..index; weights 30 and 20 give 50 at index 1.
     */
    private short sumOdds(byte type, byte index) {
        short total = 0;
        for (int i = 0; i < index + 1; i++) {
            total += oddsTable[type][i * 3];
        }
        return total;
    }

    /**
     * Loads /odds.thumb again on every call and keeps only the rows for the current subStage and
     * scene.
     */
    private void loadOdds() {
        oddsTable =
            ImageLoader.loadShorts4D("/odds.thumb")[subStage][actionIndex];
    }

    /**
     * Sends the purchase request: the cost names when the item is not owned but marked sold, the
     * item names otherwise. menuMode 1 then blocks the purchase screens until onSelect reports
     * back.
     */
    private void startPick() {
        if (itemOwned[itemIndex] == 0 && itemSold[itemIndex] == 1) {
            smsSender.send(costNames[itemIndex], costSecondNames[itemIndex], null);
        } else {
            smsSender.send(itemNames[itemIndex], itemSecondNames[itemIndex], null);
        }
        menuMode = 1;
    }

    /**
     * Result callback for a purchase request. On success the count grows, and once it reaches the
     * maximum the item's reward is applied and its slot reset. Progress is then written without
     * touching the stage, scene index, map position or clearFlag records. Failure sets menuMode 2.
     */
    public final void onSelect(boolean success) {
        if (success) {
            menuMode = 3;
            // On the first success, the count only grows when the item was not marked sold; later
            // successes always add itemCosts.
            if (itemOwned[itemIndex] == 0) {
                itemOwned[itemIndex] = 1;
                if (itemSold[itemIndex] == 0) {
                    itemCounts[itemIndex] += itemCosts[itemIndex];
                }
            } else {
                itemCounts[itemIndex] += itemCosts[itemIndex];
            }
            switch (itemIndex) {
                case 0:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        unlockFlags |= 1;
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 1:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        unlockFlags |= 2;
                    }
                    break;
                case 2:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        unlockFlags |= 4;
                        leveledUp = true;
                        // Buys one level directly: the current threshold is subtracted from exp
                        // and the same level-up steps as updateFusion follow.
                        battleState.exp -= levelUpExp(battleState.level);
                        battleState.level++;
                        prepareLevel();
                        if (battleState.level == 3) {
                            rank = 3;
                        } else if (battleState.level == 5) {
                            rank = 4;
                        }
                        confirmPending = true;
                        battleState.hero.resetAnimation();
                        battleState.hero.loadLevelFrames(battleState.level);
                        battleState.hero.applyLevelStats(battleState.level);
                        Hero hero = (Hero) battleState.hero;
                        hero.frames = hero.frameTable;
                        battleState.computeHeroStats();
                        battleState.restoreHero();
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 3:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        unlockFlags |= 8;
                        bonusMultiplier = 3;
                        helpUi = loadUi("HelpUi");
                        if (itemList.remaining() >= oddsCount - 1) {
                            bagFull = false;
                            hideLabel(helpUi, "label7");
                            hideLabel(helpUi, "label28");
                        } else {
                            bagFull = true;
                            setLabelImage(helpUi, "label27", letterImages[15]);
                            setLabelImage(helpUi, "label28", letterImages[14]);
                        }
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 4:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        // Jumps the level to the next of 4, 7 or 10. Levels 0, 1 and those already
                        // at 4, 7 or 10 stay unchanged.
                        switch (battleState.level) {
                            case 2:
                            case 3:
                                battleState.level = 4;
                                break;
                            case 5:
                            case 6:
                                battleState.level = 7;
                                break;
                            case 8:
                            case 9:
                                battleState.level = 10;
                                break;
                            default:
                                break;
                        }
                        battleState.hero.loadLevelFrames(battleState.level);
                        battleState.hero.applyLevelStats(battleState.level);
                        Hero hero = (Hero) battleState.hero;
                        hero.frames = hero.frameTable;
                        battleState.hero.resetAnimation();
                        battleState.computeHeroStats();
                        battleState.restoreHero();
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 5:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        gold += 5000;
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 6:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        gold += 20000;
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                case 7:
                    if (itemCounts[itemIndex] == itemMaxCounts[itemIndex]) {
                        for (int i = 0; i < battleState.actorCount; i++) {
                            if (!battleState.actors[i].dead) {
                                battleState.actors[i].aiState = 0;
                                // Enemies not dead restart their AI with rage halved minus 10,
                                // e.g. 60 becomes 20. The player is restored to its base values
                                // and play resumes in state 8.
                                battleState.actors[i].rage =
                                    (short) (battleState.actors[i].rage / 2 - 10);
                            }
                        }
                        battleState.hero.hp = battleState.hero.maxHp;
                        battleState.hero.rage = battleState.hero.maxRage;
                        battleState.hero.dead = false;
                        battlePhase = 2;
                        for (int i = 0; i < battleState.actorCount; i++) {
                            battleState.actors[i].setState((byte) 0, false, true);
                            if (battleState.actors[i].missiles != null) {
                                battleState.actors[i].firing = false;
                            }
                        }
                        shopController.closed = false;
                        battleState.hero.setState((byte) 0, false, false);
                        menuMode = 4;
                        resetSlot();
                    }
                    break;
                default:
                    break;
            }
            // The store is reopened here, and closed again after dialog 6 is set.
            checkRecords();
            battleState.bonusStats[0] = battleState.hero.hp;
            battleState.bonusStats[1] = battleState.hero.maxHp;
            writeByte(continueFlag, 1);
            writeItems(itemList, 2);
            writeIntArray(battleState.embedBonuses, 3, battleState.embedBonuses.length);
            writeByte(difficulty, 4);
            writeByte(battleState.level, 6);
            writeInt(battleState.exp, 7);
            for (int j = 8; j < 15; j++) {
                writeIntArray(battleState.embedSlots[j - 8], j,
                battleState.embedSlots[j - 8].length);
            }
            writeIntArray(battleState.bonusStats, 16, battleState.bonusStats.length);
            writeInt(gold, 17);
            writeIntArray(battleState.targetStates, 18, battleState.targetStates.length);
            writeItems(itemShopList, 19);
            writeBytes(battleState.stageWinCounts, 21);
            writeByte(unlockFlags, 22);
            writeBytes(saveBuffer, 23);
            writeByte(rank, 24);
            writeIntArray(itemOwned, 31, itemOwned.length);
            writeIntArray(itemSold, 32, itemSold.length);
            writeStrings(itemNames, 33);
            writeStrings(itemSecondNames, 34);
            writeStrings(itemThirdNames, 35);
            writeIntArray(itemCosts, 36, itemCosts.length);
            writeIntArray(itemCounts, 37, itemCounts.length);
            dialogOpen = true;
            dialogId = 6;
            closeStore();
            return;
        }
        menuMode = 2;
    }

    /**
     * Clears every per-item purchase field, so the item can be bought again from count 0 and goes
     * back through costQuery.
     */
    private void resetSlot() {
        itemCounts[itemIndex] = 0;
        itemOwned[itemIndex] = 0;
        itemSold[itemIndex] = 0;
        costNames[itemIndex] = null;
        costSecondNames[itemIndex] = null;
        itemCosts[itemIndex] = 0;
        itemNames[itemIndex] = "";
        itemSecondNames[itemIndex] = "";
        itemThirdNames[itemIndex] = "";
    }

    /**
     * Queries the cost data for the remaining count and copies the names and cost into the item's
     * slot. The item is marked sold only when both cost names are non-null. The detail screen of
     * state 31 then shows the result.
     */
    private void costQuery(String counts) {
        costResult = CostQuery.query("APP_ID", "CHANNEL_ID", null, null, counts);
        costNames[itemIndex] = costResult.getCostName();
        costSecondNames[itemIndex] = costResult.getCostSecondName();
        if (costNames[itemIndex] != null && costSecondNames[itemIndex] != null) {
            itemSold[itemIndex] = 1;
        } else {
            itemSold[itemIndex] = 0;
        }
        itemNames[itemIndex] = costResult.getItemName();
        itemSecondNames[itemIndex] = costResult.getItemSecondName();
        itemCosts[itemIndex] = costResult.getCost();
        itemThirdNames[itemIndex] = costResult.getItemThirdName();
        setState((byte) 31);
    }
}
