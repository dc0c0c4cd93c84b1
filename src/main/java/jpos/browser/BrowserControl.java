package jpos.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import jpos.PosUtils;
import jpos.Settings;

/**
 * A panel showing a web page in an embedded browser (JxBrowser). All the browsers of the program are made by one
 * engine, closed when the program ends. When the till's settings ask for the browser debugger, the panel is split:
 * the page on one side and the page's console messages on the other (see initialiseSplitterPosition).
 */
public class BrowserControl extends JPanel {

    /**
     * One engine is shared by every browser. It is made again lazily if it has been closed.
     */
    private static Engine engine;
    /**
     * Maps a jar folder, e.g. "jpos/browser/react_app/build/", to its temporary copy. It is only
     * used inside the synchronized extractFolder.
     */
    private static final Map<String, Path> extractedFolders = new HashMap<>();

    private final Browser browser;
    private final BrowserView view;
    /**
     * Injection runs on the browser's thread while setBoundObject may run on another, so access is
     * synchronized.
     */
    private final Map<String, Object> boundObjects = Collections.synchronizedMap(new LinkedHashMap<>());
    private JSplitPane splitPane;

    public BrowserControl() {
        this(false);
    }

    /**
     * @param injectBoundObjects true to put the objects given to setBoundObject on the window of every page the
     * browser loads (before the page's scripts run); otherwise the caller sets the browser's own InjectJsCallback.
     */
    public BrowserControl(boolean injectBoundObjects) {
        setLayout(new BorderLayout());

        browser = getEngine().newBrowser();
        view = BrowserView.newInstance(browser);

        if (injectBoundObjects) {
            browser.set(InjectJsCallback.class, params -> {
                // Only the main frame gets the objects; inner frames do not.
                if (params.frame().isMain()) {
                    synchronized (boundObjects) {
                        boundObjects.forEach((name, value) -> putOnWindow(params.frame(), name, value));
                    }
                }
                // Returned after the objects are set, so the page's scripts find them when they
                // start.
                return InjectJsCallback.Response.proceed();
            });
        }

        if (Settings.showBrowserDebugger()) {
            JTextArea console = new JTextArea();
            console.setEditable(false);
            console.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            browser.on(ConsoleMessageReceived.class, event -> {
                ConsoleMessage message = event.consoleMessage();
                String line = message.level() + ": " + message.message() + " (" + message.source() + ":" + message.lineNumber() + ")\n";
                // Console events arrive off the Swing thread, so the text area is updated on the
                // event thread.
                SwingUtilities.invokeLater(() -> console.append(line));
            });

            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, view, new JScrollPane(console));
            // A weight of 1.0 gives any extra space on resize to the page, not to the console.
            splitPane.setResizeWeight(1.0);
            add(splitPane, BorderLayout.CENTER);
        }
        else {
            add(view, BorderLayout.CENTER);
        }
    }

    private static synchronized Engine getEngine() {
        if (engine == null || engine.isClosed()) {
            Engine newEngine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
            // The hook closes this engine at exit; an engine made again later gets its own hook.
            Runtime.getRuntime().addShutdownHook(new Thread(newEngine::close));
            engine = newEngine;
        }
        return engine;
    }

    public Browser getBrowser() {
        return browser;
    }

    /**
     * Makes a Java object (or value) available to the page's scripts as window.name: on the page shown now and, when
     * this control injects its bound objects, on every page loaded later.
     */
    public void setBoundObject(String name, Object value) {
        boundObjects.put(name, value);
        // Also bound on the page shown now; later pages get the object only through the injection
        // callback.
        browser.mainFrame().ifPresent(frame -> putOnWindow(frame, name, value));
    }

    private static void putOnWindow(Frame frame, String name, Object value) {
        JsObject window = frame.executeJavaScript("window");
        window.putProperty(name, value);
    }

    public void loadURL(String url) {
        browser.navigation().loadUrl(url);
    }

    public void loadHTML(String html) {
        browser.mainFrame().ifPresent(frame -> frame.loadHtml(html));
    }

    /**
     * Loads a page bundled in the program's resources, e.g. "/jpos/browser/react_app/build/index.html". The browser
     * cannot read inside a jar, so the page's folder (the page and the files it links to) is first copied out of
     * the jar to a temporary folder, once per run.
     */
    public void loadFromJar(String path) {
        // Resolved relative to this class unless the path starts with "/". extractFolder also
        // expects the leading "/".
        URL url = BrowserControl.class.getResource(path);
        if (url == null) {
            PosUtils.logError("Page not found in the program's resources: " + path);
            return;
        }

        try {
            // A page in a plain folder, not in a jar, loads straight from its URL.
            if ("jar".equals(url.getProtocol())) {
                url = extractFolder(path, url);
            }
            loadURL(url.toExternalForm());
        }
        catch (IOException e) {
            PosUtils.logError(e);
        }
    }

    private static synchronized URL extractFolder(String path, URL url) throws IOException {
        // e.g. "/jpos/browser/react_app/build/index.html" gives "jpos/browser/react_app/build/".
        // The leading slash is dropped to match jar entry names. The trailing slash is kept so
        // only entries inside that folder match.
        String folder = path.substring(1, path.lastIndexOf('/') + 1);
        // A folder is extracted once per run; later calls reuse the copy.
        Path target = extractedFolders.get(folder);
        if (target == null) {
            target = Files.createTempDirectory("jpos-browser");
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            // Without caching, the JarFile belongs to this connection, so closing it here does not
            // close a shared cached one.
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                        // Entry paths stay relative to the folder, keeping subfolders, so the
                        // page's relative links still resolve.
                        Path file = target.resolve(entry.getName().substring(folder.length()));
                        Files.createDirectories(file.getParent());
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, file);
                        }
                    }
                }
            }
            Path extracted = target;
            // A final copy of target for the lambda; the temporary folder is deleted when the
            // program exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteFolder(extracted)));
            extractedFolders.put(folder, target);
        }
        // Points at the page file inside the copy, e.g. ".../index.html".
        return target.resolve(path.substring(path.lastIndexOf('/') + 1)).toUri().toURL();
    }

    private static void deleteFolder(Path folder) {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order deletes files before their folders. Failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException ignored) {
        }
    }

    public void reload() {
        browser.navigation().reload();
    }

    /**
     * Places the splitter between the page and the debugger, when the debugger is shown.
     * @param orientation JSplitPane.HORIZONTAL_SPLIT (debugger on the right) or VERTICAL_SPLIT (debugger below).
     * @param position the width (or height) given to the page.
     */
    public void initialiseSplitterPosition(int orientation, int position) {
        if (splitPane != null) {
            splitPane.setOrientation(orientation);
            splitPane.setDividerLocation(position);
        }
    }

    /** Places the splitter with the debugger below the page, the page given the height passed. */
    public void initialiseSplitterPosition(int position) {
        initialiseSplitterPosition(JSplitPane.VERTICAL_SPLIT, position);
    }

    /** Gives the keyboard focus to the page, now or as soon as it is shown. */
    public void requestViewFocus() {
        // Focus can only go to a showing component; otherwise the request waits until it is shown,
        // and the listener then removes itself.
        if (view.isShowing()) {
            view.requestFocusInWindow();
        }
        else {
            view.addHierarchyListener(new HierarchyListener() {
                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && view.isShowing()) {
                        view.removeHierarchyListener(this);
                        view.requestFocusInWindow();
                    }
                }
            });
        }
    }

    /** Closes the browser and lets go of the objects bound to its pages. Safe to call more than once. */
    public void disposeBrowserObjects() {
        // Drops the references, so bound Java objects are no longer held by this control.
        boundObjects.clear();
        // The check makes a second call do nothing.
        if (!browser.isClosed()) {
            browser.close();
        }
    }
}
