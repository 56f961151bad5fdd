package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;

/**
 * Animated sprite and fighter shared by the hero, the enemies, allies and missile members. It plays
 * actions[state] frame by frame, moves by the frames' motion, keeps its hurt and attack boxes on the
 * current frame and carries the combat values that the BattleScene helpers read and write.
 *
 * A frame of an action is {frame id, forward step, lift} or {frame id, forward step, lift, attack
 * left, attack top, attack right, attack bottom}: the actor moves by the step (pixels, along its
 * facing) when the frame plays, is drawn lift pixels above its feet (negative is up), and while the
 * frame has the last four values it attacks with that box, given for a right-facing actor relative
 * to its feet.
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
     * Frames of each action, [state][frame]; element 0 of a frame is its id in frames (see the
     * class comment for the other elements).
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
     * Script command applied by BattleScene.applyActorCommand: 0 idle, 1 face left in state 2, 2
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
    /** Attack box in world coordinates, meaningful while attacking is set. */
    int attackLeft, attackTop, attackRight, attackBottom;
    /** Set by update while the frame it played carries an attack box. */
    boolean attacking;
    /**
     * Counts setState calls, so that one action of an attacker can be told from the next: the hero
     * strikes an enemy once per action (struckAt).
     */
    int actionCount;
    /** The hero's actionCount when its strike last landed on this actor; -1 before any. */
    int struckAt = -1;
    /** The current action has landed its hit; setState clears it. */
    boolean landed;

    /** Pixels the actor is drawn above its feet: the frame's lift plus the knock-back hop. */
    int lift;
    /** Knock-back slide still to go, its step per frame, its full length and its hop height. */
    int pushLeft, pushStep, pushLength, pushHop;

    /** A missile member is drawn while visible, active and trackIndex is above -1. */
    boolean active;
    int flightFrames;

    boolean guarding;
    boolean dead;
    /** Duels push overlapping collidable actors apart. */
    boolean collidable = true;
    /** Draw order key; lower depths are drawn first. */
    byte depth;
    /**
     * Frame and world point of the charge effect drawn by BattleScene.drawCharge; a skill sets
     * chargeFrame to 0 and the effect ends at 12 (the number of charge frames), where it starts.
     */
    int chargeFrame = 12, chargeX, chargeY;

    /**
     * Only binds the actor to the game; it may run before game.battleState is assigned.
     */
    Actor(GameMain game) {
        this.game = game;
    }

    /**
     * Switches to action s and restarts it at its first frame; the new action has not hit yet.
     * Callers pass (false, true) in play, (false, false) when placing or posing an actor and
     * (true, true) when a reused enemy respawns: a set first flag also drops what the actor
     * carried over (knock-back, hit stun, guard). The second flag changes nothing here.
     */
    void setState(byte s, boolean reset, boolean b) {
        this.state = s;
        this.frameIndex = 0;
        this.actionCount++;
        this.landed = false;
        this.attacking = false;
        if (reset) {
            this.pushLeft = 0;
            this.lift = 0;
            this.hitStun = 0;
            this.guarding = false;
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Knock-back impulse, given by BattleScene.knockBack as push(18, 5, -6): the actor slides
     * distance pixels backwards (against its facing), step pixels a frame, and hops up to hop
     * pixels, coming down as the slide ends.
     */
    void push(int distance, int step, int hop) {
        this.pushLeft = distance;
        this.pushLength = distance;
        this.pushStep = step;
        this.pushHop = hop;
    }

    /**
     * Per-frame step: counts hit stun down, moves to nextActions[state][0] when the action has run
     * out (BattleScene chains enemies itself before calling this), plays the frame (its step, lift
     * and attack box), applies the knock-back, refreshes the hurt box and advances frameIndex. An
     * actor without actions or frames only counts its stun.
     */
    void update() {
        if (this.hitStun > 0) {
            this.hitStun--;
        }
        if (this.actions == null || this.frames == null) {
            return;
        }
        if (this.frameIndex >= this.actions[this.state].length) {
            this.setState(this.nextActions[this.state][0], false, true);
        }
        byte[] frame = this.actions[this.state][this.frameIndex];
        int lift = 0;
        if (frame.length > 2) {
            this.x += this.facingRight ? frame[1] : -frame[1];
            lift = frame[2];
        }
        if (this.pushLeft > 0) {
            int step = this.pushStep < this.pushLeft ? this.pushStep : this.pushLeft;
            this.x += this.facingRight ? -step : step;
            this.pushLeft -= step;
            lift += this.pushHop * this.pushLeft / this.pushLength;
        }
        this.lift = lift;
        // The hurt box is the bounds of the frame's parts; transforms 4 to 7 turn a module a
        // quarter, so its width and height swap. Facing left mirrors the bounds around x.
        short[][] parts = this.frames[frame[0]];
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
        this.boxTop = this.y + lift + top;
        this.boxBottom = this.y + lift + bottom;
        this.attacking = frame.length > 6;
        if (this.attacking) {
            if (this.facingRight) {
                this.attackLeft = this.x + frame[3];
                this.attackRight = this.x + frame[5];
            } else {
                this.attackLeft = this.x - frame[5];
                this.attackRight = this.x - frame[3];
            }
            this.attackTop = this.y + lift + frame[4];
            this.attackBottom = this.y + lift + frame[6];
        }
        this.frameIndex++;
    }

    /**
     * Battle-phase step: an actor whose hp has run out is marked dead and falls (state 7, which
     * ends lying in state 30).
     */
    void battleUpdate() {
        if (this.hp <= 0 && !this.dead) {
            this.dead = true;
            this.guarding = false;
            this.setState((byte) 7, false, true);
        }
    }

    /**
     * Draws the frame last played (the first one before any update) at the world position, raised
     * by the lift, through BattleScene.drawSprite, which maps world to screen itself. An actor
     * without its sprite data draws nothing.
     */
    void render(Camera camera) {
        if (this.actions == null || this.frames == null || this.modules == null || this.images == null) {
            return;
        }
        byte[][] frameList = this.actions[this.state];
        int shown = this.frameIndex < frameList.length ? this.frameIndex - 1 : frameList.length - 1;
        if (shown < 0) {
            shown = 0;
        }
        this.game.battleState.drawSprite(this.images, this.modules, this.frames, this.x, this.y + this.lift,
                frameList[shown][0], this.facingRight);
    }
}
