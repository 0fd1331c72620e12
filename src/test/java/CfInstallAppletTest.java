/*
 * Tests CfInstallApplet by serving its files from local HttpServers and checking the install
 * source it picks, the panel it lays out, the download it runs and the error dialogs it shows.
 * Each test starts servers through serve, which records them so stopServers can shut them after
 * the test. start wires a fresh applet to a codebase URL and runs init. click drives the button on
 * the event thread, and closeDialog polls the window list to dismiss modal errors, so tests that
 * expect a dialog run the blocking step through inBackground and join it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

// Starts the applet as its host does, with a codebase served on 127.0.0.1
public class CfInstallAppletTest {

	// A job that breaks may leave a modal dialog open
	@Rule
	public Timeout _timeout = Timeout.seconds(20);

	/**
	 * Every server started by serve, including the fixed port 8081 one, which must be released
	 * before the next test binds it again.
	 */
	List<HttpServer> _servers = new ArrayList<>();
	/**
	 * One "url target" entry per showDocument call, in call order.
	 */
	List<String> _shown = new ArrayList<>();

	@After
	public void stopServers() {
		for (HttpServer server : this._servers) {
			// A delay of 0 frees the port at once rather than waiting for open exchanges.
			server.stop(0);
		}
	}

	// Serves the given paths on 127.0.0.1:port (0: a free one), all else 404; answers 404 too while
	// the event thread is held, as a download on it would freeze the applet
	URL serve(int port, Map<String, byte[]> files) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A no-op queued behind whatever event is running; it completes only once the event
			// thread returns to its queue, so a 5 second timeout means the applet is downloading
			// on that thread.
			FutureTask<Void> eventThreadFree = new FutureTask<>(() -> null);
			EventQueue.invokeLater(eventThreadFree);
			try {
				eventThreadFree.get(5, TimeUnit.SECONDS);
			} catch (Exception e) {
				body = null;
			}
			// A length of -1 sends a 404 with no body; otherwise the exact byte count is declared.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		this._servers.add(server);
		// The actual port is read back because port 0 lets the system choose one.
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	// The host: its stub and context in one, recording what showDocument is given
	CfInstallApplet start(URL codeBase) {
		CfInstallApplet applet = new CfInstallApplet();
		// The proxy implements both interfaces, so getAppletContext can hand back the proxy
		// itself.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (host, method, args) -> {
					switch (method.getName()) {
					case "getCodeBase":
						return codeBase;
					case "getAppletContext":
						return host;
					case "showDocument":
						this._shown.add(args[0] + " " + args[1]);
						return null;
					default:
						// Returning null for a boolean method would fail on unboxing, so those get
						// false.
						return method.getReturnType() == boolean.class ? false : null;
					}
				}));
		// The applet is given a parent container before init, as a host would place it.
		new Frame().add(applet);
		applet.init();
		return applet;
	}

	static Thread inBackground(Runnable job) {
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	// Clicks the button on the event thread, as the host does, and waits until the job gives it back
	static void click(CfInstallApplet applet) {
		Button button = applet._panel._button;
		try {
			EventQueue.invokeAndWait(() -> {
				for (ActionListener listener : button.getActionListeners()) {
					// The event is null, so listeners must not read it.
					listener.actionPerformed(null);
				}
			});
			// The job disables the button while it runs; the Timeout rule ends the test if it
			// never comes back.
			while (!button.isEnabled()) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// Waits for the applet's modal error dialog, closes it and returns its message
	static String closeDialog() throws Exception {
		// 400 polls of 50 ms cover the 20 second timeout.
		for (int i = 0; i < 400; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					// JOptionPane.createDialog puts the pane as the first component of the content
					// pane.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					window.dispose();
					return (String) pane.getMessage();
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	static Map<String, byte[]> files(Object... pathsAndBytes) {
		Map<String, byte[]> files = new HashMap<>();
		// Arguments alternate path and bytes; an odd count throws on the last pair.
		for (int i = 0; i < pathsAndBytes.length; i += 2) {
			files.put((String) pathsAndBytes[i], (byte[]) pathsAndBytes[i + 1]);
		}
		return files;
	}

	@Test
	public void landsBesideTheApplet() throws Exception {
		CfInstallApplet applet = start(serve(0, files("/chrome-frame/setup.exe", new byte[1])));
		assertEquals(CfInstallApplet.INSTALL_MEDIAFLUX, applet._installFrom);
		assertEquals("Install and Continue", applet._panel._button.getLabel());
		assertNull(applet._panel._eulaParentPane);
		assertEquals(240, applet._panelHeight);
	}

	@Test
	public void landsOnPort8081WithTheLicence() throws Exception {
		byte[] eula = Files.readAllBytes(Paths.get("src/main/webapp/eula.txt"));
		// The install source on port 8081 lives under /mflux/, while the codebase serves only the
		// licence.
		serve(8081, files("/mflux/chrome-frame/setup.exe", new byte[1]));
		CfInstallApplet applet = start(serve(0, files("/eula.txt", eula)));
		assertEquals(CfInstallApplet.INSTALL_SERVER, applet._installFrom);
		assertEquals("Accept and Install", applet._panel._button.getLabel());
		assertEquals(new String(eula), applet._panel._eulaTextPane.getText());
		assertEquals(480, applet._panelHeight);
	}

	@Test
	public void proceedsToGoogleWhenNoSourceIsFound() throws Exception {
		CfInstallApplet applet = start(serve(0, files()));
		assertEquals("Proceed", applet._panel._button.getLabel());
		click(applet);
		assertEquals("[http://www.google.com/chromeframe _parent]", this._shown.toString());
	}

	@Test
	public void installDownloadsBothFilesAndStartsTheInstaller() throws Exception {
		byte[] setupExe = "#!/bin/sh\n".getBytes();
		// 3 MiB plus 7 bytes, so the copy cannot end on a whole buffer; seed 1 makes the bytes
		// repeatable.
		byte[] sidecar = new byte[3 * 1024 * 1024 + 7];
		new Random(1).nextBytes(sidecar);
		CfInstallApplet applet = start(serve(0, files("/chrome-frame/setup.exe", setupExe,
				"/chrome-frame/chrome.7z", sidecar)));
		Thread install = inBackground(() -> click(applet));
		// A downloaded file has no run bit on Linux
		String message = closeDialog();
		install.join();
		Matcher m = Pattern.compile("Cannot run program \"([^\"]*/chrome_frame_setup[^\"/]*)/setup.exe\"")
				.matcher(message);
		assertTrue(message, m.find() && message.contains("error=13"));
		File dir = new File(m.group(1));
		assertArrayEquals(setupExe, Files.readAllBytes(new File(dir, "setup.exe").toPath()));
		assertArrayEquals(sidecar, Files.readAllBytes(new File(dir, "chrome.7z").toPath()));
		// The bar counts bytes of both files, here 10 + 3145735 = 3145745.
		assertEquals(setupExe.length + sidecar.length, applet._panel._progressBar.getValue());
		// Removes the downloaded files and then the directory, which must be empty to delete.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
	}

	@Test
	public void missingLicenceShowsTheErrorAndKeepsTheButton() throws Exception {
		serve(8081, files("/mflux/chrome-frame/setup.exe", new byte[1]));
		URL codeBase = serve(0, files());
		// An array, so the background lambda can hand the applet back.
		CfInstallApplet[] applet = new CfInstallApplet[1];
		// init itself blocks on the modal dialog, so it cannot run on the test thread.
		Thread init = inBackground(() -> applet[0] = start(codeBase));
		String message = closeDialog();
		init.join();
		assertTrue(message, message.contains("FileNotFoundException") && message.contains("eula.txt"));
		assertEquals("Accept and Install", applet[0]._panel._button.getLabel());
	}
}
