import javax.microedition.lcdui.Display;

import com.sincetimes.billing.midp.TrialOnLaunches;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Job 1: the billing check at launch, and one game thread across resumes. Runs in a JVM of its own. */
public class LaunchTest {

    static int gameThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("PuzzleCanvas") && frame.getMethodName().equals("run")) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void unpaidLaunchEndsAndPaidLaunchRunsOneGameThread() throws Exception {
        assertNull(new Phone(false).midlet);
        assertEquals(0, gameThreads());

        Phone paid = new Phone(true);
        paid.until("the canvas shown", () -> Display.getDisplay(paid.midlet).getCurrent() == paid.canvas);
        paid.until("the game thread", () -> gameThreads() == 1);

        // a resume with billing now unpaid: no second check, no second thread
        TrialOnLaunches.paid = false;
        paid.midlet.startApp();
        Thread.sleep(300);
        assertNotNull(MIDletBridge.getMIDletContext(paid.midlet));
        assertSame(paid.canvas, Display.getDisplay(paid.midlet).getCurrent());
        assertEquals(1, gameThreads());
        paid.stop();
    }
}
