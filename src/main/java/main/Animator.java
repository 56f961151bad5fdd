package main;

/**
 * AI sequencer of one Unit. queue holds the current entry and the pending ones, chain the current
 * chained entry and the next; -1 marks an empty place. BattleScene shifts the queue and counts
 * delay itself, and asks decide for new entries when the unit is idle.
 *
 * The unit's rules (BattleScene.aiRules[type]) are rows {reach, entry, repeats, chained entry,
 * face flag}: a row applies while the hero is at most reach pixels away; it starts the entry,
 * queues it repeats more times (at most the six pending places), follows the first one with the
 * chained entry (-1 none), and with the face flag set turns the unit to the hero first. Empty rows
 * are skipped.
 */
public final class Animator {
    /**
     * Entries shared by every enemy type, by id: {state played, skill rank}. 0 is the plain attack
     * (state 18), 1 a walk toward the unit's facing, 2 a step back, 3 and 4 taunts, and 5 to 17 the
     * further attacks and skills.
     */
    private static final byte[][] ENTRIES = {
        {18, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0},
        {20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}, {25, 1}, {26, 1}, {27, 1},
        {28, 2}, {29, 2}, {14, 2}, {17, 2}, {19, 2}};

    /** [0] current entry, [1] to [6] pending; -1 means empty. */
    byte[] queue = {-1, -1, -1, -1, -1, -1, -1};
    /** [0] current chained entry, [1] next; -1 means none. */
    byte[] chain = {-1, -1};
    /** Idle frames counted by BattleScene up to 3 before decide runs. */
    byte delay;
    /** Entries by id; queue and chain hold these ids. */
    byte[][] entries;
    /** This unit's rule rows, given by Unit.setAiRules; null for types without rules. */
    short[][] rules;

    /**
     * Loads the AI entries of an enemy type and palette (every type and palette shares one entry
     * table) and clears the plan.
     */
    void load(byte type, byte palette) {
        this.entries = ENTRIES;
        this.reset();
    }

    /**
     * Drops the current plan: queue, chain and delay.
     */
    void reset() {
        for (int i = 0; i < this.queue.length; i++) {
            this.queue[i] = -1;
        }
        this.chain[0] = -1;
        this.chain[1] = -1;
        this.delay = 0;
    }

    /**
     * Chooses the next entries for u from its distance to the hero, the hero's state and a roll
     * from 0 to 100. Nothing is chosen while the hero is down (states 7 and 30). A unit with
     * missiles and none in flight shoots when the hero is beyond 100 pixels, half of the time.
     * Otherwise the roll picks one of the rows whose reach covers dx, or, when none does, the
     * unit walks toward the hero.
     */
    void decide(int dx, int dy, byte heroState, byte chance, Unit u) {
        this.delay = 0;
        if (this.rules == null || this.entries == null || u.dead || heroState == 7 || heroState == 30) {
            return;
        }
        Hero hero = u.game.battleState.hero;
        if (u.missiles != null && !u.firing && dx > 100 && chance < 50) {
            u.facingRight = hero.x > u.x;
            u.prepareSkill(u);
            u.launchSkill(u);
            u.spawnProjectile((byte) 5, u.facingRight, u.x + (u.facingRight ? 20 : -20), u.y - 36, 0, false);
            return;
        }
        int count = 0;
        for (int i = 0; i < this.rules.length; i++) {
            if (this.rules[i].length > 4 && dx <= this.rules[i][0]) {
                count++;
            }
        }
        if (count == 0) {
            u.facingRight = hero.x > u.x;
            u.setState((byte) 1, false, true);
            return;
        }
        int pick = chance % count;
        short[] row = null;
        for (int i = 0; i < this.rules.length; i++) {
            if (this.rules[i].length > 4 && dx <= this.rules[i][0]) {
                if (pick == 0) {
                    row = this.rules[i];
                    break;
                }
                pick--;
            }
        }
        if (row[4] == 1) {
            u.facingRight = hero.x > u.x;
        }
        this.queue[0] = (byte) row[1];
        for (int i = 1; i < this.queue.length; i++) {
            this.queue[i] = i <= row[2] ? (byte) row[1] : -1;
        }
        this.chain[0] = -1;
        this.chain[1] = (byte) row[3];
        this.start(this.entries[row[1]], u);
    }

    /**
     * Steps u along the chain: the next chained entry becomes the current one and starts.
     */
    void advance(Unit u) {
        this.chain[0] = this.chain[1];
        this.chain[1] = -1;
        this.start(this.entries[this.chain[0]], u);
    }

    /**
     * Begins entry on u: its action and the skill rank it strikes with.
     */
    void start(byte[] entry, Unit u) {
        u.skillIndex = entry[1];
        u.setState(entry[0], false, true);
    }

    /**
     * Per-frame watch of the hero after u's update and hit checks: a hit (u hurt, state 6) or
     * death ends u's plan, and so does the hero going down.
     */
    void observe(Hero hero, Unit u) {
        if (u.state == 6 || u.dead || hero.dead) {
            this.reset();
        }
    }
}
