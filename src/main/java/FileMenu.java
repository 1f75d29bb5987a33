/*
 * Shows a five-entry menu of file actions as soon as it is built and hands the chosen index back
 * to the controller. Either command first makes the controller's screen current again. Only
 * choosing an entry calls performFileAction, so Back simply dismisses the menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileMenu extends List implements CommandListener {

    private MainMidlet controller;
    private Image renameIcon;
    private Image cutIcon;
    private Image copyIcon;
    private Image pasteIcon;
    private Image deleteIcon;
    private Command chooseCommand;
    private Command backCommand;

    public FileMenu(MainMidlet controller) {
        // An implicit list, so choosing an entry fires the select command.
        super("File", List.IMPLICIT);
        this.chooseCommand = new Command("Choose", Command.OK, 0);
        this.backCommand = new Command("B\u0430ck", Command.BACK, 0);
        this.controller = controller;

        // If one image fails to load, it and every image after it stay null, and their entries are
        // appended without an icon.
        try {
            this.renameIcon = Image.createImage("/rename.png");
            this.cutIcon = Image.createImage("/cut.png");
            this.copyIcon = Image.createImage("/copy.png");
            this.pasteIcon = Image.createImage("/paste.png");
            this.deleteIcon = Image.createImage("/delete.png");
        } catch (IOException e) {
        }

        // The append order fixes the index passed to performFileAction: 0 rename, 1 cut, 2 copy, 3
        // paste, 4 delete.
        this.append("R\u0435na\u043c\u0435", this.renameIcon);
        this.append("Cut", this.cutIcon);
        this.append("C\u043e\u0440y", this.copyIcon);
        this.append("Paste", this.pasteIcon);
        this.append("Delete", this.deleteIcon);
        this.setSelectCommand(this.chooseCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        controller.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.controller.getDisplay().setCurrent(this.controller);
        if (command == this.chooseCommand) {
            this.controller.performFileAction(this.getSelectedIndex());
        }
    }
}
