package main;

/**
 * Extra part an enemy carries for its skill; spawnEncounter and createPreviewActors give one to
 * Units of a positive form, with the attachment flag, or of type 2.
 */
public final class Attachment {
}
