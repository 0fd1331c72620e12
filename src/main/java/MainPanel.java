/*
 * Builds the install prompt that CfInstallApplet places on screen and runs the install when its
 * button is pressed. The constructor picks the prompt and button text from the install source and,
 * for INSTALL_SERVER and INSTALL_ARC, loads a licence text from the code base into a scroll pane.
 * Pressing the button disables it and starts run on a new thread. That thread either sends the
 * browser to an external page (INSTALL_GOOGLE) or downloads the setup program and archive into a
 * new temporary directory, runs the setup and deletes the files. The download URLs come from the
 * applet's getters, so the applet's probe must already have run.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

class MainPanel extends Panel implements ActionListener, Runnable {

	Button _button;
	JTextPane _label;
	JProgressBar _progressBar;

	/**
	 * Both stay null unless the source shows a licence; doLayout tests the scroll pane for null to
	 * decide where the button goes.
	 */
	protected JTextPane _eulaTextPane = null;
	JScrollPane _eulaParentPane = null;

	private int _installFrom;

	private CfInstallApplet _applet;

	MainPanel(CfInstallApplet myApplet, int installFrom) {

		this._applet = myApplet;
		this._installFrom = installFrom;
		try {

			setBackground(Color.white);

			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			String labelText; // The text for the description label.
			String buttonText;

			// INSTALL_SERVER and INSTALL_ARC share their text, and any other value, INSTALL_GOOGLE
			// included, gets the redirect prompt.
			switch (this._installFrom) {

			case CfInstallApplet.INSTALL_MEDIAFLUX: {
				labelText = "This version of Internet Explorer requires a plugin to run Mediaflux.\n\n"
						+ "Click on the button below to install the plugin and start Mediaflux.";
				buttonText = "Install and Continue";
				break;
			}

			case CfInstallApplet.INSTALL_SERVER:
			case CfInstallApplet.INSTALL_ARC: {
				labelText = "This version of Internet Explorer requires a plugin to run Mediaflux.\n\n"
						+ "Click on the button below to accept the licence and install the plugin.";
				buttonText = "Accept and Install";
				break;
			}

			default: {
				labelText = "This version of Internet Explorer requires the Chrome Frame extension to run Mediaflux.\n\n"
						+ "Click on the button below to proceed to the installation site.";
				buttonText = "Proceed";
				break;
			}
			}

			// Create the label
			this._label = new JTextPane();
			this._label.setText(labelText);
			StyledDocument doc = this._label.getStyledDocument();
			SimpleAttributeSet justified = new SimpleAttributeSet();
			StyleConstants.setAlignment(justified, StyleConstants.ALIGN_JUSTIFIED);
			// Justification is applied after setText because the attributes cover only the
			// characters present at that moment.
			doc.setParagraphAttributes(0, doc.getLength(), justified, false);
			this._label.setEditable(false);
			Font font = new Font("SansSerif", Font.PLAIN, 16);
			this._label.setFont(font);
			this.add(this._label);

			this._button = new Button(buttonText);
			this._button.addActionListener(this);
			this._button.setFont(font);
			this.add(this._button);

			// Starts hidden; run resets its range to the expected byte total before showing it.
			this._progressBar = new JProgressBar(0, 133);
			this._progressBar.setVisible(false);
			this.add(this._progressBar);

			if (this._installFrom == CfInstallApplet.INSTALL_SERVER
					|| this._installFrom == CfInstallApplet.INSTALL_ARC) {
				// Create the EULA display if required
				this._eulaTextPane = new JTextPane();
				// Read the EULA text from the server
				URL url = new URL(myApplet.getCodeBase(), "eula.txt");
				InputStream is = url.openStream();
				// The \\A delimiter matches only at the start of input, so next returns the whole
				// stream as one token; an empty file makes next throw, which ends in alert.
				Scanner s = new Scanner(is).useDelimiter("\\A");
				String eulaText;
				try {
					eulaText = s.next();
				} finally {
					s.close();
					is.close();
				}

				this._eulaTextPane.setText(eulaText);

				this._eulaParentPane = new JScrollPane(this._eulaTextPane);
				this.add(this._eulaParentPane);
			}

		} catch (Throwable t) {
			// A failure here is reported but leaves a partly built panel, for example one without
			// the licence pane.
			this._applet.alert(t);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Download and install away from the event thread, which keeps painting
		this._button.setEnabled(false);
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// Redirects the parent frame and returns before any download; the finally block still
			// re-enables the button.
			if (this._installFrom == CfInstallApplet.INSTALL_GOOGLE) {
				this._applet
						.getAppletContext()
						.showDocument(
								new URL("http://www.google.com/chromeframe"),
								"_parent");
				return;
			}

			File tmpDir = Files.createTempDirectory("chrome_frame_setup")
					.toFile();

			// The bar counts bytes: download adds each chunk's size to its value, so it fills as
			// the two files arrive one after the other and reaches the maximum only if their sizes
			// add up to that figure.
			this._progressBar.setValue(this._progressBar.getMinimum());
			this._progressBar.setIndeterminate(false);
			// Expected combined size of setup.exe and chrome.7z
			this._progressBar.setMaximum(132395207);
			this._progressBar.setVisible(true);

			// Download the setup file and the 7z download file
			File setupExe = download(this._applet.getChromeFrameSetupUrl(),
					"setup.exe", tmpDir);
			File dataFile = download(this._applet.getChromeFrameSidecarUrl(),
					"chrome.7z", tmpDir);
			// Switches to an indeterminate bar while the installer runs, since its progress is not
			// reported.
			this._progressBar.setIndeterminate(true);

			String[] cmd = { setupExe.getAbsolutePath(), "--chrome-frame" };
			// Runs setup with the temporary directory as its working directory, where chrome.7z
			// sits beside it; waitFor blocks this worker thread, not the event thread.
			Process p = Runtime.getRuntime().exec(cmd, null, tmpDir);
			int result = p.waitFor();
			// Files are removed before the exit code is checked, so a failed install is cleaned up
			// too; the directory delete can succeed only once both files are gone.
			dataFile.delete();
			setupExe.delete();
			tmpDir.delete();
			if (result != 0) {
				throw new Throwable(
						String.format(
								"The chrome frame installation process failed with return code: %d",
								result));
			}

			this._progressBar.setIndeterminate(false);
			this._progressBar.setValue(this._progressBar.getMaximum());
			this._progressBar.update(this._progressBar.getGraphics());

		} catch (Throwable t) {
			this._applet.alert(t);
		} finally {
			// Re-enables the button after success, failure or redirect, so the user can try again.
			this._button.setEnabled(true);
		}
	}

	@Override
	public void doLayout() {
		// The superclass applies the BoxLayout, then each component is placed explicitly below,
		// overriding it.
		super.doLayout();
		int SPACING = 24;
		int w = getWidth();
		// With a 640-wide panel, cw is 608 and each component sits at x = 16; the label starts at
		// y 24, the licence pane at 128, the button at 352 and the bar at 424, ending at 456
		// inside the 480 panel. Without a licence the button moves to 128 and the bar to 200,
		// ending at 232 inside 240.
		int cw = (int) (0.95 * w);

		// Label
		this._label.setSize(new Dimension(cw, 80));
		this._label.setLocation(w / 2 - this._label.getWidth() / 2, SPACING);

		// EULA
		Container lastPanel;
		if (this._eulaParentPane != null) {
			this._eulaParentPane.setSize(new Dimension(cw, 200));
			// Centred with the label's width, which equals cw as set above.
			this._eulaParentPane.setLocation(
					w / 2 - this._label.getWidth() / 2,
					this._label.getY() + this._label.getHeight() + SPACING);
			lastPanel = this._eulaParentPane;
		} else {
			lastPanel = this._label;
		}

		// Button
		this._button.setSize(new Dimension(cw, 48));
		this._button.setLocation(w / 2 - this._button.getWidth() / 2,
				lastPanel.getY() + lastPanel.getHeight() + SPACING);

		// Progress bar
		this._progressBar.setSize(new Dimension(cw, 32));
		this._progressBar.setLocation(w / 2 - this._progressBar.getWidth() / 2,
				this._button.getY() + this._button.getHeight() + SPACING);
	}

	// Helper method to download a URL to a file in a specified directory and
	// update progress bar while downloading
	private File download(URL url, String fileName, File dir) throws Throwable {
		// An existing file of the same name is overwritten; try-with-resources closes both streams
		// even when a read fails, and the exception then reaches run.
		File toFile = new File(dir, fileName);
		try (FileOutputStream fos = new FileOutputStream(toFile);
				BufferedInputStream bi = new BufferedInputStream(url.openStream())) {
			// Reads in 1 MiB chunks; a read may return fewer bytes, and only numRead bytes are
			// written and counted.
			byte buf[] = new byte[1024 * 1024];
			int numRead;
			while ((numRead = bi.read(buf)) != -1) {
				fos.write(buf, 0, numRead);
				this._progressBar.setValue(this._progressBar.getValue() + numRead);
				// Draws the bar at once with its own graphics instead of waiting for a queued
				// repaint.
				this._progressBar.update(this._progressBar.getGraphics());
			}
		}

		return toFile;
	}
}
