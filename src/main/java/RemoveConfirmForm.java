/*
 * Asks the user to confirm a removal, showing a message supplied by the caller. It does not make
 * itself current, so the caller must show it. Either command returns to the owner's screen, and
 * only OK calls removeSelected.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class RemoveConfirmForm extends Form implements CommandListener {
    private MainMidlet owner;
    private Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    private Command okCommand = new Command("OK", Command.OK, 0);

    public RemoveConfirmForm(MainMidlet owner, String message) {
        super("Remove?");
        this.owner = owner;
        this.append(message);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.owner.getDisplay().setCurrent(this.owner);
        if (command == this.okCommand) {
            this.owner.removeSelected();
        }
    }
}
