package main;

/**
 * Runs the scene stages (stageId 23 and above, subStage = stageId - 23) in game state 8: the scene
 * table of the current dungeon and the per-frame scene logic.
 */
public final class ShopController {

    GameMain game;

    /**
     * Scenes of the current dungeon. [scene][0][exit] is the scene an exit leads to; [scene][1] is
     * {kind (1 group encounters, 2 duel, 3 boss), entry flag, start x, start y, continue x}.
     */
    short[][][] sceneTable;

    /**
     * The exit the player left by, the column of sceneTable[scene][0] read on the next scene.
     */
    int exitIndex;

    /**
     * While set, GameMain skips the whole state-8 update.
     */
    boolean busy;

    /**
     * Cleared when a dungeon is entered and on a revive.
     */
    boolean closed;

    /**
     * Cleared by BattleScene when a battle ends.
     */
    boolean inBattle;

    ShopController(GameMain game) {
        this.game = game;
    }

    /**
     * Loads sceneTable for game.subStage.
     */
    void load() {
    }

    /**
     * Per-frame scene logic of state 8.
     */
    void update() {
    }

    /**
     * Drops the scene table. Safe to call again or when nothing is loaded.
     */
    void release() {
        sceneTable = null;
    }
}
