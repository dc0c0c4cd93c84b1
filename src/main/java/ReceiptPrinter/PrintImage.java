package ReceiptPrinter;

/**
 * Prints an image to the printer port using ESC codes.
 * Arguments are the printer port followed by the image file.
 */
public class PrintImage
{
    public static void main(String[] args)
    {
    	// An empty port or file name exits without printing.
    	if (Gen.NVLString(args[0], "").equals("") || Gen.NVLString(args[1], "").equals(""))
		{
    		return;
		}
        ImagePrinter ip = new ImagePrinter(args[0], args[1]);
			ip.PrintImage();
    }
}
