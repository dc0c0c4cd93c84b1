/*
 * Runs a slide show on its own thread, showing each .jpg, .gif and .png file in the configured
 * folder, in name order, inside a dialog that the constructor opens. The show repeats until the
 * dialog is hidden or disposed. endSlidShow disposes the dialog, which ends the loop, and a
 * per-till ini file sets the pause between images.
 */
package jpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Properties;

public class SlideShow extends Thread {
	DlgImage dlgImage;
	StoreParams sParams;
	/**
	 * Pause between images in milliseconds.
	 */
	int nPause = 2000;
	private Properties props = new Properties();

	public SlideShow(PosFrame frParent, StoreParams sParams) {
		this.sParams = sParams;
		dlgImage = new DlgImage(frParent, StoreParams.res.getString("SlideShow"), sParams.slideShowPath + sParams.tillnum + "Image.ini", false);

		dlgImage.setVisible(true);
	}
	public boolean isRunning() {
		if (dlgImage == null)
			return false;
		return dlgImage.isVisible();
	}

	public void endSlidShow() {
		if (dlgImage != null && dlgImage.isVisible())
			dlgImage.dispose();
	}

	@Override
	public void run() {
		String sFileName = null;
		String sFileExt = null;

		File dir = new File(sParams.slideShowPath);
		// A null list means the folder could not be read, so the thread ends without showing
		// anything and leaves the dialog as it is.
		String[] children = dir.list(); // get list of files in directory

		if (children != null) {
			try {
				loadSettings(sParams.slideShowPath + sParams.tillnum + "Image.ini");
			} catch (Exception ex) {
			}

			// Sort the filenames alphabetically for consistency
			Arrays.sort(children);

			while (dlgImage != null && dlgImage.isVisible()) {
				for (int i = 0; i < children.length && dlgImage.isVisible(); i++) {
					// Get filename of file or directory

					if (children[i].length() > 4) {
						// Only the last four characters are checked, in lower case, so names of
						// four characters or fewer are skipped.
						sFileExt = children[i].substring(children[i].length() - 4, children[i].length()).toLowerCase();
						if (sFileExt.equals(".jpg") || sFileExt.equals(".gif") || sFileExt.equals(".png")) {
							sFileName = sParams.slideShowPath + children[i];

							dlgImage.setImage(sFileName, StoreParams.res.getString("SlideShow"));
							dlgImage.repaint();

							try {
								Thread.sleep(nPause);
							} catch (InterruptedException ex) {
								PosUtils.logError(ex);
							}
						}
					}
				}
			}
			if (dlgImage != null)
				dlgImage.dispose();
		}
	}

	private void loadSettings(String fileName) throws FileNotFoundException {
		props.clear();

		if (new File(fileName).exists()) {
			try (FileInputStream in = new FileInputStream(fileName)) {
				props.load(in);

				// The pause is given in seconds: pause=5 gives 5000 ms and a missing key gives
				// 2000 ms. A non-numeric value is logged and the previous pause is kept.
				nPause = Integer.parseInt(props.getProperty("pause", "2")) * 1000;
			} catch (Exception ex) {
				PosUtils.logError(ex);
			}
		} else
			nPause = 2000;
	}
}
