/*
 * Draws text in a proportional bitmap font, draws bevelled boxes and formats strings for display.
 * A static initializer cuts font.png into 162 glyph images using widths read from font.dat,
 * filling glyphOffsets, glyphWidths and glyphImages in one shared index order. drawText and
 * measureText use the same character-to-glyph mapping, so a measured width matches how far drawing
 * advances.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
    /**
     * RGB values that drawBevel passes to setColor; they are public, so callers can restyle the
     * bevels drawn after a change.
     */
    public static int faceColor = 13947080;
    public static int highlightColor = 16777215;
    public static int shadowColor = 8421504;
    public static int outlineColor = 0;
    private static int[] glyphOffsets = new int[162];
    private static int[] glyphWidths = new int[162];
    private static Vector glyphImages = new Vector();
    public static int glyphHeight;
    
    static {
      try {
        Image image = Image.createImage("/font.png");
        InputStream fontDat = Graphics.class.getResourceAsStream("/font.dat");
        int x = 0;
        glyphHeight = image.getHeight();
        String glyphWidthString = "";

        // font.dat lists the glyph widths, separated by ',' or '\0'; glyphs lie side by side in font.png
        for (int glyphIndex = 0; glyphIndex < 162; ) {
          int ch;
          if ((ch = fontDat.read()) != -1) {
            if (ch != ',' && ch != 0) {
              glyphWidthString += (char) ch;
            } else {
              // Offsets accumulate: with "5,6," glyph 0 starts at x 0 and is 5 wide, and glyph 1
              // starts at 5 and is 6 wide. A width is stored only when its separator is read.
              glyphOffsets[glyphIndex] = x;
              glyphWidths[glyphIndex] = Integer.parseInt(glyphWidthString);
              glyphImages.addElement(Image.createImage(image, x, 0, glyphWidths[glyphIndex], glyphHeight, Sprite.TRANS_NONE));
              x += glyphWidths[glyphIndex];
              glyphWidthString = "";
              ++glyphIndex;
            }
          }
        }

        fontDat.close();
      } catch (Exception ex) { }
    }

    public static void drawBevel(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(faceColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(highlightColor);
      // Highlight and shadow lines sit one pixel inside the top-left and bottom-right. The outline
      // covers only the outer right and bottom edges, so the outer top and left edges keep the
      // face colour.
      graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
      graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
      graphics.setColor(shadowColor);
      graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
      graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
      graphics.setColor(outlineColor);
      graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
      graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    public static void drawText(Graphics graphics, String text, int x, int y) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);

      for (int i = 0; i < chars.length; ++i) {
        int ch;
        // map Cyrillic letters onto the glyphs that follow the ASCII range
        if ((ch = chars[i]) >= 128) {
          if (ch == 1025) {
            ch = 128;
          } else if (ch == 1105) {
            ch = 129;
          } else if (ch >= 1040 && ch <= 1103) {
            ch -= 910;
          }
        }

        // Glyph number is the code minus 32: space gives 0 and 'A' gives 33. Ё (1025) becomes 128,
        // then 96. А (1040) becomes 130, then 98. я (1103) ends at 161, the last of the 162
        // glyphs.
        ch -= 32;
        int glyphWidth = glyphWidths[ch];
        graphics.drawImage((Image) glyphImages.elementAt(ch), x, y, 0);
        // One pixel of spacing follows every glyph.
        x += glyphWidth + 1;
      }
    }

    public static int measureText(String text) {
      int x = 0;
      char[] chars = text.toCharArray();

      for (int i = 0; i < chars.length; ++i) {
        int ch;
        if ((ch = chars[i]) >= 128) {
          if (ch == 1025) {
            ch = 128;
          } else if (ch == 1105) {
            ch = 129;
          } else if (ch >= 1040 && ch <= 1103) {
            ch -= 910;
          }
        }

        ch -= 32;
        // Adds the same one-pixel gap as drawText, even after the last glyph, so widths 5 and 6
        // give 13.
        x += glyphWidths[ch] + 1;
      }

      return x;
    }

    public static String toUpperCaseText(String text) {
      if (text == null || text.equals("")) {
        return "";
      } else {
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
          // Cyrillic lowercase 1072–1103 and Latin a–z both move down 32, ё becomes Ё, and every
          // other character stays as it is.
          if (chars[i] >= 1072 && chars[i] <= 1103) {
            chars[i] = (char) (chars[i] - 32);
          } else if (chars[i] >= 97 && chars[i] <= 122) {
            chars[i] = (char) (chars[i] - 32);
          } else if (chars[i] == 1105) {
            chars[i] = (char) 1025;
          }
        }

        return String.valueOf(chars);
      }
    }

    public static String padNumber(int number, int length) {
      String str;
      // Zeros are prepended until the length is reached, so (7, 3) gives "007". A number that is
      // already long enough is returned unchanged.
      for (str = "" + number; str.length() < length; str = "0" + str) { ; }

      return str;
    }

    public static String formatSize(long size) {
      if (size < 1000L) {
        return size + " byte";
      } else {
        // Integer division truncates, so 1999 gives 1 and 999999 gives 999 of the thousands unit.
        return size < 1000000L
                ? size / 1000L + " \u041ab"
                : size / 1000000L + " \u041cb";
      }
    }
}
