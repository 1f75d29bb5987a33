/*
 * Shows a scrolling list of the card's roots, of one folder's subfolders and MP3 tracks, or of the
 * tracks a search found, and lets the user edit tags and copy, move, rename or delete entries. The
 * entries vector, currentDir, showingResult and selectedIndex are the shared state that paint
 * draws, keyPressed moves through and selectedPath turns into a full path. Forms opened from
 * commandAction call back into performFileAction, applyNewName, removeSelected, saveTags and
 * startSearch. Paste and search run through startTask on a WorkerThread, one at a time, and poll
 * taskStopped so that shutdown can end them and wait.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main screen: lists the card's roots, a folder's subfolders and tracks, or the tracks a
 * search found, and runs the file actions and the search.
 */
public final class MainMidlet extends Canvas implements CommandListener {
    /**
     * Values of task, which runTask checks to choose between paste and search.
     */
    private static final int TASK_PASTE = 0;
    private static final int TASK_SEARCH = 1;

    // Search criteria shared with SearchForm and kept in the settings by TagTools.
    public static String searchName = "";
    public static String searchTitle = "";
    public static String searchArtist = "";
    public static String searchAlbum = "";
    /**
     * Only element 0 is read; when it is set and a result exists, the next search filters that
     * result instead of the folders.
     */
    public static boolean[] searchInResult = {false};

    public Image fileIcon;
    public Image folderIcon;
    public Image infoIcon;

    private TagTools app;
    private Command infoCommand = new Command("Info", Command.SCREEN, 0);
    private Command editCommand = new Command("Edit", Command.SCREEN, 1);
    private Command fileCommand = new Command("File", Command.SCREEN, 2);
    private Command searchCommand = new Command("Search", Command.SCREEN, 3);
    private Command minimizeCommand = new Command("Minimize", Command.SCREEN, 4);
    private Command exitCommand = new Command("Exit", Command.EXIT, 5);

    /**
     * "/" stands for the list of roots; any other value is "/" plus a root and folders, each
     * ending in "/", e.g. "/e/Music/".
     */
    private String currentDir = "/";
    /**
     * The names listed in the folder, or the full paths of the tracks found.
     */
    private Vector entries = new Vector();
    /**
     * Full paths of the tracks the last search found, kept so that a later search can narrow them
     * down.
     */
    private Vector searchResult;
    /**
     * True while entries hold full paths of found tracks rather than names in currentDir;
     * selectedPath and the "../" entry depend on it.
     */
    private boolean showingResult;
    private int selectedIndex;
    /**
     * First entry drawn on screen; paint moves it so that selectedIndex stays visible.
     */
    private int topIndex;

    /**
     * The track whose TagEditForm is open, so that saveTags writes to that track whatever the
     * selection is by then.
     */
    private String editedPath;
    /**
     * Set by cut or copy; nothing is copied until paste. A cut mark is cleared after a full paste,
     * and a copy mark stays for further pastes.
     */
    private String markedPath;
    private boolean markedForCut;

    private int task;
    /**
     * Non-null only while a task runs; startTask refuses to start a second one until runTask
     * clears it.
     */
    private WorkerThread worker;
    // Shown in the header while a task runs
    private String taskTitle;
    /**
     * Volatile because shutdown sets it from another thread while the worker's loops poll it.
     */
    private volatile boolean taskStopped;

    public MainMidlet(TagTools app) {
        this.app = app;
        try {
            this.fileIcon = Image.createImage("/file.png");
            this.folderIcon = Image.createImage("/folder.png");
            this.infoIcon = Image.createImage("/info.png");
        } catch (IOException e) {
        }
        this.addCommand(this.infoCommand);
        this.addCommand(this.editCommand);
        this.addCommand(this.fileCommand);
        this.addCommand(this.searchCommand);
        this.addCommand(this.minimizeCommand);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
        // currentDir is "/" here, so the first list shows the roots.
        this.refreshList();
    }

    public final Display getDisplay() {
        return this.app.getDisplay();
    }

    protected final void paint(Graphics graphics) {
        int width = this.getWidth();
        // Rows fit the taller of a glyph and the folder icon, e.g. glyph 10 and icon 16 give 18
        // pixels; the header is 2 pixels taller.
        int rowHeight = Math.max(BitmapFont.glyphHeight, this.folderIcon.getHeight()) + 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, this.getHeight());

        // A running task's title comes first, then the name and version at the roots, else the
        // folder path.
        String header = this.taskTitle != null ? this.taskTitle : this.currentDir.equals("/") ? "TagTools " + TagTools.version : this.currentDir;
        BitmapFont.drawBevel(graphics, 0, 0, width, rowHeight + 2);
        BitmapFont.drawText(graphics, header, (width - BitmapFont.measureText(header)) / 2, (rowHeight + 2 - BitmapFont.glyphHeight) / 2);

        // Scroll so that the selected row stays in view.
        int rows = Math.max(1, (this.getHeight() - rowHeight - 2) / rowHeight);
        // Example: 10 rows, topIndex 0 and selectedIndex 10 make topIndex 1, so the selected row
        // is the last one drawn.
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        } else if (this.selectedIndex >= this.topIndex + rows) {
            this.topIndex = this.selectedIndex - rows + 1;
        }
        for (int i = this.topIndex; i < this.entries.size() && i < this.topIndex + rows; ++i) {
            String name = (String) this.entries.elementAt(i);
            int y = rowHeight + 2 + (i - this.topIndex) * rowHeight;
            if (i == this.selectedIndex) {
                BitmapFont.drawBevel(graphics, 0, y, width, rowHeight);
            }
            // A trailing "/" marks a folder, so "../" gets the folder icon and found tracks, being
            // full .mp3 paths, the file icon.
            graphics.drawImage(name.endsWith("/") ? this.folderIcon : this.fileIcon, 2, y + 1, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawText(graphics, name, this.folderIcon.getWidth() + 5, y + (rowHeight - BitmapFont.glyphHeight) / 2);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == Canvas.UP && this.selectedIndex > 0) {
            --this.selectedIndex;
        } else if (action == Canvas.DOWN && this.selectedIndex < this.entries.size() - 1) {
            ++this.selectedIndex;
        } else if (action == Canvas.FIRE && this.selectedIndex < this.entries.size()) {
            String name = (String) this.entries.elementAt(this.selectedIndex);
            if (name.equals("../")) {
                // Back from the tracks found, or one folder up
                if (!this.showingResult) {
                    // Example: "/e/Music/" drops its last "/" to "/e/Music", then keeps up to the
                    // last "/", giving "/e/"; from "/e/" this gives "/", the roots. In a search
                    // result currentDir is kept, so refreshList lists the folder the search
                    // started from.
                    String dir = this.currentDir.substring(0, this.currentDir.length() - 1);
                    this.currentDir = dir.substring(0, dir.lastIndexOf('/') + 1);
                }
                this.refreshList();
            } else if (name.endsWith("/")) {
                this.currentDir = this.selectedPath();
                this.refreshList();
            } else {
                this.editTags();
            }
        }
        this.repaint();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            this.app.exit();
        } else if (command == this.minimizeCommand) {
            this.app.pauseIfSonyEricsson();
        } else if (command == this.searchCommand) {
            new SearchForm(this);
        } else if (command == this.fileCommand) {
            new FileMenu(this);
        } else if (command == this.editCommand) {
            this.editTags();
        } else if (command == this.infoCommand && this.selectedPath() != null) {
            this.getDisplay().setCurrent(new FileInfoForm(this, this.getDisplay(), this.selectedPath()));
        }
    }

    /**
     * 0 rename, 1 cut, 2 copy, 3 paste, 4 delete, in FileMenu's order.
     */
    public final void performFileAction(int action) {
        String path = this.selectedPath();
        // Paste needs a mark, and it is not offered at the roots, where currentDir is no real
        // folder to paste into.
        if (action == 3) {
            if (this.markedPath != null && !this.currentDir.equals("/")) {
                this.startTask(TASK_PASTE, "Pasting...");
            }
        } else if (path == null) {
            return;
        } else if (action == 0) {
            // The box gets the name without a folder's "/", and applyNewName renames the entry
            // selected when it returns.
            this.getDisplay().setCurrent(new NewNameBox(this, getName(path)));
        } else if (action == 1 || action == 2) {
            this.markedPath = path;
            this.markedForCut = action == 1;
        } else if (action == 4) {
            this.getDisplay().setCurrent(new RemoveConfirmForm(this, "Remove " + getName(path) + "?"));
        }
    }

    public final void applyNewName(String name) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + this.selectedPath(), Connector.READ_WRITE);
            fc.rename(name);
            fc.close();
        } catch (Exception e) {
        }
        // The list is read again whether or not the rename worked, so it shows what is on the
        // card.
        this.refreshList();
    }

    public final void removeSelected() {
        try {
            // delete empties a folder before removing it.
            delete(this.selectedPath());
        } catch (Exception e) {
        }
        this.refreshList();
    }

    public final void saveTags(TagEditForm form) {
        TrackInfo track = new TrackInfo(this.editedPath, this);
        // metaData holds only what the path tells, from readMetaData, and track holds the values
        // being written.
        TrackInfo metaData = new TrackInfo(this.editedPath, this);
        metaData.readMetaData();
        try {
            // Read first, so that the track keeps the cover it has where none is chosen.
            track.readId3v2();
            // Title, artist and album go to the ID3v1 tag first, then are set again from the ID3v2
            // fields on the same object, so this order decides which values each tag gets.
            track.title = this.tagValue(form.titleFromNameOption, metaData.title, form.v1TitleField.getString());
            track.artist = this.tagValue(form.artistsFromFolderOption, metaData.artist, form.v1ArtistField.getString());
            track.album = this.tagValue(form.albumFromFolderOption, metaData.album, form.v1AlbumField.getString());
            track.writeId3v1();
            track.title = this.tagValue(form.titleFromNameOption, metaData.title, form.v2TitleField.getString());
            track.artist = this.tagValue(form.artistsFromFolderOption, metaData.artist, form.v2ArtistField.getString());
            track.album = this.tagValue(form.albumFromFolderOption, metaData.album, form.v2AlbumField.getString());
            if (form.coverPath != null) {
                // Example: "cover.JPG" gives "jpg" and "image/jpeg"; "art.png" gives "image/png".
                String extension = form.coverPath.substring(form.coverPath.lastIndexOf('.') + 1).toLowerCase();
                track.coverMimeType = "image/" + (extension.equals("jpg") ? "jpeg" : extension);
                track.coverData = TrackInfo.read(form.coverPath, 0, Integer.MAX_VALUE);
            }
            // writeId3v2 reads the file again, so the ID3v1 tag just written stays at its end.
            track.writeId3v2();
        } catch (IOException e) {
        }
        this.getDisplay().setCurrent(this);
    }

    public final void startSearch() {
        // The list is shown first so that the "Searching..." header is seen while the worker runs.
        this.getDisplay().setCurrent(this);
        this.startTask(TASK_SEARCH, "Searching...");
    }

    /**
     * Runs on the WorkerThread the task that was set before it started.
     */
    public final void runTask() {
        try {
            if (this.task == TASK_PASTE) {
                // Example: "/e/A/song.mp3" pasted into "/e/B/" goes to "/e/B/song.mp3"; the folder
                // "/e/A/" goes to "/e/B/A/".
                String target = this.currentDir + getName(this.markedPath) + (this.markedPath.endsWith("/") ? "/" : "");
                // Pasting into the folder the entry is already in is skipped, so a cut never
                // deletes its only copy.
                if (!target.equals(this.markedPath)) {
                    copy(this.markedPath, target);
                    // A stopped paste may have copied only part of the entry, so the source is
                    // deleted only when the copy ran to its end.
                    if (this.markedForCut && !this.taskStopped) {
                        delete(this.markedPath);
                        this.markedPath = null;
                    }
                }
                this.refreshList();
            } else {
                this.search();
            }
        } catch (Exception e) {
            // On any failure the folder is listed again, which also drops a half-built search
            // result.
            this.refreshList();
        }
        // Clearing worker lets startTask run the next task, and the header returns to the folder
        // path.
        this.taskTitle = null;
        this.worker = null;
        this.repaint();
    }

    public final void shutdown() {
        // The copy, findTracks and search loops check this flag, so the join waits only until the
        // current step ends.
        this.taskStopped = true;
        if (this.worker != null) {
            try {
                this.worker.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Drops the icons and lists; paint uses the icons, so the screen must not be drawn after this.
     */
    public final void releaseResources() {
        this.fileIcon = null;
        this.folderIcon = null;
        this.infoIcon = null;
        this.entries.removeAllElements();
        this.searchResult = null;
    }

    private void startTask(int task, String title) {
        // A second paste or search while one runs is ignored, not queued.
        if (this.worker != null) {
            return;
        }
        this.task = task;
        this.taskTitle = title;
        // Reset so that a stop from an earlier task does not end this one at once.
        this.taskStopped = false;
        this.repaint();
        this.worker = new WorkerThread(this);
        this.worker.start();
    }

    /**
     * The tracks to search are the last result where "Search in result" is set, else every track
     * from the shown folder down.
     */
    private void search() throws IOException {
        Vector tracks = new Vector();
        // The flag is ignored before any search has run.
        if (searchInResult[0] && this.searchResult != null) {
            tracks = this.searchResult;
        } else if (this.currentDir.equals("/")) {
            // At the roots every root is searched, each as "/" plus its name.
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
                this.findTracks("/" + e.nextElement(), tracks);
            }
        } else {
            this.findTracks(this.currentDir, tracks);
        }

        Vector found = new Vector();
        // Case is ignored by upper-casing both sides; an empty name matches every track since
        // indexOf("") is 0.
        String name = BitmapFont.toUpperCaseText(searchName);
        for (int i = 0; i < tracks.size() && !this.taskStopped; ++i) {
            String path = (String) tracks.elementAt(i);
            // Tracks are first filtered by file name, so tags are read only for the names that
            // pass.
            if (BitmapFont.toUpperCaseText(TrackInfo.getFileName(path, true)).indexOf(name) == -1) {
                continue;
            }
            // Two readers are needed because each read replaces title, artist and album.
            TrackInfo id3v1 = new TrackInfo(path, this);
            TrackInfo id3v2 = new TrackInfo(path, this);
            id3v1.readId3v1();
            id3v2.readId3v2();
            if (matches(searchTitle, id3v2.title, id3v1.title) && matches(searchArtist, id3v2.artist, id3v1.artist)
                    && matches(searchAlbum, id3v2.album, id3v1.album)) {
                found.addElement(path);
            }
        }

        this.searchResult = found;
        this.entries = new Vector();
        // "../" comes first so FIRE on it leaves the result, and the selection starts on it.
        this.entries.addElement("../");
        for (int i = 0; i < found.size(); ++i) {
            this.entries.addElement(found.elementAt(i));
        }
        this.showingResult = true;
        this.selectedIndex = 0;
        this.topIndex = 0;
    }

    private void findTracks(String dir, Vector tracks) throws IOException {
        // Recursion goes as deep as the folders do; a stop ends the walk between entries.
        for (Enumeration e = list(dir); e.hasMoreElements() && !this.taskStopped; ) {
            String name = (String) e.nextElement();
            if (name.endsWith("/")) {
                this.findTracks(dir + name, tracks);
            } else if (name.toLowerCase().endsWith(".mp3")) {
                tracks.addElement(dir + name);
            }
        }
    }

    /**
     * An empty criterion matches every track; otherwise the ID3v2 or the ID3v1 value must hold
     * it, whatever the case.
     */
    private static boolean matches(String criterion, String id3v2Value, String id3v1Value) {
        // An empty criterion upper-cases to "", and indexOf("") is 0, which is how it matches.
        String text = BitmapFont.toUpperCaseText(criterion);
        return BitmapFont.toUpperCaseText(id3v2Value).indexOf(text) != -1 || BitmapFont.toUpperCaseText(id3v1Value).indexOf(text) != -1;
    }

    private void refreshList() {
        // Folders come first, then MP3 tracks, each in listing order; other files are left out.
        Vector folders = new Vector();
        Vector tracks = new Vector();
        try {
            Enumeration e;
            if (this.currentDir.equals("/")) {
                e = FileSystemRegistry.listRoots();
            } else {
                // Every folder but the roots starts with "../", so the user can go back up even
                // when listing fails.
                folders.addElement("../");
                e = list(this.currentDir);
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (name.endsWith("/")) {
                    folders.addElement(name);
                } else if (name.toLowerCase().endsWith(".mp3")) {
                    tracks.addElement(name);
                }
            }
        } catch (Exception ex) {
        }
        for (int i = 0; i < tracks.size(); ++i) {
            folders.addElement(tracks.elementAt(i));
        }
        this.entries = folders;
        this.showingResult = false;
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.repaint();
    }

    /**
     * The full path of the selected entry, a folder's ending in "/", or null for "../".
     */
    private String selectedPath() {
        if (this.selectedIndex >= this.entries.size()) {
            return null;
        }
        String name = (String) this.entries.elementAt(this.selectedIndex);
        if (name.equals("../")) {
            return null;
        }
        // Found tracks are already full paths; names in a folder get currentDir in front.
        return this.showingResult ? name : this.currentDir + name;
    }

    private void editTags() {
        String path = this.selectedPath();
        // Folders are skipped, as only tracks have tags.
        if (path != null && !path.endsWith("/")) {
            this.editedPath = path;
            new TagEditForm(this, path);
        }
    }

    private String tagValue(ChoiceGroup option, String fromPath, String fromField) {
        // The first choice of the option means "take the value from the path".
        return option.isSelected(0) ? fromPath : fromField;
    }

    /**
     * The name of a file or folder, without a folder's "/".
     */
    private static String getName(String path) {
        // Example: "/e/Music/" becomes "/e/Music", whose name is "Music".
        return TrackInfo.getFileName(path.endsWith("/") ? path.substring(0, path.length() - 1) : path, true);
    }

    private static Enumeration list(String dir) throws IOException {
        FileConnection fc = (FileConnection) Connector.open("file://" + dir, Connector.READ);
        // Hidden files are included, so that a folder can be emptied and removed.
        Enumeration e = fc.list("*", true);
        fc.close();
        return e;
    }

    private void copy(String from, String to) throws IOException {
        // Checked at each entry, so a stopped paste leaves the part already copied.
        if (this.taskStopped) {
            return;
        }
        if (!from.endsWith("/")) {
            // A file is read whole into memory and written at the target.
            TrackInfo.write(to, TrackInfo.read(from, 0, Integer.MAX_VALUE));
            return;
        }
        // Listed before the copy is made, so that a folder pasted into itself is copied once.
        Enumeration e = list(from);
        FileConnection fc = (FileConnection) Connector.open("file://" + to, Connector.READ_WRITE);
        // An existing target folder is kept, and the copy merges into it.
        if (!fc.exists()) {
            fc.mkdir();
        }
        fc.close();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            this.copy(from + name, to + name);
        }
    }

    private static void delete(String path) throws IOException {
        if (path.endsWith("/")) {
            // FileConnection deletes only empty folders, so the contents go first, depth first.
            for (Enumeration e = list(path); e.hasMoreElements(); ) {
                delete(path + e.nextElement());
            }
        }
        FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
        fc.delete();
        fc.close();
    }
}
