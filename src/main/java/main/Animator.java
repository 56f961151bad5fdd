package main;

/**
 * AI sequencer of one Unit. queue holds the current entry and the pending ones, chain the current
 * chained entry and the next; -1 marks an empty place. BattleScene shifts the queue and counts
 * delay itself, and asks decide for new entries when the unit is idle.
 */
public final class Animator {
    /** [0] current entry, [1] to [6] pending; -1 means empty. */
    byte[] queue = {-1, -1, -1, -1, -1, -1, -1};
    /** [0] current chained entry, [1] next; -1 means none. */
    byte[] chain = {-1, -1};
    /** Idle frames counted by BattleScene up to 3 before decide runs. */
    byte delay;
    /** Entries by id; queue and chain hold these ids. */
    byte[][] entries;

    /**
     * Loads the AI entries of an enemy type and palette.
     */
    void load(byte type, byte palette) {
    }

    /**
     * Chooses the next entries for u from its distance to the hero, the hero's state and a roll
     * from 0 to 100.
     */
    void decide(int dx, int dy, byte heroState, byte chance, Unit u) {
        this.delay = 0;
    }

    /**
     * Steps u along the chain.
     */
    void advance(Unit u) {
    }

    /**
     * Begins entry on u.
     */
    void start(byte[] entry, Unit u) {
    }

    /**
     * Per-frame watch of the hero after u's update and hit checks.
     */
    void observe(Hero hero, Unit u) {
    }
}
