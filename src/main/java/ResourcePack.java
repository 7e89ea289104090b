/*
 * Loads packed resources from the jar using three index streams. One gives each resource's offset
 * into a single concatenated byte buffer; the others list the chunk files that fill that buffer
 * and each chunk's start offset. getResource loads the index and buffer on first use and returns a
 * copy of one resource's bytes. The image helpers decode those bytes into a shared cache of Image
 * slots. Callers fill the cache either at once through loadImages, or one entry per loadNextQueued
 * call after queueImages. getImageWithPalette rewrites a PNG palette chunk and its CRC before
 * decoding.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourcePack {
	/**
	 * Resource i spans indexOffsets[i] up to indexOffsets[i+1]; the final entry is the total size.
	 */
	private static int[] indexOffsets;
    private static String[] dataNames;
    private static String indexPath = "/pak.idx";
    private static String dataPath = "/FILE";
    private static String dataOffsetPath = "/FILE_OFF";
    private static int[] dataOffsets;
    private static boolean dataLoaded;
    private static byte[] dataBuffer;
    /**
     * One slot per resource index; null means not loaded.
     */
    private static Image[] images = new Image[235];
    /**
     * Pending image indices; queueIndex is the next position to load.
     */
    private static int[] queue;
	private static int queueIndex;
	private static int[] crcTable = null;

    private static void loadIndex() {
    	DataInputStream in;
    	
        if (indexOffsets == null) {
            try {
                in = new DataInputStream((new Object()).getClass().getResourceAsStream(indexPath));
                // 236 big-endian ints: 235 start offsets plus the end offset.
                indexOffsets = new int[236];
                for (int i = 0; i <= 235; i++) {
                    indexOffsets[i] = in.readInt();
                }
                in.close();
                in = new DataInputStream((new Object()).getClass().getResourceAsStream(dataPath));
                // A short count followed by UTF-encoded file names.
                dataNames = new String[in.readShort()];
                for (int i = 0; i < dataNames.length; i++) {
                    dataNames[i] = in.readUTF();
                }
                in.close();
                in = new DataInputStream((new Object()).getClass().getResourceAsStream(dataOffsetPath));
                dataOffsets = new int[in.readShort()];
                for (int i = 0; i < dataOffsets.length; i++) {
                    dataOffsets[i] =in.readInt();
                }
                in.close();
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void loadData() {
    	DataInputStream in;
    	
        try {
            loadIndex();
            // Sized from the final index entry, the total data length.
            dataBuffer = new byte[indexOffsets[235]];
            // Each chunk but the last fills up to the next chunk's offset, and the last fills to
            // the buffer end; offsets [0, 1000] with a 2500-byte buffer read 1000 and then 1500
            // bytes.
            for (int i = 0; i < dataNames.length - 1; i++) {
                in = new DataInputStream((new Object()).getClass().getResourceAsStream(dataNames[i]));
                in.readFully(dataBuffer, dataOffsets[i], dataOffsets[i + 1] - dataOffsets[i]);
                in.close();
            }
            in = new DataInputStream((new Object()).getClass().getResourceAsStream(dataNames[dataNames.length - 1]));
            in.readFully(dataBuffer, dataOffsets[dataNames.length - 1], dataBuffer.length - dataOffsets[dataNames.length - 1]);
            in.close();
            dataLoaded = true;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    public static final byte[] getResource(int index) {
    	byte[] data;
    	
        loadIndex();
        if (!dataLoaded) {
            loadData();
        }
        // Returns a fresh copy, so callers may modify it without altering dataBuffer.
        data = new byte[indexOffsets[index + 1] - indexOffsets[index]];
        System.arraycopy(dataBuffer, indexOffsets[index], data, 0, data.length);
        return data;
    }

    public static final short[] getShortArray(int index) {
    	byte[] data;
    	short[] array;

        data = getResource(index);
        // Each 4-byte record yields one short from its low two bytes, read big-endian; 00 00 01 2C
        // gives 300, and any trailing bytes beyond a multiple of four are ignored.
        array = new short[data.length >> 2];
        for (int i = 0; i < array.length; i++) {
            array[i] = (short) ((data[i * 4 + 2] & 0xFF) << 8 | (data[i * 4 + 3] & 0xFF));
        }
        return array;
    }

    public static final void loadImages(int[] range, boolean flush) {
    	boolean act;
    	
        // With flush set, every slot whose index is not in range is cleared.
        if (flush) {
            for (int i = 0; i < images.length; i++) {
                act = false;
                for (int j = 0; j < range.length; j++) {
                    if (i == range[j]) {
                        act = true;
                        break;
                    }
                }
                if (!act) {
                    images[i] = null;
                }
            }
        }
        System.gc();
        JTCMIDlet.logInfo("Загрузка изображений " + range);
        // Decodes only listed slots that are still empty, and keeps images already loaded.
        for (int i = 0; i < images.length; i++) {
            for (int j = 0; j < range.length; j++) {
                if (i == range[j]) {
                    if (images[i] == null) {
                        images[i] = createImage(i);
                    }
                }
            }
        }
        System.gc();
    }

    public static final void releaseImages(int[] range) {
        for (int i = 0; i < range.length; i++) {
            images[range[i]] = null;
        }
        System.gc();
    }

    public static final int queueImages(int[] range, boolean flush) {
    	boolean act;
    	
        // Appends range to the pending queue: [3, 4] plus [7] becomes [3, 4, 7], and 3 is
        // returned.
        if (queue != null) {
            int[] copy;
            copy = new int[queue.length + range.length];
            for (int i = 0; i < queue.length; i++) {
                copy[i] = queue[i];
            }
            for (int i = queue.length; i < copy.length; i++) {
                copy[i] = range[i - queue.length];
            }
            queue = copy;
        } else {
            // The queue aliases the caller's array.
            queue = range;
        }
        // Restarts at the front, so entries already loaded are passed over cheaply because their
        // slots are non-null.
        queueIndex = 0;
        for (int i = 0; i < images.length; i++) {
            act = false;
            for (int j = 0; j < range.length; j++) {
                if (i == range[j]) {
                    act = true;
                    break;
                }
            }
            // Flush keeps only the indices in this call's range, even if earlier calls queued
            // others.
            if (!act && flush) {
                images[i] = null;
            }
        }
        System.gc();
        return queue.length;
    }

    /**
     * Call after queueImages, since queue is read without a null check; it returns false and drops
     * the queue once every entry is consumed.
     */
    public static final boolean loadNextQueued() {
        if (queueIndex < queue.length) {
            if (images[queue[queueIndex]] == null) {
                images[queue[queueIndex]] = createImage(queue[queueIndex]);
            }
            queueIndex += 1;
            return true;
        }
        queue = null;
        return false;
    }

    public static final Image getImage(int index) {
        return images[index];
    }
    
    public static final Image createImage(int index) {
    	Image image;
    	byte[] data;
    	
        image = null;
        loadIndex();
        // An empty resource or a decode failure yields null.
        if ((data = getResource(index)).length != 0) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch(Exception ex) { 
                ex.printStackTrace(); 
            }
        }
        return image;
    }
    
    /**
     * Ignores index and copies column 1 of the first 197 rows of the translation table.
     */
    public static final String[] getStrings(int index) {
    	String[] strings;

        strings = new String[197];
        for (int i = 0; i < 197; i++) {
            strings[i] = TextResources.translations[i][1];
        }
        return strings;
    }
    
    public static final String formatString(String string, String[] arguments) {
    	StringBuffer str;

        str = new StringBuffer(string);
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '%' && i < str.length() - 1 && (str.charAt(++i) >= '0' && str.charAt(i) <= '9')) {
            	int j;
            	
                j = str.charAt(i) - '0';
                i--;
                // Removes three characters from the percent sign onward, so a placeholder such as
                // "%1$" becomes arguments[1].
                str.delete(i, i + 3);
                str.insert(i, arguments[j]);
            }
        }
        return str.toString();
    }

	// Replaces the PNG palette chunk with the given palette and recomputes its CRC
	public static final Image getImageWithPalette(int index, int palette) {
		Image image;
		byte[] data;
		int offset;
		int length;
		long crc;

		image = null;
		// Other indices patch Vehicle.bodyData in place, so the shared array keeps the new palette.
		if (index == 62) {
			data = getResource(index);
		} else {
			data = Vehicle.bodyData;
		}
		// Offset of the chunk's 4-byte length field, which precedes the PLTE type.
		offset = findPaletteOffset(data);
		// Big-endian chunk data length.
		length = (data[offset] << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
		if (length < Vehicle.palettes[palette - 1].length) return null;
		// Skips the length and type fields to reach the chunk data.
		offset += 8;
		System.arraycopy(Vehicle.palettes[palette - 1], 0, data, offset, Vehicle.palettes[palette - 1].length);
		// The PNG chunk CRC covers the type and the data, then is written just after the data.
		crc = crc32(data, offset - 4, length + 4);
		writeInt32BE(data, offset + length, crc);
		if (data.length != 0) {
			try {
				image = Image.createImage(data, 0, data.length);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return image;
	}

	private static int findPaletteOffset(byte[] data) {
		int i;
		
		// In a PNG with an 8-byte signature and a 13-byte IHDR, 8+4+4+13+4 = 33 bytes come before
		// PLTE's length field, so the type sits at 37.
		if (!(data[37] != 'P' || data[38] != 'L' || data[39] != 'T' || data[40] != 'E')) return 33;
        for (i = 0; i < data.length - 3; i++) {
			if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
                return i - 4;
            }
		}
		return -1;
	}

	private static long crc32(byte[] buf, int offset, int length) {
		int result;
		
		if (crcTable == null) {
			crcTable = buildCrcTable();
		}
		// Standard CRC-32: start from all ones, use one table lookup per byte, invert at the end,
		// and mask to an unsigned 32-bit value.
		for (result = 0xffffffff; --length >= 0;) {
			result = crcTable[(result ^ buf[offset++]) & 0x000000ff] ^ (result >>> 8);
		}
		return (~result & 4294967295L);
	}
	
	/**
	 * Builds a table from the reflected polynomial 0xedb88320, with 8 shift steps per entry.
	 */
	private static int[] buildCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0;) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
		return crcTable;
	}

	/**
	 * Writes the low 32 bits of value in big-endian order.
	 */
	private static void writeInt32BE(byte[] dest, int offset, long value) {
		dest[offset++] = (byte) ((value >>> 24) & 0xffL);
		dest[offset++] = (byte) ((value >>> 16) & 0xffL);
		dest[offset++] = (byte) ((value >>> 8) & 0xffL);
		dest[offset] = (byte) (value & 0xffL);
	}
}
