/*
 * Prints an image file as a 24-dot bit image on an ESC/POS style receipt printer. PrintImage loads
 * the image and pads its height to whole 24-row bands. It grabs the pixels into an int array and
 * writes one ESC * header per band to the port, then three bytes per pixel column. The output is
 * wrapped in centre and left justification commands, with line spacing set to 24 dots so that
 * bands touch.
 */
package ReceiptPrinter;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

import jpos.PosUtils;

public class ImagePrinter implements ImageObserver
{
    // Epson ESC codes
    private static final String jLeft = (char)27 + "a" + (char) 0;
    /**
     * ESC a n sets justification: n = 0 is left and n = 1 is centre.
     */
    private static final String jCentre = (char)27 + "a" + (char) 1;

    private String fileName = null;
    private String port = null;

    public ImagePrinter(final String port, final String fileName)
    {
        this.port = port;
        this.fileName = fileName;
    }

    /**
     * Returns false when the file cannot be opened or the image has no positive size; past that
     * point it returns true, since errors while grabbing or writing are only logged or dropped.
     */
    public boolean PrintImage()
    {
        // make sure the image file can be opened
        try (FileInputStream fin = new FileInputStream(fileName))
        {
        }
        catch (Exception ex)
        {
            return false;
        }
        // ImageIcon waits for the image to load, so the size calls below get real dimensions.
        Image image = new ImageIcon(fileName).getImage();
        image.flush();
        int w = image.getWidth(this);
        int h = image.getHeight(this);
        if (w <= 0 || h <= 0)
            return false;
        // This always adds one band: h = 50 gives (2+1)*24 = 72, and h = 48 also gives 72, so the
        // band reads below stay inside the array.
        h = (h/24+1)*24;
        int[] rgbs = new int[w * h];
        int count;
        // Prefilling with 255 makes rows past the real image, which the grabber does not write,
        // read as white.
        for (count=0; count<(w*h); count++)
            rgbs[count] = 255;
        // The scan width is w and the offset 0, so pixel (x, y) sits at index y * w + x, the
        // indexing used in the loops below.
        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, rgbs, 0, w);

        try
        {
            pg.grabPixels();
            pg.getPixels();
        }
        catch (Exception ex){
            // On failure the error is logged and printing goes on with the prefilled array.
            PosUtils.logError(ex);
        }

        // The port is opened as a file path, and raw bytes are written to it.
        try (FileOutputStream fw = new FileOutputStream(port);
            DataOutputStream outImage = new DataOutputStream(fw)
        )
        {
            int n = 0;
            int y;
            int yc;
            int x;
            // Only the low 8 bits of each ARGB pixel are compared, which is the blue channel, so a
            // pixel counts as black when its blue is 0 to 127.
            final int thisBlack = 0x80; // ie less than this is black
            int Fullh;

            outImage.writeBytes(jCentre);
            // ESC 3 n: set line spacing to 24 dots
            outImage.write(27); outImage.write(51); outImage.write(24);
            // For h = 72, Fullh is 71 and the loop runs for y = 0, 24 and 48, which is three
            // bands.
            Fullh = h/24*24 - 1;

            // Logic to print 24 line bitmap images
            // for each band of 24 pixel rows send every pixel column as 3 bytes (24 bits).
            // before that define the number of pixel mode ESC * m nL nH
            // where m = 33 for 24 bit data and
            //       nL & nH are n = 256 * nH + nL ie nH = n / 256
            //                                               nL = n mod 256
            // end of each line send cr = chr 13 and LF = char 10

            for (y = 0; y < Fullh; y+=24)
            {
                outImage.write(27); // ESC
                outImage.write(42); // '*'
                outImage.write(33); // 24 bit mode
                // write keeps only the low byte, which gives nL = w mod 256; for w = 600, nL = 88
                // and nH = 2.
                outImage.write(w);
                outImage.write(w/256);
                for (x = 0; x < w; x++)
                {
                    n = 0;
                    // Each column's 24 bits run top to bottom, with the topmost pixel of every
                    // group of eight in the high bit.
                    yc = y;
                    // for this 24 pixel column combine into 3 bytes n

                    // Write three bytes
                    // 1st byte
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 128;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 64;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 32;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 16;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 8;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 4;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 2;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 1;
                    yc++;
                    // The first byte holds rows y to y+7, the second rows y+8 to y+15 and the
                    // third rows y+16 to y+23.
                    outImage.write(n);

                    n = 0;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 128;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 64;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 32;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 16;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 8;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 4;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 2;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 1;
                    yc++;
                    outImage.write(n);

                    n = 0;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 128;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 64;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 32;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 16;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 8;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 4;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 2;
                    yc++;
                    if ((rgbs[yc * w + x] & 0xFF) < thisBlack)
                        n += 1;
                    yc -= 23;
                    outImage.write(n);
                } // end of writing a complete line
                // CR LF ends the band and feeds the paper by the 24-dot spacing set above.
                outImage.write(13); // CR
                outImage.write(10); // LF
            } // end of writing lines of the image
            // ESC 2: default line spacing
            outImage.write(27); outImage.write(50);
            // This returns to left justification, undoing the centring sent at the start.
            outImage.writeBytes(jLeft);
            outImage.flush();
        }
        catch (IOException ignored)
        {
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
        rgbs = null;
        image.flush();
        image = null;
        return true;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Any image-loading callback to this observer throws.
        throw new UnsupportedOperationException("Method imageUpdate() not yet implemented.");
    }
}
