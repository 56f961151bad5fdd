package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.ImageLoader;

/**
 * Runs the scene stages (stageId 23 and above, subStage = stageId - 23) in game state 8: the scene
 * table of the current stage, the exits at the field edges, the start of a boss scene's fight, and
 * the scene behind the actors. GameMain builds each scene and BattleScene runs encounters and fights.
 */
public final class ShopController {

    GameMain game;

    /**
     * Scenes of the current stage, row subStage of /fightmap/mapScene.thumb. [scene][0] holds the
     * scene the left and the right edge lead to, in the stage named by [scene][2] (the own stage id
     * for the next scene, another id to leave the stage, -1 for a closed edge). [scene][1] is {kind
     * (1 group encounters, 2 duel, 3 boss with the placed units of BattleScene.stageSpawnTable),
     * entry flag (a teleport circle at x [2]), start x, start y on entry scenes or else the
     * save-point flag, continue x (the save point's x)}.
     */
    short[][][] sceneTable;

    /**
     * The edge the hero left by, 0 left and 1 right: the column of sceneTable[scene][0] that loading
     * phase 5 reads.
     */
    int exitIndex;

    /**
     * While set, GameMain skips the whole state-8 update; nothing sets it, so it stays false.
     */
    boolean busy;

    /**
     * Set once the hero is down; the scene then starts no fight and opens no exit. Cleared when a
     * stage is entered and on a revive.
     */
    boolean closed;

    /**
     * Set while a fight runs, so no exit opens; BattleScene clears it when the battle ends.
     */
    boolean inBattle;

    /**
     * tickCounter of the last update: GameMain and BattleScene.updateScene both call update in a
     * roaming frame, and only the first call of a frame works.
     */
    private int lastTick = -1;

    ShopController(GameMain game) {
        this.game = game;
    }

    /**
     * Loads sceneTable for game.subStage, opens the 960-wide scene field, and shows the hero at the
     * start of scene game.actionIndex: where loading phase 4 leaves it unless
     * uiManager.pendingPosition places it (phases 2 and 7 place it themselves).
     */
    void load() {
        sceneTable = ImageLoader.loadShorts4D("/fightmap/mapScene.thumb")[game.subStage];
        closed = false;
        inBattle = false;
        game.screen.setBounds(0, 0, 960, 320);
        game.battleState.hero.x = sceneTable[game.actionIndex][1][2];
        game.battleState.hero.y = 280;
        game.battleState.hero.visible = true;
    }

    /**
     * Per-frame scene logic of state 8. A boss scene keeps random encounters off and, once
     * BattleScene.encounterDelay has run out, starts the fight of its placed units the way an
     * encounter of kind 1 starts. Outside fights, a hero standing at a field edge and facing out
     * leaves by it: to the next scene of the stage (loading phase 5, arriving 40 pixels inside the
     * opposite edge), to another scene stage (phase 4) or to a map stage (phase 3).
     */
    void update() {
        if (sceneTable == null || game.transitionActive || game.tickCounter == lastTick) {
            return;
        }
        lastTick = game.tickCounter;
        BattleScene battle = game.battleState;
        Hero hero = battle.hero;
        if (hero.dead) {
            closed = true;
        }
        if (closed) {
            return;
        }
        if (game.battleMode != 0) {
            inBattle = true;
            return;
        }
        if (inBattle) {
            return;
        }
        short[][] scene = sceneTable[game.actionIndex];
        if (scene[1][0] == 3) {
            hero.encounterEnabled = false;
            if (battle.actorCount > 0 && battle.actors[0].visible) {
                if (battle.encounterDelay > 0) {
                    battle.encounterDelay--;
                    return;
                }
                hero.anchorX = hero.x;
                hero.setState((byte) 0, false, false);
                game.battleMode = 1;
                game.battlePhase = 0;
                battle.phaseState = -1;
                battle.phaseTimer = 4;
                battle.selectedIndex = battle.actors[0].order;
                battle.panelOffset = 0;
                inBattle = true;
                return;
            }
        }
        int edge;
        if (hero.x <= game.screen.worldX + 15 && !hero.facingRight) {
            edge = 0;
        } else if (hero.x >= game.screen.worldX + game.screen.worldWidth - 15 && hero.facingRight) {
            edge = 1;
        } else {
            return;
        }
        if (scene[2][edge] < 0) {
            return;
        }
        exitIndex = edge;
        if (scene[2][edge] == game.stageId) {
            game.uiManager.pendingPosition = new int[] {edge == 0 ? 920 : 40, 280, 0};
        } else {
            game.stageId = (byte) scene[2][edge];
            if (game.stageId > 22) {
                game.actionIndex = (byte) scene[0][edge];
                game.forceFullLoad = true;
            }
        }
        game.transitionActive = true;
        game.fadeIn = true;
        game.fadeAlpha = 0;
    }

    /**
     * Paints the scene behind the actors; GameCanvas calls it first in state 8. Sky, the two cloud
     * images of BattleScene.cloudImages drifting at half the view's speed, and the ground the
     * actors stand on (their feet are at y 280).
     */
    void draw() {
        Graphics g = game.canvas.graphics;
        Camera view = game.screen;
        g.setColor(0x304060);
        g.fillRect(0, 0, 240, 320);
        Image[] clouds = game.battleState.cloudImages;
        if (clouds != null) {
            for (int i = 0; i < clouds.length; i++) {
                int x = ((i * 200 - view.viewX / 2) % 400 + 400) % 400 - 80;
                game.canvas.renderer.drawImage(clouds[i], x, 40 + i * 36, 0, 0);
            }
        }
        g.setColor(0x485030);
        g.fillRect(0, view.toScreenY(240), 240, 320);
    }

    /**
     * Drops the scene table. Safe to call again or when nothing is loaded.
     */
    void release() {
        sceneTable = null;
    }
}
