package javax.microedition.lcdui;

import java.util.Enumeration;

/**
 * Test helper: presses a screen's commands and keys as the phone does, through the members that
 * MIDP keeps package-private.
 */
public final class Keys {
    public static void command(Displayable screen, String label) {
        for (Enumeration e = screen.getCommands().elements(); e.hasMoreElements(); ) {
            Command command = (Command) e.nextElement();
            if (command.getLabel().equals(label)) {
                // Runs the listener on the test thread, with the first command of that label.
                screen.getCommandListener().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    public static void key(Displayable screen, int keyCode) {
        // Sends a press only, with no release.
        screen.keyPressed(keyCode);
    }

    public static void paint(Canvas canvas, Graphics graphics) {
        canvas.paint(graphics);
    }
}
