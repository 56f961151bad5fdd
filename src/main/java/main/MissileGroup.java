package main;

/**
 * Projectiles of one enemy. Each member is a hidden Actor sharing the owner's images, modules and
 * frames; spawnEncounter builds the members and sets game.
 */
public final class MissileGroup {
    GameMain game;
    Actor[] members;

    /**
     * Steps the members that are in flight.
     */
    void update() {
        for (int k = 0; k < this.members.length; k++) {
            if (this.members[k].active) {
                this.members[k].update();
            }
        }
    }

    /**
     * Drops the members and their shared resources.
     */
    void release() {
        if (this.members != null) {
            for (int k = 0; k < this.members.length; k++) {
                this.members[k].images = null;
                this.members[k].modules = null;
                this.members[k].frames = null;
                this.members[k] = null;
            }
            this.members = null;
        }
    }

    /**
     * The first member, whose guarding BattleScene checks before releasing a blocked hero.
     */
    Actor leader() {
        return this.members[0];
    }
}
