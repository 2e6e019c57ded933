import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Test helper: MicroEmulator's default device, except that its event queue survives a race of
 * MicroEmulator 2.0.4. There, a repaint can merge into a paint event that the event thread has
 * just taken, and the repainting thread dies of a NullPointerException; here the repaint is queued
 * again instead.
 */
public class SafeDevice extends J2SEDevice {

    public UIFactory getUIFactory() {
        final UIFactory ui = super.getUIFactory();
        return new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        try {
                            super.put(event);
                        } catch (NullPointerException raced) {
                            super.put(event);
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(Alert alert) {
                return ui.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return ui.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return ui.createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return ui.createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return ui.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return ui.createTextBoxUI(textBox);
            }
        };
    }
}
