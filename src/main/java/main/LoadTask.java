/*
 * Resolves the image references of a UI layout while UiLoader reads it. A reference is a
 * resource path; one inside a folder the game loaded in phase 0 (/mixed, /frame, /letter,
 * /fightinterface, /button, /item, /downtips) is taken from that loaded set, any other is
 * loaded from its path.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;

public class LoadTask {

    private GameMain game;

    public LoadTask(GameMain game) {
        this.game = game;
    }

    /**
     * The image for path, such as "/mixed/3.png", or null if it cannot be had.
     */
    public Image getImage(String path) {
        int slash = path.lastIndexOf('/');
        String dir = path.substring(0, slash);
        Image[] set = null;
        if (dir.equals("/mixed")) {
            set = game.mixedImages;
        } else if (dir.equals("/frame")) {
            set = game.frameImages;
        } else if (dir.equals("/letter")) {
            set = game.letterImages;
        } else if (dir.equals("/fightinterface")) {
            set = game.fightImages;
        } else if (dir.equals("/button")) {
            set = game.buttonImages;
        } else if (dir.equals("/item")) {
            set = game.itemImages;
        } else if (dir.equals("/downtips")) {
            set = game.downtipImages;
        }
        if (set != null && path.endsWith(".png")) {
            try {
                int i = Integer.parseInt(path.substring(slash + 1, path.length() - 4));
                if (i >= 0 && i < set.length && set[i] != null) {
                    return set[i];
                }
            } catch (NumberFormatException e) {
            }
        }
        return ImageLoader.loadImage(path);
    }
}
