/*
 * Drives the TagTools MIDlet end to end inside MicroEmulator's headless device, working its
 * screens through key presses and command actions as a user would. A class-wide setup wipes the
 * emulator's filesystem, creates the c and e roots and starts the MIDlet once. Before each test
 * the main screen is shown again and moved up to the root listing. Helpers read private fields by
 * reflection (current folder, listed entries, background worker) and poll the shown Displayable,
 * because setCurrent and tasks take effect later. Each test copies resource tracks onto the card,
 * goes through browsing, info, editing, file actions or search, then checks the screens and the
 * files on disk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Keys;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TagTools in MicroEmulator's headless device; the card's root c/ is
 * ${user.home}/.microemulator/filesystem/c, under target/.
 */
public class TagToolsTest {
    /**
     * Card root that the tests write tracks into; its parent directory holds the c and e roots
     * that the app lists.
     */
    static File card = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    @BeforeClass
    public static void start() throws Exception {
        // Wiping the whole filesystem directory first means the listings start from only what
        // these tests create.
        deleteAll(card.getParentFile());
        card.mkdirs();
        new File(card.getParentFile(), "e").mkdirs();
        // Started only after both roots exist, so the first listing shows c/ and e/.
        startMIDlet();
    }

    /**
     * Starts TagTools as the emulator's window does, with its record stores in files.
     */
    static void startMIDlet() {
        // Records stores go to files, so saved settings outlive an Exit and restart. The
        // file-system implementation maps the roots to the directories made in start().
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "TagTools.jad", "TagTools"});
    }

    /**
     * Each test starts on the main screen at the roots.
     */
    @Before
    public void toRoots() throws Exception {
        // Brings back the main screen from whatever screen the last test left. waitFor is needed
        // because the switch takes effect later.
        midlet().getDisplay().setCurrent(main());
        MainMidlet main = waitFor(MainMidlet.class);
        // Goes up one folder per pass until currentDir is "/", the roots listing.
        while (!field(main, "currentDir").equals("/")) {
            select("../");
        }
    }

    /**
     * After a restart this returns the new instance, not the first one.
     */
    static TagTools midlet() {
        return (TagTools) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * The screen a setCurrent shows, once it lands.
     */
    static <T> T waitFor(Class<T> type) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), and returns as soon as the shown
        // screen has the type. Otherwise it fails, naming what is shown.
        for (int i = 0; i < 100; ++i) {
            Displayable current = midlet().getDisplay().getCurrent();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type + " not shown; shown: " + midlet().getDisplay().getCurrent());
    }

    static MainMidlet main() throws Exception {
        // The main screen is held in the MIDlet's private mainMidlet field.
        return (MainMidlet) field(midlet(), "mainMidlet");
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones; setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Vector entries() throws Exception {
        // Waiting for the main screen first makes sure the list read is the one on display.
        return (Vector) field(waitFor(MainMidlet.class), "entries");
    }

    static void key(int gameAction) throws Exception {
        MainMidlet main = waitFor(MainMidlet.class);
        // The canvas maps the game action to its key code, so the press goes through the same key
        // handling as a device key.
        Keys.key(main, main.getKeyCode(gameAction));
    }

    /**
     * Moves the selection to the entry with the keys, then presses FIRE, or the command given.
     */
    static void select(String entry, String... command) throws Exception {
        // Fails with the listing in the message when the entry is absent, rather than pressing
        // keys blindly.
        int index = entries().indexOf(entry);
        assertTrue(entry + " not in " + entries(), index >= 0);
        // One UP press per entry is enough to move from the last entry to the first; the DOWN
        // presses then count from the top.
        for (int i = entries().size(); i > 0; --i) {
            key(Canvas.UP);
        }
        for (int i = 0; i < index; ++i) {
            key(Canvas.DOWN);
        }
        // With no command, FIRE opens the entry; otherwise the named main-screen command (e.g.
        // "Info", "File", "Edit") acts on the selected entry.
        if (command.length == 0) {
            key(Canvas.FIRE);
        } else {
            Keys.command(waitFor(MainMidlet.class), command[0]);
        }
    }

    /**
     * Browses from the roots into c/ and the folders given.
     */
    static void browse(String... folders) throws Exception {
        // With no folders this only enters c/.
        select("c/");
        for (int i = 0; i < folders.length; ++i) {
            select(folders[i] + "/");
        }
    }

    /**
     * Puts a track on the card: track.mp3 (ID3v2.3 with a cover, and ID3v1) or the one named.
     */
    static File track(String path, String... resource) throws Exception {
        // Files.copy without options throws if the target exists, so each test puts its tracks
        // under its own path on the card, which is wiped only once per class.
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        InputStream in = TagToolsTest.class.getResourceAsStream(resource.length > 0 ? resource[0] : "/track.mp3");
        Files.copy(in, file.toPath());
        in.close();
        return file;
    }

    /**
     * Flattens a form into its item texts, with "[image]" for non-string items and '|' after each
     * item. Assertions can then match neighbouring items, e.g. "Duration: 00:02|".
     */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); ++i) {
            Item item = form.get(i);
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : "[image]").append('|');
        }
        return text.toString();
    }

    /**
     * Chooses the entry of the list shown (FileMenu, FileBrowser) with FIRE, once it is listed.
     */
    static void choose(String entry) throws Exception {
        // The update clause sleeps 50 ms between tries, so this also gives up after about 5
        // seconds. A List is searched for the exact entry, selected, then sent FIRE using the main
        // canvas's key code.
        for (int tries = 0; tries < 100; ++tries, Thread.sleep(50)) {
            Displayable current = midlet().getDisplay().getCurrent();
            for (int i = 0; current instanceof List && i < ((List) current).size(); ++i) {
                if (((List) current).getString(i).equals(entry)) {
                    ((List) current).setSelectedIndex(i, true);
                    Keys.key(current, main().getKeyCode(Canvas.FIRE));
                    return;
                }
            }
        }
        throw new AssertionError(entry + " not listed");
    }

    static void fileAction(String entry, String action) throws Exception {
        // Opens the entry's File menu; the action is then chosen from the list that appears.
        select(entry, "File");
        choose(action);
    }

    static void waitForTask() throws Exception {
        // worker is non-null while a background task runs. This polls every 20 ms with no limit of
        // its own, leaving the stop to the test timeout.
        while (field(waitFor(MainMidlet.class), "worker") != null) {
            Thread.sleep(20);
        }
    }

    static TagEditForm edit(String track, String... folders) throws Exception {
        browse(folders);
        // Selecting a track with FIRE opens its tag editor.
        select(track);
        return waitFor(TagEditForm.class);
    }

    static String[] fields(TagEditForm form) {
        // Order is ID3v1 title, artist, album, then ID3v2 title, artist, album, the order the
        // tests' expected arrays use.
        return new String[]{form.v1TitleField.getString(), form.v1ArtistField.getString(), form.v1AlbumField.getString(),
                form.v2TitleField.getString(), form.v2ArtistField.getString(), form.v2AlbumField.getString()};
    }

    static Vector search(String name, String album, boolean inResult) throws Exception {
        // Every field is set, because the form may keep values from an earlier search or from
        // saved settings.
        Keys.command(waitFor(MainMidlet.class), "Search");
        SearchForm form = waitFor(SearchForm.class);
        form.nameField.setString(name);
        form.titleField.setString("");
        form.artistField.setString("");
        form.albumField.setString(album);
        // Sets or clears the first choice, which decides whether the search narrows the last
        // result.
        form.searchInResultsOption.setSelectedIndex(0, inResult);
        Keys.command(form, "Find");
        // Returns the main listing only once the search task is done: "../" followed by full paths
        // of the matches.
        waitForTask();
        return entries();
    }

    static void deleteAll(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file or a missing directory, which ends the
        // recursion. Children go first, because a directory that still has entries is not deleted.
        for (int i = 0; files != null && i < files.length; ++i) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    @Test(timeout = 20000)
    public void startListsTheRootsUnderTheVersion() throws Exception {
        assertEquals("1.0.0", TagTools.version);
        // containsAll rather than equals, since the roots listing may hold more than c/ and e/.
        assertTrue(entries().containsAll(Arrays.asList("c/", "e/")));
        // The header is drawn with the font: its text has width.
        Image screen = Image.createImage(176, 208);
        // Paints the main screen into a 176x208 off-screen image, so the header drawing runs
        // before the font is measured.
        Keys.paint(waitFor(MainMidlet.class), screen.getGraphics());
        assertTrue(BitmapFont.measureText("TagTools " + TagTools.version) > 50);
    }

    @Test(timeout = 20000)
    public void browseEntersFoldersAndGoesUp() throws Exception {
        new File(card, "browse/Sub").mkdirs();
        // note.txt is left out of the listing checked below, while a.MP3 is kept. The expected
        // order puts "../" first, then folders, then the track.
        new File(card, "browse/note.txt").createNewFile();
        track("browse/a.MP3");
        browse("browse");
        assertEquals(Arrays.asList("../", "Sub/", "a.MP3"), entries());
        select("../");
        assertTrue(entries().contains("browse/"));
    }

    @Test(timeout = 20000)
    public void trackInfoShowsCoverDurationAndTags() throws Exception {
        // The folder names feed the MetaData section: title "track", artist "Artist", album
        // "Album".
        track("info/Artist/Album/track.mp3");
        browse("info", "Artist", "Album");
        select("track.mp3", "Info");
        FileInfoForm form = waitFor(FileInfoForm.class);
        String text = text(form);
        // The cover embedded in the resource track is 8 pixels wide.
        assertEquals(8, ((ImageItem) form.get(0)).getImage().getWidth());
        assertTrue(text, text.contains("Na\u043ce: /c/info/Artist/Album/track.mp3|"));
        assertTrue(text, text.contains("Duration: 00:02|"));
        assertTrue(text, text.contains("MetaData\r\n|Titl\u0435: track\r\n|\r\n|Artist: Artist\r\n|\r\n|\u0410lbu\u043c: Album\r\n|"));
        assertTrue(text, text.contains("ID3v1\r\n|Titl\u0435: V1 Title\r\n|\r\n|Artist: V1 Artist\r\n|\r\n|\u0410lbu\u043c: V1 Album\r\n|"));
        assertTrue(text, text.contains("ID3v2\r\n|Titl\u0435: Test Song\r\n|\r\n|Artist: Test Artist\r\n|\r\n|\u0410lbu\u043c: Test Album\r\n|"));

        // The cover is written beside the track under the track's name with a .png extension.
        Keys.command(form, "Save Cover");
        Alert alert = waitFor(Alert.class);
        assertEquals("Cover stored /c/info/Artist/Album/track.png", alert.getString());
        byte[] saved = Files.readAllBytes(new File(card, "info/Artist/Album/track.png").toPath());
        assertEquals(8, Image.createImage(saved, 0, saved.length).getWidth());
    }

    @Test(timeout = 20000)
    public void folderInfoShowsSizeAndMemory() throws Exception {
        track("folder/track.mp3");
        browse();
        select("folder/", "Info");
        String text = text(waitFor(FileInfoForm.class));
        assertTrue(text, text.contains("Na\u043ce: /c/folder/|"));
        // The folder holds one track, so its size is that file's length, formatted the same way.
        assertTrue(text, text.contains("Siz\u0435: " + BitmapFont.formatSize(new File(card, "folder/track.mp3").length()) + "|"));
        assertTrue(text, text.contains("T\u043etal: " + BitmapFont.formatSize(card.getTotalSpace()) + "|"));
        Keys.command(waitFor(FileInfoForm.class), "B\u0430ck");
        waitFor(MainMidlet.class);
    }

    @Test(timeout = 20000)
    public void settingsAreSavedOnExitAndLoadedOnStart() throws Exception {
        // Kept so the restart can be shown to produce a new MIDlet instance.
        TagTools first = midlet();
        Keys.command(waitFor(MainMidlet.class), "Search");
        SearchForm form = waitFor(SearchForm.class);
        form.nameField.setString("none");
        form.albumField.setString("\u0410\u043b\u044c\u0431\u043e\u043c");
        Keys.command(form, "Find");
        waitForTask();
        Keys.command(waitFor(MainMidlet.class), "Exit");
        // A new start, with the fields as a new process has them, once the emulator's launcher is up
        MainMidlet.searchName = MainMidlet.searchAlbum = "";
        // Leaves time for the emulator to come back to its launcher after Exit before starting
        // again.
        Thread.sleep(1000);
        startMIDlet();
        assertTrue(first != midlet());
        Keys.command(waitFor(MainMidlet.class), "Search");
        form = waitFor(SearchForm.class);
        assertEquals("none", form.nameField.getString());
        assertEquals("\u0410\u043b\u044c\u0431\u043e\u043c", form.albumField.getString());
        Keys.command(form, "C\u0430ncel");
    }

    @Test(timeout = 20000)
    public void resumeShowsTheScreenShownAtPause() throws Exception {
        Keys.command(waitFor(MainMidlet.class), "Search");
        SearchForm form = waitFor(SearchForm.class);
        // Pauses and resumes through the emulator's MIDlet access, as the phone would.
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        Thread.sleep(300);
        // assertSame shows that the very form shown at pause is shown again.
        assertSame(form, waitFor(SearchForm.class));
        Keys.command(form, "C\u0430ncel");

        // Minimize pauses on Sony Ericsson phones alone.
        System.setProperty("microedition.platform", "SonyEricssonK750");
        // With that platform property set, Minimize stores the screen shown into
        // pausedDisplayable.
        Keys.command(waitFor(MainMidlet.class), "Minimize");
        assertSame(waitFor(MainMidlet.class), field(midlet(), "pausedDisplayable"));
    }

    @Test(timeout = 20000)
    public void saveWritesBothTagsKeepingTheRest() throws Exception {
        File file = track("save/track.mp3");
        // The v1 title is changed and copied into ID3v2, then the v2 artist is replaced. Reopening
        // the editor shows both tags as saved.
        TagEditForm form = edit("track.mp3", "save");
        form.v1TitleField.setString("One");
        Keys.command(form, "ID3v1->ID3v2");
        form.v2ArtistField.setString("\u0410\u0440\u0442\u0438\u0441\u0442");
        Keys.command(form, "S\u0430ve");
        select("track.mp3");
        String[] expected = {"One", "V1 Artist", "V1 Album", "One", "\u0410\u0440\u0442\u0438\u0441\u0442", "V1 Album"};
        assertArrayEquals(expected, fields(waitFor(TagEditForm.class)));
        // The other frames and the cover stay.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("TSSE"));
        // A FileInfoForm is built directly to check that the saved file still has an 8-pixel-wide
        // cover.
        assertEquals(8, ((ImageItem) new FileInfoForm(main(), null, "/c/save/track.mp3").get(0)).getImage().getWidth());

    }

    @Test(timeout = 20000)
    public void clearThenSaveRemovesBothTags() throws Exception {
        // ID3v2.4 without a cover, and ID3v1
        File file = track("clear/plain.mp3", "/plain.mp3");
        // The resource carries a v1 title only and a v2 title and artist.
        TagEditForm form = edit("plain.mp3", "clear");
        assertArrayEquals(new String[]{"Plain", "", "", "Plain", "Plain Artist", ""}, fields(form));
        Keys.command(form, "Clear");
        Keys.command(form, "S\u0430ve");
        select("plain.mp3");
        assertArrayEquals(new String[]{"", "", "", "", "", ""}, fields(waitFor(TagEditForm.class)));
        byte[] data = Files.readAllBytes(file.toPath());
        // After clearing, the file starts with an MPEG frame byte 0xFF rather than an ID3v2
        // header.
        assertEquals((byte) 0xFF, data[0]);
        // The ID3v1 tag occupies the last 128 bytes and starts with "TAG"; it must be gone.
        assertFalse(new String(data, data.length - 128, 3, "ISO-8859-1").equals("TAG"));
    }

    @Test(timeout = 20000)
    public void optionsFillTheTagsFromTheNameAndFolders() throws Exception {
        track("Singer/Record/Song.mp3");
        // With the three options on, Singer/Record/Song.mp3 gives title "Song", artist "Singer"
        // and album "Record" in both tags.
        TagEditForm form = edit("Song.mp3", "Singer", "Record");
        form.titleFromNameOption.setSelectedIndex(0, true);
        form.artistsFromFolderOption.setSelectedIndex(0, true);
        form.albumFromFolderOption.setSelectedIndex(0, true);
        Keys.command(form, "S\u0430ve");
        select("Song.mp3");
        assertArrayEquals(new String[]{"Song", "Singer", "Record", "Song", "Singer", "Record"}, fields(waitFor(TagEditForm.class)));
    }

    @Test(timeout = 20000)
    public void addACoverEmbedsTheChosenPicture() throws Exception {
        track("cover/track.mp3");
        // Loaded only to compare its width with the cover shown after saving.
        Image cover = Image.createImage("/folder.png");
        Files.copy(TagToolsTest.class.getResourceAsStream("/folder.png"), new File(card, "cover/front.png").toPath());
        TagEditForm form = edit("track.mp3", "cover");
        Keys.command(form, "Add a C\u043ever");
        // The file browser starts at the roots, so the picture is reached root, folder, file.
        choose("c/");
        choose("cover/");
        choose("front.png");
        assertEquals("/c/cover/front.png", waitFor(TagEditForm.class).coverPath);
        Keys.command(form, "S\u0430ve");
        select("track.mp3", "Info");
        assertEquals(cover.getWidth(), ((ImageItem) waitFor(FileInfoForm.class).get(0)).getImage().getWidth());
    }

    @Test(timeout = 20000)
    public void renameAsksTheNewName() throws Exception {
        track("rename/old.mp3");
        browse("rename");
        fileAction("old.mp3", "R\u0435na\u043c\u0435");
        NewNameBox box = waitFor(NewNameBox.class);
        // The box starts with the current name.
        assertEquals("old.mp3", box.getString());
        box.setString("new.mp3");
        Keys.command(box, "OK");
        assertEquals(Arrays.asList("../", "new.mp3"), entries());
        assertTrue(new File(card, "rename/new.mp3").exists());
    }

    @Test(timeout = 20000)
    public void copyAndCutPasteIntoTheShownFolder() throws Exception {
        File file = track("paste/from/track.mp3");
        track("paste/from/Folder/inner.mp3");
        new File(card, "paste/to").mkdirs();
        browse("paste", "from");
        fileAction("track.mp3", "C\u043e\u0440y");
        select("../");
        select("to/");
        // The target folder is empty, so "../" is the only entry to open the File menu from; paste
        // goes into the folder shown.
        fileAction("../", "Paste");
        waitForTask();
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(card, "paste/to/track.mp3").toPath()));
        // A copy leaves the source in place.
        assertTrue(file.exists());

        select("../");
        select("from/");
        // A cut folder moves with its contents, and its old place is removed.
        fileAction("Folder/", "Cut");
        select("../");
        select("to/");
        fileAction("../", "Paste");
        waitForTask();
        assertTrue(new File(card, "paste/to/Folder/inner.mp3").exists());
        assertFalse(new File(card, "paste/from/Folder").exists());
        assertEquals(Arrays.asList("../", "Folder/", "track.mp3"), entries());
    }

    @Test(timeout = 20000)
    public void deleteAsksFirst() throws Exception {
        track("delete/Folder/track.mp3");
        browse("delete");
        fileAction("Folder/", "Delete");
        // Cancel leaves the folder and its track on disk; only OK removes them.
        Keys.command(waitFor(RemoveConfirmForm.class), "Cancel");
        assertTrue(new File(card, "delete/Folder/track.mp3").exists());
        fileAction("Folder/", "Delete");
        Keys.command(waitFor(RemoveConfirmForm.class), "OK");
        assertEquals(Arrays.asList("../"), entries());
        assertFalse(new File(card, "delete/Folder").exists());
    }

    @Test(timeout = 20000)
    public void searchFindsTracksByNameAndTagsWhateverTheCase() throws Exception {
        track("search/One/alpha.mp3");
        track("search/beta.mp3");
        // other.mp3 sits outside the shown folder and must not be found: the album search matches
        // both tracks under search/ only.
        track("other.mp3");
        browse("search");
        // The name search matches whatever the case.
        assertEquals(Arrays.asList("../", "/c/search/One/alpha.mp3"), search("ALPHA", "", false));
        assertEquals(Arrays.asList("../", "/c/search/One/alpha.mp3", "/c/search/beta.mp3"), search("", "test ALBUM", false));

        // A Cyrillic album, found in lower case; then "Search in result" narrows the last result.
        select("/c/search/beta.mp3", "Edit");
        TagEditForm form = waitFor(TagEditForm.class);
        // Stores an upper-case Cyrillic v2 album on beta.mp3, which the lower-case search below
        // finds.
        form.v2AlbumField.setString("\u0410\u041b\u042c\u0411\u041e\u041c");
        Keys.command(form, "S\u0430ve");
        select("../");
        assertEquals(Arrays.asList("../", "/c/search/beta.mp3"), search("", "\u0430\u043b\u044c\u0431\u043e\u043c", false));
        // Narrowing the last result, which holds beta.mp3 only, by "alpha" leaves no match.
        assertEquals(Arrays.asList("../"), search("alpha", "", true));
        // Without narrowing, the same search finds alpha.mp3 again.
        assertEquals(Arrays.asList("../", "/c/search/One/alpha.mp3"), search("alpha", "", false));
    }
}
