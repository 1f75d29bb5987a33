import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads and writes what a track holds: its size and duration, its ID3v1 and ID3v2 tags and what
 * its path tells. Each read replaces title, artist and album, with "" where its source holds
 * nothing.
 */
public final class TrackInfo {
    // Layer III bitrates in kbit/s by bitrate index: MPEG 1, then MPEG 2 and 2.5.
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * Index 0 ("free") and 15 are rejected before the tables are used.
     */
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // MPEG 1 sampling rates in Hz; MPEG 2 has half of them and MPEG 2.5 a quarter.
    private static final int[] SAMPLING_RATES = {44100, 48000, 32000};

    public String title = "";
    public String artist = "";
    public String album = "";
    public String coverMimeType = "";
    public byte[] coverData;
    // In seconds
    public long duration;
    // In bytes
    public long size;

    private String path;

    // The midlet is not needed to read or write a track, so it may be null.
    public TrackInfo(String path, MainMidlet app) {
        this.path = path;
    }

    /**
     * Sets size from the file, and duration from the first layer III frame in the 4096 bytes after
     * the ID3v2 tag. Duration stays 0 where none is found or a read fails.
     */
    public final void readFileInfo() {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + this.path, Connector.READ);
            this.size = fc.fileSize();
            fc.close();

            // The audio starts with the first frame after the ID3v2 tag and ends before the
            // ID3v1 tag.
            int start = id3v2Size(read(this.path, 0, 10));
            // On a file under 128 bytes, the read returns the whole file, and isId3v1 rejects it.
            long end = isId3v1(read(this.path, -128, 128)) ? this.size - 128 : this.size;
            byte[] head = read(this.path, start, 4096);
            for (int i = 0; i + 2 < head.length; ++i) {
                // Version bits: 3 for MPEG 1, 2 for MPEG 2, 0 for MPEG 2.5, and 1 is reserved.
                // Layer bits 1 mean layer III.
                int version = (head[i + 1] >> 3) & 3;
                int layer = (head[i + 1] >> 1) & 3;
                int index = (head[i + 2] >> 4) & 15;
                // Frame sync, a known MPEG version, layer III, a valid bitrate and sampling rate
                if ((head[i] & 0xFF) == 0xFF && (head[i + 1] & 0xE0) == 0xE0 && version != 1 && layer == 1
                        && index != 0 && index != 15 && ((head[i + 2] >> 2) & 3) != 3) {
                    int bitrate = (version == 3 ? MPEG1_BITRATES : MPEG2_BITRATES)[index];
                    // A constant-bitrate estimate: 4,800,000 bytes at 128 kbit/s give 4,800,000 *
                    // 8 / 128,000 = 300 s.
                    this.duration = (end - start - i) * 8 / (bitrate * 1000L);
                    // A Xing or Info header in the first frame counts the frames, whose bitrate
                    // may differ from that of this frame.
                    for (int j = i + 4; j < i + 40 && j + 12 <= head.length; ++j) {
                        String id = new String(head, j, 4);
                        // Flag bit 0 means a frame count follows at offset 8.
                        if ((id.equals("Xing") || id.equals("Info")) && (head[j + 7] & 1) != 0) {
                            // For index 0: 44100 Hz for MPEG 1, 22050 Hz for MPEG 2 and 11025 Hz
                            // for MPEG 2.5.
                            int rate = SAMPLING_RATES[(head[i + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                            // 10,000 MPEG 1 frames of 1152 samples at 44100 Hz give 261 s.
                            this.duration = (long) readNumber(head, j + 8, 4, 8) * (version == 3 ? 1152 : 576) / rate;
                        }
                    }
                    return;
                }
            }
        } catch (IOException e) {
        }
    }

    public final void readId3v1() {
        // Cleared first, so a missing tag or a failed read leaves "".
        this.title = this.artist = this.album = "";
        try {
            byte[] tag = read(this.path, -128, 128);
            if (isId3v1(tag)) {
                // Three fields of 30 Latin-1 bytes after "TAG".
                this.title = decode(tag, 3, 33, 0);
                this.artist = decode(tag, 33, 63, 0);
                this.album = decode(tag, 63, 93, 0);
            }
        } catch (IOException e) {
        }
    }

    public final void readId3v2() {
        this.title = this.artist = this.album = this.coverMimeType = "";
        this.coverData = null;
        try {
            // Reads only the tag, using the size from its 10-byte header.
            readId3v2(read(this.path, 0, id3v2Size(read(this.path, 0, 10))), null);
        } catch (Exception e) {
            // A broken tag keeps what was read before the fault.
        }
    }

    /**
     * Takes title, artist and album from the path: "/c/Artist/Album/Title.mp3".
     */
    public final void readMetaData() {
        // "/c/Artist/Album/Title.mp3" gives the title "Title", the album "Album" and the artist
        // "Artist". "/c/t.mp3" gives the album "c" and no artist.
        this.title = getFileName(this.path, false);
        String folder = getFolder(this.path);
        folder = folder.substring(0, folder.length() - 1);
        this.album = getFileName(folder, true);
        folder = getFolder(folder);
        this.artist = folder.length() > 1 ? getFileName(folder.substring(0, folder.length() - 1), true) : "";
    }

    /**
     * Replaces the ID3v1 tag at the end of the file, keeping its year, comment and genre, or
     * removes it where title, artist and album are all empty.
     */
    public final void writeId3v1() throws IOException {
        // The whole file is read and written back.
        byte[] data = read(this.path, 0, Integer.MAX_VALUE);
        int end = isId3v1(data) ? data.length - 128 : data.length;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(data, 0, end);
        if (this.title.length() + this.artist.length() + this.album.length() > 0) {
            byte[] tag = new byte[128];
            if (end < data.length) {
                // The old tag is the base, so bytes 93 to 127 (year, comment, genre) stay.
                System.arraycopy(data, end, tag, 0, 128);
            } else {
                // No genre
                tag[127] = (byte) 255;
            }
            // 3 + 3 * 30 = 93 characters, each stored as its low byte.
            String text = "TAG" + field(this.title) + field(this.artist) + field(this.album);
            for (int i = 0; i < text.length(); ++i) {
                tag[i] = (byte) text.charAt(i);
            }
            file.write(tag, 0, 128);
        }
        write(this.path, file.toByteArray());
    }

    /**
     * Replaces the ID3v2 tag at the start of the file, in the version of the tag there (2.3 or
     * 2.4, 2.3 where there was none), keeping the frames it does not read. Where title, artist
     * and album are empty and there is no cover, the tag is removed.
     */
    public final void writeId3v2() throws IOException {
        byte[] data = read(this.path, 0, Integer.MAX_VALUE);
        int start = id3v2Size(data);
        // A 2.2 tag is written as 2.3, without its other frames, which readId3v2 keeps only for
        // 2.3 and 2.4.
        int version = start > 0 && data[3] == 4 ? 4 : 3;
        ByteArrayOutputStream others = new ByteArrayOutputStream();
        // A separate reader leaves this object's values alone. Its title, artist, album and
        // picture frames are not copied to others, so each is written once.
        new TrackInfo(this.path, null).readId3v2(data, others);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        if (this.title.length() + this.artist.length() + this.album.length() > 0 || this.coverData != null) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            writeTextFrame(frames, version, "TIT2", this.title);
            writeTextFrame(frames, version, "TPE1", this.artist);
            writeTextFrame(frames, version, "TALB", this.album);
            if (this.coverData != null) {
                // Latin-1 description, MIME type, front cover, empty description, picture
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                picture.write(0);
                picture.write(this.coverMimeType.getBytes());
                picture.write(new byte[]{0, 3, 0});
                picture.write(this.coverData);
                writeFrame(frames, version, "APIC", picture.toByteArray());
            }
            frames.write(others.toByteArray());
            // "ID3", the major version, revision 0 and no flags, so there is no footer or extended
            // header.
            file.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
            // Syncsafe, leaving the header out: 300 bytes of frames give 0, 0, 2, 44.
            writeNumber(file, frames.size(), 7);
            file.write(frames.toByteArray());
        }
        // The audio after the old tag, footer included, is kept. With no old tag, start is 0 and
        // the whole file follows.
        file.write(data, start, data.length - start);
        write(this.path, file.toByteArray());
    }

    /**
     * The path up to and with its last '/'.
     */
    public static String getFolder(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static String getFileName(String path, boolean withExtension) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // A leading dot is not an extension: ".mp3" stays, while "a.b.mp3" gives "a.b".
        if (!withExtension && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    /**
     * Reads up to length bytes from offset; a negative offset counts from the end of the file.
     */
    public static byte[] read(String path, long offset, int length) throws IOException {
        FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
        try {
            if (offset < 0) {
                // An offset of -128 on a 100-byte file starts at 0.
                offset = Math.max(0, offset + fc.fileSize());
            }
            InputStream in = fc.openInputStream();
            // skip may skip less than asked, so the loop repeats until done or until skip returns
            // 0.
            for (long skipped; offset > 0 && (skipped = in.skip(offset)) > 0; offset -= skipped) { ; }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops at length bytes or at the end of the stream.
            for (int count; length > 0 && (count = in.read(buffer, 0, Math.min(buffer.length, length))) > 0; length -= count) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } finally {
            fc.close();
        }
    }

    /**
     * Replaces the file with data: an existing file is deleted, then created anew.
     */
    public static void write(String path, byte[] data) throws IOException {
        FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
        try {
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            OutputStream os = fc.openOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
        } finally {
            fc.close();
        }
    }

    /**
     * Reads the ID3v2.2, 2.3 or 2.4 tag at the start of data. The frames it does not read are
     * copied to others, where that is given and the tag is a 2.3 or 2.4 one.
     */
    private void readId3v2(byte[] data, ByteArrayOutputStream others) {
        int end = id3v2Size(data);
        if (end == 0) {
            return;
        }
        int version = data[3];
        // A frame header is 3 id bytes and 3 size bytes in 2.2. In 2.3 and 2.4 it is 4 id bytes, 4
        // size bytes and 2 flag bytes.
        int headerLength = version == 2 ? 6 : 10;
        int position = 10;
        // An extended header is skipped; its size leaves itself out in 2.3 only.
        if (version > 2 && (data[5] & 0x40) != 0) {
            position += version == 3 ? readNumber(data, 10, 4, 8) + 4 : readNumber(data, 10, 4, 7);
        }
        // The data may end before the size the header claims.
        end = Math.min(end, data.length);
        // A zero byte starts the padding.
        while (position + headerLength < end && data[position] != 0) {
            String id = new String(data, position, version == 2 ? 3 : 4);
            int start = position + headerLength;
            // The size is 3 plain bytes in 2.2, 4 plain bytes in 2.3 and syncsafe in 2.4, and
            // leaves out the frame header.
            int frameSize = version == 2 ? readNumber(data, position + 3, 3, 8) : readNumber(data, position + 4, 4, version == 4 ? 7 : 8);
            // A frame that is empty or runs past the tag ends the reading.
            if (frameSize <= 0 || start + frameSize > end) {
                break;
            }
            int encoding = data[start];
            if (id.equals("TIT2") || id.equals("TT2")) {
                this.title = decode(data, start + 1, start + frameSize, encoding);
            } else if (id.equals("TPE1") || id.equals("TP1")) {
                this.artist = decode(data, start + 1, start + frameSize, encoding);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                this.album = decode(data, start + 1, start + frameSize, encoding);
            } else if (this.coverData == null && (id.equals("APIC") || id.equals("PIC"))) {
                int i = start + 1;
                if (version == 2) {
                    // A three-letter image format: JPG, PNG or BMP
                    String format = new String(data, i, 3).toLowerCase();
                    this.coverMimeType = "image/" + (format.equals("jpg") ? "jpeg" : format);
                    i += 3;
                } else {
                    // The MIME type is a Latin-1 string ending in 0.
                    for (; data[i] != 0; ++i) { ; }
                    this.coverMimeType = new String(data, start + 1, i - start - 1);
                    ++i;
                }
                // Skip the picture type, then the description up to its terminator, which is two
                // bytes wide in UTF-16.
                ++i;
                if (encoding == 1 || encoding == 2) {
                    for (; data[i] != 0 || data[i + 1] != 0; i += 2) { ; }
                    i += 2;
                } else {
                    for (; data[i] != 0; ++i) { ; }
                    ++i;
                }
                // The rest of the frame is the picture.
                this.coverData = new byte[start + frameSize - i];
                System.arraycopy(data, i, this.coverData, 0, this.coverData.length);
            } else if (others != null && version > 2) {
                // The whole frame, header and flags included, is copied unchanged.
                others.write(data, position, headerLength + frameSize);
            }
            position = start + frameSize;
        }
    }

    /**
     * The whole size of the ID3v2 tag that data starts with (header and footer included), or 0.
     */
    private static int id3v2Size(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        // The syncsafe size leaves out the 10-byte header. Size bytes 0, 0, 2, 1 give 10 + 257 =
        // 267, or 277 with a footer.
        return 10 + readNumber(data, 6, 4, 7) + ((data[5] & 0x10) != 0 ? 10 : 0);
    }

    private static boolean isId3v1(byte[] data) {
        int i = data.length - 128;
        // The tag is the last 128 bytes, starting with "TAG".
        return i >= 0 && data[i] == 'T' && data[i + 1] == 'A' && data[i + 2] == 'G';
    }

    /**
     * A big-endian number of bits per byte: 7 where it is syncsafe.
     */
    private static int readNumber(byte[] data, int offset, int length, int bits) {
        int value = 0;
        for (int i = offset; i < offset + length; ++i) {
            // With 7 bits, bytes 0, 0, 2, 1 give 2 * 128 + 1 = 257, and each byte's top bit is
            // masked off.
            value = (value << bits) | (data[i] & ((1 << bits) - 1));
        }
        return value;
    }

    private static void writeNumber(ByteArrayOutputStream out, int value, int bits) {
        // Always writes 4 bytes. With 7 bits, only values below 2^28 fit.
        for (int i = 3; i >= 0; --i) {
            out.write((value >> (bits * i)) & ((1 << bits) - 1));
        }
    }

    /**
     * Decodes ID3 text in encoding 0 (ISO-8859-1), 1 (UTF-16 with a BOM), 2 (UTF-16BE) or 3
     * (UTF-8), and cuts trailing NULs and spaces.
     */
    private static String decode(byte[] data, int offset, int end, int encoding) {
        StringBuffer text = new StringBuffer();
        if (encoding == 3) {
            try {
                text.append(new String(data, offset, end - offset, "UTF-8"));
            } catch (IOException e) {
            }
        } else if (encoding == 0) {
            for (int i = offset; i < end; ++i) {
                text.append((char) (data[i] & 0xFF));
            }
        } else {
            boolean littleEndian = false;
            if (encoding == 1 && end - offset >= 2) {
                // A BOM of FF FE means little-endian; anything else is read as big-endian.
                littleEndian = (data[offset] & 0xFF) == 0xFF;
                offset += 2;
            }
            // An odd last byte is ignored.
            for (int i = offset; i + 1 < end; i += 2) {
                int first = data[i] & 0xFF;
                int second = data[i + 1] & 0xFF;
                text.append((char) (littleEndian ? second << 8 | first : first << 8 | second));
            }
        }
        int length = text.length();
        // Drops ID3v1 NUL padding and text terminators.
        while (length > 0 && (text.charAt(length - 1) == 0 || text.charAt(length - 1) == ' ')) {
            --length;
        }
        text.setLength(length);
        return text.toString();
    }

    /**
     * An ID3v1 field: 30 characters, padded with NULs.
     */
    private static String field(String value) {
        StringBuffer text = new StringBuffer(value.length() > 30 ? value.substring(0, 30) : value);
        while (text.length() < 30) {
            text.append((char) 0);
        }
        return text.toString();
    }

    /**
     * A text frame in UTF-16 with a BOM; an empty value writes no frame.
     */
    private static void writeTextFrame(ByteArrayOutputStream out, int version, String id, String value) {
        if (value.length() == 0) {
            return;
        }
        // The encoding byte, the BOM and 2 bytes per character, with no terminator. "Hi" gives 01
        // FF FE 48 00 69 00.
        byte[] body = new byte[3 + 2 * value.length()];
        body[0] = 1;
        body[1] = (byte) 0xFF;
        body[2] = (byte) 0xFE;
        for (int i = 0; i < value.length(); ++i) {
            body[3 + 2 * i] = (byte) value.charAt(i);
            body[4 + 2 * i] = (byte) (value.charAt(i) >> 8);
        }
        writeFrame(out, version, id, body);
    }

    /**
     * The size leaves out the 10-byte header and is syncsafe in 2.4 only. The two flag bytes are
     * always 0.
     */
    private static void writeFrame(ByteArrayOutputStream out, int version, String id, byte[] body) {
        out.write(id.getBytes(), 0, 4);
        writeNumber(out, body.length, version == 4 ? 7 : 8);
        out.write(0);
        out.write(0);
        out.write(body, 0, body.length);
    }
}
