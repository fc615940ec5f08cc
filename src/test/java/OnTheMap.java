import org.junit.Before;
import org.junit.BeforeClass;

// the MIDlet started once for the class, a new game on the map before each test
public abstract class OnTheMap {

    /**
     * One scene for the whole class; newGame resets it before each test.
     */
    static BattleScene scene;

    @BeforeClass
    public static void start() throws Exception {
        scene = Play.start();
    }

    @Before
    public void newGame() {
        Play.newGame();
    }
}
