package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ItemList;

/**
 * Runs the story and event script of the current stage: it starts at the end of every stage load
 * and continues when a wait, a dialog, a prompt, a scripted move or a battle result ends.
 * <p>
 * The story is read from /datas/story.txt: lines of a story progress value (GameMain.difficulty),
 * a place and the commands that run when the player arrives there at that progress. Arriving means
 * a load ending on that stage (init), the next area of it (enterNextScene), or, for stage -2, the
 * level-up screen. While a script runs, battleState.scriptRunning is set, so the screens and controllers
 * pass keys only to its prompts and dialogs. The commands run one after another in update(); a
 * command that waits stops the run until the callback it waits for arrives.
 */
public final class UiManager {

    /** Nothing to wait for. */
    private static final int GO = 0;
    /** resume(): a wait, an overlay fade or the level-up screen. */
    private static final int RESUME = 1;
    /** resume() (answer 0) or declinePrompt() (answer 1 or back) of a yes/no prompt. */
    private static final int PROMPT = 2;
    /** proceed(): a scripted move, animation, visibility hold or emote. */
    private static final int PROCEED = 3;
    /** next(): confirm pressed with no dialog up. */
    private static final int NEXT = 4;
    /** dialogClosed(): the closing dialog was closed. */
    private static final int CLOSED = 5;
    /** closeResult(): the loot screen of a fight was closed. */
    private static final int FIGHT = 6;

    GameMain game;

    /**
     * The actors the script moves, filled by BattleScene.createPreviewActors: the hero at 0 and the
     * previews after it. On map stages init fills it with the avatar at 0 and the other map actors
     * after it.
     */
    ItemList actors;

    /**
     * A pending {x, y, flag} for the player after a scripted stage change, or null. GameMain applies
     * it once and clears it.
     */
    int[] pendingPosition;

    /**
     * The lines of the story: row 0 is {progress, stage, scene} (scene -1 for any), each later row
     * a command {op, args...}.
     */
    private short[][][] story;

    /**
     * The running script (a row of story) and the index of its next command, or null.
     */
    private short[][] script;
    private int pc;

    /**
     * The callback the running script waits for, GO when it can go on.
     */
    private int waitFor;

    UiManager(GameMain game) {
        this.game = game;
    }

    /**
     * Starts the events of the current stage; the last step of every full load. On map stages the
     * script's actors are the map's own, with the avatar first.
     */
    void init() {
        if (story == null) {
            story = load("/datas/story.txt");
        }
        if (game.stageId < 23) {
            Actor[] slots = game.menuController.slots;
            actors = new ItemList();
            actors.add(slots[slots.length - 1]);
            for (int i = 0; i < slots.length - 1; i++) {
                actors.add(slots[i]);
            }
        } else if (actors == null) {
            // A boss scene makes no previews, so the hero is the only actor.
            actors = new ItemList();
            actors.add(game.battleState.hero);
        }
        arrive(game.stageId);
    }

    /**
     * Starts the events of the next scene of the same dungeon.
     */
    void enterNextScene() {
        if (script != null) {
            // A script does not outlive its area.
            end();
        }
        if (actors == null) {
            actors = new ItemList();
            actors.add(game.battleState.hero);
        }
        arrive(game.stageId);
    }

    /**
     * Per-frame script step: runs commands until one waits or the script ends. updateWait does not
     * run in state 6, so a wait there is counted down here.
     */
    void update() {
        if (script == null) {
            return;
        }
        if (game.state == 6 && game.waitActive) {
            if (game.waitCounter > 0) {
                game.waitCounter--;
            } else {
                game.waitActive = false;
                resume();
            }
        }
        while (script != null && waitFor == GO) {
            if (pc >= script.length) {
                end();
                return;
            }
            run(script[pc++]);
        }
    }

    /**
     * Drives the scripted moves, animations and holds; the last call of the state-6 and state-8
     * frame. Each stepper does nothing unless the script started it.
     */
    void updateEffects() {
        game.battleState.updateEffectMove();
        game.battleState.updateEffectAnim();
        game.battleState.updateEffectVisibility();
    }

    /**
     * Continues the script after a wait, a faded overlay or answer 0 of a prompt. Entering the
     * level-up screen at progress 2 or 10 also lands here; with no script running that is the
     * arrival at stage -2.
     */
    void resume() {
        if (waitFor == PROMPT) {
            // The prompt is over; a later confirm is no answer to it.
            game.canvas.dialogMode = 0;
            waitFor = GO;
        } else if (waitFor == RESUME) {
            waitFor = GO;
        } else if (script == null && game.state == 22) {
            arrive(-2);
        }
    }

    /**
     * The other answer of a prompt (answer 1 or back): the script stops there, so its objective
     * stays open and is offered again at the next arrival.
     */
    void declinePrompt() {
        if (waitFor == PROMPT) {
            game.canvas.dialogMode = 0;
            end();
        }
    }

    /**
     * The loot screen was closed; a script waiting for its fight takes the keys back.
     */
    void closeResult() {
        if (waitFor == FIGHT) {
            game.battleState.scriptRunning = true;
            waitFor = GO;
        }
    }

    /**
     * A scripted move, animation, hold or emote in BattleScene has ended.
     */
    void proceed() {
        if (waitFor == PROCEED) {
            waitFor = GO;
        }
    }

    /**
     * Confirm was pressed with no dialog up.
     */
    void next() {
        if (waitFor == NEXT) {
            waitFor = GO;
        }
    }

    /**
     * A closing dialog has been closed.
     */
    void dialogClosed() {
        if (waitFor == CLOSED) {
            waitFor = GO;
        }
    }

    /**
     * Drops the actor list and stops a running script; pendingPosition stays for the load that follows.
     * Safe to call again.
     */
    void release() {
        if (actors != null) {
            actors.clear();
        }
        actors = null;
        if (script != null) {
            end();
        }
    }

    /**
     * Starts the first story line of the current progress whose place this arrival reaches: the
     * stage matches and the line names no scene or the current one.
     */
    private void arrive(int stage) {
        if (script != null) {
            return;
        }
        for (int i = 0; i < story.length; i++) {
            short[] at = story[i][0];
            if (at[0] == game.difficulty && at[1] == stage && (at[2] < 0 || at[2] == game.actionIndex)) {
                script = story[i];
                pc = 1;
                waitFor = GO;
                game.battleState.scriptRunning = true;
                return;
            }
        }
    }

    private void end() {
        script = null;
        waitFor = GO;
        game.battleState.scriptRunning = false;
    }

    /**
     * Text n of GameCanvas.storyTexts; -1 is the current objective.
     */
    private String text(int n) {
        return game.canvas.storyTexts[n < 0 ? game.difficulty : n];
    }

    /**
     * Runs one command. The commands are those of story.txt: + D P O X K W C M A V E F R L G.
     */
    private void run(short[] c) {
        BattleScene battle = game.battleState;
        GameCanvas canvas = game.canvas;
        switch (c[0]) {
            case '+':
                // The next objective.
                game.difficulty++;
                break;
            case 'D':
                // Dialog of text c[1] in mode c[2] (0 when left out), closed by the player.
                canvas.startDialog(text(c[1]), c.length > 2 ? (byte) c[2] : 0);
                canvas.dialogClosing = true;
                waitFor = CLOSED;
                break;
            case 'P':
                // Yes/no prompt of text c[1]: yes goes on, no ends the script.
                game.choiceCursor = 0;
                canvas.startDialog(text(c[1]), (byte) -9);
                canvas.dialogClosing = true;
                waitFor = PROMPT;
                break;
            case 'O':
                // Full-screen text c[1] fading in over black; state 6 resumes once it shows.
                canvas.layoutText(text(c[1]), 200);
                canvas.overlayBuffer = new int[240 * 320];
                canvas.overlayBackAlpha = 255;
                canvas.overlayFrontAlpha = 255;
                canvas.overlayClosing = false;
                canvas.overlayVisible = true;
                canvas.overlayText = text(c[1]);
                game.overlayShown = false;
                waitFor = RESUME;
                break;
            case 'X':
                // The overlay fades out; state 6 resumes once it is gone.
                canvas.overlayVisible = false;
                canvas.overlayClosing = true;
                waitFor = RESUME;
                break;
            case 'K':
                waitFor = NEXT;
                break;
            case 'W':
                // Waits c[1] frames.
                game.waitCounter = c[1];
                game.waitActive = true;
                waitFor = RESUME;
                break;
            case 'C': {
                // Actor c[1] takes pose command c[2] (BattleScene.applyActorCommand).
                Actor a = (Actor) actors.get(c[1]);
                a.command = (byte) c[2];
                BattleScene.applyActorCommand(a);
                break;
            }
            case 'M':
                // Actor c[1] moves c[2], c[3] per frame for c[4] frames; c[5] 1 makes the view follow.
                battle.effectActorIndex = (byte) c[1];
                battle.effectDx = c[2];
                battle.effectDy = c[3];
                battle.effectTimer = (byte) c[4];
                battle.cameraFollow = (byte) (c.length > 5 && c[5] == 1 ? 0 : -1);
                battle.effectMoving = true;
                waitFor = PROCEED;
                break;
            case 'A': {
                // Actor c[1] plays action c[2] to its end.
                Actor a = (Actor) actors.get(c[1]);
                a.setState((byte) c[2], false, true);
                battle.effectActorIndex = (byte) c[1];
                battle.effectTimer = 1;
                battle.effectAnimating = true;
                waitFor = PROCEED;
                break;
            }
            case 'V':
                // Actor c[1] is shown (c[2] 1) or hidden (0) for c[3] frames.
                battle.effectActorIndex = (byte) c[1];
                battle.effectVisible = c[2] == 1;
                battle.effectTimer = (byte) c[3];
                battle.effectPaused = true;
                waitFor = PROCEED;
                break;
            case 'E': {
                // Emote c[2] of group c[1] over actor 0, played once; loadPhiz makes five slots.
                Actor a = (Actor) actors.get(0);
                battle.resumeAfterEmote = true;
                battle.addPhiz(c[1], c[2], 0, a.x, a.y - 70, a.facingRight, 5);
                waitFor = PROCEED;
                break;
            }
            case 'F':
                fight(c[1]);
                break;
            case 'R':
                // Waits for the fight of this scene (a boss scene starts its own); the player
                // fights it, so the keys are the hero's until its loot screen closes.
                battle.scriptRunning = false;
                waitFor = FIGHT;
                break;
            case 'L':
                // The weapon changes to level 2's; entering the level-up screen at progress 2 or
                // 10 resumes the script, and the screen returns to this state.
                game.swapWeapon = true;
                game.prepareLevel();
                game.stateStack.push(game.state);
                game.setState((byte) 24);
                waitFor = RESUME;
                break;
            case 'G':
                // Travel to stage c[1], the player at {c[2], c[3]} with flag c[4]; a scene stage
                // also needs its scene c[5] and a full load. The script ends with it.
                pendingPosition = new int[] {c[2], c[3], c[4]};
                game.stageId = (byte) c[1];
                if (c[1] > 22) {
                    game.savedIndex = (byte) c[5];
                    game.useSavedIndex = true;
                    game.forceFullLoad = true;
                }
                game.transitionActive = true;
                game.fadeIn = true;
                game.fadeAlpha = 0;
                end();
                break;
            default:
                break;
        }
    }

    /**
     * Scripted fight against the preview of enemy type t: that enemy is spawned as a fixed
     * encounter and the battle starts the way updateScene starts a group encounter. The keys are
     * the hero's until the loot screen closes; then the script goes on.
     */
    private void fight(int t) {
        BattleScene battle = game.battleState;
        for (int i = 1; i < actors.size; i++) {
            Unit u = (Unit) actors.get(i);
            if (u.type == t) {
                u.visible = false;
                battle.savedEnemyType = u.type;
                battle.savedEnemyPalette = u.palette;
                battle.savedEnemyForm = u.form;
                break;
            }
        }
        battle.hero.anchorX = battle.hero.x;
        battle.hero.setState((byte) 0, false, false);
        battle.fixedEncounter = true;
        battle.spawnEncounter();
        battle.fixedEncounter = false;
        battle.hero.encounterEnabled = false;
        game.battleMode = 1;
        game.battlePhase = 0;
        battle.phaseState = -1;
        battle.phaseTimer = 4;
        battle.selectedIndex = battle.actors[0].order;
        battle.panelOffset = 0;
        battle.encounterPending = false;
        battle.scriptRunning = false;
        waitFor = FIGHT;
    }

    /**
     * Reads the story file: lines "progress stage scene command...", where a command is an op
     * letter followed by comma-separated numbers (D-1, M0,6,0,15,1); '#' starts a comment line.
     */
    private short[][][] load(String path) {
        byte[] data;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            byte[] buf = new byte[512];
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            System.out.println(path + ": " + e);
            return null;
        }
        String s = new String(data);
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                count++;
            }
        }
        short[][][] rows = new short[count][][];
        count = 0;
        int start = 0;
        while (start < s.length()) {
            int eol = s.indexOf('\n', start);
            if (eol < 0) {
                eol = s.length();
            }
            String[] words = words(s.substring(start, eol));
            start = eol + 1;
            if (words.length < 3 || words[0].charAt(0) == '#') {
                continue;
            }
            short[][] row = new short[words.length - 2][];
            row[0] = new short[] {(short) Integer.parseInt(words[0]), (short) Integer.parseInt(words[1]),
                (short) Integer.parseInt(words[2])};
            for (int i = 3; i < words.length; i++) {
                row[i - 2] = command(words[i]);
            }
            rows[count++] = row;
        }
        short[][][] story = new short[count][][];
        System.arraycopy(rows, 0, story, 0, count);
        return story;
    }

    /**
     * The whitespace-separated words of a line.
     */
    private static String[] words(String line) {
        String[] w = new String[line.length()];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int from = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > from) {
                w[count++] = line.substring(from, i);
            }
        }
        String[] out = new String[count];
        System.arraycopy(w, 0, out, 0, count);
        return out;
    }

    /**
     * A command word as {op, args...}: "M0,6,0,15,1" gives {'M', 0, 6, 0, 15, 1}.
     */
    private static short[] command(String word) {
        int count = word.length() > 1 ? 2 : 1;
        for (int i = 1; i < word.length(); i++) {
            if (word.charAt(i) == ',') {
                count++;
            }
        }
        short[] c = new short[count];
        c[0] = (short) word.charAt(0);
        int from = 1;
        for (int k = 1; k < count; k++) {
            int to = word.indexOf(',', from);
            if (to < 0) {
                to = word.length();
            }
            c[k] = (short) Integer.parseInt(word.substring(from, to));
            from = to + 1;
        }
        return c;
    }
}
