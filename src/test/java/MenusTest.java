import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 6: logo and splash, main menu, help text, credits and exit. */
public class MenusTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void keyBeforeTheTitleOpensSkipsTheRevealAndAKeyAfterOpensTheMenu() {
        phone = Phone.atSplash();
        phone.press(Phone.FIRE);
        assertEquals(1, phone.state());
        assertTrue((Integer) phone.get("frameCounter") >= 84);
        phone.press(Phone.FIRE).waitState(2);
    }

    @Test
    public void mainMenuWrapsAroundItsFourItems() {
        phone = Phone.atMenu();
        phone.press(Phone.UP);
        assertEquals(3, phone.get("mainMenuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("mainMenuIndex"));
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.get("mainMenuIndex"));
    }

    private String page() {
        return phone.get("textPage") + "." + phone.get("textOffset");
    }

    @Test
    public void helpPagesForwardAndBackAcrossBothTexts() {
        phone = Phone.atMenu();
        phone.press(Phone.DOWN, Phone.FIRE).waitState(3);
        String forward = "";
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
            forward += " " + page();
        }
        assertEquals(" 0.1 1.0 1.1 0.0", forward);
        String back = "";
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.UP);
            back += " " + page();
        }
        assertEquals(" 1.1 1.0 0.1 0.0", back);
        phone.press(Phone.RIGHT, Phone.SOFT_RIGHT).waitState(2);
        assertEquals("0.0", page());
    }

    @Test
    public void creditsFlipPagesAndReturnToTheMenu() {
        phone = Phone.atMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitState(16);
        phone.press(Phone.LEFT);
        assertFalse((Boolean) phone.get("infoPageFlag"));
        phone.press(Phone.DOWN);
        assertTrue((Boolean) phone.get("infoPageFlag"));
        phone.press(Phone.UP, Phone.SOFT_RIGHT).waitState(2);
        assertTrue((Boolean) phone.get("infoPageFlag"));
    }

    @Test
    public void fourthMenuItemEndsTheMidlet() {
        phone = Phone.atMenu();
        phone.press(Phone.UP, Phone.FIRE);
        phone.until("game loop ends", () -> !phone.canvas.running);
        phone.until("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
    }
}
