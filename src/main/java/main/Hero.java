package main;

import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;
import unnamed.InputHandler;
import unnamed.ItemList;

/**
 * The player's fighter, type 18. BattleScene drives it each frame and GameMain passes it the keys
 * of scene play (state 8). Anywhere: 4 and 6 walk (a double tap runs), 1, 2 and 3 jump left, up
 * and right, # drinks a potion from the bag. While no battle runs: 0 opens the travel map, the
 * left soft key the system menu (12) and, past story progress 2, the right soft key the status
 * screen (11), as on the map stages and as the roaming HUD's soft-key labels show. In a battle: 5
 * attacks (held, it chains the combo), 7, 8 and 9 start the rage skills, and in a duel walking
 * away from an attacking enemy guards.
 *
 * Its states: 0 idle, 1 walk, 2 step back (also the battle stance), 6 hurt, 7 fall, 9 guard, 15
 * blocked, 16 recoil, 18, 20, 21 and 22 the combo strikes, 19 run, 23 jump up, 24 jump forward,
 * 25, 26 and 27 the skills of keys 7, 8 and 9, 30 lying dead and 31 the duel clash. Its actions
 * are row 18 of /datas/actions.thumb and /datas/nextActions.thumb, its modules /datas/18.mou on
 * the sheet /actors/1/0018.png, and its frames /datas/18.fl with the parts of the weapon of its
 * level, /datas/18_<levelTable[level][0]>.frm.
 */
public final class Hero extends Actor {
    /**
     * Key masks as GameMain reads them: digits are bits 0 to 9, # bit 11, left 14, right 15, the
     * soft keys 16 and 17, fire 18.
     */
    private static final int KEY_0 = 1, KEY_1 = 2, KEY_2 = 4, KEY_3 = 8, KEY_7 = 128, KEY_8 = 256, KEY_9 = 512,
            KEY_POUND = 2048, KEY_LEFT = 16400, KEY_RIGHT = 32832, KEY_ATTACK = 262176, KEY_LEFT_SOFT = 65536,
            KEY_RIGHT_SOFT = 131072;
    /** States of the combo strikes, in chain order. */
    private static final byte[] COMBO = {18, 20, 21, 22};
    /** Number of modules and frames of the hero's sprite. */
    private static final int MODULES = 8, FRAMES = 2;
    /**
     * Damage percent by skill index: 0 to 3 the combo strikes, 4 to 6 the skills of keys 7, 8 and
     * 9.
     */
    private static final short[][] SKILLS = {{100}, {110}, {120}, {140}, {200}, {250}, {300}};
    /** Frames within which a second tap of the same direction runs. */
    private static final int DOUBLE_TAP = 6;

    /** x where the current encounter began; enemies, the duel window and the return use it. */
    int anchorX;
    /** Random encounters may start while set; BattleScene manages it. */
    boolean encounterEnabled;
    /** Set by BattleScene while the hero touches the ally. */
    boolean nearAlly;
    /** Frames since the hero stopped guarding against a blocked duel enemy. */
    int guardCounter;
    /** Frames for the current weapon level, copied into frames after loadLevelFrames. */
    short[][][] frameTable;
    /**
     * The hero's own in-scene menu is open; keys then go to handleMenuInput. Nothing in the
     * program opens one, so it stays false.
     */
    boolean inMenu;
    /** Set while the hero walks or runs. */
    boolean moving;

    /** Strikes in one combo chain: levelTable column 10 of the level. */
    int comboLength = 1;
    /** Place in the combo chain of the current strike. */
    int comboStep;
    /** Direction of the last walk tap (-1 left, 1 right) and the frames since it. */
    int lastTap, tapTimer;
    /** The walk keys are held for a run (a double tap). */
    boolean running;

    /**
     * Runs inside the BattleScene constructor, before game.battleState is assigned.
     */
    Hero(GameMain game) {
        super(game);
        this.type = 18;
        this.skillTable = SKILLS;
        this.finisherIndex = -1;
    }

    /**
     * Takes attack, defense and crit rate from BattleScene.heroMaxStats 0 to 2, and the combo
     * length (levelTable column 10) and spark (column 11) of the current level.
     */
    void initStats() {
        BattleScene battle = this.game.battleState;
        this.type = 18;
        this.skillTable = SKILLS;
        this.attack = battle.heroMaxStats[0];
        this.defense = battle.heroMaxStats[1];
        this.critRate = battle.heroMaxStats[2];
        this.comboLength = battle.levelTable[battle.level][10];
        this.hitEffectType = (byte) battle.levelTable[battle.level][11];
    }

    /**
     * 1 enters the battle stance, 0 returns to free roaming (GameMain.battleMode tells them
     * apart); either way the hero stops guarding and running and its combo chain restarts.
     */
    void setMode(int mode) {
        this.guarding = false;
        this.running = false;
        this.comboStep = 0;
    }

    /**
     * Scene play (state 8): the view follows the hero, which stays at its
     * centre where the world allows.
     */
    void centerView() {
        if (this.game.state == 8) {
            this.game.screen.moveTo(this.x - this.game.screen.viewWidth / 2, this.game.screen.viewY);
        }
    }

    /**
     * Resolves the strikes between this hero and u. The hero's attack box hits each enemy once per
     * action (not in the blocked states 15 and 16) unless the enemy guards; u's attack box hits
     * the hero once per action unless the hero guards. A hit goes through BattleScene.performAttack
     * and knocks the target back.
     */
    void checkHit(Unit u) {
        if (u.dead) {
            return;
        }
        BattleScene battle = this.game.battleState;
        if (this.attacking && this.state != 15 && this.state != 16 && u.struckAt != this.actionCount
                && ImageLoader.rectsIntersect(this.attackLeft, this.attackTop, this.attackRight, this.attackBottom,
                        u.boxLeft, u.boxTop, u.boxRight, u.boxBottom)) {
            u.struckAt = this.actionCount;
            if (!u.guarding) {
                battle.performAttack(this, u);
                BattleScene.knockBack(u, 4);
            }
        }
        if (u.attacking && u.state != 15 && u.state != 16 && !u.landed && !this.dead
                && ImageLoader.rectsIntersect(u.attackLeft, u.attackTop, u.attackRight, u.attackBottom,
                        this.boxLeft, this.boxTop, this.boxRight, this.boxBottom)) {
            u.landed = true;
            if (!this.guarding) {
                battle.performAttack(u, this);
                BattleScene.knockBack(this, 4);
            }
        }
    }

    /**
     * Resolves duel contact with u: a blocked attacker (state 15) whose attack box reaches the
     * guarding side goes to BattleScene.updateDuel, which pushes it back into its recoil.
     */
    void checkBlock(Unit u) {
        if (this.game.battleMode != 2 || u.dead) {
            return;
        }
        BattleScene battle = this.game.battleState;
        if (u.state == 15 && this.guarding && u.attacking
                && ImageLoader.rectsIntersect(u.attackLeft, u.attackTop, u.attackRight, u.attackBottom,
                        this.boxLeft, this.boxTop, this.boxRight, this.boxBottom)) {
            battle.updateDuel(this, u, false, Math.max(u.attackLeft, this.boxLeft), Math.min(u.attackRight, this.boxRight),
                    Math.max(u.attackTop, this.boxTop), Math.min(u.attackBottom, this.boxBottom), u);
        }
        if (this.state == 15 && u.guarding && this.attacking
                && ImageLoader.rectsIntersect(this.attackLeft, this.attackTop, this.attackRight, this.attackBottom,
                        u.boxLeft, u.boxTop, u.boxRight, u.boxBottom)) {
            battle.updateDuel(u, this, false, Math.max(this.attackLeft, u.boxLeft), Math.min(this.attackRight, u.boxRight),
                    Math.max(this.attackTop, u.boxTop), Math.min(this.attackBottom, u.boxBottom), u);
        }
    }

    /**
     * Scene-play key handling (see the class comment). While a script runs the keys go to
     * GameMain.handleDialogKeys (its prompts and dialogs). Nothing is read while the hero is stunned
     * or down, and an action under way (a strike, jump, skill or hurt) is not cut short; a strike
     * that has played out chains into the next while 5 is held.
     */
    void handleInput() {
        // While a script runs (battleState.scriptRunning) the keys answer its prompts and dialogs instead.
        if (this.game.battleState.scriptRunning) {
            this.game.handleDialogKeys();
            return;
        }
        if (this.actions == null) {
            return;
        }
        if (this.tapTimer < 100) {
            this.tapTimer++;
        }
        if (this.dead || this.hitStun > 0) {
            this.guarding = false;
            return;
        }
        boolean inBattle = this.game.battleMode != 0;
        if (InputHandler.pressed(KEY_POUND)) {
            this.usePotion();
        }
        if (!inBattle && InputHandler.pressed(KEY_0)) {
            this.openTravelMap();
            return;
        }
        if (!inBattle && InputHandler.pressed(KEY_LEFT_SOFT)) {
            this.open(12);
            return;
        }
        if (!inBattle && InputHandler.pressed(KEY_RIGHT_SOFT) && this.game.difficulty > 2) {
            this.open(11);
            return;
        }
        int step = this.comboIndex();
        if (step >= 0) {
            if (this.frameIndex >= this.actions[this.state].length && InputHandler.held(KEY_ATTACK)) {
                this.comboStep = step + 1 < this.comboLength ? step + 1 : 0;
                this.strike();
            }
            return;
        }
        if (this.state != 0 && this.state != 1 && this.state != 2 && this.state != 9 && this.state != 19) {
            return;
        }
        if (inBattle) {
            BattleScene battle = this.game.battleState;
            if (InputHandler.pressed(KEY_7) && this.rage >= 60) {
                this.startSkill((byte) 25, (byte) 4, 60);
                return;
            }
            if (InputHandler.pressed(KEY_8) && battle.level > 2 && this.game.rank != 3 && this.rage >= 60) {
                this.startSkill((byte) 26, (byte) 5, 60);
                return;
            }
            if (InputHandler.pressed(KEY_9) && battle.level > 5 && this.game.difficulty > 2 && this.game.rank != 4
                    && this.rage >= 100) {
                this.startSkill((byte) 27, (byte) 6, 100);
                return;
            }
            if (InputHandler.held(KEY_ATTACK)) {
                this.comboStep = 0;
                this.strike();
                return;
            }
        }
        if (InputHandler.pressed(KEY_1) || InputHandler.pressed(KEY_3)) {
            this.facingRight = InputHandler.pressed(KEY_3);
            this.jump((byte) 24);
            return;
        }
        if (InputHandler.pressed(KEY_2)) {
            this.jump((byte) 23);
            return;
        }
        int dir = InputHandler.held(KEY_LEFT) ? -1 : InputHandler.held(KEY_RIGHT) ? 1 : 0;
        if (dir == 0) {
            this.running = false;
            this.moving = false;
            this.guarding = false;
            if (this.state == 1 || this.state == 9 || this.state == 19) {
                this.setState((byte) 0, false, true);
            }
            return;
        }
        if (InputHandler.pressed(dir < 0 ? KEY_LEFT : KEY_RIGHT)) {
            this.running = dir == this.lastTap && this.tapTimer <= DOUBLE_TAP;
            this.lastTap = dir;
            this.tapTimer = 0;
        }
        this.moving = true;
        byte want;
        if (this.game.battleMode == 2) {
            // In a duel BattleScene keeps the hero facing the enemy; walking away steps back, or
            // guards while the enemy attacks.
            Unit enemy = this.game.battleState.actors[0];
            this.running = false;
            if ((dir > 0) == (enemy.x > this.x)) {
                want = 1;
            } else if (this.enemyAttacks(enemy)) {
                want = 9;
            } else {
                want = 2;
            }
        } else {
            this.facingRight = dir > 0;
            want = this.running ? (byte) 19 : (byte) 1;
        }
        this.guarding = want == 9;
        if (this.state != want || this.frameIndex >= this.actions[this.state].length) {
            this.setState(want, false, true);
        }
    }

    /**
     * The duel enemy is attacking: in one of its attacks (13, 14, 17 to 29, 31) or blocked (15), or
     * with a missile in flight.
     */
    private boolean enemyAttacks(Unit enemy) {
        if (enemy.dead) {
            return false;
        }
        if (enemy.state == 13 || enemy.state == 14 || enemy.state == 15 || enemy.state == 17
                || (enemy.state >= 18 && enemy.state <= 29) || enemy.state == 31) {
            return true;
        }
        if (enemy.missiles != null) {
            for (int k = 0; k < enemy.missiles.members.length; k++) {
                if (enemy.missiles.members[k].active) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Place of the current state in the combo chain, or -1 outside it.
     */
    private int comboIndex() {
        for (int i = 0; i < COMBO.length; i++) {
            if (this.state == COMBO[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the combo strike of comboStep.
     */
    private void strike() {
        this.guarding = false;
        this.moving = false;
        this.skillIndex = (byte) this.comboStep;
        this.setState(COMBO[this.comboStep], false, true);
    }

    /**
     * Starts a jump (23 up, 24 forward).
     */
    private void jump(byte s) {
        this.guarding = false;
        this.moving = s == 24;
        this.setState(s, false, true);
    }

    /**
     * Spends the rage and starts the skill action with its skill index and the charge effect.
     */
    private void startSkill(byte s, byte index, int cost) {
        this.rage -= cost;
        this.guarding = false;
        this.moving = false;
        this.skillIndex = index;
        this.setState(s, false, true);
        this.chargeFrame = 0;
        this.chargeX = this.x;
        this.chargeY = this.y - 40;
    }

    /**
     * Drinks the first potion in the bag (item 20 heals 20 and item 21 50 percent of
     * heroMaxStats[3], capped there) with the bag screen's messages; at full health the potion
     * is kept and message 15 shows.
     */
    private void usePotion() {
        BattleScene battle = this.game.battleState;
        ItemList bag = this.game.itemList;
        for (int i = 0; i < bag.size; i++) {
            ItemSlot slot = (ItemSlot) bag.get(i);
            if (slot.id == 20 || slot.id == 21) {
                this.game.dialogOpen = true;
                if (this.hp >= battle.heroMaxStats[3]) {
                    this.game.dialogId = 15;
                    return;
                }
                this.hp += battle.heroMaxStats[3] * (slot.id == 20 ? 20 : 50) / 100;
                if (this.hp >= battle.heroMaxStats[3]) {
                    this.hp = battle.heroMaxStats[3];
                }
                this.game.dialogId = slot.id == 20 ? -2 : -3;
                bag.removeAt(i);
                return;
            }
        }
    }

    /**
     * Opens the travel map (state 21) on the node of the current scene stage, the way the map
     * screen expects it: the node count for the story, the cursor on the node and the view on the
     * map; the current state is pushed for the way back. A stage with no node on the map opens
     * nothing.
     */
    private void openTravelMap() {
        BattleScene battle = this.game.battleState;
        byte node = battle.findTrackIndex(0, this.x, this.y);
        if (node < 0) {
            return;
        }
        battle.currentNode = node;
        battle.updateOpenNodeCount();
        battle.moveCursorToNode();
        this.open(21);
    }

    /**
     * Opens a screen over the scene, standing the hero idle; the screen comes back with
     * stateStack.pop().
     */
    private void open(int screen) {
        this.running = false;
        this.moving = false;
        this.guarding = false;
        this.setState((byte) 0, false, true);
        this.game.stateStack.push(this.game.state);
        this.game.setState((byte) screen);
    }

    /**
     * Key handling of the hero's own menu while inMenu is set; nothing opens that menu.
     */
    void handleMenuInput() {
    }

    /**
     * Restarts the current action at its first frame.
     */
    void resetAnimation() {
        this.frameIndex = 0;
    }

    /**
     * Fills frameTable with the frames for the weapon of the given level (levelTable column 0).
     */
    void loadLevelFrames(byte level) {
        this.frameTable = ImageLoader.loadFrames(FRAMES, 4, "/datas/18.fl",
                "/datas/18_" + this.game.battleState.levelTable[level][0] + ".frm");
    }

    /**
     * Applies the stats of the given level: recomputes heroMaxStats and takes them over.
     */
    void applyLevelStats(byte level) {
        this.game.battleState.computeHeroStats();
        this.initStats();
    }

    /**
     * Reloads what release dropped after the hero is placed in a new scene (actions, modules,
     * sheet and the frames of its level), takes over the current stats, restarts its action and
     * puts the view on the hero.
     */
    void refresh() {
        BattleScene battle = this.game.battleState;
        if (this.actions == null) {
            this.actions = ImageLoader.loadBytes4D("/datas/actions.thumb")[18];
            this.nextActions = ImageLoader.loadBytes3D("/datas/nextActions.thumb")[18];
        }
        if (this.modules == null) {
            this.modules = ImageLoader.loadModules(MODULES, 5, "/datas/18.mou");
            this.images = new Image[] {ImageLoader.loadImage("/actors/1/0018.png")};
        }
        if (this.frames == null) {
            this.loadLevelFrames(battle.level);
            this.frames = this.frameTable;
        }
        this.initStats();
        this.guarding = false;
        this.running = false;
        this.moving = false;
        this.resetAnimation();
        this.game.screen.moveTo(this.x - this.game.screen.viewWidth / 2, this.y - this.game.screen.viewHeight / 2);
    }

    /**
     * Drops the sprite resources when a stage unloads.
     */
    void release() {
        this.actions = null;
        this.nextActions = null;
        this.modules = null;
        this.images = null;
        this.frames = null;
        this.frameTable = null;
    }
}
