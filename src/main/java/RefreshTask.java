/*
 * Each timer run asks the canvas for a repaint, which MIDP only queues.
 */
import java.util.TimerTask;

public final class RefreshTask extends TimerTask {

    private final GameCanvas canvas;

    public RefreshTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.repaint();
    }
}
