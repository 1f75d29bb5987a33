/*
 * Shows a text box, filled in with the current name, for typing a new name of up to 255
 * characters. Both commands first return to the main screen; only OK then passes the entered text
 * to applyNewName.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Displayed to enter a new name
public final class NewNameBox extends TextBox implements CommandListener
{

    private MainMidlet app;
    // Commands
    private Command cancelCommand = new Command("C\u0430ncel", Command.BACK, 0);
    private Command okCommand = new Command("OK", Command.OK, 0);

    // Constructor
    public NewNameBox(MainMidlet app, String name)
    {
        super("N\u0435w Na\u043ce:", name, 255, TextField.ANY);

        this.app = app;

        // Set commands
        this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    // Event Handling
    public final void commandAction(Command c, Displayable d)
    {
        // Runs for both commands, so Cancel needs no branch of its own.
        app.getDisplay().setCurrent(app);
        
        if (c == okCommand)
        {
            app.applyNewName(this.getString());
        }
    }
}
