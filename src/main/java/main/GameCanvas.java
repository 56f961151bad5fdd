/*
 * Runs the game's screen and frame loop on MIDP. The constructor creates GameMain with this canvas
 * and a shared Camera, loads two resource images and starts a thread. That thread's run loop calls
 * game.processInput and game.updateFrame, then repaint and serviceRepaints, about ten times a
 * second. paint clears the 240x320 screen, links camera and renderer to each other, and switches
 * on game.state to draw one screen from GameMain's lists, images and counters; after that it
 * layers the trade message box, the dialog box, the full-screen text overlay and the pause screen,
 * in that order. Tagged text is laid out once by layoutText into textLines and textSpans, and
 * drawTextLines, drawDialog and drawOverlay all read that single layout starting at firstLine,
 * while key events go straight to InputHandler and hideNotify clears input, sets paused and pauses
 * the music.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Camera;
import unnamed.ImageLoader;
import unnamed.InputHandler;
import unnamed.ItemList;
import unnamed.Renderer;

/**
 * One object both paints and owns the loop thread. Because run calls serviceRepaints right after
 * repaint, each loop pass waits until paint has finished, so game updates from this loop and
 * painting never run at the same time.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private GameMIDlet midlet;
    /**
     * Built in the constructor with this canvas and camera; paint reads game.state and most of its
     * drawing data from it.
     */
    GameMain game;
    Graphics graphics;
    /**
     * The same instance is handed to GameMain and is re-linked with renderer at the start of every
     * paint; paint converts world coordinates through its toScreenX and toScreenY and reads viewX
     * and viewY from it.
     */
    private Camera camera = new Camera();
    /**
     * Gets the current Graphics and the camera assigned on every paint, before any screen draws
     * through it.
     */
    Renderer renderer = new Renderer();

    /**
     * Both images are loaded once in the constructor, before the loop thread is started.
     */
    Image menuImage;
    Image systemImage;

    /**
     * Six colors. Index 0 is white and serves as the default text color, index 1 marks gains and
     * index 5 marks losses and warnings; indexes 0..5 are also picked by weapon level, capped at
     * 5, and by setRarityColor.
     */
    public int[] palette = {
        16777215, 6674541, 4044011, 11689977, 16359727, 15348043
    };

    /**
     * Each entry starts with the "<1>" tag, which layoutText turns into a switch to textColors[1]
     * before the first run of text. Entry 1 is an empty string, so laying it out produces no
     * display lines.
     */
    String[] storyTexts = {"<1>\u5230\u8fbe\u76ee\u6807\u5730\u70b9\u5c01\u5370\u5229\u5203\u4e4b\u9b42", "",
            "<1>\u5230\u8fbe\u76ee\u6807\u5730\u70b9\u5c01\u5370\u5229\u5203\u4e4b\u9b42",
            "<1>\u5230\u6751\u5e84\u4e1c\u8fb9\u7684\u4eae\u6728\u68ee\u6797\u6551\u4eba",
            "<1>\u5230\u4eae\u6728\u68ee\u6797\u7684\u76ee\u6807\u5730\u70b9\u6551\u4eba",
            "<1>\u8fd4\u56de\u6751\u5e84\u628a\u6d88\u606f\u5e26\u7ed9\u5927\u5bb6",
            "<1>\u5230\u897f\u5317\u7684\u8ff7\u96fe\u68ee\u6797",
            "<1>\u5230\u8ff7\u96fe\u68ee\u6797\u7684\u76ee\u6807\u5730\u70b9",
            "<1>\u8fd4\u56de\u6751\u5e84\u6253\u542c\u6d88\u606f",
            "<1>\u8fd4\u56de\u6751\u5e84\u6253\u542c\u6d88\u606f",
            "<1>\u5b66\u4e60\u5347\u7ea7\u6b66\u5668\u7684\u65b9\u6cd5",
            "<1>\u4ece\u76ee\u6807\u5730\u70b9\u7a7f\u8fc7\u4eae\u6728\u68ee\u6797\u5230\u5bc2\u9759\u57ce\u5821",
            "<1>\u4ece\u76ee\u6807\u5730\u70b9\u7a7f\u8fc7\u4eae\u6728\u68ee\u6797\u5230\u5bc2\u9759\u57ce\u5821",
            "<1>\u5230\u5bc2\u9759\u57ce\u5821\u76ee\u6807\u5730\u70b9\u8ffd\u51fb\u51f6\u624b",
            "<1>\u7ee7\u7eed\u5728\u5bc2\u9759\u57ce\u5821\u8ffd\u51fb\u51f6\u624b",
            "<1>\u7ee7\u7eed\u5728\u5bc2\u9759\u57ce\u5821\u8ffd\u51fb\u51f6\u624b",
            "<1>\u524d\u5f80\u96ea\u539f\u752c\u9053\u8ffd\u51fb\u51f6\u624b",
            "<1>\u4ece\u76ee\u6807\u5730\u70b9\u7a7f\u8fc7\u96ea\u539f\u752c\u9053\u5230\u96ea\u539f\u6751\u9547",
            "<1>\u5230\u96ea\u539f\u6751\u9547\u7684\u65c5\u9986\u6253\u542c\u6d88\u606f",
            "<1>\u4ece\u96ea\u539f\u6751\u9547\u7684\u5317\u95e8\u51fa\u53bb",
            "<1>\u5230\u96ea\u539f\u6751\u9547\u7684\u62db\u5de5\u724c\u5904\u63a5\u53d7\u5de5\u4f5c",
            "<1>\u5728\u96ea\u539f\u6751\u9547\u91cc\u627e\u65c5\u884c\u8005\u63a5\u53d7\u5de5\u4f5c",
            "<1>\u5728\u96ea\u539f\u6751\u9547\u4e1c\u5357\u7684\u623f\u5b50\u5bfb\u627e\u6536\u4fe1\u4eba",
            "<1>\u544a\u8bc9\u96ea\u539f\u6751\u9547\u91cc\u7684\u65c5\u884c\u8005\u4fe1\u5df2\u9001\u5230",
            "<1>\u5230\u96ea\u539f\u6751\u9547\u91cc\u62db\u5de5\u724c\u5904\u67e5\u770b\u65b0\u5de5\u4f5c",
            "<1>\u53bb\u96ea\u539f\u752c\u9053\u6740\u654c\u8d5a\u94b1",
            "<1>\u8fd4\u56de\u96ea\u539f\u6751\u9547\u67e5\u770b\u62db\u5de5\u724c",
            "<1>\u8fd4\u56de\u96ea\u539f\u6751\u9547\u67e5\u770b\u62db\u5de5\u724c",
            "<1>\u53bb\u96ea\u539f\u6751\u9547\u7684\u5bcc\u7fc1\u5bb6\u9762\u8bae\u5de5\u4f5c",
            "<1>\u53bb\u96ea\u539f\u6751\u9547\u7684\u5bcc\u7fc1\u5bb6\u9762\u8bae\u5de5\u4f5c",
            "<1>\u4ece\u96ea\u539f\u6751\u9547\u5357\u95e8\u5230\u5e7d\u6697\u68ee\u6797",
            "<1>\u5230\u5e7d\u6697\u68ee\u6797\u76ee\u6807\u5730\u70b9\u6d88\u706d\u654c\u4eba",
            "<1>\u8fd4\u56de\u96ea\u539f\u6751\u9547\u5bcc\u7fc1\u5bb6\u9886\u53d6\u5956\u52b1 ",
            "<1>\u62ff\u5b57\u6761\u7ed9\u96ea\u539f\u6751\u9547\u5317\u95e8\u7684\u5b88\u536b",
            "<1>\u4ece\u96ea\u539f\u6751\u9547\u5317\u8fb9\u5230\u8fbe\u66b4\u98ce\u96ea\u5d16",
            "<1>\u56de\u5230\u96ea\u539f\u6751\u9547\u60f3\u60f3\u529e\u6cd5",
            "<1>\u8be2\u95ee\u96ea\u539f\u6751\u9547\u7684\u5bcc\u7fc1",
            "<1>\u4ece\u96ea\u539f\u6751\u9547\u4e1c\u95e8\u5230\u8840\u4e4b\u6c99\u573a",
            "<1>\u5230\u8840\u4e4b\u6c99\u573a\u76ee\u6807\u5730\u70b9\u5bfb\u627e\u8d64\u708e\u795e\u77f3",
            "<1>\u628a\u8d64\u708e\u795e\u77f3\u62ff\u7ed9\u96ea\u539f\u6751\u9547\u7684\u5bcc\u7fc1",
            "<1>\u4ece\u96ea\u539f\u6751\u9547\u5317\u95e8\u5230\u66b4\u98ce\u96ea\u5d16",
            "<1>\u5230\u66b4\u98ce\u96ea\u5d16\u7684\u8fbe\u76ee\u6807\u5730\u70b9",
            "<1>\u4ece\u76ee\u6807\u5730\u70b9\u7a7f\u8fc7\u66b4\u98ce\u96ea\u5d16\u5230\u5de8\u65a7\u5821\u5792",
            "<1>\u4ece\u76ee\u6807\u5730\u70b9\u7a7f\u8fc7\u5de8\u65a7\u5821\u5792\u5230\u8fbe\u57ce\u9547",
            "<1>\u53bb\u57ce\u9547\u65c5\u9986\u4f11\u606f\u4e00\u4e0b",
            "<1>\u4ece\u57ce\u9547\u5357\u8fb9\u5230\u6218\u6b4c\u6c99\u573a",
            "<1>\u5230\u6218\u6b4c\u6c99\u573a\u76ee\u6807\u5730\u70b9\u6551\u4eba", "<1>\u8fd4\u56de\u57ce\u9547",
            "<1>\u4ece\u57ce\u9547\u5317\u8fb9\u5230\u8fbe\u94c1\u94e0\u5821\u5792",
            "<1>\u5230\u8fbe\u94c1\u94e0\u5821\u5792\u7684\u76ee\u6807\u5730\u70b9",
            "<1>\u7a7f\u8fc7\u94c1\u94e0\u5821\u5792\u5230\u8fbe\u96ea\u5929\u5c3d\u5934 ",
            "<1>\u7a7f\u8fc7\u96ea\u5929\u5c3d\u5934\u5230\u8fbe\u9738\u8005\u738b\u585a",
            "<1>\u7a7f\u8fc7\u96ea\u5929\u5c3d\u5934\u5230\u8fbe\u9738\u8005\u738b\u585a",
            "<1>\u5230\u9738\u8005\u738b\u585a\u7684\u76ee\u6807\u5730\u70b9\u8ffd\u51fb\u51f6\u624b",
            "<1>\u7ee7\u7eed\u5728\u9738\u8005\u738b\u585a\u8ffd\u51fb\u51f6\u624b",
            "<1>\u518d\u6b21\u5728\u9738\u8005\u738b\u585a\u8ffd\u51fb\u51f6\u624b",
            "<1>\u5230\u8ff7\u96fe\u4e4b\u68ee\u6253\u5f00\u9b54\u6cd5\u9635\u7684\u67b7\u9501",
            "<1>\u505a\u5145\u8db3\u7684\u51c6\u5907\u540e\uff0c\u4ece\u8ff7\u96fe\u68ee\u6797\u8fdb\u5165\u9ed1\u6697\u7a7a\u95f4",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u4e1c\u5357\u65b9\u7684\u9ed1\u6697\u5821\u5792",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u897f\u5317\u65b9\u7684\u6b7b\u7075\u67af\u68ee",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u897f\u5317\u65b9\u7684\u6b7b\u7075\u67af\u68ee",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u4e1c\u5317\u65b9\u7684\u6697\u4e4b\u6781\u5730",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u4e1c\u5317\u65b9\u7684\u6697\u4e4b\u6781\u5730",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u897f\u5357\u65b9\u7684\u51b3\u6597\u4e4b\u6b87",
            "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u95f4\u897f\u5357\u65b9\u7684\u51b3\u6597\u4e4b\u6b87",
            "<1>\u505a\u5145\u8db3\u7684\u51c6\u5907\u540e\uff0c\u8fdb\u5165\u6df7\u6c8c\u9ed1\u6d1e",
            "<1>\u505a\u5145\u8db3\u7684\u51c6\u5907\u540e\uff0c\u8fdb\u5165\u6df7\u6c8c\u9ed1\u6d1e",
            "<1>\u524d\u5f80\u6df7\u6c8c\u9ed1\u6d1e\u7684\u76ee\u6807\u5730\u70b9\u6d88\u706d\u5229\u5203\u4e4b\u9b42",
            "<1>\u6d88\u706d\u5229\u5203\u4e4b\u9b42\u7684\u6b8b\u5b58\u515a\u7fbd",
            "<1>\u6e38\u620f\u5df2\u901a\u5173\uff0c\u6311\u6218\u9690\u85cf\u573a\u666f\u53ef\u83b7\u5f97\u9ad8\u7ea7\u5b9d\u77f3"};

    /**
     * Indexed by game.dialogId in drawTradeMessage. Entry 0 is empty. Ids 1, 4, 7, 8, 13 and 14
     * get their own layouts there, and any other non-negative id is drawn as its entry on a single
     * line.
     */
    private String[] shopMessages = {"", "\u8d2d\u4e70\u6210\u529f", "\u80cc\u5305\u5df2\u6ee1\u65e0\u6cd5\u8d2d\u4e70",
            "\u91d1\u94b1\u4e0d\u8db3\u65e0\u6cd5\u8d2d\u4e70", "\u5df2\u5356\u51fa",
            "\u5173\u952e\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", "\u6e38\u620f\u5df2\u4fdd\u5b58",
            "\u9b54\u6cd5\u4f20\u9001\u9635\u5df2\u5f00\u542f",
            "\u9b42\u4e4b\u78a7\u7389\u88ab\u5e72\u6270,\u65e0\u6cd5\u67e5\u770b\u5730\u56fe",
            "\u6b64\u5904\u9b54\u6cd5\u4f20\u9001\u9635\u672a\u5f00\u542f",
            "\u8bf7\u9009\u62e9\u5176\u4ed6\u5730\u65b9\u4f20\u9001",
            "\u80cc\u5305\u5df2\u6ee1\u65e0\u6cd5\u5378\u4e0b", "\u5df2\u4e22\u5f03",
            "\u751f\u547d\u4e0a\u9650\u589e\u52a0\uff15\uff10", "\u6012\u6c14\u4e0a\u9650\u589e\u52a0\uff15\uff10",
            "\u751f\u547d\u5df2\u6ee1", "\u91d1\u94b1\u4e0d\u8db3", "\u751f\u547d\u548c\u6012\u6c14\u5df2\u6ee1",
            "\u6682\u65f6\u4e0d\u80fd\u8d2d\u4e70", "\u8d85\u7ea7\u5546\u5e97\u53ef\u8d2d\u4e70\u65b0\u6b66\u5668",
            "\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165", "\u6b66\u5668\u5df2\u83b7\u5f97",
            "\u6682\u65f6\u4e0d\u80fd\u901a\u8fc7", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"};

    /**
     * Detail text per item id (GameMain.gemNames); the key items 24..28 have none.
     */
    private String[] attributeNames = {"\u653b\u51fb+", "\u9632\u5fa1+", "\u66b4\u51fb+", "\u751f\u547d+",
            "\u66b4\u51fb\u589e\u52a0", "\u66b4\u51fb\u589e\u52a0", "\u9632\u5fa1\u589e\u52a0",
            "\u9632\u5fa1\u589e\u52a0", "\u751f\u547d\u589e\u52a0", "\u751f\u547d\u589e\u52a0",
            "\u653b\u51fb\u589e\u52a0", "\u653b\u51fb\u589e\u52a0", "\u83b7\u5f97\u5b9d\u77f3\u6982\u7387\u589e\u52a0",
            "\u83b7\u5f97\u5b9d\u77f3\u6982\u7387\u589e\u52a0", "\u9047\u654c\u7387\u51cf\u5c11",
            "\u9047\u654c\u7387\u51cf\u5c11", "\u83b7\u5f97\u91d1\u94b1\u589e\u52a0",
            "\u83b7\u5f97\u91d1\u94b1\u589e\u52a0", "\u6012\u6c14\u79ef\u6512\u589e\u52a0",
            "\u6012\u6c14\u79ef\u6512\u589e\u52a0", "\u6062\u590d\u6700\u5927\u751f\u547d\u503c\u7684",
            "\u6062\u590d\u6700\u5927\u751f\u547d\u503c\u7684",
            "\u6700\u5927\u751f\u547d\u503c\u4e0a\u9650\u6c38\u4e45\u4e0a\u5347",
            "\u6700\u5927\u6012\u6c14\u503c\u4e0a\u9650\u6c38\u4e45\u4e0a\u5347", "", "", "", "", ""};
    /**
     * When false the state-6 marker and its place label are not drawn at all.
     */
    boolean showMarker;
    /**
     * Index into locationNames for the label drawn beside the marker while game.markerFrame is 3.
     */
    byte markerTarget;
    /**
     * World coordinates of the marker; paint converts them with camera.toScreenX and toScreenY and
     * clamps only the x value so the marker stays on screen.
     */
    int markerX;
    int markerY;
    /**
     * Indexed by markerTarget, by game.stageId and by the third row of battleState.trackData, so
     * all three share one numbering of places.
     */
    private String[] locationNames = {"\u6751\u5e84", "\u9053\u5177\u5e97", "\u5b9d\u77f3\u5c4b", "\u6751\u957f\u5bb6",
            "\u5c0f\u7537\u5b69\u7684\u5bb6", "\u96ea\u539f\u6751\u9547", "\u65c5\u9986", "\u9053\u5177\u5e97",
            "\u5b9d\u77f3\u5c4b", "\u5bcc\u7fc1\u5bb6", "\u5c0f\u5c4b", "\u57ce\u9547", "\u65c5\u9986",
            "\u9053\u5177\u5e97", "\u5b9d\u77f3\u5c4b", "\u534e\u4e3d\u7684\u623f\u95f4",
            "\u534e\u4e3d\u7684\u623f\u95f4", "\u5ddd\u6d41\u7684\u5e73\u539f", "\u5bbd\u9614\u7684\u9ad8\u5730",
            "\u5bd2\u51b7\u7684\u96ea\u539f", "\u8fde\u7ef5\u7684\u5c71\u5730", "\u9ed1\u6697\u7a7a\u95f4",
            "\u5730\u72f1", "\u8ff7\u96fe\u68ee\u6797", "\u4eae\u6728\u68ee\u6797", "\u5bc2\u9759\u57ce\u5821",
            "\u96ea\u539f\u752c\u9053", "\u5e7d\u6697\u68ee\u6797", "\u8840\u4e4b\u6c99\u573a",
            "\u66b4\u98ce\u96ea\u5d16", "\u5de8\u65a7\u5821\u5792", "\u6218\u6b4c\u6c99\u573a",
            "\u94c1\u94e0\u5821\u5792", "\u96ea\u5929\u5c3d\u5934", "\u9738\u8005\u738b\u585a",
            "\u6697\u4e4b\u6781\u5730", "\u6b7b\u7075\u67af\u68ee", "\u9ed1\u6697\u5821\u5792",
            "\u51b3\u6597\u4e4b\u6b87", "\u6df7\u6c8c\u9ed1\u6d1e", "\u9057\u5931\u9b3c\u68ee",
            "\u5fd8\u5374\u96ea\u539f", "\u6d88\u5931\u53e4\u5821", "\u9057\u5fd8\u6c99\u573a",
            "\u5730\u72f1\u6781\u5730", "\u5730\u72f1\u67af\u68ee", "\u5730\u72f1\u5821\u5792",
            "\u5730\u72f1\u6c99\u573a", "\u9ed1\u6697\u5de2\u7a74"};
    /**
     * Selects the tips entry drawn on state 7 while the loading bar fills.
     */
    byte textIndex;
    /**
     * Plain strings without tags or color markers; state 7 lays them out with drawWrappedText on a
     * fixed grid 160 px wide in white.
     */
    String[] tips = {"\u7ecf\u5e38\u6574\u7406\u80cc\u5305\uff0c\u624d\u4e0d\u4f1a\u5728\u80cc\u5305\u6ee1\u7684\u65f6\u5019\u624b\u5fd9\u811a\u4e71\u3002",
            "\u9053\u5177\u5e97\u51fa\u552e\u7684\u751f\u547d\u4e4b\u6e90\u548c\u9b54\u529b\u4e4b\u6e90\u53ef\u4ee5\u589e\u52a0\u6700\u5927\u751f\u547d\u503c\u548c\u6012\u6c14\u503c\uff01",
            "8\u952e\u7684\u5fc5\u6740\u706d\u7a7a\u9f99\u7259\uff0c\u53ef\u4ee5\u5bf9\u7a7a\u4e2d\u7684\u654c\u4eba\u9020\u6210\u5de8\u5927\u4f24\u5bb3\u3002",
            "7\u952e\u7684\u51b2\u523a\u5fc5\u6740\uff0c\u53ef\u4ee5\u76f4\u63a5\u5c06\u654c\u4eba\u7684\u76fe\u724c\u6253\u6389\u3002",
            "9\u952e\u5fc5\u6740\u795e\u9b3c\u4e71\u821e\uff0c\u53ef\u4ee5\u5bf9\u718a\u9020\u6210\u66f4\u5927\u4f24\u5bb3\u3002",
            "\u548c\u5f13\u7bad\u624b\u6218\u6597\u65f6\uff0c\u5343\u4e07\u4e0d\u8981\u8ddd\u79bb\u5979\u4eec\u592a\u8fdc\uff01",
            "\u4f7f\u7528\u7a7a\u4e2d\u51b2\u523a\u53ef\u4ee5\u8f7b\u677e\u901a\u8fc7\u5730\u4e0a\u7684\u9677\u9631~",
            "\u9047\u89c1\u9b54\u6cd5\u4f20\u9001\u9635\u540e\u4e00\u5b9a\u8981\u5f00\u542f\u5b83\uff0c\u8fd9\u6837\u4ee5\u540e\u624d\u80fd\u8f7b\u677e\u5230\u4efb\u4f55\u5730\u65b9\u3002",
            "\u7528\u9b54\u6cd5\u4f20\u9001\u9635\u8fd4\u56de\u6751\u5e84\u4e5f\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002",
            "\u5728\u8ff7\u96fe\u68ee\u6797\u6311\u6218\u7f57\u5bbe\u6c49\u53ef\u4ee5\u5f97\u5230\u7cbe\u7075\u795e\u77f3\u3002",
            "\u5728\u66b4\u98ce\u96ea\u5d16\u6311\u6218\u8d1d\u5965\u6b66\u592b\u53ef\u4ee5\u5f97\u5230\u5de8\u4eba\u795e\u77f3\u3002",
            "\u5728\u94c1\u94e0\u5821\u5792\u6311\u6218\u8d1e\u5fb7\u53ef\u4ee5\u5f97\u5230\u5723\u5973\u795e\u77f3\u3002",
            "\u5728\u9738\u8005\u738b\u585a\u6311\u6218\u5415\u5e03\u53ef\u4ee5\u5f97\u5230\u6b66\u795e\u795e\u77f3\u3002",
            "\u53ea\u6709\u5728\u683c\u6597\u6a21\u5f0f\u4e0b\uff0c\u624d\u80fd\u83b7\u5f97\u795e\u77f3",
            "\u7ecf\u5e38\u8fdb\u5165\u9053\u5177\u5e97\u8d2d\u4e70\u6062\u590d\u836f\u54c1\uff0c\u624d\u80fd\u8f7b\u677e\u5e94\u4ed8\u6218\u6597\uff01",
            "\u6012\u6c14\u7684\u79ef\u6512\u5e76\u4e0d\u9ebb\u70e6\uff0c\u6240\u4ee5\u591a\u591a\u4f7f\u7528\u5fc5\u6740\u5427\uff01",
            "\u8fdb\u5165\u6751\u5b50\u6216\u8005\u8fdb\u51fa\u623f\u95f4\u4e5f\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002",
            "\u4ece\u6751\u91cc\u5411\u5916\u8fb9\u4f20\u9001\u65f6\u90fd\u662f\u514d\u8d39\u7684\u54e6~",
            "\u5728\u6751\u5b50\u91cc\u7684\u5b9d\u77f3\u5546\u5e97\u53ef\u4ee5\u4e70\u5230\u9ad8\u7ea7\u5b9d\u77f3",
            "\u5de6\u8f6f\u952e\u53ef\u8fdb\u5165\u8d85\u7ea7\u5546\u5e97\uff0c\u91cc\u9762\u7684\u8d85\u503c\u7269\u54c1\u4f1a\u4f7f\u6218\u6597\u66f4\u52a0\u52b2\u7206\uff01",
            "\u5728\u8d85\u7ea7\u5546\u5e97\u8d2d\u4e70\u4e09\u500d\u7ecf\u9a8c\u53ef\u4f7f\u6b66\u5668\u5347\u7ea7\u53d8\u7684\u5341\u5206\u8f7b\u677e!",
            "\u6b66\u5668\u5347\u7ea7\u592a\u6162\uff1f\u5728\u8d85\u7ea7\u5546\u5e97\u53ef\u4ee5\u76f4\u63a5\u83b7\u5f97\u9ad8\u7ea7\u6b66\u5668!"};
    /**
     * Set on the Graphics at the top of every paint; charWidth and fontHeight are measured from it
     * once, when the object is built.
     */
    private Font font = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one wide glyph. drawWrappedText uses it as the cell width for every character, and
     * several screens use multiples of it as column offsets, such as 41 + 3 * charWidth to place a
     * value three cells after its label.
     */
    private int charWidth = font.stringWidth("\u6211");
    /**
     * Text row height; drawWrappedText and the dialog reveal clips add 1 px of spacing to it.
     */
    private int fontHeight = font.getHeight();
    /**
     * Checked once per loop pass in run; stop sets it, so the loop ends after the pass in progress
     * and destroyApp follows.
     */
    private boolean stopped;
    /**
     * Must be set before state 1 is painted, because paint reads its width and height there.
     */
    Image pictureImage;
    /**
     * Number of frames the main-menu label slide is divided into; game.moveDelay / scrollSteps is
     * the fraction of the 74 px move already done.
     */
    int scrollSteps = 8;
    /**
     * Screen anchor of the animated sprite on state 5.
     */
    private int centerX = 102;
    private int centerY = 135;
    /**
     * Drawn as rows 40 px apart on state 12; row 0 always uses palette[3] and the rest palette[0].
     */
    String[] menuItems = {"\u8d85\u7ea7\u5546\u5e97", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Tagged help text; its entries use the line-break tag character stored at tagChars[9].
     */
    String[] helpText = {"\u64cd\u4f5c\u4ecb\u7ecd\uff1a<\u56de> 4\u30016\u952e\u5de6\u53f3\u79fb\u52a8\uff08\u53cc\u51fb\u53ef\u5feb\u901f\u79fb\u52a8\uff09<\u56de>1\u30012\u30013\u952e\u5bf9\u5e94\u65b9\u5411\u7684\u8df3\u8dc3<\u56de> 0\u952e\u67e5\u770b\u5c0f\u5730\u56fe<\u56de>#\u952e\u5feb\u901f\u4f7f\u7528\u6062\u590d\u9053\u5177<\u56de>\u8fdb\u5165\u666e\u901a\u6218\u6597\u540e<\u56de> 5\u952e\u666e\u901a\u653b\u51fb\uff0c\u6309\u77405\u952e\u4e0d\u653e\u53ef\u6301\u7eed\u653b\u51fb<\u56de>7\uff0c8\uff0c9\u952e\u5bf9\u5e94\u7684\u5fc5\u6740\u6280\uff08\u9700\u8981\u5b66\u4f1a\u6280\u80fd\uff0c\u4e14\u6709\u8db3\u591f\u7684\u6012\u6c14\uff09<\u56de>\u683c\u6597\u72b6\u6001 \u654c\u4eba\u653b\u51fb\u65f6\u6309\u540e\u662f\u9632\u5fa1",
            "\u6b66\u5668\u878d\u5408\u89c4\u5219\uff1a<\u56de>\u6b66\u5668\u548c\u5b9d\u77f3\u878d\u5408\u540e\u4f1a\u83b7\u5f97\u4e00\u5b9a\u7684\u7ecf\u9a8c\uff0c\u7b49\u7ea7\u8d8a\u9ad8\u7684\u5b9d\u77f3\u7ecf\u9a8c\u8d8a\u591a\uff0c\u7b49\u7ea7\u8fc7\u4f4e\u5219\u53ea\u6709\u5c11\u91cf\u7684\u7ecf\u9a8c\u3002<\u56de>\u7ecf\u9a8c\u8fbe\u5230\u4e00\u5b9a\u503c\u6b66\u5668\u5c31\u4f1a\u5347\u7ea7\u3002\u5347\u7ea7\u540e\uff0c\u5251\u7684\u5916\u5f62\u4f1a\u53d1\u751f\u53d8\u5316\uff0c\u5c5e\u6027\u4e5f\u4f1a\u6709\u5f88\u5927\u7684\u63d0\u5347\uff0c\u8fd8\u80fd\u589e\u52a0\u8fde\u51fb\u6bb5\u6570\u3001\u9576\u5d4c\u69fd\u6570\u548c\u5b66\u4f1a\u65b0\u7684\u62db\u5f0f",
            "\u9576\u5d4c\u89c4\u5219\u4ecb\u7ecd\uff1a<\u56de>\u5b9d\u77f3\u69fd\u53ea\u80fd\u9576\u5d4c\u666e\u901a\u5b9d\u77f3\uff0c\u666e\u901a\u5b9d\u77f3\u5bf9\u653b\u51fb\u3001\u9632\u5fa1\u3001\u66b4\u51fb\u3001\u751f\u547d\u6709\u5f71\u54cd\u3002<\u56de>\u795e\u77f3\u69fd\u53ef\u4ee5\u9576\u5d4c\u666e\u901a\u795e\u77f3\u548c\u82f1\u96c4\u795e\u77f3\u3002\u666e\u901a\u795e\u77f3\u5bf9\u9047\u654c\u7387\u3001\u6389\u843d\u7387\u3001\u91d1\u94b1\u548c\u6012\u6c14\u79ef\u6512\u6709\u5f71\u54cd\uff1b\u82f1\u96c4\u795e\u77f3\u5bf9\u81ea\u8eab\u7684\u5c5e\u6027\u6709\u52a0\u6210\u3002\u795e\u77f3\u7684\u6548\u679c\u53ef\u4ee5\u7d2f\u52a0\u3002<\u56de>\u82f1\u96c4\u795e\u77f3\u5171\u6709\uff1a<\u56de>\u7cbe\u7075\u795e\u77f3\uff0c\u6765\u81ea\u7f57\u5bbe\u6c49\uff0c\u5bf9\u66b4\u51fb\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u5de8\u4eba\u795e\u77f3\uff0c\u6765\u81ea\u8d1d\u5965\u6b66\u592b\uff0c\u5bf9\u9632\u5fa1\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u5723\u5973\u795e\u77f3\uff0c\u6765\u81ea\u8d1e\u5fb7\uff0c\u5bf9\u6700\u5927\u751f\u547d\u503c\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u6b66\u795e\u795e\u77f3\uff0c\u6765\u81ea\u5415\u5e03\uff0c\u5bf9\u653b\u51fb\u529b\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u540e\u671f\u9ed1\u6697\u7a7a\u95f4\u91cc\u53ef\u4ee5\u83b7\u5f97\u9ad8\u7ea7\u7684\u82f1\u96c4\u795e\u77f3\u3002"};
    /**
     * Anchor point of each of the seven slots on the slot screen. Indexes 0..3 and 4..6 are two
     * slot kinds: drawEmbedSlots and the slot cursor in state 11 both switch image and offsets at
     * index 4.
     */
    private short[][] slotPositions = {// 坐标
        {66, 94}, {121, 71}, {172, 90}, {159, 133}, {36, 138}, {61, 170}, {119, 160}
    };
    /**
     * Indexed by game.embedResult on state 16; -1 means no result, and a key hint is drawn
     * instead.
     */
    private String[] embedResults = {"\u795e\u77f3\u69fd\u4e0d\u80fd\u9576\u5d4c\u5b9d\u77f3",
            "\u5b9d\u77f3\u69fd\u4e0d\u80fd\u9576\u5d4c\u795e\u77f3", "\u6b64\u7269\u54c1\u4e0d\u80fd\u9576\u5d4c",
            "\u6b64\u5904\u65e0\u7269\u54c1"};
    /**
     * Row counter for the optional rows under the four fixed rows of state 20. drawStatRow and
     * drawBonusRow add 1 only when they actually draw, and paint sets it back to 0 after the last
     * call so the next frame starts again at the top.
     */
    private byte rowIndex;
    /**
     * Per-stat cut-offs for drawStatRow, read as thresholds[index - 4] for stat indexes 4..7.
     */
    private byte[] thresholds = {
        10, 30, 30, 2
    };
    /**
     * Eleven names, indexed directly by battleState.level 0..10.
     */
    private String[] weaponNames = {// 武器名字
            "\u6e38\u9f99\u5251", "\u771f\u6e38\u9f99\u5251", "\u78a7\u7389\u6e38\u9f99\u5251",
            "\u82cd\u80e7\u714c\u9f99\u5203", "\u72f1\u70bc\u714c\u9f99\u5203", "\u94a2\u5203-\u6b7c\u706d\u7834\u574f",
            "\u795e\u5203-\u80dc\u5229\u8363\u5149", "\u5f11\u795e\u5251-\u65e0\u53cc",
            "\u65a9\u9b54\u5251-\u7f57\u5239", "\u5f11\u795e\u65a9\u9b54\u5203",
            "\u5f11\u795e\u65a9\u9b54-\u5929\u5d29"};
    /**
     * Marquee offset shared by state 9 and by drawTravelPanel mode 2. Each advances it by 5 per
     * frame and wraps it to -100, at 150 and at 600 respectively, and both draw at x = 150 -
     * scrollOffset, so the text enters from x 250 and moves left.
     */
    int scrollOffset = 0;
    /**
     * Updated only by state 9, and only while the weapon level is 5 and bit 2 of game.unlockFlags
     * is clear; it is then true when the current plus previewed experience reaches the level-up
     * amount, and otherwise keeps its last value.
     */
    boolean canLevelUp;
    /**
     * Set by hideNotify. While true, paint ends every frame with the pause screen drawn over
     * everything else.
     */
    boolean paused = false;
    /**
     * 对话框的类型 -10、-9:居中对话框（-9 带是/否选择） 18:图片画在左侧
     */
    byte dialogMode = 0;
    /**
     * True from startDialog until resetDialog. When false, updateDialog passes the key on to
     * game.uiManager.next instead of paging.
     */
    private boolean dialogActive = false;
    /**
     * drawDialog draws nothing while this is null; resetDialog sets it back to null.
     */
    private String dialogText = null;
    /**
     * Entry 0 is the reveal phase: 0 reveals line one, 1 reveals line two, and 2 or more shows
     * both lines whole. Entry 1 is the revealed width in pixels, growing by charWidth each frame.
     */
    private int[] dialogState = new int[3];
    /**
     * When true, closing the last page also drops dialogImage and dialogBuffer and calls
     * game.uiManager.dialogClosed, after which the flag is cleared.
     */
    public boolean dialogClosing = false;
    /**
     * Optional portrait drawn with the dialog; which screen edge it sits on depends on dialogMode.
     */
    public Image dialogImage;
    /**
     * Translucent backdrop in ARGB, every pixel black with alpha 0x7f. startDialog sizes it
     * 240x65, or 226x80 for mode -9, to match the rectangle drawDialog copies it into.
     */
    private int[] dialogBuffer;
    /**
     * When true, state 8 draws fightImages[hintIndex] above the hero, bobbing by 1 px.
     */
    boolean showItemHint;
    int hintIndex;
    int pendingAction;
    /**
     * When not null, drawOverlay runs after the dialog; the text it shows comes from the current
     * shared layout, not from this string.
     */
    String overlayText = null;
    /**
     * drawOverlay fills it and draws it as a full 240x320 ARGB image, so it must hold at least 240
     * * 320 entries before overlayText is set.
     */
    int[] overlayBuffer;
    /**
     * Alpha of the black pass drawn over the overlay text, meant as 0..255; only the low 8 bits
     * survive the shift into the alpha byte.
     */
    int overlayFrontAlpha;
    /**
     * Alpha of the black pass drawn under the overlay text, with the same range.
     */
    int overlayBackAlpha;
    boolean overlayClosing = false;
    /**
     * When false only the two black passes are drawn, without any text between them.
     */
    boolean overlayVisible = false;
    // 文本相关
    short firstLine = -1;
    /**
     * Plain text runs produced by layoutText; span pairs refer to them by index.
     */
    private String[] textLines = null;
    /**
     * One short array per display line, holding the span pairs described at layoutText.
     */
    private short[][] textSpans = null;
    /**
     * Set by layoutText; drawTextLines steps y by it, and drawDialog uses it to place the second
     * line and the yes/no row.
     */
    private short lineHeight;
    /**
     * Twice the width of 'c'; used as the indent of tag 8 and as the offset of the yes/no cursor.
     */
    private short doubleCharWidth;
    /**
     * Colors chosen by tags 0..7; index 7 is black.
     */
    private int[] textColors = {
        16777215, 65280, 16711680, 15709184, 2586878, 12132089, 16777215, 0
    };
    /**
     * A tag's position in this array is its code in layoutText: 0..7 pick a color, 8 indents, 9
     * breaks the line and 10 centres.
     */
    private char[] tagChars = {
        '0', '1', '2', '3', '4', '5', '\u767d', '\u9ed1', '\u7a7a', '\u56de', '\u4e2d'
    };
    /**
     * Scratch per-line arrays while layoutText runs, sized for 40 lines and set back to null at
     * the end.
     */
    private short[][] tempSpans;
    /**
     * Number of display lines in the current layout; updateDialog compares firstLine against it to
     * find the last page.
     */
    byte lineCount;
    /**
     * Loop thread started in the constructor; it runs run() on this object.
     */
    private Thread thread = null;
    /**
     * Rows of the text most recently split by drawMessageBox.
     */
    private String[] pageLines = null;
    /**
     * One entry per page: first row, row count, glyph width and font height, rebuilt on each
     * drawMessageBox call.
     */
    int[][] pageLayout = null;
    /**
     * Page shown by drawMessageBox; it must stay below the page count that call rebuilds.
     */
    int pageIndex = 0;
    /**
     * Indexed by game.itemIndex in drawSmsConfirm, which appends cost and count figures to the
     * chosen entry.
     */
    private String[] messageTexts = {// 短信内容
            "\u60f3\u77e5\u9053\u51cc\u9704\u662f\u600e\u6837\u5c01\u5370\u5229\u5203\u4e4b\u9b42\u7684\u5417\uff1f\u6e38\u620f\u4ec5\u4ec5\u8fdb\u884c2%\uff0c\u53ea\u9700\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u5f00\u542f\u5168\u90e8\u540e\u7eed\u7cbe\u5f69\u5185\u5bb9\u3002\u8d2d\u4e70\u6210\u529f\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002",
            "\u5bbf\u547d\u4e4b\u6218\u5373\u5c06\u5f00\u59cb\uff01\u9ed1\u6697\u7a7a\u95f4\u91cc\u66f4\u52a0\u523a\u6fc0\u7684\u6218\u6597\u5728\u7b49\u7740\u4f60\uff01\u53ea\u9700\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f,\u4ee5\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u8d39\u7528\u3002",
            "\u6b66\u5668\u7b49\u7ea7\u5df2\u6ee1\u3002\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u7ee7\u7eed\u5347\u7ea7\uff08\u8fd8\u53ef\u5347\u7ea74\u6b21\uff09\uff0c\u540c\u65f6\u53ef\u4ee5\u5b66\u4f1a\u8d85\u5f3a\u5fc5\u6740\u795e\u9b3c\u65e0\u53cc\u3002",
            "\u6b66\u5668\u5347\u7ea7\u592a\u6162\uff1f\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u5728\u878d\u5408\u5b9d\u77f3\u65f6\u83b7\u5f97\u4e09\u500d\u7ecf\u9a8c\uff0c\u8f7b\u677e\u5347\u7ea7\u6b66\u5668\uff01\u8d2d\u4e70\u6210\u529f\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\uff0c\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002",
            "\u76f4\u63a5\u83b7\u5f97\u6781\u5ea6\u5f3a\u5927\u7684\u6b66\u5668\uff0c\u8f7b\u677e\u626b\u6e05\u524d\u8fdb\u8def\u4e0a\u7684\u4e00\u5207\u969c\u788d\uff01",
            "\u53d1\u9001\u77ed\u4fe1\u5373\u83b7\u5f975000\u91d1\u94b1\uff0c\u8f7b\u677e\u8d2d\u4e70\u4efb\u4f55\u60f3\u8981\u7684\u5b9d\u77f3~",
            "\u53d1\u9001\u77ed\u4fe1\u5373\u83b7\u5f9720000\u91d1\u94b1\uff0c\u60f3\u600e\u4e48\u82b1\u600e\u4e48\u82b1\uff0c\u60f3\u4e70\u4ec0\u4e48\u5c31\u4e70\u4ec0\u4e48\u3002",
            "\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u539f\u5730\u6ee1\u8840\u6ee1\u6012\u6c14\u590d\u6d3b\uff0c\u5e76\u964d\u4f4e\u6b64\u6218\u6597\u654c\u4eba\u7684\u653b\u51fb\u548c\u9632\u5fa1\u3002"};
    /**
     * Indexed by game.itemIndex on state 33 in its result view and in drawSmsConfirm's result
     * view.
     */
    private String[] resultTexts = {// 短信结果
            "\u611f\u8c22\u60a8\u7684\u652f\u6301\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f",
            "\u9519\u4e86\u6ca1\u6709\u8fd9\u4e2a1", "\u6b66\u5668\u7b49\u7ea7\u4e0a\u9650\u5df2\u901a\u8fc7",
            "\u878d\u5408\u4e09\u500d\u7ecf\u9a8c\u5df2\u8d2d\u4e70", "\u6b66\u5668\u5df2\u83b7\u5f97",
            "\u83b7\u5f97\u91d1\u94b15000", "\u83b7\u5f97\u91d1\u94b120000", "\u590d\u6d3b\u6210\u529f"};
    /**
     * Row labels of drawFusionMenu; label 1 is skipped there and a weapon name is drawn in its
     * place.
     */
    String[] fusionLabels = {"\u878d\u5408\u4e09\u500d\u7ecf\u9a8c", "\u6700\u7ec8\u6b66\u5668", "\u91d1\u94b15000",
            "\u91d1\u94b120000"};

    /**
     * Field initialisers run before this body, so camera, renderer and font already exist when
     * GameMain receives camera.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        game = new GameMain(this, camera);
        menuImage = ImageLoader.loadImage("/menu.png");
        systemImage = ImageLoader.loadImage("/system.png");
        // Started last, so game and both images are set before the first loop pass calls into
        // game.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Draws one whole frame. The screen is cleared to black first; the chosen state screen draws
     * over it, and the layers after the switch draw over that.
     */
    public final void paint(Graphics graphics) {
        // MIDP hands paint a Graphics that is valid only during this call, so it is stored again
        // every frame for the helper methods and the renderer.
        this.graphics = graphics;
        renderer.graphics = graphics;
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        camera.renderer = renderer;
        renderer.camera = camera;
        // Each case draws one screen. States without a case leave the black screen, but the layers
        // after the switch still draw.
        switch (game.state) {
            // 0 开场画面、1 开场图片、2 是否开音乐、4 开场剧情、5 主界面、6 地图、7 战前提示、8 战斗、9 融合、10/18 商店、
            // 11 状态、12 菜单、13 游戏帮助、14 游戏设置、15 关于、16 镶嵌选择、17 背包、20 镶嵌预览、21 关卡传送、
            // 22 升级属性、23 存储、24 获得武器、30 拾取物品、31/32/33 短信、34 超级商店、36 连接中
        case 0:
            graphics.setColor(0xff9000);
            graphics.fillRect(0, 0, 240, 320);
            break;
        case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int w = pictureImage.getWidth();
            int h = pictureImage.getHeight();
            // Centres by halving the free space; a picture wider than 240 px gets a negative x.
            final int x = (240 - w) >> 1;
            int y = (320 - h) >> 1;
            // Reveals the picture left to right: the clip width is stepCounter * 2 * w / 20, so it
            // grows by a tenth of the width per step and covers the whole picture at stepCounter
            // 10. For example w 200 and stepCounter 5 give a 100 px wide clip.
            graphics.setClip(x, y, (game.stepCounter << 1) * w / 20, h);
            renderer.drawImage(pictureImage, x, y, 0, Graphics.TOP | Graphics.LEFT);
            // Restores the full clip so the later layers are not cut.
            graphics.setClip(0, 0, 240, 320);
            break;
        case 2:
            // No color is set here, so the fill uses the black set before the switch; the next
            // setColor only affects the text.
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(palette[0]);
            graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 140, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u5efa\u8bae\u5173\u95ed\u97f3\u4e50\u589e\u52a0\u6e38\u620f\u901f\u5ea6", 120, 160, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u662f", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u5426", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        case 4:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The animated sprite is drawn first so the stanza text lands on top of it.
            game.battleState.drawSprite(game.menuCartoonImages, game.menuPosTable, game.menuCartoonPos, 120, 137,
                    game.cartoonFrameMap[game.cartoonStep], true);
            graphics.setColor(0xfefed5);
            // introPart picks one stanza, and introTimer reveals its lines one by one: each line
            // appears once the timer passes its own threshold, 15 frames apart and 40 px lower
            // each time, so stanza 0 is complete after frame 55 and stanza 1 after frame 70.
            switch (game.introPart) {
            case 0:
                if (game.introTimer > 10) {
                    graphics.drawString("\u5343\u5e74\u524d", 120, 65, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 25) {
                    graphics.drawString("\u90aa\u6076\u7684\u5229\u5203\u4e4b\u9b42\u73b0\u4e16", 120, 105, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 40) {
                    graphics.drawString("\u8165\u98ce\u8840\u96e8", 120, 145, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 55) {
                    graphics.drawString("\u7b3c\u7f69\u6574\u4e2a\u4e16\u754c", 120, 185, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 1:
                if (game.introTimer > 10) {
                    graphics.drawString("\u4f1f\u5927\u7684\u667a\u8005", 120, 65, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 25) {
                    graphics.drawString("\u5728\u4e00\u5757\u78a7\u7389\u4e2d\u53d1\u73b0", 120, 105, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 40) {
                    graphics.drawString("\u53ef\u4ee5\u5bf9\u6297\u5229\u5203\u4e4b\u9b42\u7684\u529b\u91cf", 120, 145, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 55) {
                    graphics.drawString("\u5e76\u6700\u7ec8", 120, 185, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 70) {
                    graphics.drawString("\u7528\u6b64\u529b\u91cf\u5c06\u5176\u5c01\u5370", 120, 225, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2:
                if (game.introTimer > 10) {
                    graphics.drawString("\u800c\u540e", 120, 65, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 25) {
                    graphics.drawString("\u8fd9\u5757\u78a7\u7389", 120, 105, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 40) {
                    graphics.drawString("\u88ab\u7ee7\u627f\u667a\u8005\u610f\u5fd7\u7684\u4eba\u4eec", 120, 145, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 55) {
                    graphics.drawString("\u5949\u4e3a\u65cf\u4eba\u7684\u8c61\u5f81", 120, 185, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            // Stanza 3 reveals four single glyphs along one row, 8 frames apart, instead of whole
            // lines.
            case 3:
                if (game.introTimer > 10) {
                    graphics.drawString("\u5b83\u5c31\u662f", 120, 65, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 25) {
                    graphics.drawString("\u9b42", 55, 144, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 33) {
                    graphics.drawString("\u4e4b", 97, 144, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 41) {
                    graphics.drawString("\u78a7", 140, 144, Graphics.HCENTER | Graphics.TOP);
                }
                if (game.introTimer > 49) {
                    graphics.drawString("\u7389", 182, 144, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            default:
            }
            graphics.setColor(0xffffff);
            // Blinks the skip hint: shown for 2 of every 4 ticks.
            if (game.tickCounter % 4 < 2) {
                graphics.drawString("\uff10\u952e\u8df3\u8fc7", 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        case 5:
            // Full clip first, because the label window below narrows it.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            game.battleState.drawSprite(game.menuImages, game.menuModel, game.menuCartoonModels, centerX, centerY,
                    game.cartoonFrames[game.cartoonIndex], true);
            // The arrows and labels appear only once game.menuReady is set; until then only the
            // sprite shows.
            if (game.menuReady) {
                // The two arrows face opposite ways and each moves 1 px outward on odd ticks.
                renderer.drawImage(game.arrowImage, 70 - game.tickCounter%2, 240, Sprite.TRANS_MIRROR, Graphics.VCENTER | Graphics.RIGHT);
                renderer.drawImage(game.arrowImage, 170 + game.tickCounter % 2, 240, 0, Graphics.VCENTER | Graphics.LEFT);
                // Clips to the 94x15 label window so the sliding labels are cut at its edges.
                graphics.setClip(73, 233, 94, 15);
                if (game.moveLocked) {
                    if (game.moveLeft) {
                        // Sliding the labels: moveDelay runs from 0 to scrollSteps and moves
                        // the labels 74 px in total. For example, step 4 of 8 offsets by 37.
                        renderer.drawImage(game.menuTextImages[game.menuCursor], 120 + game.moveDelay * 74 / scrollSteps - 74, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        // The neighbour label's index depends on continueFlag. With 1 it wraps
                        // over all menuTextImages; otherwise it wraps over length - 1 images,
                        // leaving the last image out of the cycle. For example with 4 images,
                        // cursor 2 and continueFlag 0, the neighbour is (2 + 1 + 3) % 3 = 0.
                        if(game.continueFlag == 1) {
                            renderer.drawImage(game.menuTextImages[(game.menuCursor + 1 + game.menuTextImages.length) % game.menuTextImages.length], 120 + game.moveDelay * 74 / scrollSteps, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            renderer.drawImage(game.menuTextImages[(game.menuCursor + 1 + (game.menuTextImages.length - 1)) % (game.menuTextImages.length - 1)], 120 + game.moveDelay * 74 / scrollSteps, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    } else {
                        // The other direction: the label at menuCursor slides from 74 px right of
                        // centre into the centre, while the label at menuCursor - 1 slides from
                        // the centre to 74 px left.
                        renderer.drawImage(game.menuTextImages[game.menuCursor], 120 - game.moveDelay * 74 / scrollSteps + 74, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        if(game.continueFlag == 1) {
                            renderer.drawImage(game.menuTextImages[(game.menuCursor - 1 + game.menuTextImages.length) % game.menuTextImages.length], 120 - game.moveDelay * 74 / scrollSteps, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            renderer.drawImage(game.menuTextImages[(game.menuCursor - 1 + (game.menuTextImages.length - 1)) % (game.menuTextImages.length - 1)], 120 - game.moveDelay * 74 / scrollSteps, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else {
                    renderer.drawImage(game.menuTextImages[game.menuCursor], 120, 240, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Back to the full clip before the confirmation box, which is drawn over the whole
                // screen.
                graphics.setClip(0, 0, 240, 320);
                // Confirmation box over the menu; the '*' marker in its text switches
                // drawWrappedText to the red third color for the rest of the string.
                if (game.submenuOpen) {
                    game.pitchOnUi1.draw(graphics, 0, 0);
                    drawWrappedText("\u91cd\u65b0\u5f00\u59cb\u5c06\u4f1a*\u6e05\u9664\u65e7\u7684\u5b58\u6863,\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\u5417\uff1f",
                            10, 96, 220, 0xffffff, 255, 0xff0000);
                }
            }
            break;
        case 6:
            // menuController draws before battleState.drawScene, and the marker is drawn after
            // both, only while the controller is not hidden.
            game.menuController.draw();
            game.battleState.drawScene();
            if (!game.menuController.hidden) {
                // frameImages[7] supplies the width used to keep the marker inside the screen.
                Image markerImage = game.frameImages[7];
                int screenX;
                // Clamps the marker's centre so the whole image stays inside 0..240: for a 20 px
                // wide image, a screen x of 5 becomes 10 and 235 becomes 230.
                if (camera.toScreenX(markerX) - markerImage.getWidth() / 2 < 0) {
                    screenX = markerImage.getWidth() / 2;
                } else if (camera.toScreenX(markerX) + markerImage.getWidth() / 2 > 240) {
                    screenX = 240 - markerImage.getWidth() / 2;
                } else {
                    screenX = camera.toScreenX(markerX);
                }
                if (showMarker) {
                    renderer.drawImage(game.frameImages[4 + game.markerFrame], screenX, camera.toScreenY(markerY), 0, Graphics.HCENTER | Graphics.BOTTOM);
                    // The place name is drawn only while game.markerFrame is 3, anchored 5 world
                    // units above the marker's base.
                    if (game.markerFrame == 3) {
                        graphics.drawString(locationNames[markerTarget], screenX, camera.toScreenY(markerY - 5), Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
            // The blackout is drawn after the scene so the fade covers it.
            if (game.transitionActive) {
                drawBlackout();
            }
            break;
        case 7:
            // percent is stepCounter * 5, and the bar is percent * 186 / 100 wide, so it fills at
            // stepCounter 20. For example stepCounter 10 gives 50 percent and a 93 px bar.
            int percent = game.stepCounter * 100 / 20;
            graphics.setColor(0xffb208);
            graphics.fillRect(28, 238, percent * 186 / 100, 5);
            // Drawn after the bar, so this image sits over the bar's fill.
            renderer.drawImage(game.loadingImage, 23, 230, 0, 0);
            // The tip is drawn in white on a 160 px grid; the two color arguments of 0 are never
            // switched to because tips contain no markers.
            drawWrappedText(tips[textIndex], 40, 50, 160, 0xffffff, 0, 0);
            break;
        case 8:
            // Draw order: shopController, the scene, the battle, then the fade, then the item hint
            // above everything.
            game.shopController.draw();
            game.battleState.drawScene();
            game.battleState.drawBattle();
            if (game.transitionActive) {
                drawBlackout();
            }
            // Only x goes through the camera; y uses hero.y as it is, lifted by 20 and a 1 px bob.
            if (showItemHint) {
                renderer.drawImage(game.fightImages[hintIndex], camera.toScreenX(game.battleState.hero.x), game.battleState.hero.y - 20 - game.tickCounter % 2, 0, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        case 9:
            game.ceasisUi.draw(graphics, 0, 0);
            // Text color follows the weapon level, capped at palette[5].
            graphics.setColor(game.battleState.level < 5 ? palette[game.battleState.level] : palette[5]);
            drawItemList(game.gemList, 4, 51, 80, 37, 100, 52, 37, game.navScroll);
            drawItemSlot(game.gemList, 39, 53, 37, 1);
            // value is the experience the selected gem would add; it stays 0 when the gem list is
            // empty, so no preview is drawn.
            int value = 0;
            if (game.gemList.size > 0) {
                ItemSlot item = (ItemSlot) game.gemList.get(game.navIndex);
                value = game.levelExpFor(game.battleState.level, item.level);
            }
            // Level 10 is the top: below it the bar shows progress, at it a full bar is drawn
            // instead.
            if (game.battleState.level < 10) {
                graphics.setClip(30, 220, 174, 45);
                graphics.setColor(0xefb400);
                // Experience bar: battleState.exp scaled to 174 px. For example, 50 of 100 gives 87 px.
                // The preview gain is drawn directly after it.
                graphics.fillRect(30, 220, game.battleState.exp * 174 / GameMain.levelUpExp(game.battleState.level), 45);
                // The gain is drawn in palette[1] right after the current fill. For example exp
                // 50, value 30 and a level-up amount of 100 give an 87 px fill and a 52 px preview
                // starting at x 117.
                if (value > 0) {
                    graphics.setColor(palette[1]);
                    graphics.fillRect(30 + game.battleState.exp * 174 / GameMain.levelUpExp(game.battleState.level), 220, value * 174 / GameMain.levelUpExp(game.battleState.level), 45);
                    // The layout is rebuilt every frame from the current numbers, replacing the
                    // shared layout that drawTextLines, drawDialog and drawOverlay read.
                    layoutText("<3>\u5347\u7ea7" + (game.battleState.exp + value) + "<1>(+" + value + ")" + "<3>/" + GameMain.levelUpExp(game.battleState.level), 150);
                    graphics.setClip(20, 205, 200, 20);
                    // A one-line marquee clipped to 200x20; the x position comes from
                    // scrollOffset.
                    drawTextLines(150 - scrollOffset, 205, 1, true);
                    if (scrollOffset < 150) {
                        scrollOffset += 5;
                    } else {
                        scrollOffset = -100;
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
            } else {
                graphics.setColor(0xefb400);
                graphics.fillRect(30, 222, 174, 43);
            }
            renderer.drawImage(game.mixedImages[7], 30, 220, 0, 0);
            // The caption is drawn twice, in blue 1 px down and right and then in white, giving it
            // a shadow.
            if (((value + game.battleState.exp) >= GameMain.levelUpExp(game.battleState.level)) && game.battleState.level < 10) {
                graphics.setColor(0xff);
                graphics.drawString("\u7b49  \u7ea7  \u63d0  \u5347", 121, 240, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("\u7b49  \u7ea7  \u63d0  \u5347", 120, 239, Graphics.HCENTER | Graphics.TOP);
            } else if (game.battleState.level == 10) {
                graphics.setColor(0xff);
                graphics.drawString("\u7b49  \u7ea7  \u5df2  \u6ee1", 121, 240, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("\u7b49  \u7ea7  \u5df2  \u6ee1", 120, 239, Graphics.HCENTER | Graphics.TOP);
            }
            // weaponNames uses the full level, while the color is palette[level] up to 5 and
            // palette[5] above.
            graphics.setColor(game.battleState.level >= 6 ? palette[5] : palette[game.battleState.level]);
            graphics.drawString(weaponNames[game.battleState.level], 120, 185, Graphics.HCENTER | Graphics.TOP);
            // canLevelUp is recomputed only in this branch; at other levels or once bit 2 is set
            // it keeps its last value.
            if (game.battleState.level == 5 && (game.unlockFlags & (1 << 2)) == 0) {
                if (value + game.battleState.exp >= GameMain.levelUpExp(game.battleState.level)) {
                    canLevelUp = true;
                } else {
                    canLevelUp = false;
                }
            }
            // Confirmation over the screen; the price is the level squared times 30, for example
            // 750 at level 5.
            if (game.shopPending) {
                game.pitchOnUi1.draw(graphics, 0, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("\u662f\u5426\u82b1\u8d39" + game.battleState.level * game.battleState.level * 30 + "\u91d1\u5347\u7ea7", 120, 104, Graphics.HCENTER | Graphics.TOP);
            }
            // Called last because, while confirmPending is true, it blacks out the whole screen
            // and shows only the progress line.
            drawProgressBar(game.confirmPending, "\u878d\u5408\u4e2d\u2026\u2026");
            break;
        case 10:
            game.dealUi.draw(graphics, 0, 0);
            // Tab 0 lists shop stock, any other tab the bag; drawItemList picks the price or
            // resale column by the same tab.
            if (game.dealUi.index == 0) {
                drawItemList(game.itemShopList, 5, 34, 98, 37, 83, 75, 37, game.navScroll);
                drawItemSlot(game.itemShopList, 22, 71, 37, 2);
            } else {
                drawItemList(game.itemList, 5, 34, 98, 37, 83, 75, 37, game.navScroll);
                drawItemSlot(game.itemList, 22, 71, 37, 2);
            }
            drawGold();
            graphics.setColor(palette[0]);
            // Bag count as used slots over itemList.items.length, the bag's capacity.
            graphics.drawString("\u80cc\u5305\uff1a" + game.itemList.size + "/" + game.itemList.items.length, 100, 260, Graphics.HCENTER | Graphics.TOP);
            if (game.confirmingSale) {
                game.pitchOnUi1.draw(graphics, 0, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("\u662f\u5426\u5356\u51fa", 120, 104, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 11:
            game.rsoftUi.draw(graphics, 0, 0);
            // rsoftUi.index selects the tab: 0 shows stats, 1 the slots, 2 the bag.
            if (game.rsoftUi.index == 0) {
                graphics.setColor(game.battleState.level < 5 ? palette[game.battleState.level] : palette[5]);
                graphics.drawString(weaponNames[game.battleState.level], 120, 200, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(palette[0]);
                // hp is shown over heroMaxStats[3], rage over hero.maxRage, and heroMaxStats 0..2
                // fill the three rows below, 23 px apart.
                graphics.drawString(game.battleState.hero.hp + "/" + game.battleState.heroMaxStats[3], 181, 48, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(game.battleState.hero.rage + "/" + game.battleState.hero.maxRage, 181, 71, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(game.battleState.heroMaxStats[0] + "", 181, 94, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(game.battleState.heroMaxStats[1] + "", 181, 117, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(game.battleState.heroMaxStats[2] + "", 181, 140, Graphics.HCENTER | Graphics.TOP);
                // Draws two lines of whatever text was laid out last, using its colors.
                drawTextLines(32, 224, 2, true);
                drawGold();
            } else if (game.rsoftUi.index == 1) {
                drawEmbedSlots();
                if (game.tickCounter % 5 > 1) {
                    // The slot cursor blinks, shown for 3 of every 5 ticks; slots below 4 use
                    // mixedImages[20] shifted 3 px left, the others mixedImages[19] shifted 5 px
                    // left and 1 px up.
                    renderer.drawImage(game.activeSlot < 4 ? game.mixedImages[20] : game.mixedImages[19], slotPositions[game.activeSlot][0] - (game.activeSlot < 4 ? 3 : 5), slotPositions[game.activeSlot][1] - (game.activeSlot < 4 ? 0 : 1), 0, 0);
                }
            } else if (game.rsoftUi.index == 2) {
                drawItemList(game.itemList, 5, 51, 83, 38, 100, 60, 38, game.navScroll);
                drawItemSlot(game.itemList, 39, 56, 38, 2);
                // itemKind 0 gets a yes/no box; any other kind gets a two-choice box whose cursor
                // moves 96 px per confirmChoice step.
                if (game.itemPicking) {
                    if (game.itemKind == 0) {
                        game.pitchOnUi1.draw(graphics, 0, 0);
                        graphics.setColor(0xffffff);
                        graphics.drawString("\u662f\u5426\u4e22\u5f03", 120, 104, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        game.pitchOnUi2.draw(graphics, 0, 0);
                        renderer.drawImage(game.mixedImages[14], 84 + 96 * game.confirmChoice, 120, 0, 0);
                    }
                }
                drawGold();
                graphics.setColor(palette[0]);
                graphics.drawString("\u80cc\u5305\uff1a" + game.itemList.size + "/" + game.itemList.items.length, 100, 260, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 12:
            drawMainMenu();
            break;
        case 13:
            game.lsoftUi.draw(graphics, 0, 0);
            graphics.setColor(0xffffff);
            // useColors is false, so the eight help lines keep the white set just above and ignore
            // color tags.
            drawTextLines(20, 40, 8, false);
            graphics.drawString("\uff12\uff18\u79fb\u52a8\uff0c\uff14\uff16\u7ffb\u9875", 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        case 14:
            game.lsoftUi.draw(graphics, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("\u97f3\u4e50\uff1a ", 80, 150, Graphics.HCENTER | Graphics.TOP);
            // musicChoice 0 shows the first word and any other value the second.
            graphics.drawString(game.musicChoice == 0 ? "\u5f00" : "\u5173", 140, 150, Graphics.HCENTER | Graphics.TOP);
            renderer.drawImage(game.mixedImages[2], 168, 153, 0, Graphics.TOP | Graphics.LEFT);
            renderer.drawImage(game.mixedImages[1], 112, 153, 0, Graphics.TOP | Graphics.RIGHT);
            break;
        case 15:
            drawAbout();
            break;
        case 16:
            game.inlayUi.draw(graphics, 0, 0);
            drawItemList(game.bagList, 4, 51, 83, 37, 100, 60, 37, game.navScroll);
            drawItemSlot(game.bagList, 39, 56, 37, 2);
            // Called from paint every frame, before embedResult is read below.
            game.checkTarget();
            if (game.embedResult != -1) {
                graphics.setColor(palette[5]);
                graphics.drawString(embedResults[game.embedResult], 120, 232, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.setColor(palette[0]);
                graphics.drawString("\uff15\u952e\u67e5\u770b\u5d4c\u5165\u7ed3\u679c", 120, 232, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 17:
            game.neatenUi.draw(graphics, 0, 0);
            drawItemList(game.itemList, 5, 51, 83, 38, 100, 60, 38, game.navScroll);
            drawItemSlot(game.itemList, 39, 56, 38, 2);
            if (game.itemPicking) {
                if (game.itemKind == 0) {
                    game.pitchOnUi1.draw(graphics, 0, 0);
                    graphics.setColor(0xffffff);
                    graphics.drawString("\u662f\u5426\u4e22\u5f03", 120, 94, Graphics.HCENTER | Graphics.TOP);
                } else {
                    game.pitchOnUi2.draw(graphics, 0, 0);
                    renderer.drawImage(game.mixedImages[18], 84 + 88 * game.confirmChoice, 120, 0, 0);
                }
            }
            graphics.setColor(palette[0]);
            graphics.drawString("\u80cc\u5305\uff1a" + game.itemList.size + "/" + game.itemList.items.length, 100, 260, Graphics.HCENTER | Graphics.TOP);
            drawGold();
            break;
        case 18:
            game.dealUi.draw(graphics, 0, 0);
            if (game.dealUi.index == 0) {
                drawItemList(game.gemShopList, 5, 34, 98, 37, 83, 75, 37, game.navScroll);
                drawItemSlot(game.gemShopList, 22, 71, 37, 2);
            } else {
                drawItemList(game.itemList, 5, 34, 98, 37, 83, 75, 37, game.navScroll);
                drawItemSlot(game.itemList, 22, 71, 37, 2);
            }
            drawGold();
            graphics.setColor(palette[0]);
            graphics.drawString("\u80cc\u5305\uff1a" + game.itemList.size + "/" + game.itemList.items.length, 100, 260, Graphics.HCENTER | Graphics.TOP);
            if (game.confirmingSale) {
                game.pitchOnUi1.draw(graphics, 0, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("\u662f\u5426\u5356\u51fa", 120, 104, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 20:
            game.lsoftUi.draw(graphics, 0, 0);
            graphics.setColor(0xffffff);
            // The four fixed labels sit 31 px apart, matching drawStatCompare's rows at 57 + index
            // * 31.
            graphics.drawString("\u653b\u51fb", 41, 57, 0);
            graphics.drawString("\u9632\u5fa1", 41, 88, 0);
            graphics.drawString("\u66b4\u51fb", 41, 119, 0);
            graphics.drawString("\u751f\u547d", 41, 150, 0);
            // Stats 0..3 compare the preview in game.combatStats with the current
            // battleState.heroMaxStats.
            drawStatCompare(0);
            drawStatCompare(1);
            drawStatCompare(2);
            drawStatCompare(3);
            // Stats 4..7 and bonuses 8..11 stack as optional rows from y 181, 23 px apart, placed
            // by rowIndex.
            drawStatRow(4, 12);
            drawStatRow(5, 14);
            drawStatRow(6, 16);
            drawStatRow(7, 18);
            drawBonusRow(8, 4);
            drawBonusRow(9, 6);
            drawBonusRow(10, 8);
            drawBonusRow(11, 10);
            // Reset after the last row so the next frame starts again at y 181.
            rowIndex = 0;
            // The prompt alternates between white and green every tick.
            if (game.tickCounter % 2 == 0) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff00);
            }
            graphics.drawString("\u662f\u5426\u82b1\u8d3925\u91d1\u9576\u5d4c", 120, 260, Graphics.HCENTER | Graphics.TOP);
            // Drawn last so, while game.effectRunning, it replaces the screen with the progress
            // line.
            drawProgressBar(game.effectRunning, "\u5d4c\u5165\u4e2d\u2026\u2026");
            break;
        case 21:
            // Map screen: hitFound means the cursor is on a point of battleState.trackData, whose
            // rows are x, y and place index.
            game.battleState.drawTrack();
            if (game.hitFound) {
                // trackImages 0..3 cycle with tickCounter to animate the point; only its x is
                // shifted by camera.viewX.
                renderer.drawImage(game.battleState.trackImages[game.tickCounter % 4], game.battleState.trackData[0][game.hitIndex] - camera.viewX, game.battleState.trackData[1][game.hitIndex], 0, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0xa30014);
                // The name is drawn twice, 1 px apart, as a dark shadow under palette[4].
                graphics.drawString(locationNames[game.battleState.trackData[2][game.hitIndex]], 55, 8, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(palette[4]);
                graphics.drawString(locationNames[game.battleState.trackData[2][game.hitIndex]], 54, 7, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("\u4e2d\u952e\u4f20\u9001", 195, 8, Graphics.HCENTER | Graphics.TOP);
                // A cost tag appears only for paid trips. It sits above the point, or below it
                // when the point's y is under 50, so it stays on screen near the top edge.
                if (travelCost(game.stageId, game.battleState.trackData[2][game.hitIndex]) > 0) {
                    renderer.drawImage(game.frameImages[7], game.battleState.trackData[0][game.hitIndex] - camera.viewX, game.battleState.trackData[1][game.hitIndex] - (game.battleState.trackData[1][game.hitIndex] < 50 ? -33 : 10), 0, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(0);
                    graphics.drawString("\u9700" + travelCost(game.stageId, game.battleState.trackData[2][game.hitIndex]) + "\u91d1", game.battleState.trackData[0][game.hitIndex] - camera.viewX, game.battleState.trackData[1][game.hitIndex] - (game.battleState.trackData[1][game.hitIndex] < 50 ? -30 : 15), Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            drawTravelPanel(2);
            // The map cursor goes through game.screen rather than camera.
            renderer.drawImage(game.mixedImages[14], game.screen.toScreenX(game.mapCursorX), game.mapCursorY, 0, Graphics.TOP | Graphics.LEFT);
            // While choosingTarget, a confirmation box repeats the same cost.
            if (game.choosingTarget) {
                game.pitchOnUi1.draw(graphics, 0, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("\u662f\u5426\u82b1\u8d39" + travelCost(game.stageId, game.battleState.trackData[2][game.hitIndex]) + "\u91d1\u4f20\u9001", 120, 104, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case 22:
            game.lsoftUi.draw(graphics, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("\u653b\u51fb", 41, 57, 0);
            graphics.drawString("\u9632\u5fa1", 136, 57, 0);
            graphics.drawString("\u66b4\u51fb", 41, 88, 0);
            graphics.drawString("\u751f\u547d", 136, 88, 0);
            graphics.drawString("\u6012\u6c14", 41, 119, 0);
            graphics.setColor(0xff00);
            // Columns 3..7 of levelTable[level] are the five values shown next to the five labels;
            // each starts three character cells after its label.
            graphics.drawString(game.battleState.levelTable[game.battleState.level][3] + "", 41 + charWidth * 3, 57, 0);
            graphics.drawString(game.battleState.levelTable[game.battleState.level][4] + "", 136 + charWidth * 3, 57, 0);
            graphics.drawString(game.battleState.levelTable[game.battleState.level][5] + "", 41 + charWidth * 3, 88, 0);
            graphics.drawString(game.battleState.levelTable[game.battleState.level][6] + "", 136 + charWidth * 3, 88, 0);
            graphics.drawString(game.battleState.levelTable[game.battleState.level][7] + "", 41 + charWidth * 3, 119, 0);
            // Levels 2..6 add one or two lines of extra text; other levels show none.
            switch (game.battleState.level) {
            case 2:
                graphics.drawString("\u9576\u5d4c\u69fd\u589e\u52a0\u52303\u4e2a", 20, 150, 0);
                break;
            case 3:
                graphics.drawString("\u5b66\u4f1a\u706d\u7a7a\u9f99\u7259\uff0c\u5347\u9f99\u952e\u4f7f\u7528", 20, 150, 0);
                graphics.drawString("\u9576\u5d4c\u69fd\u589e\u52a0\u52304\u4e2a", 20, 181, 0);
                break;
            case 4:
                graphics.drawString("\u9576\u5d4c\u69fd\u589e\u52a0\u52305\u4e2a", 20, 150, 0);
                break;
            case 5:
                graphics.drawString("\u9576\u5d4c\u69fd\u589e\u52a0\u52306\u4e2a", 20, 150, 0);
                break;
            case 6:
                graphics.drawString("\u5b66\u4f1a\u795e\u9b3c\u65e0\u53cc\uff0c\u4e71\u821e\u952e\u4f7f\u7528", 20, 150, 0);
                graphics.drawString("\u9576\u5d4c\u69fd\u589e\u52a0\u52307\u4e2a", 20, 181, 0);
                break;
            default:
            }
            break;
        case 23: {
            drawStorage();
            break;
        }

        case 24: {
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 240, 320);
            // The sprite is drawn at the screen centre offset by the camera view.
            game.battleState.drawSprite(game.weaponParts, game.weaponModel, game.weaponModels, 120 + camera.viewX, 160 + camera.viewY, game.weaponSequence[game.weaponFrame], true);
            // The weapon name appears only after frame 29 of the sequence, with a 1 px blue
            // shadow.
            if (game.weaponFrame > 29) {
                graphics.setColor(0xff);
                graphics.drawString("\u83b7\u5f97" + weaponNames[game.battleState.level], 120, 20, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xffffff);
                graphics.drawString("\u83b7\u5f97" + weaponNames[game.battleState.level], 119, 19, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        }
        case 30:
            drawLoot();
            break;
        case 31:
            drawSmsConfirm();
            break;
        case 32: {
            // menuMode selects the confirm, sending, failed or result view of this screen.
            game.smsUi.draw(graphics, 0, 0);
            graphics.setColor(0xfffb99);
            switch (game.menuMode) {
            case 0:
                // saveBuffer[itemIndex] picks one of two prompt texts for the values 0 and 1;
                // other values show only the buttons.
                switch (game.saveBuffer[game.itemIndex]) {
                case 0:
                    graphics.drawString("\u73b0\u5728\u53d1\u9001\u7b2c", 120, 145, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("\u4e00\u6761\u77ed\u4fe1,\u6536\u8d39\uff12\u5143.", 120, 175, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                case 1:
                    graphics.drawString("\u73b0\u5728\u53d1\u9001\u7b2c", 120, 145, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("\u4e8c\u6761\u77ed\u4fe1,\u6536\u8d39\uff12\u5143.", 120, 175, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                default:
                    break;
                }
                drawConfirmButton(7);
                drawCancelButton(1);
                break;
            case 1:
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 120, 130, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u4e0d\u4ea7\u751f\u4efb\u4f55\u8d39\u7528", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u8bf7\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1.", 120, 190, Graphics.HCENTER | Graphics.BOTTOM);
                drawConfirmButton(7);
                drawCancelButton(1);
                break;
            case 3:
                // In the result view, value 1 offers the next send with both buttons, and value 2
                // shows a result line only when itemIndex is 6.
                switch (game.saveBuffer[game.itemIndex]) {
                case 1:
                    graphics.drawString("\u7b2c\u4e00\u6761\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 120, 145, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.drawString("\u662f\u5426\u53d1\u9001\u7b2c\u4e8c\u6761\u77ed\u4fe1?", 120, 175, Graphics.HCENTER | Graphics.BOTTOM);
                    drawConfirmButton(7);
                    drawCancelButton(1);
                    break;
                case 2:
                    switch (game.itemIndex) {
                    case 6:
                        graphics.drawString("\u83b7\u5f97\u91d1\u94b120000", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                        drawCancelButton(1);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        }
        case 33: {
            game.smsUi.draw(graphics, 0, 0);
            graphics.setColor(0xfffb99);
            switch (game.menuMode) {
            case 0:
                switch (game.itemIndex) {
                case 0:
                    // '|' in these texts forces a line break on drawWrappedText's grid.
                    drawWrappedText("\u5927\u91cf\u534e\u4e3d\u53c8\u5a01\u529b\u5f3a\u52b2\u7684\u6b66\u5668\u5728\u7b49\u4f60\uff01|\u4f20\u8bf4\u4e2d\u7684\u56db\u5927\u52c7\u58eb\u5728\u7b49\u4f60\u53bb\u6311\u6218\uff01|\u7cbe\u5f69\u7684\u5267\u60c5\uff0c\u523a\u6fc0\u7684\u683c\u6597\u6a21\u5f0f\u5728\u7b49\u4f60\uff01|\u60a8\u786e\u5b9a\u7ee7\u7eed\u4f53\u9a8c\u6e38\u620f\u5417\uff1f", 20, 40, 200, 0xfffb99, 0x9b9735, 0x9b9735);
                    break;
                case 1:
                    drawWrappedText("\u7b2c\u4e8c\u4e2a\u6b63\u7248\u9a8c\u8bc1", 15, 30, 210, 0xfffb99, 0x9b9735, 0x9b9735);
                    break;
                default:
                    break;
                }
                drawConfirmButton(7);
                drawCancelButton(1);
                break;
            case 1:
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 120, 130, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u4e0d\u4ea7\u751f\u4efb\u4f55\u8d39\u7528", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u8bf7\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1.", 120, 190, Graphics.HCENTER | Graphics.BOTTOM);
                drawConfirmButton(7);
                drawCancelButton(1);
                break;
            case 3:
                // resultTexts is indexed by itemIndex directly.
                graphics.drawString(resultTexts[game.itemIndex], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                drawCancelButton(1);
                break;
            default:
                break;
            }
            break;
        }
        case 34:
            drawFusionMenu();
            break;
        case 36: {
            // Black screen with one centred line.
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fde\u63a5\u4e2d", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);

            break;
        }
        }
        // The trade message is left out during fades and on state 7.
        if (!game.transitionActive && game.state != 7) {
            drawTradeMessage();
        }
        // The dialog, the overlay and the pause screen draw last, in that order, so each one
        // covers what came before it.
        drawDialog();
        drawOverlay();
        // The pause screen covers the whole frame, so nothing else stays visible while paused.
        if (paused) {
            drawPaused();
        }
    }

    /**
     * Row 0 always uses palette[3], so it stands out whether or not the cursor is on it; the
     * cursor image sits 1 px above row mainMenuCursor.
     */
    private void drawMainMenu() {
        game.lsoftUi.draw(graphics, 0, 0);
        for (int i = 0; i < menuItems.length; i++) {
            if (i == 0) {
                graphics.setColor(palette[3]);
            } else {
                graphics.setColor(palette[0]);
            }
            graphics.drawString(menuItems[i], 120, 57 + i * 40, Graphics.HCENTER | Graphics.TOP);
        }
        renderer.drawImage(game.mixedImages[23], 120, 56 + game.mainMenuCursor * 40, 0, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawAbout() {
        game.lsoftUi.draw(graphics, 0, 0);
        String[] aboutText = {"\u6e38\u620f\u540d\u79f0:", "\u5200\u9b422", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000",
                "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4"};
        for (int i = 0; i < aboutText.length; i++) {
            graphics.drawString(aboutText[i], 120, 90 + i * 25, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawString("\u5173  \u4e8e", 120, 46, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the slot screen in three passes: frames for the slots open at this weapon level, icons
     * of embedded items, then details of game.activeSlot. levelTable[level][12] selects a route in
     * game.cursorRoutes, and that route lists the slot indexes shown.
     */
    private void drawEmbedSlots() {
        for (int i = 0; i < game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])].length; i++) {// 普通宝石
            // Route entries below 4 get the mixedImages[10] frame, the rest mixedImages[9].
            if (game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])][i] < 4) {
                renderer.drawImage(game.mixedImages[10], slotPositions[game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])][i]][0],
                        slotPositions[game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])][i]][1], 0, 0);
            } else {// 神石
                renderer.drawImage(game.mixedImages[9], slotPositions[game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])][i]][0],
                        slotPositions[game.cursorRoutes[(game.battleState.levelTable[game.battleState.level][12])][i]][1], 0, 0);

            }
        }
        // Each embedSlots row holds an item id, a level and a value; id -1 marks an empty slot.
        // Icons are drawn 7 px above the slot anchor.
        for (int i = 0; i < game.battleState.embedSlots.length; i++) {
            if (game.battleState.embedSlots[i][0] != -1) {
                renderer.drawImage(game.itemImages[game.battleState.embedSlots[i][0]], slotPositions[i][0], slotPositions[i][1] - 7, 0, 0);
            }

        }
        int index = game.activeSlot;// 当前选择的宝石槽
        // The detail text has three forms: ids below 4 show name with level and then attribute
        // plus value on two centred lines; ids 4..17 show attribute, value and a percent sign;
        // higher ids show attribute and value without it.
        if (game.battleState.embedSlots[index][0] != -1) {// 将镶嵌的宝石的详细信息显示出来
            if (game.battleState.embedSlots[index][0] < 4) {// 普通属性
                graphics.setColor(0xffcc66);
                graphics.drawString(game.gemNames[game.battleState.embedSlots[index][0]] + game.battleState.embedSlots[index][1] + "\u7ea7", 120, 215, Graphics.HCENTER
                        | Graphics.TOP);
                graphics.drawString(attributeNames[game.battleState.embedSlots[index][0]] + game.battleState.embedSlots[index][2], 120, 235, Graphics.HCENTER
                        | Graphics.TOP);
                // Leaves green set as the current color after the text.
                graphics.setColor(0x65d86d);
            } else if (game.battleState.embedSlots[index][0] < 18) {// 百分比
                drawWrappedText(
                        attributeNames[game.battleState.embedSlots[index][0]] + game.battleState.embedSlots[index][2] + "%",
                        30,
                        220,
                        180,
                        0xffcc66,
                        0,
                        0);
            } else {
                drawWrappedText(
                        attributeNames[game.battleState.embedSlots[index][0]] + game.battleState.embedSlots[index][2],
                        30,
                        220,
                        180,
                        0xffcc66,
                        0,
                        0);

            }

        } else {// 此处可镶嵌宝石或者神石
            graphics.setColor(0xffcc66);
            // An empty slot names the kind it accepts, chosen by the same split at index 4.
            if (index < 4) {
                graphics.drawString("\u6b64\u69fd\u53ea\u80fd\u9576\u5d4c\u5b9d\u77f3", 120, 240, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString("\u6b64\u69fd\u53ea\u80fd\u9576\u5d4c\u795e\u77f3", 120, 240, Graphics.HCENTER | Graphics.TOP);
            }
        }

        graphics.setColor(0xffffff);
        graphics.drawString("\u4e2d\u952e\u5d4c\u5165", 153, 170, 0);
    }

    /**
     * Shows one attribute row and advances rowIndex, so rows stack without gaps. Values at or
     * above thresholds[index - 4] use the stronger label attributeNames[labelIndex + 1], and values
     * above 0 but below it use attributeNames[labelIndex]. Color is green-ish (palette[1]) for a
     * gain, palette[5] for a loss, palette[0] if unchanged.
     */
    private void drawStatRow(int index, int labelIndex) {
        if (game.combatStats[index] > game.battleState.heroMaxStats[index]) {
            graphics.setColor(palette[1]);
        } else if (game.combatStats[index] < game.battleState.heroMaxStats[index]) {
            graphics.setColor(palette[5]);
        } else {
            graphics.setColor(palette[0]);
        }
        // Example with index 4 (threshold 10) and labelIndex 12: a value of 12 draws
        // attributeNames[13], 5 draws attributeNames[12], and 0 draws nothing and leaves rowIndex
        // unchanged.
        if (game.combatStats[index] >= thresholds[index - 4]) {
            graphics.drawString(attributeNames[labelIndex + 1], 21, 181 + rowIndex * 23, 0);
            rowIndex++;
        } else if (game.combatStats[index] > 0) {
            graphics.drawString(attributeNames[labelIndex], 21, 181 + rowIndex * 23, 0);
            rowIndex++;
        }
    }

    /**
     * Colors like drawStatRow, but compares game.tempStats with battleState.embedBonuses and
     * appends the value with a percent sign. For example tempStats[8] = 15 against 10 draws
     * attributeNames[4] + "15%" in palette[1]; values of 0 or below draw no row.
     */
    private void drawBonusRow(int index, int labelIndex) {
        if (game.tempStats[index] > game.battleState.embedBonuses[index]) {
            graphics.setColor(palette[1]);
        } else if (game.tempStats[index] < game.battleState.embedBonuses[index]) {
            graphics.setColor(palette[5]);
        } else {
            graphics.setColor(palette[0]);
        }
        if (game.tempStats[index] > 0) {
            graphics.drawString(attributeNames[labelIndex] + game.tempStats[index] + "%", 41, 181 + rowIndex * 23, 0);
            rowIndex++;
        }
    }

    /**
     * Rows sit at 57 + index * 31. 120 against 100 shows "120  (+20)" in palette[1]; 90 against
     * 100 shows "90  (-10)" in palette[5], the negative number carrying its own sign; equal values
     * show the number alone in white.
     */
    private void drawStatCompare(int index) {
        if (game.combatStats[index] > game.battleState.heroMaxStats[index]) {// 比当前的要大
            graphics.setColor(palette[1]);
        } else if (game.combatStats[index] < game.battleState.heroMaxStats[index]) {
            graphics.setColor(palette[5]);
        } else {
            graphics.setColor(0xffffff);
        }
        if (game.combatStats[index] - game.battleState.heroMaxStats[index] > 0) {
            graphics.drawString(game.combatStats[index] + "  (+"
                    + (game.combatStats[index] - game.battleState.heroMaxStats[index]) + ")", 41 + charWidth * 3, 57 + index * 31, 0);
        } else {
            graphics.drawString(game.combatStats[index]
                    + (((game.combatStats[index] - game.battleState.heroMaxStats[index]) < 0) ? "  (" + (game.combatStats[index] - game.battleState.heroMaxStats[index]) + ")" : ""),
                    41 + charWidth * 3, 57 + index * 31, 0);
        }

    }

    /**
     * Each lootResults row holds an item id and a level or amount. Rows are drawn 36 px apart
     * starting at y 87.
     */
    private void drawLoot() {
        game.helpUi.draw(graphics, 0, 0);
        renderer.drawImage(game.letterImages[13], 120, 50, 0, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < game.lootResults.length; i++) {
            setRarityColor(game.lootResults[i][0], game.lootResults[i][1]);
            // Id 24 is drawn as frameImages[2] with its number, always at the first row's position
            // rather than at row i.
            if (game.lootResults[i][0] != 24) {
                graphics.drawImage(game.itemImages[game.lootResults[i][0]], 46, i * 36 + 87, 0);
                graphics.drawString(game.gemNames[game.lootResults[i][0]], 93, i * 36 + 92, 0);
                // Only ids below 4 add a level after the name, four cells to the right.
                if (game.lootResults[i][0] < 4) {
                    graphics.drawString(game.lootResults[i][1] + "\u7ea7", 93 + 4 * charWidth, i * 36 + 92, 0);
                }
            } else {
                graphics.drawImage(game.frameImages[2], 46, 93, 0);
                graphics.drawString(game.lootResults[i][1] + "", 93, 98, 0);
            }
        }
        // With a full bag the warning blinks, white for 3 of 4 ticks and red for the fourth.
        if (game.bagFull) {
            if (game.tickCounter % 4 < 3) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff0000);
            }
            graphics.drawString("\u80cc\u5305\u5df2\u6ee1\u8bf7\u6574\u7406\u80cc\u5305", 120, 250, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setColor(0xffffff);
            // Otherwise the hint shows only when game.difficulty is above 3, and it blinks off one
            // tick in four.
            if (game.tickCounter % 4 < 3 && game.difficulty > 3) {
                graphics.drawString("\u53f3\u8f6f\u952e\u83dc\u5355\u53ef\u9576\u5d4c\u5b9d\u77f3", 120, 250, Graphics.HCENTER | Graphics.TOP);
            }
        }

    }

    private void drawProgressBar(boolean visible, String message) {
        if (visible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int progress = game.stepCounter * 100 / 10;
            graphics.setColor(0xf9e2aa);
            graphics.drawString(message, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(0x41bbda);
            graphics.drawLine(60, 190, 60 + progress * 120 / 100, 190);
            graphics.setColor(0x1f5dba);
            graphics.drawLine(60, 190 + 1, 60 + progress * 120 / 100, 190 + 1);
        }
    }

    /**
     * Travel cost is (fromStage / 23) * |toStage - fromStage| * 5. Any fromStage below 23 costs 0,
     * which the travel map treats as free. For example, 46 to 40 gives 2 * 6 * 5 = 60.
     */
    static int travelCost(int fromStage, int toStage) {
        // Integer division runs first, so fromStage / 23 is truncated before multiplying; with a
        // non-negative fromStage the result is never negative.
        return fromStage / 23 * Math.abs(toStage - fromStage) * 5;
    }

    /**
     * Two options 50 px apart, with the cursor image beside row optionCursor. Option 0 also shows
     * a hint blinking white for 3 of 4 ticks and red for the fourth, and the progress line covers
     * everything while game.saving.
     */
    private void drawStorage() {
        game.lsoftUi.draw(graphics, 0, 0);
        String[] label = {"\u878d\u5408\u5b9d\u77f3", "\u5b58\u50a8\u6e38\u620f"};
        graphics.setColor(0xffffff);
        for (int i = 0; i < label.length; i++) {
            graphics.drawString(label[i], 120, 50 + i * 50, Graphics.HCENTER | Graphics.TOP);
        }
        if (game.optionCursor == 0) {
            if (game.tickCounter % 4 < 3) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xff0000);
            }
            graphics.drawString("\u8d85\u7ea7\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u4e09\u500d\u7ecf\u9a8c", 120, 250, Graphics.HCENTER | Graphics.TOP);
        }
        renderer.drawImage(game.mixedImages[3], 60, 60 + game.optionCursor * 50, 0, Graphics.HCENTER | Graphics.TOP);
        drawProgressBar(game.saving, "\u5b58\u50a8\u4e2d\u2026\u2026");
    }

    /**
     * Gold at one fixed spot near the bottom, shared by the shop, status and bag screens.
     */
    private void drawGold() {
        graphics.setColor(0xffaf02);
        graphics.drawString(game.gold + "", 104, 290, 0);// 显示金钱数
    }

    /**
     * The clip covers exactly visibleRows * height starting 29 px above y. scrollRows is the scroll
     * offset in rows: it shifts both icons and labels by scrollRows * row pitch.
     */
    private void drawItemList(ItemList itemList, int visibleRows, int x, int y, int height, int startX, int startY, int labelPitch,
            int scrollRows) {
        // The clip starts 29 px above the first icon's bottom edge: with y 51, height 37 and 4
        // visible rows it spans y 22 to 170.
        graphics.setClip(0, y - 29, 240, visibleRows * height);
        // Every item is drawn, and the clip hides rows outside the window. Item j lands in visible
        // row j + scrollRows; for example j 5 with scrollRows -2 lands in row 3, the fourth row of
        // the window.
        for (int j = 0; j < itemList.size; j++) {
            ItemSlot itemSlot = (ItemSlot) itemList.get(j);
            renderer.drawImage(game.itemImages[itemSlot.id], x, y + j * height + scrollRows * height, 0, Graphics.HCENTER | Graphics.BOTTOM);
            setRarityColor(itemSlot.id, itemSlot.level);// 按稀有度设置颜色
            if (itemSlot.id < 4) {// 宝石显示等级
                // A gem level goes four cells to the right of where its name starts.
                graphics.drawString(itemSlot.level + "\u7ea7", startX - 8 + 4 * charWidth, labelPitch * j + startY + scrollRows * labelPitch, 0);
            }
            graphics.drawString(game.gemNames[itemSlot.id], startX - 8, labelPitch * j + startY + scrollRows * labelPitch, 0);
            // Only the shop states 10 and 18 show a price column at x 185: the buy price on tab 0,
            // the resale value on the other tab.
            if (game.state == 10 || game.state == 18) {
                if (game.dealUi.index == 0) {
                    graphics.drawString(itemSlot.price + "", 185, labelPitch * j + startY + scrollRows * labelPitch, 0);
                } else {
                    graphics.drawString(itemSlot.resale + "", 185, labelPitch * j + startY + scrollRows * labelPitch, 0);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the blinking highlight on visible row game.navSub and a detail popup for item
     * game.navIndex. Rows up to lineNo open the popup below the row; lower rows open it above,
     * with the pointer rotated by TRANS_ROT270. For example lineNo 2, rowHeight 37 and navSub 3
     * put the popup at y + 111 - 73.
     */
    private void drawItemSlot(ItemList itemList, int x, int y, int rowHeight, int lineNo) {
        // The highlight is shown for 3 of every 5 ticks.
        if (game.tickCounter % 5 > 1) {
            renderer.drawImage(game.mixedImages[18], x, y + game.navSub * rowHeight, 0, Graphics.TOP | Graphics.LEFT);
        }// 闪烁
        if (game.navSub <= lineNo) {
            renderer.drawImage(game.mixedImages[14], x + 21, y + game.navSub * rowHeight + 21, 0, Graphics.TOP | Graphics.LEFT);
            game.itemIntroUi.draw(graphics, x + 32, y + game.navSub * rowHeight + 28);// 滚动条
            drawItemDetail(itemList, x + 32, y + 28, rowHeight, game.navSub, game.navIndex);
        } else {
            renderer.drawImage(game.mixedImages[14], x + 21, y + game.navSub * rowHeight - 10, Sprite.TRANS_ROT270, Graphics.TOP | Graphics.LEFT);
            game.itemIntroUi.draw(graphics, x + 32, y + game.navSub * rowHeight - 73);// 滚动条
            drawItemDetail(itemList, x + 32, y - 73, rowHeight, game.navSub, game.navIndex);
        }
    }

    /**
     * With an empty list it draws a red placeholder at the row instead of reading an item. Ids 4
     * and up go through drawWrappedText on a 140 px grid, with a percent sign below id 22; ids
     * below 4 show one centred line.
     */
    private void drawItemDetail(ItemList list, int baseX, int baseY, int rowHeight, int row, int itemIndex) {
        if (list.size > 0) {
            ItemSlot slot = (ItemSlot) list.get(itemIndex);
            if (slot.id >= 4) {// 神石属性
                drawWrappedText(
                        attributeNames[slot.id] + slot.value + (slot.id < 22 ? "%" : ""),
                        baseX + 10,
                        baseY + row * rowHeight + 10,
                        140,
                        0xffcc66,
                        0,
                        0);
            } else {// 宝石属性
                graphics.setColor(0xffcc66);
                graphics.drawString(attributeNames[slot.id] + slot.value, baseX + 80, baseY + row * rowHeight + 18, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x65d86d);
            }
        } else {
            graphics.setColor(0xff0000);
            graphics.drawString("\u65e0\u7269\u54c1", 120, baseY + row * rowHeight + 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Gems (type below 4) step through the palette every three levels: levels 1..3 give
     * palette[0], 4..6 palette[1], up to 16 giving palette[5], and any level above 16 also gets
     * palette[5]. Level 0 gives (0 - 1) / 3 = 0 in Java, so palette[0]. Types 4..11 use
     * palette[2], 12..19 palette[3], 22 and 23 palette[4], and 20, 21 and 24 or more palette[0].
     */
    private void setRarityColor(short type, short level) {
        if (type < 4) {
            if (level > 16) {
                graphics.setColor(palette[5]);
            } else {
                graphics.setColor(palette[(level - 1) / 3]);
            }
        } else if (type < 12) {
            graphics.setColor(palette[2]);
        } else if (type < 20) {
            graphics.setColor(palette[3]);
        } else if (type == 22 || type == 23) {
            graphics.setColor(palette[4]);
        } else {
            graphics.setColor(palette[0]);
        }
    }

    /**
     * Nothing is drawn unless game.dialogOpen. dialogId -1 draws a black strip near the top with
     * the stage name; any other id draws the cue box and switches to palette[5] for its lines.
     */
    private void drawTradeMessage() {
        if (game.dialogOpen) {// 是否显示交易信息
            if (game.dialogId != -1) {
                game.middleCueUi.draw(graphics, 0, 32);
                graphics.setColor(palette[5]);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 28, 240, 20);
                graphics.setColor(palette[4]);
                graphics.drawString(locationNames[game.stageId], 120, 30, Graphics.HCENTER | Graphics.TOP);
            }
            // Ids 1 and 4 add the gold left or the gold gained; 7 puts the stage name above its
            // message; -2 and -3 show hp over maxHp; 13 and 14 show the new maximum with "(+50)"
            // in palette[1]; 8 uses two fixed lines.
            if (game.dialogId == 1) {// 购买成功
                graphics.drawString(shopMessages[game.dialogId], 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u5269\u4f59\u91d1\u94b1 " + game.gold, 120, 160, Graphics.HCENTER | Graphics.TOP);
            } else if (game.dialogId == 4) {// 卖东西
                graphics.drawString(shopMessages[game.dialogId], 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u83b7\u5f97\u91d1\u94b1 " + game.lastSaleGold, 120, 160, Graphics.HCENTER | Graphics.TOP);
            } else if (game.dialogId == 7) {// 开启传送阵
                graphics.drawString(locationNames[game.stageId], 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(shopMessages[game.dialogId], 120, 160, Graphics.HCENTER | Graphics.TOP);
            } else if (game.dialogId == -2) {// 生命恢复20%
                graphics.drawString("\u751f\u547d\u6062\u590d20%", 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u751f\u547d " + game.battleState.hero.hp + "/" + game.battleState.hero.maxHp, 120, 160, Graphics.HCENTER | Graphics.TOP);

            } else if (game.dialogId == -3) {// 生命恢复50%
                graphics.drawString("\u751f\u547d\u6062\u590d50%", 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u751f\u547d " + game.battleState.hero.hp + "/" + game.battleState.hero.maxHp, 120, 160, Graphics.HCENTER | Graphics.TOP);
            } else if (game.dialogId == 13) {// 最大生命值50
                graphics.drawString("\u6700\u5927\u751f\u547d\u503c\u589e\u52a050", 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u6700\u5927\u751f\u547d\u503c " + game.battleState.hero.maxHp, 60, 160, 0);
                graphics.setColor(palette[1]);
                graphics.drawString("(+50)", 160, 160, 0);
            } else if (game.dialogId == 14) {// 最大怒气值50
                graphics.drawString("\u6700\u5927\u6012\u6c14\u503c\u589e\u52a050", 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u6700\u5927\u6012\u6c14\u503c " + game.battleState.hero.maxRage, 60, 160, 0);
                graphics.setColor(palette[1]);
                graphics.drawString("(+50)", 160, 160, 0);
            } else if (game.dialogId == -1) {
            } else if (game.dialogId == 8) {// 魂之碧玉被干扰
                graphics.drawString("\u9b42\u4e4b\u78a7\u7389\u88ab\u5e72\u6270", 120, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u65e0\u6cd5\u67e5\u770b\u5730\u56fe", 120, 145, Graphics.HCENTER | Graphics.TOP);
            } else {
                // Every other id is looked up in shopMessages and drawn as one line at y 135.
                graphics.drawString(shopMessages[game.dialogId], 120, 135, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Counts decimal digits by dividing by 10 until zero: 0 has 0 digits, 307 has 3, and a
     * negative number counts like its magnitude because division truncates toward zero.
     */
    public static int countDigits(int i) {
        int digits = 0;
        for (; i != 0; digits++) {
            i /= 10;
        }
        return digits;
    }

    // 数值拼接画法，数字图片每位宽15，固定画在 y=80
    public final void drawNumber(int number, int digits, int baseX, int baseY, int tickA, int tickB, Image img, int totalDigits, int position) {
        // The image is a strip of digit cells: each digit is shown through a 15x27 clip, with the
        // strip shifted left 15 px per digit value, and cells advance 16 px. The start moves right
        // by (totalDigits - digits) / 2 cells to centre shorter numbers. For 307 with digits 3 and
        // totalDigits 5 the start is baseX + 15, and the loop shows 3, then 0, then 7.
        if (digits != 0) {
            for (int i = 0; i < digits; i++) {
                // Drops the digits already drawn, leaving a remainder whose top digit is next.
                number %= power(10, digits - i);
                // A single digit is centred by totalDigits / 2 cells instead of (totalDigits - 1)
                // / 2; for even totals these differ by one cell, for example 2 against 1 when
                // totalDigits is 4.
                if (digits != 1) {
                    graphics.setClip(baseX + i * 16 + (totalDigits - digits) / 2 * 15, 80, 15, 27);
                    renderer.drawImage(img, -15 * (number / power(10, digits - i - 1)) + baseX + i * 16 + (totalDigits - digits) / 2 * 15, 80, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(baseX + i * 16 + totalDigits / 2 * 15, 80, 15, 27);
                    renderer.drawImage(img, -15 * (number / power(10, digits - i - 1)) + baseX + i * 16 + totalDigits / 2 * 15, 80,
                            0, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // With digits 0 the strip is drawn unshifted, so its first cell shows.
            graphics.setClip(baseX + (totalDigits - digits) / 2 * 15, 80, 15, 27);
            renderer.drawImage(img, baseX + (totalDigits - digits) / 2 * 15, 80, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Repeated multiplication; any b of 0 or below returns 1, and results beyond the int range
     * wrap like ordinary int arithmetic.
     */
    public static int power(int a, int b) {
        int result = 1;
        if (b == 0) {
            return 1;
        }
        if (b >= 1) {
            for (int i = 0; i < b; i++) {
                result *= a;
            }
        }
        return result;
    }

    /**
     * game.snapshot is allocated once at 240x320 on first use and refilled on every call with
     * black whose alpha byte is game.fadeAlpha; for example fadeAlpha 128 gives 0x80000000,
     * darkening the screen by about half. Only the low 8 bits of fadeAlpha survive the shift.
     */
    private void drawBlackout() {
        if (game.snapshot == null) {
            game.snapshot = new int[240 * 320];
        }
        for (int t = 0; t < game.snapshot.length; t++) {
            game.snapshot[t] = game.fadeAlpha << 24;
        }
        graphics.drawRGB(game.snapshot, 0, 240, 0, 0, 240, 320, true);
    }

    /**
     * Key events are only recorded through InputHandler; nothing in this class reacts to them
     * directly.
     */
    protected final void keyPressed(int keyCode) {
        InputHandler.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        InputHandler.keyReleased(keyCode);
    }

    /**
     * The clip is reset first so a clip left by earlier drawing cannot cut the black fill.
     */
    private void drawPaused() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6e38\u620f\u6682\u505c", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("\u8fd4\u56de", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Coming back to the foreground does not clear paused here.
     */
    public final void showNotify() {
    }

    /**
     * Releasing and resetting input keeps a key from staying down while the canvas is hidden;
     * paused then keeps the pause screen up until it is cleared.
     */
    public final void hideNotify() {
        InputHandler.releaseAll();
        InputHandler.reset();
        paused = true;
        game.music.pause();
    }

    /**
     * Frame loop with a 100 ms budget: a pass that takes 30 ms sleeps 70 ms, and a pass over 100
     * ms does not sleep at all, so the rate is at most about ten frames a second.
     */
    public final void run() {
        try {
            while (!stopped) {
                long startTime = System.currentTimeMillis();
                game.processInput();
                game.updateFrame();
                repaint();
                serviceRepaints();
                long endTime = System.currentTimeMillis();
                if ((endTime - startTime) < 100) {
                    Thread.sleep(100 - (endTime - startTime));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.destroyApp(true);
    }
    /**
     * Lays the text out at 220 px, marks the dialog active and restarts the reveal. Mode -9 starts
     * at phase 2, showing its text at once together with the yes/no row, and uses a 226x80
     * backdrop; other modes use 240x65.
     */
    public final void startDialog(String text, byte mode) {
        dialogText = text;
        layoutText(dialogText, 220);
        dialogActive = true;
        dialogMode = mode;
        dialogState[0] = 0;
        dialogState[1] = 0;
        dialogBuffer = new int[240 * 65]; // 对话框半透明背景
        if (dialogMode == -9) {
            dialogState[0] = 2;
            dialogBuffer = new int[226 * 80];
        }
        // Fills the backdrop with black at alpha 0x7f, about half transparent.
        for (int i = 0; i < dialogBuffer.length; i++) {
            dialogBuffer[i] = 0x7f << 24;
        }
    }

    /**
     * Draws the optional portrait, the backdrop and border for the mode, then the text with a
     * typewriter reveal, and advances the reveal by one step per frame.
     */
    private void drawDialog() {
        if (dialogText != null) {
            // Text top: 262 for the bottom dialog, 133 for the centered modes -10/-9.
            int textY = 262;
            // Mode 18 puts the portrait at the left edge and any other mode at the right, both
            // with their bottom edge at y 246.
            if (dialogImage != null) {
                if (dialogMode == 18) {
                    renderer.drawImage(dialogImage, 0, 246, 0, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    renderer.drawImage(dialogImage, 240, 246, 0, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            // Modes -10 and -9 move the text to y 133 inside a centred box; any other mode uses
            // the bottom box.
            if (dialogMode == -10 || dialogMode == -9) {
                textY = 133;
                if (dialogMode == -9) {
                    // The mode -9 backdrop is 226x80 at x 7, y 119, matching the buffer
                    // startDialog made for it.
                    graphics.drawRGB(dialogBuffer, 0, 226, 7, 119, 226, 80, true);
                    game.middleCueUi.draw(graphics, 0, 32);
                } else {
                    graphics.drawRGB(dialogBuffer, 0, 240, 0, 122, 240, 65, true);
                    game.middleBorderUi.draw(graphics, 0, 7);
                    graphics.drawImage(game.fightImages[5], 120, 191 + game.tickCounter % 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Yes and no sit on the second text line at x 40 and 200; the cursor follows
                // game.choiceCursor, 160 px per step, one doubleCharWidth right of its label.
                if (dialogMode == -9) {
                    String[] label = {"\u662f", "\u5426"};
                    for (int i = 0; i < 2; i++) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(label[i], 40 + i * 160, 133 + lineHeight, 0);
                    }
                    renderer.drawImage(game.mixedImages[14], 40 + doubleCharWidth + 160 * game.choiceCursor, 133 + 2 * lineHeight - 11, 0, 0);
                }
            } else {
                // The bottom backdrop starts at y 249 and is 65 px high, matching the 240x65
                // buffer.
                graphics.drawRGB(dialogBuffer, 0, 240, 0, 249, 240, 65, true);
                game.bottomBorderUi.draw(graphics, 0, 0);
                graphics.drawImage(game.fightImages[5], 120, 245 + game.tickCounter % 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Phase 0 clips line one to the revealed width; phase 1 draws line one whole, then
            // clips to line two. From phase 2 on no clip is set here, so both lines draw in full.
            if (dialogState[0] == 0) {
                graphics.setClip(10, textY, 10 + dialogState[1], fontHeight + 1);
            } else if (dialogState[0] == 1) {
                graphics.setClip(10, textY, 220, fontHeight + 1);
                drawTextLines(10, textY, 2, true);
                graphics.setClip(10, textY + lineHeight, 10 + dialogState[1], fontHeight + 1);
            }
            // Draws both lines; the clip set above decides what shows. In phase 1 this second call
            // is what reveals line two.
            drawTextLines(10, textY, 2, true);
            // With charWidth 12 a line takes 20 frames, widths 0 to 228 in steps of 12, after
            // which the phase advances; the phase keeps growing past 2 without changing the
            // drawing.
            if (dialogState[1] >= 220) {
                dialogState[0]++;
                dialogState[1] = 0;
            } else {
                dialogState[1] += charWidth;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Works in three steps: while text is still being revealed it completes the reveal at once,
     * when fully shown it pages two lines on, and on the last page it resets the dialog.
     */
    final void updateDialog() {
        if (!dialogActive) {
            game.uiManager.next();
            return;
        }
        if (dialogText != null) {
            if (dialogState[0] < 2) {
                dialogState[0] = 2;
                dialogState[1] = 0;
            } else {
                // The last page has been reached when fewer than three lines remain from firstLine.
                if (firstLine >= lineCount - 2) {
                   // Example with lineCount 5: firstLine goes 0, 2, 4, and at 4, which is at least
                   // 3, the dialog closes.
                   resetDialog();
                   if (dialogClosing) {
                       if (dialogImage != null) {
                           dialogImage = null;
                       }
                       dialogBuffer = null;
                       dialogClosing = false;
                       game.uiManager.dialogClosed();
                   }
                } else {
                    // The next page restarts the reveal from its first line.
                    dialogState[0] = 0;
                    dialogState[1] = 0;
                    firstLine += 2;
                }
            }
        }
    }

    /**
     * Clears the active flag, the reveal state and the text so drawDialog stops drawing; firstLine
     * becomes -1 and lineCount 0. The portrait and backdrop stay unless updateDialog drops them
     * for a closing dialog.
     */
    final void resetDialog() {
        dialogActive = false;

        dialogState[0] = 0;
        dialogState[1] = 0;
        firstLine = -1;
        dialogText = null;
        lineCount = 0;
    }

    /**
     * Two full-screen black passes bracket the text: overlayBackAlpha is drawn under it and
     * overlayFrontAlpha over it, so the second pass can fade the text itself.
     */
    private void drawOverlay() {
        if (overlayText != null) {
            // Refilled every frame because the two alphas may change between frames; each pass
            // writes all 76,800 pixels. For example back 255 and front 0 show the text on plain
            // black, while front 255 hides it again.
            for (int i = 0; i < overlayBuffer.length; i++) {
                overlayBuffer[i] = overlayBackAlpha << 24;
            }
            graphics.drawRGB(overlayBuffer, 0, 240, 0, 0, 240, 320, true);
            if (overlayVisible) {
                // State 3 centers three lines around y=160 at x=40; other states center two lines at
                // x=20.
                if (game.state == 3) {
                    drawTextLines(40, 160 - 2 * lineHeight, 3, true);
                } else {
                    drawTextLines(20, 160 - lineHeight, 2, true);
                }
            }

            for (int i = 0; i < overlayBuffer.length; i++) {
                overlayBuffer[i] = overlayFrontAlpha << 24;
            }
            graphics.drawRGB(overlayBuffer, 0, 240, 0, 0, 240, 320, true);
        }
    }

    // '@' '&' '*' 切换颜色，'|' 换行
    private int drawWrappedText(String text, int baseX, int baseY, int width, int color, int altColor, int highlightColor) {
        // Every character takes one cell of charWidth on a fixed grid of charInLine cells per row.
        // For example width 220 and charWidth 12 give 18 cells with 4 px left over, so xOffset
        // moves the grid 2 px right to centre it.
        int charInLine = width / charWidth; // 一行放得下的汉字数
        int xOffset = width % charWidth / 2;
        StringBuffer buffer = new StringBuffer(text);
        // Returns the number of rows used, counted from the row of the last drawn character; text
        // with nothing drawable still returns 1.
        int totalLines = 0;
        // Any exception inside the loop is caught and ends drawing; the row count reached so far
        // is still returned.
        try {
            int cellShift = 0;
            graphics.setColor(color);
            // cellShift shifts the cell index. Markers decrement it because they occupy a string
            // index but no cell, and '|' adds the padding cells.
            for (int i = 0; i < buffer.length(); i++) {
                char ch = buffer.charAt(i);
                switch (ch) {
                case '@':
                    graphics.setColor(color);
                    cellShift--;
                    break;
                case '&':
                    graphics.setColor(altColor);
                    cellShift--;
                    break;
                case '*':
                    graphics.setColor(highlightColor);
                    cellShift--;
                    break;
                case '|':
                    // A '|' at a row start takes no cell. Otherwise cellShift jumps to the row
                    // end: at cell 20 with 18 cells per row, 20 % 18 = 2, cellShift grows by 15,
                    // and the next character lands on cell 36, the start of the third row.
                    if ((i + cellShift) % charInLine == 0) {
                        cellShift--;
                        break;
                    }
                    cellShift += charInLine - (i + cellShift) % charInLine - 1;
                    break;
                default:
                    // Cell cellShift + i gives the row (cell / charInLine) and column (cell %
                    // charInLine); rows are fontHeight + 1 apart.
                    totalLines = (cellShift + i) / charInLine;
                    graphics.drawChar(ch, baseX + xOffset + (cellShift + i) % charInLine * charWidth,
                            baseY + (fontHeight + 1) * ((cellShift + i) / charInLine), Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }
        return totalLines + 1;
    }

    /**
     * Draws maxLines display lines starting at firstLine, stepping y by lineHeight. Lines past the
     * end of textSpans are skipped. With useColors false the color entries are ignored and the
     * caller's current color is kept.
     */
    private void drawTextLines(int x, int y, int maxLines, boolean useColors) {
        int totalLines = textSpans.length;

        for (int line = firstLine; line < firstLine + maxLines && line < totalLines; line++) {
            for (int spanIndex = 0; spanIndex < textSpans[line].length; spanIndex += 2) {
                // A -1 entry switches color; any other entry draws that textLines run at its x
                // offset from x.
                if (textSpans[line][spanIndex] == -1) {
                    if (useColors) {
                        graphics.setColor(textColors[textSpans[line][spanIndex + 1]]);
                    }
                } else {
                    graphics.drawString(textLines[textSpans[line][spanIndex]], x
                            + textSpans[line][spanIndex + 1], y, Graphics.TOP | Graphics.LEFT);
                }
            }
            y += lineHeight;
        }
    }

    /**
     * Lays out tagged text into textLines (plain text runs) and textSpans (one short[] per display
     * line). Each span pair is either (-1, colorIndex), which switches color, or (runIndex,
     * xOffset), which draws textLines[runIndex] at that x. A tag is "<c>" where c is looked up in
     * tagChars: indexes 0..7 pick a color from textColors, 8 indents by doubleCharWidth, 9 breaks
     * the line and keeps the current color, and 10 centers the text that runs up to the next
     * index-9 tag. Capacity is fixed at 40 display lines and 80 runs. Resets firstLine to 0 so
     * drawing starts at the first line.
     */
    final void layoutText(String text, int maxWidth) {
        // Scratch storage is rebuilt on every call, and the result replaces the single shared
        // layout, so the next drawTextLines, drawDialog or drawOverlay call reads this text
        // whichever screen asked for it.
        tempSpans = new short[40][];
        StringBuffer[] runBuffers = new StringBuffer[80];
        int runIndex = 0;
        boolean runPending = false;
        lineCount = 0;
        short xOffset = 0;
        short textLength = (short) text.length();
        short currentColor = 0;
        doubleCharWidth = (short) (font.charWidth('c') << 1);
        // For a 16 px font this gives 16 + (68 - 48) / 2 = 26: three lines of 16 with two gaps of
        // 10 fill 68 px.
        lineHeight = (short) (font.getHeight() + (68 - 3 * font.getHeight()) / 2); // 行高
        addSpanEntry(-1, (short) 0, tempSpans[lineCount]);
        int charPos = 0;
        while (charPos < textLength) {
            // '<' starts a tag.
            if (text.charAt(charPos) == '<') {
                // runPending means characters were buffered since the last tag. That run is closed
                // at the current xOffset before the tag is applied, and xOffset advances by its
                // pixel width so the next run follows it.
                if (runPending) {
                    addSpanEntry(runIndex, xOffset, tempSpans[lineCount]);
                    runIndex++;
                    System.out.println(font.stringWidth(runBuffers[runIndex - 1].toString()));
                    xOffset += font.stringWidth(runBuffers[runIndex - 1].toString());
                }
                // The tag code is the single character after '<'; a character not found in
                // tagChars is ignored, but the tag is still skipped up to '>'.
                int tagEnd = text.indexOf('>', charPos);
                for (byte tag = 0; tag < tagChars.length; tag++) {
                    if (tagChars[tag] == text.charAt(charPos + 1)) {
                        // Color tags are also remembered in currentColor, so a wrapped or broken line
                        // reopens in the same color.
                        if (tag <= 7) {
                            addSpanEntry(-1, tag, tempSpans[lineCount]);
                            currentColor = tag;
                        } else if (tag == 8) {
                            // The indent can wrap: if the offset passes maxWidth a new line starts
                            // already indented, with no color entry of its own, so it keeps the
                            // color the previous line ended with when drawn.
                            xOffset += doubleCharWidth;
                            if (xOffset > maxWidth) {
                                xOffset = doubleCharWidth;
                                lineCount++;
                            }
                        } else if (tag == 9) {
                            lineCount++;
                            xOffset = 0;
                            addSpanEntry(-1, currentColor, tempSpans[lineCount]);
                        } else if (tag == 10) {
                            // Centring expects a one-character tag code, so the text starts three
                            // characters after '<', and it needs a later break tag, since an index
                            // of -1 would make substring throw. For example maxWidth 220 and a 100
                            // px segment give an offset of 60.
                            int centerStart = charPos + 3;
                            xOffset = (short) (maxWidth - font.stringWidth(text.substring(centerStart,
                                    text.indexOf("<\u56de", centerStart))) >> 1);
                        }
                        break;
                    }
                }
                // Skips past the whole tag.
                charPos = tagEnd + 1;
                runPending = false;
                continue;
            }
            // Run buffers are created on first use, so an index only holds a buffer once a
            // character was added there.
            if (runBuffers[runIndex] == null) {
                runBuffers[runIndex] = new StringBuffer();
            }
            runBuffers[runIndex].append(text.charAt(charPos));
            // On overflow the character is taken back out and charPos is not advanced, so the same
            // character is read again on the new line, after the finished run is closed and the
            // new line reopens currentColor.
            if (xOffset + font.stringWidth(runBuffers[runIndex].toString()) > maxWidth) {
                // 超出行宽：当前字符放到下一行重新处理
                runBuffers[runIndex].deleteCharAt(runBuffers[runIndex].length() - 1);
                addSpanEntry(runIndex, xOffset, tempSpans[lineCount]);
                runIndex++;
                lineCount++;
                xOffset = 0;
                addSpanEntry(-1, currentColor, tempSpans[lineCount]);
            } else {
                // The final character closes the last run and counts the last line, so lineCount
                // ends as a count rather than an index.
                if (charPos >= textLength - 1) {
                    addSpanEntry(runIndex, xOffset, tempSpans[lineCount]);
                    runIndex++;
                    lineCount++;
                }
                charPos++;
            }
            runPending = true;
        }
        // Only the first lineCount lines are kept; the copies replace the shared layout and
        // firstLine restarts at 0.
        short[][] spans = new short[lineCount][];
        for (int k = 0; k < lineCount; k++) {
            spans[k] = tempSpans[k];
        }
        String[] lines = new String[runIndex];
        for (int k = 0; k < runIndex; k++) {
            lines[k] = runBuffers[k].toString();
        }
        tempSpans = null;
        textLines = lines;
        textSpans = spans;
        firstLine = 0;
    }

    /**
     * Grows one line's pair list by a single pair, copying the old pairs. Callers pass
     * tempSpans[lineCount], and the grown copy is stored back into that same slot, so a null slot
     * simply starts a new line.
     */
    private void addSpanEntry(int start, short param, short[] oldTempSpans) {
        short[] newTempSpans;
        if (oldTempSpans == null) {
            newTempSpans = new short[2];
            newTempSpans[0] = (short) start;
            newTempSpans[1] = param;
        } else {
            int oldLength = oldTempSpans.length;
            newTempSpans = new short[oldLength + 2];
            System.arraycopy(oldTempSpans, 0, newTempSpans, 0, oldLength);
            newTempSpans[oldLength] = (short) start;
            newTempSpans[oldLength + 1] = param;
        }
        tempSpans[lineCount] = newTempSpans;
    }

    /**
     * Draws the bottom legend panel for the map screens: mode 0 shows five legend entries, mode 1
     * a movement hint and two entries, and any other mode a movement hint, two entries and a
     * scrolling one-line note.
     */
    final void drawTravelPanel(int mode) {
        graphics.setColor(0);
        graphics.fillRect(0, 232, 240, 81);
        renderer.drawImage(game.fightImages[0], 120, 220 - game.tickCounter % 2, 0, Graphics.HCENTER | Graphics.TOP);

        // The frame image is drawn twice, the second copy mirrored, to form both halves of the
        // border.
        renderer.drawImage(game.mixedImages[5], 0, 221, 0, Graphics.TOP | Graphics.LEFT);
        renderer.drawImage(game.mixedImages[5], 1 + 128, 221, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
        renderer.drawImage(game.mixedImages[22], 0, 320 - 7, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);

        if (mode == 0) {
            graphics.setColor(0xffffff);
            renderer.drawImage(game.battleState.trackImages[4], 10, 248, 0, 0);
            graphics.drawString("\u5f53\u524d\u4f4d\u7f6e", 30, 245, 0);
            renderer.drawImage(game.battleState.trackImages[5], 110, 243, 0, 0);
            graphics.drawString("\u4f20\u9001\u9635", 140, 245, 0);

            renderer.drawImage(game.battleState.trackImages[6], 10, 263, 0, 0);
            graphics.drawString("\u5b58\u50a8\u70b9", 38, 265, 0);
            graphics.setColor(0x684637);
            graphics.fillRect(110, 275 - 5, 20, 10);
            graphics.setColor(0xffffff);
            graphics.drawString("\u4efb\u52a1\u76ee\u6807", 140, 267, 0);

            graphics.setColor(0xf9a12f);
            graphics.fillRect(70, 295 - 5, 20, 10);
            graphics.setColor(0xffffff);
            graphics.drawString("\u683c\u6597\u5730\u70b9", 100, 287, 0);
        } else if (mode == 1) {
            graphics.setColor(0xffffff);
            graphics.drawString("\uff14 \uff16\u79fb\u52a8", 120, 245, Graphics.HCENTER | Graphics.TOP);
            renderer.drawImage(game.battleState.trackImages[4], 10, 280, 0, 0);
            graphics.drawString("\u5f53\u524d\u4f4d\u7f6e", 30, 277, 0);

            if (game.tickCounter % 2 == 0) {
                renderer.drawImage(game.battleState.trackImages[7], 110, 280, 0, 0);
            }
            graphics.drawString("\u4efb\u52a1\u76ee\u6807\u5730\u70b9", 125, 277, 0);
        } else {
            graphics.setColor(0xffffff);
            graphics.drawString("\uff12 \uff14 \uff16 \uff18\u79fb\u52a8", 120, 245, Graphics.HCENTER | Graphics.TOP);
            renderer.drawImage(game.battleState.trackImages[8], 10, 270, 0, 0);
            graphics.drawString("\u65e0\u6cd5\u4f20\u9001", 30, 267, 0);
            renderer.drawImage(game.battleState.trackImages[9], 110, 270, 0, 0);
            graphics.drawString("\u53ef\u4ee5\u4f20\u9001", 130, 267, 0);
            // The note is laid out on one 600 px line every frame, replacing the shared layout,
            // and scrolled by scrollOffset up to 600 before it wraps to -100.
            layoutText("<1>\u5728\u5bc2\u9759\u57ce\u5821\u3001\u5e7d\u6697\u68ee\u6797\u3001\u66b4\u98ce\u96ea\u539f\u3001\u94c1\u94e0\u5821\u5792\u3001\u9738\u8005\u738b\u585a\u6311\u6218\u683c\u6597\u6a21\u5f0f\u53ef\u83b7\u5f97\u795e\u77f3\u3002", 600);
            graphics.setClip(20, 287, 200, 20);
            drawTextLines(150 - scrollOffset, 287, 1, true);
            if (scrollOffset < 600) {
                scrollOffset += 5;
            } else {
                scrollOffset = -100;
            }
            graphics.setClip(0, 0, 240, 320);
        }

    }

    /**
     * Only sets the flag; the loop thread ends after its current pass and then calls destroyApp.
     */
    public final void stop() {
        stopped = true;
    }

    /**
     * Bottom-left frame, mirrored, with letterImages[7] inside it.
     */
    private void drawConfirmButton(int i) {
        renderer.drawImage(game.frameImages[0], 0, 320, Sprite.TRANS_MIRROR, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(game.letterImages[7], 8, 312, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Bottom-right frame with letterImages[1], the counterpart of drawConfirmButton.
     */
    private void drawCancelButton(int i) {
        graphics.drawImage(game.frameImages[0], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(game.letterImages[1], 232, 312, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Splits text by character count, not pixel width, into rows of 200 / glyph width characters,
     * and pages them at 240 / (fontHeight + 1) rows. It draws page pageIndex centred at x 120 from
     * y 40 with a page counter at the bottom, saving and restoring the caller's clip.
     */
    private void drawMessageBox(Graphics graphics, String text, int x, int y, int width, int height, int fillCont,
            int shadow, int chineseNum, int color) {
        if (text == null) {
            return;
        }
        int fontHeight = font.getHeight();
        int t = font.stringWidth("\u56fd");
        int charNum = 200 / t;
        int maxLins = 240 / (fontHeight + 1);
        // Row count, rounded up: 100 characters at 16 per row give 7 rows.
        int totalPage = text.length() % charNum == 0 ? text.length() / charNum : text.length() / charNum + 1;
        pageLines = new String[totalPage];
        int k = 0;
        for (int i = 0; i < totalPage; i++) {
            pageLines[i] = text.substring(k, Math.min(k + charNum, text.length()));
            k += charNum;
        }
        int len = pageLines.length;
        // remainder is 1 when the row count is an exact multiple of maxLins, zero included. With
        // 15 rows per page, 7 rows give one page of 7, 30 rows two pages of 15, and 20 rows pages
        // of 15 and 5; empty text gives one page with no rows.
        int remainder = len % maxLins == 0 ? 1 : 0;
        int scrollCount = remainder != 0 && len >= maxLins ? len / maxLins - 1 : len / maxLins; // 页数
        int b = len % maxLins; // 剩余的句子
        pageLayout = new int[scrollCount + 1][4];
        for (int i = 0;i < pageLayout.length;i++) {
            int nn;
            if (i == scrollCount && remainder == 0 || len == 0) {
                nn = b;
            } else {
                nn = maxLins;
            }
            pageLayout[i][0] = i * maxLins;
            pageLayout[i][1] = nn;
            pageLayout[i][2] = t;
            pageLayout[i][3] = fontHeight;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(color);
        // Rows are fontHeight + 1 apart.
        for (int i = 0;i < pageLayout[pageIndex][1];i++) {
            graphics.drawString(pageLines[pageLayout[pageIndex][0] + i], 120,
                    40 + i * (pageLayout[pageIndex][3] + 1), Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawString((pageIndex + 1) + "/" + pageLayout.length + "\u9875", 120, 310, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    }

    /**
     * menuMode 0 and 3 show the same composed text, 1 a sending line, 2 a failure text and 4 the
     * result; mode 1 and any unknown mode return before the cancel button is drawn.
     */
    private void drawSmsConfirm() {
        game.smsUi.draw(graphics, 0, 0);
        graphics.setColor(0xfffb99);
        switch (game.menuMode) {
        case 0:// 确认
        {
            // The figures divide by itemCosts, so every cost must be non-zero. For cost 2, maximum
            // 4 and count 2: with itemSold 1 and itemOwned 0 the totals read 3, sent 1, remaining
            // 2; with itemOwned 1 they read 3, 2 and 1; with itemSold not 1, 2, 1 and 1. With
            // itemSold 1 and itemOwned neither 0 nor 1, no text is drawn.
            if (game.itemSold[game.itemIndex] == 1) {
                if (game.itemOwned[game.itemIndex] == 0) {
                    drawMessageBox(
                            graphics,
                            messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171"
                                    + (game.itemMaxCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1) + "\u6761\uff0c\u5408\u8ba1"
                                    + game.itemMaxCounts[game.itemIndex]
                                    + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002"
                                    + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001" + (game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex])
                                    + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                                    + ((game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex] + 1)
                                    + "\u6761\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002", 0, 0, 240, 280, 20, 40, 1, 0xfffb99);
                } else if (game.itemOwned[game.itemIndex] == 1) {
                    drawMessageBox(graphics, messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171"
                            + (game.itemMaxCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1) + "\u6761\uff0c\u5408\u8ba1" + game.itemMaxCounts[game.itemIndex]
                            + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002"
                            + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001" + (game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1)
                            + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                            + ((game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex])
                            + "\u6761\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002", 0, 0, 240, 280, 20, 40, 1, 0xfffb99);

                }
            } else {
                drawMessageBox(graphics, messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171" + game.itemMaxCounts[game.itemIndex]
                        / game.itemCosts[game.itemIndex] + "\u6761\uff0c\u5408\u8ba1" + game.itemMaxCounts[game.itemIndex]
                        + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002" + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001"
                        + game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                        + (game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex] + "\u6761\u3002", 0, 0, 240, 280, 20, 40, 1,
                        0xfffb99);
            }

            drawConfirmButton(7);
        }
            break;
        case 1:// 发送中
            graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        case 2: {
            graphics.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25", 120, 130, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("\u4e0d\u4ea7\u751f\u4efb\u4f55\u8d39\u7528", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("\u8bf7\u91cd\u65b0\u53d1\u9001\u77ed\u4fe1.", 120, 190, Graphics.HCENTER | Graphics.BOTTOM);
            drawConfirmButton(7);
        }
            break;
        case 3: {
            if (game.itemSold[game.itemIndex] == 1) {
                if (game.itemOwned[game.itemIndex] == 0) {
                    drawMessageBox(
                            graphics,
                            messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171"
                                    + (game.itemMaxCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1) + "\u6761\uff0c\u5408\u8ba1"
                                    + game.itemMaxCounts[game.itemIndex]
                                    + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002"
                                    + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001" + (game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex])
                                    + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                                    + ((game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex] + 1)
                                    + "\u6761\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002", 0, 0, 240, 280, 20, 40, 1, 0xfffb99);
                } else if (game.itemOwned[game.itemIndex] == 1) {
                    drawMessageBox(graphics, messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171"
                            + (game.itemMaxCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1) + "\u6761\uff0c\u5408\u8ba1" + game.itemMaxCounts[game.itemIndex]
                            + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002"
                            + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001" + (game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + 1)
                            + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                            + ((game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex])
                            + "\u6761\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002", 0, 0, 240, 280, 20, 40, 1, 0xfffb99);

                }
            } else {
                drawMessageBox(graphics, messageTexts[game.itemIndex] + "\u4fe1\u606f\u8d39" + game.itemCosts[game.itemIndex] + "\u5143/\u6761\uff0c\u5171" + game.itemMaxCounts[game.itemIndex]
                        / game.itemCosts[game.itemIndex] + "\u6761\uff0c\u5408\u8ba1" + game.itemMaxCounts[game.itemIndex]
                        + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\u3002" + game.itemThirdNames[game.itemIndex] + "\u5df2\u53d1\u9001"
                        + game.itemCounts[game.itemIndex] / game.itemCosts[game.itemIndex] + "\u6761\uff0c\u8fd8\u9700\u53d1\u9001"
                        + (game.itemMaxCounts[game.itemIndex] - game.itemCounts[game.itemIndex]) / game.itemCosts[game.itemIndex] + "\u6761\u3002", 0, 0, 240, 280, 20, 40, 1,
                        0xfffb99);
            }

            drawConfirmButton(7);
        }
            break;
        case 4:// 结果
            // Ids 0 and 3 add two extra lines under the result.
            if (game.itemIndex == 0 || game.itemIndex == 3) {
                graphics.drawString(resultTexts[game.itemIndex], 120, 140, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("(\u8d2d\u4e70\u6210\u529f\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39)", 120, 180, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                graphics.drawString(resultTexts[game.itemIndex], 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;

        default:
            return;
        }
        drawCancelButton(1);
    }

    /**
     * Four rows 25 px apart from y 40, each with a status or price at x 165. Row 0 reads bit 3 of
     * game.unlockFlags. Row 1 names weaponNames[4] for levels 0..4, [7] for 5..7 and [10] for
     * 8..10, with the status picked by the level within each band; rows 2 and 3 show fixed prices.
     */
    private void drawFusionMenu() {
        game.lsoftUi.draw(graphics, 0, 0);
        graphics.setColor(0xfffb99);
        for (int i = 0; i < fusionLabels.length; i++) {
            // Row 1's label is skipped because its case draws a weapon name in that place.
            if (i != 1) {
                graphics.drawString(fusionLabels[i], 28, 40 + i * 25, 0);
            }
            switch (i) {
            case 0:// 融合三倍经验
                if (((game.unlockFlags >> 3) & 1) != 0) {
                    graphics.drawString("\u5df2\u8d2d\u4e70", 165, 40 + i * 25, 0);
                } else {
                    graphics.drawString("2\u5143", 165, 40 + i * 25, 0);
                }
                break;
            case 1:// 最终武器
                switch (game.battleState.level) {
                case 0:
                case 1:
                    graphics.drawString(weaponNames[4], 28, 40 + i * 25, 0);
                    graphics.drawString("\u672a\u5f00\u542f", 165, 40 + i * 25, 0);
                    break;
                case 2:
                case 3:
                    graphics.drawString(weaponNames[4], 28, 40 + i * 25, 0);
                    graphics.drawString("2\u5143", 165, 40 + i * 25, 0);
                    break;
                case 4:
                    graphics.drawString(weaponNames[4], 28, 40 + i * 25, 0);
                    graphics.drawString("\u5df2\u83b7\u5f97", 165, 40 + i * 25, 0);
                    break;

                case 5:
                case 6:
                    graphics.drawString(weaponNames[7], 28, 40 + i * 25, 0);
                    graphics.drawString("2\u5143", 165, 40 + i * 25, 0);
                    break;
                case 7:
                    graphics.drawString(weaponNames[7], 28, 40 + i * 25, 0);
                    graphics.drawString("\u5df2\u83b7\u5f97", 165, 40 + i * 25, 0);
                    break;
                case 8:
                case 9:
                    graphics.drawString(weaponNames[10], 28, 40 + i * 25, 0);
                    graphics.drawString("2\u5143", 165, 40 + i * 25, 0);
                    break;
                case 10:
                    graphics.drawString(weaponNames[10], 28, 40 + i * 25, 0);
                    graphics.drawString("\u5df2\u83b7\u5f97", 165, 40 + i * 25, 0);
                default:
                    break;
                }
                break;
            case 2:// 5000金钱
                graphics.drawString("2\u5143", 165, 40 + i * 25, 0);
                break;
            case 3:// 20000金钱
                graphics.drawString("4\u5143", 165, 40 + i * 25, 0);
            default:
                break;
            }

        }
        // Cursor at row game.shopTab; transform 2 is Sprite.TRANS_MIRROR.
        renderer.drawImage(game.mixedImages[14], 15, 40 + game.shopTab * 25, 2, 0);
    }
}
