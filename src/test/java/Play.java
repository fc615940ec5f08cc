import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

// the real MIDlet on MicroEmulator's headless device, played as a user does: keys pressed, frames painted
public final class Play {

    /**
     * Number-key codes as in Canvas, where 50 is KEY_NUM2; the soft keys are -6 and -7.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, INFO = 48, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Graphics screen;

    // the lock that the game loop's refresh takes after each update, held by the holder so that the loop waits there
    // while a test looks and acts, and let go for one turn of the loop at each frame
    static Object repaints;
    static Thread loop;
    static final Semaphore turn = new Semaphore(0), held = new Semaphore(0);

    // started, the sound question answered with no, the main menu shown
    public static BattleScene start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--quit"});
        new GameMidlet().startApp();
        // MicroEmulator gives no way to the repaint lock but its private fields, read here by
        // reflection.
        Field queue = Display.class.getDeclaredField("eventDispatcher");
        queue.setAccessible(true);
        Object events = queue.get(Display.getDisplay(GameMidlet.instance));
        Field lock = events.getClass().getDeclaredField("serviceRepaintsLock");
        lock.setAccessible(true);
        repaints = lock.get(events);
        // Spins until the game thread has started and shows GameCanvas.run on its stack.
        while (loop == null) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement call : thread.getValue()) {
                    if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                        loop = thread.getKey();
                    }
                }
            }
        }
        Thread holder = new Thread(Play::hold);
        holder.setDaemon(true);
        holder.start();
        // Goes on only once the holder has the lock and the loop waits for it.
        held.acquireUninterruptibly();
        // An offscreen 320x240 picture for frames to be painted into.
        screen = Image.createImage(320, 240).getGraphics();
        // the canvas shown clears the keys: no is pressed until the intro takes it
        for (int i = 0; i < 50 && (GameMidlet.engine.introScreen == null || GameMidlet.engine.introScreen.state == 0); i++) {
            key(RIGHT_SOFT);
        }
        // State 2: the main menu is ready.
        waitFor(() -> GameMidlet.engine.screen instanceof Screen && current().state == 2, 200);
        return Screen.game;
    }

    // painted as after the loop's update, then the loop's turn: its paint served, it sleeps, updates and waits again
    public static void frame() {
        GameMidlet.engine.paint(screen);
        // Releasing the holder frees the lock; the holder is back only after the loop sleeps and
        // waits again.
        turn.release();
        held.acquireUninterruptibly();
    }

    static void hold() {
        while (true) {
            // Only once the loop sleeps, so it is outside its refresh when the lock is taken.
            waitForLoop(() -> loop.getState() == Thread.State.TIMED_WAITING);
            synchronized (repaints) {
                // Inside the lock, until the loop blocks on it.
                waitForLoop(Play::waitsForMe);
                held.release();
                turn.acquireUninterruptibly();
            }
        }
    }

    // till the loop sleeps, or waits at its refresh for the lock this thread holds; at most 200 ms, as a loop paused
    // or over gets to neither
    static void waitForLoop(BooleanSupplier there) {
        // 200 tries of 1 ms each, so a stopped loop cannot hang a test.
        for (int i = 0; i < 200 && loop.isAlive() && !there.getAsBoolean(); i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
    }

    static boolean waitsForMe() {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId());
        // No info means the thread is gone, which counts as waiting so the holder goes on.
        return info == null || info.getLockOwnerId() == Thread.currentThread().getId();
    }

    // pressed until the game has taken it (or 10 frames), then released
    public static void key(int code) {
        int action = GameMidlet.engine.getGameAction(code);
        GameMidlet.engine.keyPressed(code);
        // The game clears the key's bit in keysPressed once it has taken it.
        for (int i = 0; i < 10 && (GameMidlet.engine.keysPressed & action) != 0; i++) {
            frame();
        }
        // One more frame with the key down, then one after its release.
        frame();
        GameMidlet.engine.keyReleased(code);
        frame();
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    public static void waitFor(BooleanSupplier done, int frames) {
        for (int i = 0; i < frames; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            frame();
        }
        fail("not reached in " + frames + " frames");
    }

    // New game from the main menu (from a game, the main menu first), the briefing closed: the map is current
    public static BattleScene newGame() {
        BattleScene scene = Screen.game;
        // Units are null only before the first game.
        if (scene.units != null) {
            GameMidlet.engine.setScreen(scene);
            scene.showMainMenu();
            waitFor(() -> current().state == 2, 20);
        }
        key(FIRE);
        // Type 7 is the briefing, which DOWN closes.
        waitFor(() -> GameMidlet.engine.screen instanceof Screen && current().type == 7, 20);
        key(DOWN);
        waitFor(() -> GameMidlet.engine.screen == scene, 20);
        return scene;
    }

    public static void cursorTo(int x, int y) {
        BattleScene scene = Screen.game;
        while (scene.cursorX != x || scene.cursorY != y) {
            // Moves along x first, then y, one key per tile.
            key(scene.cursorX < x ? RIGHT : scene.cursorX > x ? LEFT : scene.cursorY < y ? DOWN : UP);
        }
    }

    // the first unit of that type and army on the map
    public static Unit unit(int type, int army) {
        for (int i = 0; i < Screen.game.units.size(); i++) {
            Unit unit = (Unit) Screen.game.units.elementAt(i);
            if (unit.type == type && unit.side == army) {
                return unit;
            }
        }
        // Null when there is no such unit.
        return null;
    }

    // the unit at the cursor chosen, it stays there and its action menu shows
    public static Screen actionsOf(Unit unit) {
        cursorTo(unit.tileX, unit.tileY);
        // FIRE chooses the unit, FIRE again on its own tile keeps it there.
        keys(FIRE, FIRE);
        waitFor(() -> GameMidlet.engine.screen != Screen.game, 40);
        return current();
    }

    public static void choose(String action) {
        // Loops without end when the menu has no such item.
        while (!action.equals(current().items[current().selectedIndex])) {
            key(RIGHT);
        }
        key(FIRE);
    }

    public static BattleAnimation attack() {
        choose("Attack");
        // The second FIRE attacks the target at the cursor.
        key(FIRE);
        // Taken before the wait, as battle is null once the fight is over.
        BattleAnimation battle = Screen.game.battle;
        waitFor(() -> Screen.game.sceneState == Screen.game.mapState && Screen.game.battle == null, 400);
        return battle;
    }

    public static Screen current() {
        return (Screen) GameMidlet.engine.screen;
    }
}
