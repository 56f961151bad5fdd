package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;

/**
 * Animated sprite and fighter shared by the hero, the enemies, allies and missile members. It plays
 * actions[state] frame by frame, keeps its hurt box on the current frame and carries the combat
 * values that the BattleScene helpers read and write.
 */
public class Actor {
    GameMain game;

    /**
     * Kind of actor: 0 to 17 are enemy types (0 and 1 also allies), 18 is the hero.
     */
    byte type;

    /**
     * Current action id; indexes actions and nextActions.
     */
    byte state;
    /**
     * Frames of each action, [state][frame]; element 0 of a frame is its id in frames.
     */
    byte[][][] actions;
    /**
     * Indexed [state]; element 0 is the state that follows when the action runs out of frames.
     */
    byte[][] nextActions;
    /**
     * Frame of the current action that the next update plays. It equals actions[state].length once
     * the last frame has been played, which is how callers see that the action ended.
     */
    int frameIndex;

    /** Frame id to parts {module, transform, dx, dy}. */
    short[][][] frames;
    /** Module id to {image, x, y, w, h}. */
    short[][] modules;
    Image[] images;

    boolean visible;
    /** True draws the sprite unflipped. */
    boolean facingRight;
    /** World position of the feet; the ground is at y 280. */
    int x, y;

    /**
     * Script command applied by BattleScene.updateDifficultyActor: 0 idle, 1 face left in state 2, 2
     * state 1, 3 face right in state 2.
     */
    byte command;

    short hp, maxHp, rage, maxRage;
    short attack, defense;
    /** Percent chance of a critical hit. */
    short critRate;
    /**
     * One row per skill; column 0 is the damage percent of that skill.
     */
    short[][] skillTable;
    /** Row of skillTable in use; 4 to 6 are the rage skills. */
    byte skillIndex;
    /** Skill index that duels treat as the finishing move. */
    byte finisherIndex;
    /**
     * Spark of a hit: 0 picks sequence 0 to 2, 1 picks 0 to 5, 3 picks 3 to 5, other values are
     * the sequence id.
     */
    byte hitEffectType;

    /** Frames of hit stun left; update counts it down. */
    int hitStun;
    /** Ignores knockBack and chooseIdleAction. */
    boolean superArmor;

    int comboCount, comboTimer;
    /** Duel counter that updateDuel counts down from 15. */
    int attackCooldown;

    /** Hurt box in world coordinates, refreshed from the current frame by update. */
    int boxLeft, boxTop, boxRight, boxBottom;
    /** Attack box in world coordinates, meaningful while the frame attacks. */
    int attackLeft, attackTop, attackRight, attackBottom;

    /** A missile member is drawn while visible, active and trackIndex is above -1. */
    boolean active;
    int trackIndex;

    boolean guarding;
    boolean dead;
    /** Duels push overlapping collidable actors apart. */
    boolean collidable = true;
    /** Draw order key; lower depths are drawn first. */
    byte depth;
    /** Frame and world point of the charge effect drawn by BattleScene.drawBackground. */
    int chargeFrame, chargeX, chargeY;

    /**
     * Only binds the actor to the game; it may run before game.battleState is assigned.
     */
    Actor(GameMain game) {
        this.game = game;
    }

    /**
     * Switches to action s and restarts it at its first frame. The meaning of the two flags is not
     * settled yet and they do not change the switch.
     */
    void setState(byte s, boolean a, boolean b) {
        this.state = s;
        this.frameIndex = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Knock-back impulse given by BattleScene.knockBack as push(18, 5, -6); the motion is not applied
     * yet.
     */
    void push(int a, int b, int c) {
    }

    /**
     * Per-frame step: counts hit stun down, moves to nextActions[state][0] when the action has run
     * out (BattleScene chains enemies itself before calling this), refreshes the hurt box from the
     * frame it plays and advances frameIndex. An actor without actions only counts its stun.
     */
    void update() {
        if (this.hitStun > 0) {
            this.hitStun--;
        }
        if (this.actions == null) {
            return;
        }
        if (this.frameIndex >= this.actions[this.state].length) {
            this.setState(this.nextActions[this.state][0], false, true);
        }
        // The hurt box is the bounds of the frame's parts; transforms 4 to 7 turn a module a
        // quarter, so its width and height swap. Facing left mirrors the bounds around x.
        short[][] parts = this.frames[this.actions[this.state][this.frameIndex][0]];
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < parts.length; i++) {
            short[] module = this.modules[parts[i][0]];
            int w = parts[i][1] < 4 ? module[3] : module[4];
            int h = parts[i][1] < 4 ? module[4] : module[3];
            if (i == 0 || parts[i][2] < left) {
                left = parts[i][2];
            }
            if (i == 0 || parts[i][3] < top) {
                top = parts[i][3];
            }
            if (i == 0 || parts[i][2] + w > right) {
                right = parts[i][2] + w;
            }
            if (i == 0 || parts[i][3] + h > bottom) {
                bottom = parts[i][3] + h;
            }
        }
        if (this.facingRight) {
            this.boxLeft = this.x + left;
            this.boxRight = this.x + right;
        } else {
            this.boxLeft = this.x - right;
            this.boxRight = this.x - left;
        }
        this.boxTop = this.y + top;
        this.boxBottom = this.y + bottom;
        this.frameIndex++;
    }

    /**
     * Battle-phase step; an actor whose hp has run out is marked dead.
     */
    void battleUpdate() {
        if (this.hp <= 0) {
            this.dead = true;
        }
    }

    /**
     * Draws the frame last played (the first one before any update) at the world position through
     * BattleScene.drawSprite, which maps world to screen itself.
     */
    void render(Camera camera) {
        byte[][] frameList = this.actions[this.state];
        int shown = this.frameIndex < frameList.length ? this.frameIndex - 1 : frameList.length - 1;
        if (shown < 0) {
            shown = 0;
        }
        this.game.battleState.drawSprite(this.images, this.modules, this.frames, this.x, this.y,
                frameList[shown][0], this.facingRight);
    }
}
