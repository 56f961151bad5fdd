package main;

/**
 * The player's fighter, type 18. BattleScene drives it each frame and GameMain passes it the keys
 * of scene play.
 */
public final class Hero extends Actor {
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
    /** The hero's own in-scene menu is open; keys then go to handleMenuInput. */
    boolean inMenu;
    boolean moving;
    /** Values that a revive restores hp and maxHp to. */
    short baseHp, baseMaxHp;

    /**
     * Runs inside the BattleScene constructor, before game.battleState is assigned.
     */
    Hero(GameMain game) {
        super(game);
        this.type = 18;
    }

    /**
     * Takes attack, defense and crit rate from BattleScene.heroMaxStats 0 to 2.
     */
    void initStats() {
        this.type = 18;
        this.attack = this.game.battleState.heroMaxStats[0];
        this.defense = this.game.battleState.heroMaxStats[1];
        this.critRate = this.game.battleState.heroMaxStats[2];
    }

    /**
     * 1 enters the battle stance, 0 returns to free roaming.
     */
    void setMode(int mode) {
    }

    /**
     * Free-roam control: walking and camera following.
     */
    void updateControl() {
    }

    /**
     * Resolves this hero's attack against u.
     */
    void checkHit(Unit u) {
    }

    /**
     * Resolves guards and duel contact with u.
     */
    void checkBlock(Unit u) {
    }

    /**
     * Scene-play key handling.
     */
    void handleInput() {
    }

    /**
     * Key handling of the hero's own menu while inMenu is set.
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
     * Fills frameTable for the weapon of the given level.
     */
    void loadLevelFrames(byte level) {
    }

    /**
     * Applies the stats of the given level.
     */
    void applyLevelStats(byte level) {
    }

    /**
     * Reloads what release dropped after the hero is placed in a new scene.
     */
    void refresh() {
    }

    /**
     * Drops the sprite resources when a stage unloads.
     */
    void release() {
    }
}
