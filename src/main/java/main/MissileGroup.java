package main;

import unnamed.ImageLoader;

/**
 * Projectiles of one enemy. Each member is a hidden Actor sharing the owner's images, modules and
 * frames; spawnEncounter builds the members and sets game, and Unit.spawnProjectile launches them.
 */
public final class MissileGroup {
    /** Pixels a missile flies each frame, along its facing. */
    private static final int SPEED = 8;
    /** Frames a missile flies before it ends. */
    private static final int RANGE = 40;

    GameMain game;
    Actor[] members;

    /**
     * Steps the members that are in flight: each plays its action (which moves it by the frames'
     * step) once its launch wait (hitStun) is over and flies SPEED pixels; flightFrames counts its
     * frames of flight. A missile whose attack box meets the hero's hurt box hits once, unless the
     * hero guards, and ends; so does one that leaves the world or has flown RANGE frames.
     */
    void update() {
        for (int k = 0; k < this.members.length; k++) {
            Actor m = this.members[k];
            if (!m.active) {
                continue;
            }
            if (m.hitStun > 0) {
                m.hitStun--;
                continue;
            }
            m.update();
            m.x += m.facingRight ? SPEED : -SPEED;
            m.flightFrames++;
            Hero hero = this.game.battleState.hero;
            if (m.attacking && !hero.dead
                    && ImageLoader.rectsIntersect(m.attackLeft, m.attackTop, m.attackRight, m.attackBottom,
                            hero.boxLeft, hero.boxTop, hero.boxRight, hero.boxBottom)) {
                if (hero.guarding) {
                    this.game.battleState.addEffect((byte) 10, m.x, m.y, m.facingRight);
                } else {
                    this.game.battleState.performAttack(m, hero);
                    BattleScene.knockBack(hero, 4);
                }
                this.end(m);
            } else if (m.flightFrames > RANGE || m.x < this.game.screen.worldX
                    || m.x > this.game.screen.worldX + this.game.screen.worldWidth) {
                this.end(m);
            }
        }
    }

    /**
     * Takes a member out of flight.
     */
    private void end(Actor m) {
        m.active = false;
        m.visible = false;
        m.flightFrames = -1;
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
