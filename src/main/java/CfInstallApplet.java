/*
 * Finds where to download an installer pair (a setup program and its companion archive) by probing
 * download locations in turn, then hosts a centred MainPanel that offers the install. Both init
 * and doLayout call ensurePanelInitialised, so whichever runs first does the probe once and builds
 * the panel, and later calls skip it. The chosen install source sets the panel size and is passed
 * to MainPanel, which later reads the URLs back through the getters. Errors are shown to the user
 * as a stack-trace dialog through alert.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.JOptionPane;

public class CfInstallApplet extends Applet {

	/**
	 * Both URLs are set together by determineChromeFrameLocation, and both are null when it
	 * returns INSTALL_GOOGLE.
	 */
	URL _setupExeUrl;
	URL _sidecarUrl;
	MainPanel _panel;
	int _panelWidth;
	int _panelHeight;
	/**
	 * Holds one of the INSTALL_ constants below, as returned by the probe.
	 */
	int _installFrom;

	public static final int INSTALL_MEDIAFLUX = 1;
	public static final int INSTALL_SERVER = 2;
	public static final int INSTALL_ARC = 3;
	public static final int INSTALL_GOOGLE = 4;

	/**
	 * Tries three locations in fixed order and returns the first that answers: the code base's own
	 * host and port, then the same host on port 8081 under /mflux, then a fixed external host. A
	 * location counts only if its setup.exe opens; the archive URL is then built next to it
	 * without being checked. Each failed probe overwrites _setupExeUrl, so the fields hold the
	 * winning pair only once the method returns.
	 */
	public int determineChromeFrameLocation() throws Throwable {
		URL baseUrl = getCodeBase();
		this._setupExeUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
				baseUrl.getPort(), "/chrome-frame/setup.exe");
		if (checkDownloadUrl(this._setupExeUrl)) {
			this._sidecarUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
					baseUrl.getPort(), "/chrome-frame/chrome.7z");
			return INSTALL_MEDIAFLUX;
		}
		this._setupExeUrl = new URL(baseUrl.getProtocol(),
				baseUrl.getHost(), 8081, "/mflux/chrome-frame/setup.exe");
		if (checkDownloadUrl(this._setupExeUrl)) {
			this._sidecarUrl = new URL(baseUrl.getProtocol(), baseUrl.getHost(),
					8081, "/mflux/chrome-frame/chrome.7z");
			return INSTALL_SERVER;
		}
		this._setupExeUrl = new URL("http://downloads.example/software/outbox/chrome-frame/setup.exe");
		if (checkDownloadUrl(this._setupExeUrl)) {
			this._sidecarUrl = new URL("http://downloads.example/software/outbox/chrome-frame/chrome.7z");
			return INSTALL_ARC;
		} else {
			this._setupExeUrl = null;
			this._sidecarUrl = null;
			return INSTALL_GOOGLE;
		}
	}

	@Override
	public void doLayout() {
		try {
			// Builds the panel if init has not, so layout never runs with a null _panel.
			ensurePanelInitialised();
			super.doLayout();
			int w = getWidth();
			int h = getHeight();

			this._panel.setSize(this._panelWidth, this._panelHeight);
			// Centres the panel: in an 800x600 applet a 640x240 panel lands at (80, 180), and in
			// an applet smaller than the panel the coordinates go negative.
			this._panel.setLocation(w / 2 - this._panelWidth / 2, h / 2
					- this._panelHeight / 2);
			this._panel.setVisible(true);
		} catch (Throwable t) {
			alert(t);
		}
	}

	public URL getChromeFrameSetupUrl() throws Throwable {
		return this._setupExeUrl;
	}

	public URL getChromeFrameSidecarUrl() throws Throwable {
		return this._sidecarUrl;
	}

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int w, int h) {
		try {
			// Repaints only once the background image has fully loaded and leaves partial updates
			// to the superclass.
			if ((infoflags & ALLBITS) != 0) {
				update(getGraphics());
			}
			return super.imageUpdate(img, infoflags, x, y, w, h);
		} catch (Throwable t) {
			alert(t);
			throw t;
		}
	}

	@Override
	public void init() {
		try {
			ensurePanelInitialised();
		} catch (Throwable t) {
			alert(t);
		}
	}

	@Override
	public void paint(Graphics g) {
		try {
			super.paint(g);

			// The image loads asynchronously; passing this as the observer sends load progress to
			// imageUpdate, which repaints once all bits have arrived.
			Image backGround = getImage(getCodeBase(), "LandingColour.png");
			g.drawImage(backGround, 0, 0, getWidth(), getHeight(), this);
		} catch (Throwable t) {
			alert(t);
			throw t;
		}
	}

	/**
	 * Renders the stack trace as HTML wrapped at 320 pixels in a modal dialog whose parent is the
	 * panel, which is still null if the failure came before the panel was built.
	 */
	void alert(Throwable t) {
		// Create string representation of stack trace
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		String stackTraceText = sw.toString();

		// Display message dialog
		String messageAsHtml = String
				.format("<html><body><p style='width: 320px;'>%s</body></html>",
						stackTraceText);
		JOptionPane.showMessageDialog(this._panel, messageAsHtml);
	}

	/**
	 * Probes and builds only on the first call; INSTALL_MEDIAFLUX shows no licence and gets a
	 * 240-high panel, while the other sources get 480.
	 */
	void ensurePanelInitialised() throws Throwable {
		try {
			if (this._panel == null) {
				this._installFrom = determineChromeFrameLocation();
				// If we're installing from Mediaflux then use a smaller panel,
				// else use the larger panel
				if (this._installFrom == INSTALL_MEDIAFLUX) {
					this._panelWidth = 640;
					this._panelHeight = 240;
				} else {
					this._panelWidth = 640;
					this._panelHeight = 480;
				}
				// A null layout leaves the panel's size and position to doLayout.
				setLayout(null);
				this._panel = new MainPanel(this, this._installFrom);
				add(this._panel);
			}
		} catch (Throwable t) {
			alert(t);
			throw t;
		}
	}

	/**
	 * Opens and at once closes the stream; any failure, such as an unknown host or an HTTP error,
	 * counts as unavailable.
	 */
	private boolean checkDownloadUrl(final URL url) {
		try {
			InputStream stream = url.openStream();
			stream.close();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
