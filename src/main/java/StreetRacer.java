import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the one GameScreen, which shows itself and starts its
 * loop thread and watchdog; later calls show it again.
 */
public final class StreetRacer extends MIDlet {
    static StreetRacer instance;
    private static GameScreen game;

    public StreetRacer() {
        // Set when the host constructs the MIDlet, before startApp.
        instance = this;
    }

    protected void startApp() {
        // The host can call startApp again after a pause; the one GameScreen is shown again rather
        // than rebuilt.
        if (game == null) {
            game = new GameScreen();
        } else {
            game.resumeDisplay();
        }
    }

    /**
     * Empty: hideNotify already pauses a race.
     */
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Tells the host the MIDlet has ended.
        notifyDestroyed();
    }

    static GameScreen getInstance() {
        return game;
    }
}
