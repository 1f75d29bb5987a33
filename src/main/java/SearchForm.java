/*
 * Lets the user edit the search criteria held in MainMidlet's static fields and then start a
 * search. The constructor fills each field from those statics and shows itself. Cancel returns to
 * the owner without touching the statics. Find writes every field back, copies the result flag
 * into searchInResult and then calls startSearch.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {
    
    private MainMidlet owner;
    private Command cancelCommand = new Command("C\u0430ncel", Command.BACK, 0);
    private Command findCommand = new Command("Find", Command.OK, 0);
    public TextField nameField;
    public TextField titleField;
    public TextField artistField;
    public TextField albumField;
    public ChoiceGroup searchInResultsOption;

    public SearchForm(MainMidlet owner) {
        super("Sear\u0441h");
        this.owner = owner;
        this.addCommand(this.cancelCommand);
        this.addCommand(this.findCommand);
        this.setCommandListener(this);
        
        // Each field accepts up to 255 characters of any kind of input.
        this.append(this.nameField = new TextField("Na\u043ce: ", MainMidlet.searchName, 255, TextField.ANY));
        this.append(this.titleField = new TextField("Titl\u0435: ", MainMidlet.searchTitle, 255, TextField.ANY));
        this.append(this.artistField = new TextField("Artist: ", MainMidlet.searchArtist, 255, TextField.ANY));
        this.append(this.albumField = new TextField("\u0410lbu\u043c: ", MainMidlet.searchAlbum, 255, TextField.ANY));
        // Its one option keeps its flag in searchInResult[0].
        this.append(this.searchInResultsOption = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Sear\u0441h in r\u0435sult"}, null));
        // setSelectedFlags needs an array at least as long as the group's single entry, so
        // searchInResult must hold at least one element.
        this.searchInResultsOption.setSelectedFlags(MainMidlet.searchInResult);
        owner.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            owner.getDisplay().setCurrent(this.owner);
        } else if (command == this.findCommand) {
            MainMidlet.searchName = this.nameField.getString();
            MainMidlet.searchTitle = this.titleField.getString();
            MainMidlet.searchArtist = this.artistField.getString();
            MainMidlet.searchAlbum = this.albumField.getString();
            // The checkbox state is written into the shared array in place, so the same array that
            // TagTools saves and loads sees the change.
            this.searchInResultsOption.getSelectedFlags(MainMidlet.searchInResult);
            // Unlike Cancel, Find does not switch screens here.
            this.owner.startSearch();
        }

    }
}
