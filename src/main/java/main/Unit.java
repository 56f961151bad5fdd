package main;

/**
 * An enemy fighter. BattleScene fills its type, resources and stats when it spawns, chains its
 * actions through ai and runs its hit checks; a Unit object is reused between encounters.
 */
public final class Unit extends Actor {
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
    /** Set to 0 to restart the AI when the hero is revived. */
    byte aiState;
    /** Cleared on a revive for enemies that have projectiles. */
    boolean firing;

    Unit(GameMain game) {
        super(game);
        this.ai = new Animator();
    }

    /**
     * Receives BattleScene.spawnRules, indexed by type, rows of {c0, c1, c2, c3, c4}.
     */
    void setAiRules(short[][][] rules) {
    }

    /**
     * First half of starting the skill of self; attachment may be null.
     */
    void prepareSkill(Unit self) {
    }

    /**
     * Second half of starting the skill of self, called right after prepareSkill.
     */
    void launchSkill(Unit self) {
    }

    /**
     * Fires projectile id from (x, y) through a member of missiles.
     */
    void spawnProjectile(byte id, boolean facingRight, int x, int y, int stun, boolean flag) {
    }

    /**
     * Per-frame movement relative to the hero.
     */
    void trackHero(Hero hero) {
    }

    /**
     * Per-frame reaction to the hero's actions.
     */
    void reactToHero(Hero hero) {
    }
}
