package unnamed;

import main.GameMain;

/**
 * Stands in for the SMS billing client, which is not part of this program. It sends nothing and
 * answers every request unpaid.
 */
public final class SmsSender {

    /**
     * The answer send reports. False (unpaid) is the default, and no code of the game sets it.
     */
    public static boolean paid = false;

    private GameMain game;

    public SmsSender(GameMain game) {
        this.game = game;
    }

    /**
     * Opens the connection; the stand-in has none, so it never fails. The caller catches the
     * exception the real client throws when it cannot be loaded.
     */
    public void open(String url) throws ClassNotFoundException {
    }

    /**
     * Returns at once. A new thread waits a moment and then reports the answer once through
     * game.onSelect.
     */
    public void send(String name, String secondName, String extra) {
        final boolean answer = paid;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                game.onSelect(answer);
            }
        }).start();
    }
}
