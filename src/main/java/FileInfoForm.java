/*
 * Builds an information screen for a path. For a file it reads a track's duration, size and cover
 * art, then shows title, artist and album from three sources in turn: general metadata, ID3v1 and
 * ID3v2. For a path ending in "/" it shows the folder size and the memory figures of its file
 * system. If there is a cover, Save Cover writes it next to the track under the track's name, with
 * an extension picked from its MIME type, and reports the outcome in an alert.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class FileInfoForm extends Form implements CommandListener {

    private MainMidlet app;
    private Display display;

    private Command backCommand = new Command("B\u0430ck", Command.BACK, 0);
    private Command saveCoverCommand = new Command("Save Cover", Command.SCREEN, 0);
    
    /**
     * Raw bytes of the embedded cover. They are used both to build the on-screen image and as the
     * content written by Save Cover.
     */
    private byte[]  coverData;

    private String coverMimeType = "";
    private String path;

    public FileInfoForm(MainMidlet app, Display display, String path) {

        super("Inf\u043ermation");

        this.app = app;
        this.display = display;

        this.path = path;

        if (!path.endsWith("/")) // File selected
        {
            this.addCommand(backCommand);
            this.setCommandListener(this);
            TrackInfo trackInfo = new TrackInfo(path, null);
            trackInfo.readFileInfo();
            trackInfo.readId3v2();

            // The ID3v2 values are copied out now because the later readMetaData and readId3v1
            // calls refill the same trackInfo fields.
            coverData = trackInfo.coverData;
            coverMimeType = trackInfo.coverMimeType;
            String id3v2Title = trackInfo.title;
            String id3v2Artist = trackInfo.artist;
            String id3v2Album = trackInfo.album;

            Image coverImage = null;
            // If the bytes cannot be decoded, a text note replaces the image, but the command to
            // save the raw bytes is still offered.
            if (coverData != null) {
                try {
                    coverImage = Image.createImage(coverData, 0, coverData.length);
                    this.append(coverImage);
                } catch (Exception ex) {
                    this.append("Unable to display cover");
                }
                // Save Cover is added only in this branch, so commandAction reaches the save path
                // only when coverData is not null.
                this.addCommand(saveCoverCommand); // Save Cover command
            } else {
                this.append(app.fileIcon);
            }

            this.append("\r\n");
            this.append("Na\u043ce: " + path);
            this.append("\r\n");
            // Minutes and seconds are each padded to width 2: a duration of 125 gives 125/60 = 2
            // and 125%60 = 5, shown as "02:05".
            this.append("Duration: " + BitmapFont.padNumber((int)(trackInfo.duration/60), 2) + ":" + BitmapFont.padNumber((int)(trackInfo.duration%60), 2));
            this.append("\r\n");
            this.append("Siz\u0435: " + BitmapFont.formatSize(trackInfo.size));

            this.append("\r\nMetaData\r\n");
            // This overwrites the title, artist and album read from ID3v2; the ID3v1 read below
            // overwrites them again, so each section must be appended right after its own read.
            trackInfo.readMetaData();
            this.append("Titl\u0435: " + trackInfo.title + "\r\n");
            this.append("\r\n");
            this.append("Artist: " + trackInfo.artist + "\r\n");
            this.append("\r\n");
            this.append("\u0410lbu\u043c: " + trackInfo.album  + "\r\n");

            this.append("\r\nID3v1\r\n");
            trackInfo.readId3v1();
            this.append("Titl\u0435: " + trackInfo.title + "\r\n");
            this.append("\r\n");
            this.append("Artist: " + trackInfo.artist + "\r\n");
            this.append("\r\n");
            this.append("\u0410lbu\u043c: " + trackInfo.album + "\r\n");

            this.append("\r\nID3v2\r\n");
            this.append("Titl\u0435: " + id3v2Title + "\r\n");
            this.append("\r\n");
            this.append("Artist: " + id3v2Artist + "\r\n");
            this.append("\r\n");
            this.append("\u0410lbu\u043c: " + id3v2Album + "\r\n");

        } else // Folder selected
        {
            // These stay 0 if the folder cannot be opened or queried, because the IOException is
            // swallowed and the form still shows every line.
            long dirSize = 0, availableSize = 0, totalSize = 0, usedSize = 0;

            try {
                FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
                try {
                    dirSize = fc.directorySize(true);
                    availableSize = fc.availableSize();
                    totalSize = fc.totalSize();
                    usedSize = fc.usedSize();
                } finally {
                    // The connection is closed even if one of the size queries throws.
                    fc.close();
                }
            } catch (java.io.IOException ioex) {
            }
            
            this.addCommand(backCommand);
            this.setCommandListener(this);

            this.append(app.folderIcon);
            this.append("\r\n");
            this.append("Na\u043ce: " + path);
            this.append("\r\n");
            this.append("Siz\u0435: " + BitmapFont.formatSize(dirSize));
            this.append("\r\n");
            this.append("Memory Status:");
            this.append("\r\n");
            this.append("Used: " + BitmapFont.formatSize(usedSize));
            this.append("\r\n");
            this.append("Available: " + BitmapFont.formatSize(availableSize));
            this.append("\r\n");
            this.append("T\u043etal: " + BitmapFont.formatSize(totalSize));
        }
    }

    // Event Handling
    public final void commandAction(Command c, Displayable d) {
        // Returns to the application's main screen rather than to the previous screen.
        if (c == backCommand) {
            display.setCurrent(app);
        } else if (c == saveCoverCommand) {
            String prefix = TrackInfo.getFolder(path);
            String name = TrackInfo.getFileName(path, false);
            
            // PNG, JPEG and BMP get .png, .jpg or .bmp; any other MIME type saves the file under
            // the bare track name with no extension.
            if (coverMimeType.equals("image/png"))
            {
                name += ".png";
            }
            else if (coverMimeType.equals("image/jpeg"))
            {
                name += ".jpg";
            }
            else if (coverMimeType.equals("image/bmp"))
            {
                name += ".bmp";
            }

            try {
                // The cover goes into the track's own folder, so "/E:/a/song.mp3" with a JPEG
                // cover targets "/E:/a/" plus the name from getFileName and ".jpg".
                TrackInfo.write(prefix + name, coverData);

                Alert alert = new Alert("Inf\u043ermation");
                alert.setImage(app.infoIcon);
                alert.setType(AlertType.INFO);
                alert.setString("Cover stored " + prefix + name);
                alert.setTimeout(Alert.FOREVER);
                // The alert stays until it is dismissed and then returns to whatever screen was
                // current, which is this form.
                app.getDisplay().setCurrent(alert, app.getDisplay().getCurrent());

            } catch (java.io.IOException ioex) {
                Alert alert = new Alert("Error");
                alert.setType(AlertType.ERROR);
                alert.setString("Cover not stored " + prefix + name);
                alert.setTimeout(Alert.FOREVER);
                app.getDisplay().setCurrent(alert, app.getDisplay().getCurrent());
            }
        }
    }
    
}
