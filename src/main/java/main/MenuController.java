package main;

/**
 * Runs the map stages (stageId below 23: towns, buildings and the overworld) in game state 6:
 * loading the map, its actors and view, the per-frame logic, key handling and drawing.
 */
public final class MenuController {

    GameMain game;

    /**
     * The actors of the current map; the last one is the player's avatar, whose position is saved
     * as records 25 and 26.
     */
    Actor[] slots;

    /**
     * Cleared at the end of loading phase 7.
     */
    boolean active;

    /**
     * When set, GameCanvas leaves out the marker icon over the map in state 6.
     */
    boolean hidden;

    /**
     * Keeps the game only; nothing is loaded here, as images and layouts do not exist yet.
     */
    MenuController(GameMain game) {
        this.game = game;
    }

    /**
     * Loads the map of game.stage and its actors.
     */
    void load() {
    }

    /**
     * Places the avatar and the view after load.
     */
    void prepare() {
    }

    /**
     * One logic tick with no keys or drawing, run 20 times while loading.
     */
    void step() {
    }

    /**
     * Per-frame logic of state 6.
     */
    void update() {
    }

    /**
     * Key handling of state 6.
     */
    void handleInput() {
    }

    /**
     * Restores the map view when the travel map returns to state 6.
     */
    void resume() {
    }

    /**
     * Draws the map; GameCanvas calls it first in state 6.
     */
    void draw() {
    }

    /**
     * Drops the map's actors. Safe to call again or when nothing is loaded.
     */
    void release() {
        slots = null;
    }
}
