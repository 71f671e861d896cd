/**
 * Watches the game screen: while its phase is non-zero it polls, and when the game loop thread has
 * died it repaints the screen and restarts that thread from a short-lived helper thread. Phase 1
 * is polled every 100 ms and the pausing flag every second. exitRequested ends the watch, and so
 * does any exception, after it is printed. Each ordinary pass sleeps two seconds and lowers
 * pauseLevel by one, never below zero.
 */
final class RepaintLoop implements Runnable {
    private final GameScreen game;

    RepaintLoop(GameScreen screen) {
        this.game = screen;
    }

    @Override
    public final void run() {
        try {
            while (GameScreen.getPhase(this.game) != 0) {
                if (this.game.pausing) {
                    Thread.yield();
                    Thread.sleep(1000L);
                    continue;
                }
                if (GameScreen.getPhase(this.game) == 0) {
                    return;
                }
                if (GameScreen.getPhase(this.game) == 1) {
                    Thread.yield();
                    Thread.sleep(100L);
                    continue;
                }
                if (this.game.pausing) {
                    Thread.yield();
                    Thread.sleep(1000L);
                    continue;
                }
                if (this.game.exitRequested) {
                    return;
                }
                if (this.game.pausing) {
                    Thread.yield();
                    Thread.sleep(1000L);
                    continue;
                }
                if (!GameScreen.getLoopThread().isAlive() && !this.game.pausing) {
                    // A positive pauseLevel is counted down on consecutive passes without
                    // sleeping, which puts off the restart until it reaches zero.
                    if (this.game.pauseLevel > 0) {
                        if (this.game.pauseLevel-- <= 0) {
                            this.game.pauseLevel = 0;
                        }
                        continue;
                    }
                    if (this.game.pausing) {
                        Thread.yield();
                        Thread.sleep(1000L);
                        continue;
                    }
                    if (this.game.pausing) {
                        Thread.yield();
                        Thread.sleep(1000L);
                        continue;
                    }
                    // pausing is true only while the helper is created and started. The watcher
                    // then waits two seconds, and then until the helper finishes, before it checks
                    // again.
                    this.game.pausing = true;
                    // The game loop thread has stopped: repaint and restart it from a helper thread
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            game.repaint();
                            game.serviceRepaints();
                            game.restartThread();
                        }
                    });
                    th.setPriority(Thread.MAX_PRIORITY);
                    th.start();
                    this.game.pausing = false;
                    Thread.sleep(2000L);
                    Thread.yield();
                    while (th.isAlive()) {
                        Thread.sleep(100L);
                        Thread.yield();
                    }
                    Thread.sleep(200L);
                    Thread.yield();
                }
                Thread.yield();
                Thread.sleep(2000L);
                Thread.yield();
                // Post-decrement: 3 becomes 2, while 0 becomes -1 and is reset to 0.
                if (this.game.pauseLevel-- <= 0) {
                    this.game.pauseLevel = 0;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("exceptie in thread mic" + e);
            return;
        }
    }
}
