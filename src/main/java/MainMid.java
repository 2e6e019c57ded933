/*
 * On its first start in the process, the MIDlet runs a launch-based trial check and exits if that
 * check fails. It then shows the puzzle canvas and starts the canvas thread once, so later
 * startApp calls only re-show the canvas.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {
    
    private static boolean isMasTrialStarted = false;

    boolean needsThreadStart = true;
    PuzzleCanvas canvas = new PuzzleCanvas(this);

    protected void startApp()
        throws MIDletStateChangeException {
        // The trial/billing check runs only once per process
        if(!isMasTrialStarted)
        {
        	// A false result ends the MIDlet before anything is shown.
        	if(!TrialOnLaunches.checkOnLaunchesBilling(this))
        	{
        		notifyDestroyed();
        		return;
        	}
        	isMasTrialStarted = true;
        }
        	
        	showCanvasAndStart();
    }

    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void showCanvasAndStart() {

        Display.getDisplay(this).setCurrent(canvas);
        // This stops a second canvas thread from starting when startApp runs again after pauseApp.
        if (needsThreadStart) {
            try {
                new Thread(canvas).start();
            } catch (Error e) {
                destroyApp(false);
                notifyDestroyed();
            }
            needsThreadStart = false;
        }
    }
}
