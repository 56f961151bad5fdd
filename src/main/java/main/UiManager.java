package main;

import unnamed.ItemList;

/**
 * Runs the story and event script of the current stage: it starts at the end of every stage load
 * and continues when a wait, a dialog, a prompt, a scripted move or a battle result ends.
 */
public final class UiManager {

    GameMain game;

    /**
     * The actors the script moves, filled by BattleScene.createPreviewActors: the hero at 0 and the
     * previews after it.
     */
    ItemList actors;

    /**
     * A pending {x, y, flag} for the player after a scripted stage change, or null. GameMain applies
     * it once and clears it.
     */
    int[] result;

    UiManager(GameMain game) {
        this.game = game;
    }

    /**
     * Starts the events of the current stage; the last step of every full load.
     */
    void init() {
    }

    /**
     * Starts the events of the next scene of the same dungeon.
     */
    void prepareFight() {
    }

    /**
     * Per-frame script step.
     */
    void update() {
    }

    /**
     * Drives the scripted moves, animations and holds; the last call of the state-6 and state-8
     * frame.
     */
    void updateEffects() {
    }

    /**
     * Continues the script after a wait, a faded overlay or answer 0 of a prompt.
     */
    void reset() {
    }

    /**
     * The other answer of a prompt (answer 1 or back).
     */
    void showMenu() {
    }

    /**
     * The loot screen was closed.
     */
    void closeResult() {
    }

    /**
     * A scripted move, animation, hold or emote in BattleScene has ended.
     */
    void proceed() {
    }

    /**
     * Confirm was pressed with no dialog up.
     */
    void next() {
    }

    /**
     * A closing dialog has been closed.
     */
    void dialogClosed() {
    }

    /**
     * Drops the actor list; result stays for the load that follows. Safe to call again.
     */
    void release() {
        if (actors != null) {
            actors.clear();
        }
        actors = null;
    }
}
