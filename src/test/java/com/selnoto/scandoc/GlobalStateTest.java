/*
 * Tests GlobalState's side of the core's callbacks. It lists and reads bundled assets, and it
 * lists and reads a granted document tree served by a small in-test provider over a temp folder.
 * It checks the waiting and not-found errors and restarts the main screen when settings change. It
 * also checks the shutdown order between the J2534 bridge and the core. Each tree test builds its
 * own folder through tree(), and FolderProvider keeps the last cursor and file it handed out so
 * the tests can check that GlobalState closed them.
 */
package com.selnoto.scandoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.selnoto.j2534.J2534Init;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import go.Seq;
import sdlibrary.Sdlibrary;

@RunWith(RobolectricTestRunner.class)
public class GlobalStateTest {
    /**
     * Authority the provider is registered under in tree(); tree URIs built from it route to
     * FolderProvider.
     */
    private static final String AUTHORITY = "com.selnoto.test.documents";
    /**
     * The cast holds only because Robolectric builds the manifest's application class, which must
     * be GlobalState.
     */
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    /** A documents provider over a folder: ids are paths under it; ".../children" lists a folder. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tree() sets it before
         * registering the provider.
         */
        static File base;
        /**
         * Kept so a test can assert that the caller closed what it was given.
         */
        static Cursor lastCursor;
        static ParcelFileDescriptor lastFile;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The document id is used as a path relative to base, e.g. "top/logs" resolves to
            // base/top/logs.
            String id = DocumentsContract.getDocumentId(uri);
            File found = new File(base, id);
            // Child-document URIs end in "/children"; anything else is a query for the single
            // document itself.
            boolean children = uri.getPath().endsWith("/children");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : children ? found.listFiles() : new File[]{found}) {
                // A child's id is its parent id plus its name, e.g. "top" + "/b.txt"; the
                // single-document row keeps the queried id. MatrixCursor fills only the columns
                // named in the projection.
                cursor.newRow()
                        .add(Document.COLUMN_DOCUMENT_ID, children ? id + "/" + f.getName() : id)
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                        .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                        .add(Document.COLUMN_SIZE, f.length());
            }
            return lastCursor = cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only whatever mode the caller asks for.
            return lastFile = ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** top/b.txt and top/logs/a.txt, with a real (millisecond) modification time. */
    private Uri tree() throws Exception {
        // A fresh temp folder per call, so tests never see each other's files.
        FolderProvider.base = Files.createTempDirectory("tree").toFile();
        File logs = new File(FolderProvider.base, "top/logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "a.txt").toPath(), "log line");
        Files.writeString(new File(logs.getParentFile(), "b.txt").toPath(), "bee");
        // An exact millisecond time, so the test can check that the listing passes it through
        // unrounded.
        new File(logs.getParentFile(), "b.txt").setLastModified(1_765_000_000_123L);
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        // Tree URI whose root document id is "top"; relative paths in the tests are resolved under
        // it.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "top");
    }

    /**
     * Runs the call and returns its exception message, or null when it succeeds, so error texts
     * can be compared directly.
     */
    private static String error(java.util.concurrent.Callable<?> call) {
        try {
            call.call();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void bundledAssetsAreListedAndRead() throws Exception {
        // An empty tree URI selects bundled assets; their listing carries only a name per entry.
        assertEquals("[{\"name\":\"a.txt\"}]", new String(app.readDir("", "docs")));
        assertEquals("hello asset\n", new String(app.readFile("", "docs/a.txt")));
    }

    @Test
    public void aGrantedTreeIsListedAndRead() throws Exception {
        Uri tree = tree();
        // Without a persisted grant the tree reads fail with "Waiting for permission", as the next
        // test shows.
        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        JSONArray top = new JSONArray(new String(app.readDir(tree.toString(), "")));
        assertEquals(2, top.length());
        // The listing order follows listFiles and is not fixed, so b.txt is picked by name.
        JSONObject b = top.getJSONObject(top.getJSONObject(0).getString("name").equals("b.txt") ? 0 : 1);
        assertEquals(1_765_000_000_123L, b.getLong("time"));
        // Size is the byte count of "bee"; id is the full document id, not the path relative to
        // the tree.
        assertEquals(3, b.getLong("size"));
        assertEquals("text/plain", b.getString("mime"));
        assertFalse(b.getBoolean("isDir"));
        assertEquals("top/b.txt", b.getString("id"));

        JSONArray logs = new JSONArray(new String(app.readDir(tree.toString(), "logs")));
        assertEquals(1, logs.length());
        assertEquals("a.txt", logs.getJSONObject(0).getString("name"));
        // After two listings the last cursor handed out must already be closed; likewise the file
        // descriptor after the read.
        assertTrue(FolderProvider.lastCursor.isClosed());
        assertEquals("log line", new String(app.readFile(tree.toString(), "logs/a.txt")));
        assertFalse(FolderProvider.lastFile.getFileDescriptor().valid());
    }

    @Test
    public void treeReadsWaitForTheGrantAndMissPathsThatAreNotThere() throws Exception {
        Uri tree = tree();
        // A main screen must exist for the tree picker to be started from it when the grant is
        // missing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Waiting for permission", error(() -> app.readDir(tree.toString(), "")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        app.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("File not found", error(() -> app.readFile(tree.toString(), "logs/none.txt")));
        // A path that runs through a plain file gives the same "File not found" as a missing file.
        assertEquals("File not found", error(() -> app.readDir(tree.toString(), "b.txt/logs")));
    }

    @Test
    public void changedSettingsRestartTheMainScreen() {
        // With no main screen alive nothing is restarted.
        app.updateSettigsEnv();
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.updateSettigsEnv();
        assertTrue(main.isFinishing());
        // filterEquals compares action, data, type, class and categories, so the restart reuses
        // the same launch intent.
        assertTrue(main.getIntent().filterEquals(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void terminateCleansUpTheBridgeThenStopsTheCore() throws Exception {
        assertNotNull(app.SData);
        // Cleared first so the assertSame below proves that StartSDLibrary set the context.
        Seq.setContext(null);
        app.StartSDLibrary();
        assertSame(app, Seq.context);
        J2534Init.init(app);
        app.onTerminate();

        // bleManager is read by reflection; null after onTerminate shows that the bridge was
        // cleaned up before the core was stopped.
        java.lang.reflect.Field manager = J2534Init.class.getDeclaredField("bleManager");
        manager.setAccessible(true);
        assertNull(manager.get(null));
        assertFalse(Sdlibrary.running);
    }
}
