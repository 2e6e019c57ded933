import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.sincetimes.billing.midp.TrialOnLaunches;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Test helper: starts MainMid in MicroEmulator's headless phone and drives its canvas. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MainMid midlet;
    final PuzzleCanvas canvas;

    /**
     * Launches MainMid as the phone does, on the default device with its event queue mended (see
     * SafeDevice), after the test's own call has set the billing answer.
     */
    Phone(boolean paid) {
        TrialOnLaunches.paid = paid;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "-d", "SafeDevice", "MainMid"});
        midlet = (MainMid) MIDletBridge.getCurrentMIDlet();
        canvas = midlet == null ? null : midlet.canvas;
    }

    /** A paid launch, past the logo, on the splash with the images loaded. */
    static Phone atSplash() {
        Phone phone = new Phone(true);
        phone.until("splash loaded", () -> phone.state() == 1 && !phone.canvas.loading);
        return phone;
    }

    /** A paid launch, driven past the logo and splash to the main menu. */
    static Phone atMenu() {
        Phone phone = atSplash();
        while (phone.state() == 1) {
            phone.press(FIRE);
        }
        phone.waitState(2);
        return phone;
    }

    /** From the main menu, opens chapter select and then chapter 0, the first. */
    Phone chapterZero() {
        press(FIRE).waitState(5);
        return press(FIRE).waitState(10);
    }

    /** Stops the game loop, so the next phone in this JVM runs alone. */
    void stop() {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    /** A tap, as the emulator sends it, then waits until the game loop has taken it. */
    Phone press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            until("key " + key + " taken", () -> canvas.keyFree);
        }
        return this;
    }

    Phone waitState(int state) {
        until("state " + state, () -> state() == state);
        return this;
    }

    int state() {
        return (Integer) get("state");
    }

    int cursor() {
        return (Integer) get("cursorCol") * 16 + (Integer) get("cursorRow");
    }

    Object get(String name) {
        try {
            Field field = PuzzleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field field = PuzzleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) {
        try {
            for (Method method : PuzzleCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(canvas, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    void until(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
