/*
 * Shows a picker screen for choosing an image file from the device file system and hands the
 * chosen path, or null on Cancel, back to a TagEditForm. At the top level it lists the file-system
 * roots; inside a folder it lists subfolders and only .bmp, .png and .jpg files, with "../" to go
 * up. Every navigation step changes currentDir and then calls refreshList, which builds a new List
 * and makes it the current screen.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener
{

    private Display display;
    /**
     * Receives the result through onFileSelected, which also switches the display back to the
     * editor.
     */
    private TagEditForm editor;

    private List list;

    private Image folderIcon;
    private Image fileIcon;

    /**
     * Always ends with "/": it starts as "/", and each step either appends a folder entry that
     * ends in "/" or cuts back to just after a slash, so "/" alone means the root listing.
     */
    private String currentDir = "/";

    private Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    private Command chooseCommand = new Command("Choose", Command.OK, 0);

    public FileBrowser(Display d, TagEditForm ed)
    {
        display = d;
        editor = ed;
        
        // Load icons:
        try
        {
            // If either image fails to load, the exception is swallowed and that icon stays null.
            // If the folder icon fails, the file icon is never tried, and entries are then
            // appended without an icon.
            folderIcon = Image.createImage("/folder.png");
            fileIcon = Image.createImage("/art.png");
        }
        catch (IOException e)
        {
            // Failed to load icons
        }

        // Display content of the root folder
        this.refreshList();
    }

    private void refreshList()
    {
        // A fresh List is made on every refresh, so commands and the listener have to be attached
        // again each time.
        list = new List(this.currentDir, Choice.IMPLICIT);

        list.addCommand(cancelCommand);
        list.setSelectCommand(chooseCommand);

        list.setCommandListener(this);

        // List folder contents
        Enumeration e = null;
        FileConnection fc = null;

        if (this.currentDir.equals("/"))
        {
            try
            {
                // If current directory is root, list roots
                e = FileSystemRegistry.listRoots();
            }
            catch (Exception ex)
            {
                // Unable to list FS roots
            }
        }
        else
        {
            // Add link to parent directory
            list.append("../", folderIcon);

            try
            {
                // List folder contents
                fc = (FileConnection) Connector.open("file://" + this.currentDir, Connector.READ);
                try
                {
                    e = fc.list("*", true);
                }
                finally
                {
                    fc.close();
                }
            }
            catch (Exception ex)
            {
                // Unable to list folder contents
            }
        }

        if (e != null)
        {
            while (e.hasMoreElements())
            {
                // Concatenating with "" turns the enumerated object into a String.
                String filename = "" + e.nextElement();
                // Folder entries end in "/": the slash is dropped, the last path segment is kept,
                // and the slash is added back. Root "E:/" becomes "E:" and is shown as "E:/".
                if (filename.endsWith("/"))
                {
                    filename = filename.substring(0, filename.length() - 1);
                    filename = filename.substring(filename.lastIndexOf('/') + 1);
                    list.append(filename + "/", folderIcon);
                }
                else
                {
                    // Files whose extension is not one of the three image types are not added to
                    // the list.
                    filename = filename.substring(filename.lastIndexOf('/') + 1);
                    String lowerName = filename.toLowerCase();
                    if (lowerName.endsWith(".bmp") || lowerName.endsWith(".png") || lowerName.endsWith(".jpg"))
                    {
                        list.append(filename, fileIcon);
                    }
                }
            }
        }
        
        // Display the List
        display.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // A null path tells the editor that nothing was chosen.
        if (c == cancelCommand)
        {
            editor.onFileSelected(null);
        }
        else if (c == chooseCommand)
        {
            int index = list.getSelectedIndex();
            if (index != -1)
            {
                // The entry is upper-cased for the comparisons below only; the file path handed
                // back to the editor keeps the name as listed.
                String selectedString = list.getString(index).toUpperCase();

                if (selectedString.equals("../"))
                {
                    // Go one folder up
                    String dir = currentDir.substring(0, currentDir.length() - 1);
                    // Cuts back to the parent folder. "/E:/Music/" becomes "/E:/Music", the last
                    // slash is at 3, and the result is "/E:/"; from "/E:/" this gives "/", the
                    // root listing.
                    int lastSlash = dir.lastIndexOf('/') + 1;
                    currentDir = dir.substring(0, lastSlash);
                    
                    this.refreshList();
                    return;
                }

                // The original, non-upper-cased entry is appended, so "/" plus "E:/" gives "/E:/".
                if (selectedString.endsWith("/"))
                {
                    // Go deeper
                    currentDir += list.getString(index);

                    this.refreshList();
                    return;
                }
                
                // File selected - return its path to the editor form
                editor.onFileSelected(currentDir + list.getString(index));
            }
        }
    }
}
