package main;

import unnamed.ImageLoader;

/**
 * An enemy fighter. BattleScene fills its type, resources and stats when it spawns, chains its
 * actions through ai and runs its hit checks; a Unit object is reused between encounters.
 *
 * The states an enemy's action table has: 0 idle, 1 walk toward its facing, 2 step back, 3 and 4
 * taunts, 5 the flight of its missile (played by a MissileGroup member), 6 hurt, 7 fall, 9 guard,
 * 13 skill, 15 blocked, 16 recoil, 18 attack (what a duel guard turns into 15), 14, 17 and 19 to 29
 * further attacks, 30 lying dead and 31 the duel clash.
 */
public final class Unit extends Actor {
    /**
     * Damage percent of an enemy's skill ranks: 0 its plain attack, 1 a follow-up, 2 a heavy move;
     * finisherIndex names one of them.
     */
    private static final short[][] SKILLS = {{100}, {120}, {150}};

    /** AI sequencer; never null. */
    Animator ai;
    /** Colour variant; picks the image set when it spawns. */
    byte palette;
    /** Variant; above 0 the enemy gets an attachment and starts its skill at spawn. */
    byte form;
    /** Extra part used by the skills; may be null. */
    Attachment attachment;
    /** Projectiles of this enemy; may be null. */
    MissileGroup missiles;
    /** Copy of BattleScene.actorTypeFlags[type]. */
    byte attackStyle;
    /** Encounter slot; copied into BattleScene.selectedIndex. */
    byte order;
    /** 0 makes trackHero clear the AI's plan and restart it (set to 0 when the hero is revived). */
    byte aiState;
    /** A missile of this enemy is in flight; it fires no other until the last one ends. */
    boolean firing;

    Unit(GameMain game) {
        super(game);
        this.ai = new Animator();
        this.skillTable = SKILLS;
    }

    /**
     * Receives BattleScene.aiRules, indexed by type, rows of {reach, entry, repeats, chained
     * entry, face flag}, and hands this type's rows to the AI; types past the table get none.
     */
    void setAiRules(short[][][] rules) {
        this.ai.rules = this.type < rules.length ? rules[this.type] : null;
    }

    /**
     * First half of starting the skill of self: arms the attachment, if any, and plays the charge
     * effect on the enemy.
     */
    void prepareSkill(Unit self) {
        if (self.attachment != null) {
            self.attachment.armed = true;
        }
        self.chargeFrame = 0;
        self.chargeX = self.x;
        self.chargeY = self.y - 40;
    }

    /**
     * Second half of starting the skill of self, called right after prepareSkill: an armed
     * attachment puts self into its skill action. Without an attachment nothing more happens.
     */
    void launchSkill(Unit self) {
        if (self.attachment != null && self.attachment.armed) {
            self.attachment.armed = false;
            self.skillIndex = self.attachment.skillIndex;
            self.setState(self.attachment.state, false, true);
        }
    }

    /**
     * Fires projectile id (an action of this enemy's own table, 5 for every shooter) from (x, y)
     * through the first idle member of missiles. The member takes this enemy's animation and
     * attack values and waits stun frames before it moves; the last flag has no use here (both
     * callers pass false). An enemy without missiles fires nothing.
     */
    void spawnProjectile(byte id, boolean facingRight, int x, int y, int stun, boolean flag) {
        if (this.missiles == null) {
            return;
        }
        for (int k = 0; k < this.missiles.members.length; k++) {
            Actor m = this.missiles.members[k];
            if (!m.active) {
                m.actions = this.actions;
                m.nextActions = this.nextActions;
                m.attack = this.attack;
                m.critRate = this.critRate;
                m.skillTable = this.skillTable;
                m.skillIndex = 0;
                m.hitStun = stun;
                m.facingRight = facingRight;
                m.setPosition(x, y);
                m.setState(id, false, true);
                m.flightFrames = 0;
                m.active = true;
                m.visible = true;
                this.firing = true;
                return;
            }
        }
    }

    /**
     * Per-frame movement relative to the hero: restarts the AI when aiState is 0, keeps firing up
     * to date, and turns a walking enemy (types below 12) toward the hero; the walk itself moves
     * it by its frames.
     */
    void trackHero(Hero hero) {
        if (this.aiState == 0) {
            this.ai.reset();
            this.aiState = 1;
        }
        if (this.missiles != null && this.firing) {
            this.firing = false;
            for (int k = 0; k < this.missiles.members.length; k++) {
                if (this.missiles.members[k].active) {
                    this.firing = true;
                }
            }
        }
        if (!this.dead && this.state == 1 && this.type < 12) {
            this.facingRight = hero.x > this.x;
        }
    }

    /**
     * Per-frame reaction to the hero's actions: in a duel an idle or walking enemy within 120
     * pixels guards against the hero's attack (state 18) three times in ten, deciding on the
     * attack's first frame; guarding lasts while the guard action (state 9) plays.
     */
    void reactToHero(Hero hero) {
        if (this.state != 9) {
            this.guarding = false;
        }
        if (this.dead || this.game.battleMode != 2 || hero.state != 18 || hero.frameIndex != 1 || this.guarding) {
            return;
        }
        if ((this.state == 0 || this.state == 1 || this.state == 2)
                && Math.abs(hero.x - this.x) < 120 && ImageLoader.nextInt(10) < 3) {
            this.setState((byte) 9, false, true);
            this.guarding = true;
        }
    }
}
