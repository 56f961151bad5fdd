package main;

/**
 * The skill an enemy carries: spawnEncounter and createPreviewActors give one to Units of a
 * positive form, with the attachment flag, or of type 2. Unit.prepareSkill arms it and
 * Unit.launchSkill plays it.
 */
public final class Attachment {
    /** Action the skill plays on its carrier. */
    byte state = 13;
    /** Skill rank (Unit's skill table row) the skill strikes with. */
    byte skillIndex = 2;
    /** Set by prepareSkill; launchSkill starts the skill and clears it. */
    boolean armed;
}
