package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.ImageLoader;
import unnamed.InputHandler;
import unnamed.ItemList;

/**
 * Runs the map stages (stageId below 23: towns, buildings and the overworld) in game state 6:
 * loading the map, its actors and view, the per-frame logic, key handling and drawing.
 * A map is /map/<stage>.thumb (shorts, 3 levels): [0] the tile rows, [1] the exits
 * {x, y, w, h, target stage, stand x, stand y, command, scene}, [2] the spots {x, y, w, h, state}
 * and [3][0] the start {x, y, command}. Tiles are 32 pixels, cut from /map/tiles.png; ids below
 * 4 can be walked on. The avatar is a map actor of its own: the hero's fighter sprite is only
 * loaded for scene stages.
 */
public final class MenuController {

    /** Edge of a square tile in pixels. */
    private static final int TILE = 32;
    /** Tile ids from this one up block the way. */
    private static final int WALL = 4;
    /** Pixels the avatar walks per frame. */
    private static final int SPEED = 8;
    /** The door marker shows while the avatar is this close to an exit. */
    private static final int NEAR = 48;
    /**
     * Avatar frames per state: 0 seen from the front, 1 from the back, 2 from the side (drawn
     * flipped when facing left), two frames each, each state looping into itself.
     */
    private static final byte[][][] AVATAR_ACTIONS = {{{0}, {1}}, {{2}, {3}}, {{4}, {5}}};
    private static final byte[][] AVATAR_NEXT = {{0}, {1}, {2}};

    GameMain game;

    /**
     * The actors of the current map; the last one is the player's avatar, whose position is saved
     * as records 25 and 26.
     */
    Actor[] slots;

    /**
     * Set while the travel map opened from this map is up; resume (back on the map) and the end
     * of loading phase 7 (travelled) clear it.
     */
    boolean travelMapOpen;

    /**
     * When set, GameCanvas leaves out the marker icon over the map in state 6. It follows
     * battleState.scriptRunning: a scripted sequence shows no door names.
     */
    boolean hidden;

    /** Tile ids of the current map, [row][column]. */
    private short[][] tiles;
    /** Exits of the current map, one row {x, y, w, h, target, standX, standY, command, scene}. */
    private short[][] exits;
    /** Spots of the current map, one row {x, y, w, h, state to open}. */
    private short[][] spots;
    /** {x, y, command} where the avatar starts when it comes by no exit. */
    private short[] start;
    private Image tileImage;
    /** Size of the map in pixels. */
    private int width, height;
    /**
     * The map stage the avatar left by its last exit, until the next load reads it; -1 when it
     * came some other way.
     */
    private byte from = -1;
    /** Step chosen by this frame's keys, -1, 0 or 1 on each axis; update applies and clears it. */
    private int stepX, stepY;

    /**
     * Keeps the game only; nothing is loaded here, as images and layouts do not exist yet.
     */
    MenuController(GameMain game) {
        this.game = game;
    }

    /**
     * Loads the map of game.stage and its avatar, and puts the avatar where it arrives: the saved
     * position on continue (phase 2), the stand spot of the exit leading back where it came from
     * (phase 3), or the map's start.
     */
    void load() {
        short[][][] map = ImageLoader.loadShorts3D("/map/" + game.stage + ".thumb");
        tiles = map[0];
        exits = map[1];
        spots = map[2];
        start = map[3][0];
        width = tiles[0].length * TILE;
        height = tiles.length * TILE;
        tileImage = ImageLoader.loadImage("/map/tiles.png");

        Actor avatar = new Actor(game);
        avatar.images = new Image[] {ImageLoader.loadImage("/map/avatar.png")};
        avatar.modules = ImageLoader.loadModules(6, 5, "/map/avatar.mou");
        avatar.frames = ImageLoader.loadFrames(6, 4, "/map/avatar.fl", "/map/avatar.frm");
        avatar.actions = AVATAR_ACTIONS;
        avatar.nextActions = AVATAR_NEXT;
        avatar.visible = true;
        avatar.setPosition(start[0], start[1]);
        avatar.command = (byte) start[2];
        // Coming back from a scene stage, the place left is the dungeon of subStage.
        int came = from >= 0 ? from : 23 + game.subStage;
        if (game.nextPhase == 2) {
            avatar.setPosition(game.savedPosX, game.savedPosY);
            avatar.command = 0;
        } else if (game.nextPhase == 3) {
            for (int i = 0; i < exits.length; i++) {
                if (exits[i][4] == came) {
                    avatar.setPosition(exits[i][5], exits[i][6]);
                    avatar.command = (byte) exits[i][7];
                    break;
                }
            }
        }
        from = -1;
        BattleScene.applyActorCommand(avatar);
        slots = new Actor[] {avatar};
        game.screen.setBounds(0, 0, width, height);

        // No random encounters on a map (they read the scene table), and the draw list holds the
        // map's actors.
        BattleScene battle = game.battleState;
        battle.hero.encounterEnabled = false;
        battle.encounterPending = false;
        battle.drawQueue = new ItemList();
        for (int i = 0; i < slots.length; i++) {
            battle.drawQueue.add(slots[i]);
        }
        hidden = false;
    }

    /**
     * Places the view on the avatar, where load or the script put it, and clears the door marker.
     */
    void prepare() {
        slots[slots.length - 1].visible = true;
        resume();
        game.canvas.showMarker = false;
        game.markerFrame = -1;
    }

    /**
     * One logic tick with no keys or drawing, run 20 times while loading: the view settles on the
     * avatar.
     */
    void step() {
        follow();
    }

    /**
     * Per-frame logic of state 6: the avatar takes the step its keys chose unless a tile blocks
     * it, animates, the view follows, an exit under its feet is taken and the door marker shows
     * the nearest exit's place.
     */
    void update() {
        Actor avatar = slots[slots.length - 1];
        // While a scripted sequence runs, the script moves the actors and the view; they only
        // play their frames here.
        hidden = game.battleState.scriptRunning;
        if (!hidden) {
            if (stepX != 0 || stepY != 0) {
                if (walkable(avatar.x + stepX * SPEED, avatar.y + stepY * SPEED)) {
                    avatar.x += stepX * SPEED;
                    avatar.y += stepY * SPEED;
                }
                // Down, left, up and right are commands 0 to 3; a new direction restarts its
                // frames.
                byte command = (byte) (stepY > 0 ? 0 : stepX < 0 ? 1 : stepY < 0 ? 2 : 3);
                if (command != avatar.command) {
                    avatar.command = command;
                    BattleScene.applyActorCommand(avatar);
                }
            } else {
                // Standing still shows the first frame of the pose.
                avatar.frameIndex = 0;
            }
        }
        stepX = 0;
        stepY = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i].update();
        }
        if (hidden) {
            return;
        }
        follow();
        int near = -1;
        int nearest = NEAR + 1;
        for (int i = 0; i < exits.length; i++) {
            int d = distance(exits[i], avatar.x, avatar.y);
            if (d == 0) {
                leave(exits[i]);
                return;
            }
            if (d < nearest) {
                nearest = d;
                near = i;
            }
        }
        if (near < 0) {
            game.canvas.showMarker = false;
            game.markerFrame = -1;
        } else if (!game.canvas.showMarker || game.canvas.markerTarget != exits[near][4]) {
            // A new marker starts its animation over.
            game.canvas.showMarker = true;
            game.canvas.markerTarget = (byte) exits[near][4];
            game.canvas.markerX = exits[near][0] + exits[near][2] / 2;
            game.canvas.markerY = exits[near][1];
            game.markerFrame = -1;
        }
    }

    /**
     * Key handling of state 6. While a scripted sequence runs, keys only reach its prompts and
     * dialogs (handleDialogKeys). Otherwise the arrows (2, 4, 6, 8) walk; 5 or fire opens the screen of
     * the spot the avatar stands on (item shop 10, gem shop 18, save point 23) or passes the
     * confirm to the dialog and the script; the left soft key opens the menu (12); the right soft
     * key opens status, embedding and the bag (11) once the story is past the prologue, as the
     * roaming panel shows its label; 0 opens the travel map (21).
     */
    void handleInput() {
        if (game.battleState.scriptRunning) {
            game.handleDialogKeys();
            return;
        }
        if (InputHandler.held(4100)) {
            stepY = -1;
        } else if (InputHandler.held(8448)) {
            stepY = 1;
        } else if (InputHandler.held(16400)) {
            stepX = -1;
        } else if (InputHandler.held(32832)) {
            stepX = 1;
        }
        Actor avatar = slots[slots.length - 1];
        if (InputHandler.pressed(262176)) {
            for (int i = 0; i < spots.length; i++) {
                if (distance(spots[i], avatar.x, avatar.y) == 0) {
                    open(spots[i][4]);
                    return;
                }
            }
            game.canvas.updateDialog();
        } else if (InputHandler.pressed(65536)) {
            open(12);
        } else if (InputHandler.pressed(131072)) {
            if (game.difficulty > 2) {
                open(11);
            }
        } else if (InputHandler.pressed(1)) {
            // The travel map knows the overworld (17 to 20) by regions and the towns by their
            // node; in the dark space and hell the jade is disturbed (dialog 8).
            BattleScene battle = game.battleState;
            byte node = game.stageId < 21 ? battle.findTrackIndex(game.stageId - 17, avatar.x, avatar.y) : -1;
            if (node < 0) {
                game.dialogOpen = true;
                game.dialogId = 8;
                return;
            }
            battle.currentNode = node;
            battle.updateOpenNodeCount();
            battle.moveCursorToNode();
            travelMapOpen = true;
            open(21);
        }
    }

    /**
     * Restores the map view when the travel map returns to state 6: the world is the map again
     * and the view is on the avatar.
     */
    void resume() {
        travelMapOpen = false;
        game.screen.setBounds(0, 0, width, height);
        follow();
    }

    /**
     * Draws the tiles in view; GameCanvas calls it first in state 6, and the actors follow
     * through battleState.drawScene.
     */
    void draw() {
        if (tiles == null) {
            return;
        }
        Camera view = game.screen;
        int left = Math.max(0, view.viewX / TILE);
        int top = Math.max(0, view.viewY / TILE);
        int right = Math.min(tiles[0].length - 1, (view.viewX + view.viewWidth - 1) / TILE);
        int bottom = Math.min(tiles.length - 1, (view.viewY + view.viewHeight - 1) / TILE);
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                game.canvas.renderer.drawModule(tileImage, tiles[row][col] * TILE, 0, TILE, TILE, 0,
                        col * TILE, row * TILE);
            }
        }
    }

    /**
     * Drops the map's actors. Safe to call again or when nothing is loaded.
     */
    void release() {
        slots = null;
        tiles = null;
        exits = null;
        spots = null;
        tileImage = null;
    }

    /**
     * Takes an exit: a map target remembers this stage for the arrival, a dungeon starts at the
     * exit's scene; the fade then loads the target (phase 3 or 4).
     */
    private void leave(short[] exit) {
        if (exit[4] < 23) {
            from = game.stage;
        } else {
            game.actionIndex = (byte) exit[8];
        }
        game.stageId = (byte) exit[4];
        game.canvas.showMarker = false;
        game.transitionActive = true;
        game.fadeIn = true;
        game.fadeAlpha = 0;
    }

    /**
     * Opens a screen over the map; it comes back with stateStack.pop().
     */
    private void open(int screen) {
        slots[slots.length - 1].frameIndex = 0;
        game.stateStack.push(game.state);
        game.setState((byte) screen);
    }

    /**
     * Centres the view on the avatar, kept inside the map.
     */
    private void follow() {
        if (slots != null) {
            Actor avatar = slots[slots.length - 1];
            game.screen.moveTo(avatar.x - game.screen.viewWidth / 2, avatar.y - game.screen.viewHeight / 2);
        }
    }

    /**
     * True when the point lies on the map on a tile below WALL.
     */
    private boolean walkable(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && tiles[y / TILE][x / TILE] < WALL;
    }

    /**
     * Distance in pixels from the point to the rectangle {x, y, w, h, ...}; 0 inside it.
     */
    private static int distance(short[] rect, int x, int y) {
        int dx = x < rect[0] ? rect[0] - x : x >= rect[0] + rect[2] ? x - rect[0] - rect[2] + 1 : 0;
        int dy = y < rect[1] ? rect[1] - y : y >= rect[1] + rect[3] ? y - rect[1] - rect[3] + 1 : 0;
        return Math.max(dx, dy);
    }
}
