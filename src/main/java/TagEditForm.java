/*
 * Shows editable ID3v1 and ID3v2 title, artist and album fields for one track, plus three
 * unchecked auto-fill options. The menu commands can copy one tag version into the other or blank
 * every field, all on screen only; Save passes the whole form to saveTags. Add a Cover opens a
 * FileBrowser, which later calls onFileSelected to store the chosen image path in coverPath and
 * show this form again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Displayed to add/edit/clear ID3 tags
public final class TagEditForm extends Form implements CommandListener
{

    private MainMidlet app;
    // Commands
    private Command cancelCommand = new Command("C\u0430ncel", Command.BACK, 0);
    private Command saveCommand = new Command("S\u0430ve", Command.OK, 0);
    private Command id3v1ToId3v2Command = new Command("ID3v1->ID3v2", Command.OK, 1);
    private Command id3v2ToId3v1Command = new Command("ID3v2->ID3v1", Command.OK, 1);
    private Command clearCommand = new Command("Clear", Command.OK, 1);
    private Command addCoverCommand = new Command("Add a C\u043ever", Command.OK, 1);
    // Input fields for ID3v1
    public TextField v1TitleField;
    public TextField v1ArtistField;
    public TextField v1AlbumField;
    // Input fields for ID3v2
    public TextField v2TitleField;
    public TextField v2ArtistField;
    public TextField v2AlbumField;
    // Options
    public ChoiceGroup titleFromNameOption;
    public ChoiceGroup artistsFromFolderOption;
    public ChoiceGroup albumFromFolderOption;
    
    /**
     * Stays null until a cover is picked, and goes back to null if the browser is cancelled.
     */
    public String coverPath = null;

    // Constructor
    public TagEditForm(MainMidlet app, String path)
    {
        super("Edit\u043er");

        this.app = app;

        // Set commands
        this.addCommand(cancelCommand);
        this.addCommand(saveCommand);
        this.addCommand(id3v1ToId3v2Command);
        this.addCommand(id3v2ToId3v1Command);
        this.addCommand(clearCommand);
        this.addCommand(addCoverCommand);
        this.setCommandListener(this);

        // A single TrackInfo serves both tag versions: each read refills title, artist and album,
        // so the v1 fields must be built before readId3v2 runs.
        TrackInfo trackInfo = new TrackInfo(path, app);
        
        // Read ID3v1 tags
        trackInfo.readId3v1();

        // Add input fields for all the ID3 fields to the form
        this.append("ID3v1");
        v1TitleField = new TextField("Titl\u0435: ", trackInfo.title, 250, TextField.ANY);
        this.append(v1TitleField);
        v1ArtistField = new TextField("Artist: ", trackInfo.artist, 250, TextField.ANY);
        this.append(v1ArtistField);
        v1AlbumField = new TextField("\u0410lbu\u043c: ", trackInfo.album, 250, TextField.ANY);
        this.append(v1AlbumField);
        trackInfo.readId3v2();

        this.append("ID3v2");
        v2TitleField = new TextField("Titl\u0435: ", trackInfo.title, 250, TextField.ANY);
        this.append(v2TitleField);
        v2ArtistField = new TextField("Artist: ", trackInfo.artist, 250, TextField.ANY);
        this.append(v2ArtistField);
        v2AlbumField = new TextField("\u0410lbu\u043c: ", trackInfo.album, 250, TextField.ANY);
        this.append(v2AlbumField);

        // ID3 auto completion options
        titleFromNameOption = new ChoiceGroup("", Choice.MULTIPLE, new String[]
                {
                    "The titl\u0435 of the na\u043c\u0435"
                }, null);
        // Each option is a one-item multiple-choice group used as a checkbox, starting unchecked.
        titleFromNameOption.setSelectedFlags(new boolean[]
                {
                    false
                });
        this.append(titleFromNameOption);
        artistsFromFolderOption = new ChoiceGroup("", Choice.MULTIPLE, new String[]
                {
                    "Artists from a folder"
                }, null);
        artistsFromFolderOption.setSelectedFlags(new boolean[]
                {
                    false
                });
        this.append(artistsFromFolderOption);
        albumFromFolderOption = new ChoiceGroup("", Choice.MULTIPLE, new String[]
                {
                    "Album from a folder"
                }, null);
        albumFromFolderOption.setSelectedFlags(new boolean[]
                {
                    false
                });
        this.append(albumFromFolderOption);

        // Display form
        app.getDisplay().setCurrent(this);
    }

    // Event Handling
    public final void commandAction(Command c, Displayable d)
    {

        // No tags saved
        if (c == cancelCommand)
        {
            // Leaves without writing anything, so edits, copies and clears are dropped.
            app.getDisplay().setCurrent(app);
        } // Copy ID3v1 to v2
        else if (c == id3v1ToId3v2Command)
        {
            // Copies field by field on screen; nothing reaches the file until Save is chosen.
            v2TitleField.setString(v1TitleField.getString());
            v2ArtistField.setString(v1ArtistField.getString());
            v2AlbumField.setString(v1AlbumField.getString());
        } // Copy ID3v2 to v1
        else if (c == id3v2ToId3v1Command)
        {
            v1TitleField.setString(v2TitleField.getString());
            v1ArtistField.setString(v2ArtistField.getString());
            v1AlbumField.setString(v2AlbumField.getString());
        } else if (c == clearCommand)
        {
            v1TitleField.setString("");
            v1ArtistField.setString("");
            v1AlbumField.setString("");
            v2TitleField.setString("");
            v2ArtistField.setString("");
            v2AlbumField.setString("");
        } else if (c == saveCommand)
        {
            // The form itself is passed, so saving reads the text fields, options and coverPath as
            // they are at that moment.
            app.saveTags(this);
        }
        else if (c == addCoverCommand)
        {
            // The browser puts its own list on the display, so the new instance needs no reference
            // here.
            new FileBrowser(app.getDisplay(), this);
        }
    }
    
    /**
     * Called by FileBrowser, with null when its Cancel is chosen.
     */
    public final void onFileSelected(String path)
    {
        app.getDisplay().setCurrent(this);
        this.coverPath = path;
    }
}
