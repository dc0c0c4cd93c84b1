package jpos.labelprinting;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A monochrome (1 bit, 1 plane) PCX image, e.g. the label logo, decoded for a label printer: the rows of the image
 * with a set bit for each black dot (as ZPL ~DG graphics take it: ~DGR:LOGO.GRF,{IMAGE_SIZE},{IMAGE_LINE},{IMAGE_DATA}).
 */
public class PcxImage {
    private static final int HEADER_SIZE = 128;

    private int width;
    private int height;
    private int totalBytesPerLine;
    private byte[] imageData;

    /**
     * @param fileName the PCX file
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file cannot be read or is not a monochrome PCX image
     */
    public PcxImage(String fileName) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            byte[] header = new byte[HEADER_SIZE];
            // Needs a full 128-byte header whose first byte is the PCX marker 0x0A; a shorter file
            // is rejected.
            if (in.readNBytes(header, 0, HEADER_SIZE) < HEADER_SIZE || header[0] != 0x0A) {
                throw new IOException(fileName + " is not a PCX image");
            }
            int bitsPerPixel = header[3];
            int planes = header[65];
            if (bitsPerPixel != 1 || planes != 1) {
                throw new IOException(fileName + " is not a monochrome PCX image (" + bitsPerPixel + " bits, " + planes + " planes)");
            }

            // The header's window bounds are inclusive, e.g. Xmin 0 and Xmax 199 give a width of
            // 200.
            width = readShort(header, 8) - readShort(header, 4) + 1;
            height = readShort(header, 10) - readShort(header, 6) + 1;
            // Bytes per row as stored, which can be more than width / 8 rounded up; the bits past
            // the width are cleared below.
            totalBytesPerLine = readShort(header, 66) * planes;
            imageData = new byte[totalBytesPerLine * height];

            // run length decoding: a byte with the two top bits set repeats the next byte (its low 6 bits) times
            boolean rle = header[2] == 1;
            int pos = 0;
            int b;
            // Decoding stops when the buffer is full or the file ends. A short file leaves the
            // rest of the buffer 0, which becomes black after the inversion.
            while (pos < imageData.length && (b = in.read()) != -1) {
                if (rle && (b & 0xC0) == 0xC0) {
                    // A run repeats 0 to 63 times and is cut off at the end of the buffer.
                    int count = b & 0x3F;
                    int value = in.read();
                    // A run byte with no value byte after it ends the decoding.
                    if (value == -1) {
                        break;
                    }
                    for (int i = 0; i < count && pos < imageData.length; i++) {
                        imageData[pos++] = (byte) value;
                    }
                } else {
                    imageData[pos++] = (byte) b;
                }
            }
        }

        // PCX stores white as 1; the printer wants 1 for black. Bits past the image width stay white (0).
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < totalBytesPerLine; col++) {
                int index = row * totalBytesPerLine + col;
                int inverted = ~imageData[index] & 0xFF;
                int firstBit = col * 8;
                if (firstBit + 8 > width) {
                    // E.g. width 203, column 25: firstBit 200, usedBits 3, mask 0xE0 keeps the top
                    // 3 bits. Column 26: usedBits 0, mask 0, so the byte is all white.
                    int usedBits = Math.max(0, width - firstBit);
                    inverted &= (0xFF << (8 - usedBits)) & 0xFF;
                }
                imageData[index] = (byte) inverted;
            }
        }
    }

    private static int readShort(byte[] data, int offset) {
        // Unsigned 16-bit little endian: the low byte comes first.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the number of bytes of one image row
     */
    public int getTotalBytesPerLine() {
        return totalBytesPerLine;
    }

    /**
     * @return the number of bytes of the image data
     */
    public int getTotalByteCount() {
        return imageData.length;
    }

    public byte[] getImageData() {
        // Returns the image's own array, so changes to it change the image.
        return imageData;
    }

    /**
     * @return the bytes as upper case hexadecimal, two characters a byte
     */
    public static String getByteArrayAsHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masked to 0-255, so each byte gives exactly two digits, e.g. 10 gives "0A".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
