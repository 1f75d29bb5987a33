/*
 * Serves as the MIDlet entry point, restoring saved search criteria and creating the main screen.
 * The constructor loads settings before it builds MainMidlet, so the search values are already set
 * at that point. startApp shows either the main screen or the screen that was current at the last
 * pause. destroyApp saves the five search values, then has MainMidlet shut down and release its
 * resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TagTools extends MIDlet {
    public static String version = "";
    private Display display;
    private Displayable pausedDisplayable;
    private MainMidlet mainMidlet;

    public TagTools() {
        version = getAppProperty("MIDlet-Version");
        this.display = Display.getDisplay(this);
        loadSettings();
        mainMidlet = new MainMidlet(this);
    }

    public final void startApp() {
        if (this.pausedDisplayable == null) {
            display.setCurrent(mainMidlet);
        } else {
            display.setCurrent(this.pausedDisplayable);
        }

    }

    public final void pauseApp() {
        // The screen is remembered so the next startApp resumes on it instead of on the main
        // screen.
        this.pausedDisplayable = display.getCurrent();
    }

    public final void destroyApp(boolean conditional) {
        saveSettings();
        mainMidlet.shutdown();
        mainMidlet.releaseResources();
        this.pausedDisplayable = null;
        display.setCurrent(null);
    }
    
    public final void pauseIfSonyEricsson() {
        String platform = System.getProperty("microedition.platform");
        // The platform property is matched case-insensitively against one vendor name; on other
        // devices this call does nothing.
        if (platform != null && platform.toUpperCase().indexOf("SONYERICSSON") != -1) {
            pauseApp();
            notifyPaused();
            display.setCurrent(null);
        }
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final Display getDisplay() {
        return this.display;
    }

    private static void saveSettings() {
        RecordStorage storage = new RecordStorage("setting");
        // loadSettings reads back this layout: the four search strings in order, then "1" or "0"
        // for the search-in-result flag.
        String[] strings = new String[]{MainMidlet.searchName, MainMidlet.searchTitle, MainMidlet.searchArtist, MainMidlet.searchAlbum, MainMidlet.searchInResult[0] ? "1" : "0"};
        storage.save(strings);
    }

    private static void loadSettings() {
        RecordStorage storage = new RecordStorage("setting");

        // Any exception stops loading. Values already assigned keep their new contents, and the
        // rest keep their defaults.
        try {
            String[] strings = storage.load();
            MainMidlet.searchName = strings[0];
            MainMidlet.searchTitle = strings[1];
            MainMidlet.searchArtist = strings[2];
            MainMidlet.searchAlbum = strings[3];
            MainMidlet.searchInResult[0] = strings[4].equals("1");
        } catch (Exception e) {
        }
    }
}
