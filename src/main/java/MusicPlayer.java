/*
 * Wraps one MMAPI Player built from a jar resource. It is realized at construction, so play only
 * sets the loop count and starts, and stop closes it for good.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private final Player player;

    public MusicPlayer(String path, String type) throws Exception {
        player = Manager.createPlayer(Loader.open(path), type);
        player.realize();
    }

    // loops: -1 plays for ever
    public final void play(int loops) throws Exception {
        player.setLoopCount(loops);
        player.start();
    }

    public final void stop() throws Exception {
        player.stop();
        player.close();
    }
}
