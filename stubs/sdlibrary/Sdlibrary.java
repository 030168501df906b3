// Stand-in for the core library (sdlibrary, a Go library bound with gomobile; a maker's binary
// that can't be had). It serves no pages: it keeps what the app gives it and answers from that.
// Settings: -Dsdlibrary.port (default 8080) and -Dsdlibrary.dark (default false).
package sdlibrary;

public abstract class Sdlibrary {
    public static String base;
    public static String storage;
    public static String storeURL;
    public static AndroidCallBacks callbacks;
    public static boolean running;
    public static boolean webPortOpen;
    public static boolean diagnostic;

    public static void androidBase(String path) {
        base = path;
    }

    public static void androidStorage(String path) {
        storage = path;
    }

    public static void storeURL(String url) {
        storeURL = url;
    }

    /** The core's web page on this machine's loopback. */
    public static String getURL() {
        return "http://127.0.0.1:" + Integer.getInteger("sdlibrary.port", 8080) + "/";
    }

    /** The given URL one path level up, or "" at the top. */
    public static String backURL(String route) {
        java.net.URI uri = java.net.URI.create(route);
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        if (path.isEmpty()) return "";
        return uri.resolve(path.substring(0, path.lastIndexOf('/') + 1)).toString();
    }

    public static boolean isDark() {
        return Boolean.getBoolean("sdlibrary.dark");
    }

    public static boolean inDiagnostic() {
        return diagnostic;
    }

    public static void stopDiag() {
        diagnostic = false;
    }

    public static void start(AndroidCallBacks cb) {
        callbacks = cb;
        running = true;
    }

    public static void stop() {
        running = false;
    }

    public static void webPort() {
        webPortOpen = true;
    }
}
