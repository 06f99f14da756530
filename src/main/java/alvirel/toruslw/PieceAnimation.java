/*
 * Fades a just-placed piece out at a grid position over about half a second. A Timer raises frame
 * every LENGTH / STEPS milliseconds, which is 33 with integer division, asks Torus to redraw, and
 * cancels itself once frame passes STEPS. draw paints the piece with falling opacity and returns
 * true once the animation is over, so the caller can drop it.
 */
package alvirel.toruslw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Timer;
import java.util.TimerTask;

public class PieceAnimation {

    int gx;
    int gy;
    /**
     * Volatile because the timer thread writes it while the painting thread reads it.
     */
    volatile int frame;
    Timer animTrigger;
    boolean isBlack;

    final int STEPS = 15; //number of frames in animation
    final int LENGTH = 500; //in milliseconds

    public PieceAnimation(int x, int y, boolean isBlack) { //gx and gy are grid coords.
        this.gx = x;
        this.gy = y;
        frame = 0;
        this.isBlack = isBlack;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                frame++;
                Torus.redraw();
                if (frame > STEPS) {
                    animTrigger.cancel();
                }
            }
        };
        animTrigger = new Timer();
        animTrigger.schedule(task, LENGTH / STEPS, LENGTH / STEPS);
    }

    public boolean draw(Graphics2D g, int pieceSize) {
        int frame = this.frame; //the timer thread moves it on meanwhile
        if (frame > STEPS) {
            return true;
        }
        if (isBlack) {
            // Alpha falls linearly with the frame: frame 5 gives 255 - 85 = 170, and frame 15
            // gives 0.
            g.setColor(new Color(0, 0, 0, 255 - (frame * 255 / STEPS)));
        } else {
            g.setColor(new Color(255, 255, 255, 255 - (frame * 255 / STEPS)));
        }
        g.fillOval(Torus.MyDrawPanel.gToRX(gx, pieceSize), Torus.MyDrawPanel.gToRY(gy, pieceSize), pieceSize, pieceSize);
        return false;
    }
}
