/*
 * MIDlet entry point: startApp shows the splash screen, and on the first start it creates the
 * shared GameCanvas and stores this instance statically. destroyApp stops the game, clears both
 * fields and signals destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet  {
	// ========================= Variable & Object Here =========================

	public static GameCanvas engine;			// Canvas
	public static GameMidlet instance;		// MIDlet



	// =========================== Overriding methods ===========================

	protected final void startApp() {

		new SplashScreen(this);//新建游戏的Logo类

		if (instance == null)
			initGame();
	}

	public final void initGame() {
		instance = this;
		engine = new GameCanvas(this);
	}

	public void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.stopGame();
		}
		engine = null;
		instance = null;
		notifyDestroyed();
	}

	public void pauseApp() {

	}

	protected final void startAppBackup(GameMidlet parent) {
		if (instance == null)
			initGame();
	}

}
