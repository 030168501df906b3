/*
 * Application object that connects the Android app to the Sdlibrary library. Its wrapper methods
 * forward calls to Sdlibrary, and each one first hands the application context to Seq once. As the
 * library's AndroidCallBacks, it serves directory listings and file bytes from one of two places:
 * bundled assets when the tree URI is empty, or a Storage Access Framework folder tree. For the
 * tree, it resolves slash-separated paths one segment at a time. If a tree has no persisted read
 * grant, it asks the registered MainActivity to open the folder picker and then throws.
 * MainActivity registers itself through setMainActivityCallback, and callbacks that need the UI do
 * nothing while no activity is registered.
 */
package com.selnoto.scandoc;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import com.selnoto.j2534.J2534Init;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import sdlibrary.AndroidCallBacks;
import sdlibrary.Sdlibrary;

import unnamed.MainActivityCallback;
import unnamed.PermissionHelper;
import unnamed.StoreData;

public class GlobalState extends Application implements AndroidCallBacks {
    /**
     * Flipped by CheckSetContext so that Seq.setContext runs only on the first wrapper call.
     */
    Boolean isSetContext = false;
    StoreData SData;
    /**
     * Set by MainActivity; every use casts it to MainActivity, so another implementation of the
     * interface would fail with a ClassCastException.
     */
    private MainActivityCallback callback;

    /**
     * Each Sdlibrary wrapper below calls this first, so the library has a context before its first
     * call, whichever wrapper comes first.
     */
    private void CheckSetContext() {
        if (isSetContext) return;

        isSetContext = true;
        Seq.setContext(getApplicationContext());
    }

    /**
     * On API 29 and below this returns true without looking. Otherwise it scans the persisted
     * grants for one with read access whose URI string is a prefix of the target. For example, a
     * grant on .../tree/primary%3ADocuments matches that same URI or any longer URI that starts
     * with it.
     */
    private boolean hasPersistedPermission(Uri treeUri) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return true;
        }
        String target = treeUri.toString();
        for (UriPermission p : getContentResolver().getPersistedUriPermissions()) {
            String base = p.getUri().toString();
            boolean read = p.isReadPermission();
            if (target.startsWith(base) && read) {
                return true;
            }
        }
        return false;
    }

    public void AndroidBase(String path) {
        CheckSetContext();
        Sdlibrary.androidBase(path);
    }

    public void AndroidStorage(String path) {
        CheckSetContext();
        Sdlibrary.androidStorage(path);
    }

    public String BackURL(String route) {
        CheckSetContext();
        return Sdlibrary.backURL(route);
    }

    public String GetURL() {
        CheckSetContext();
        return Sdlibrary.getURL();
    }

    public boolean InDiag() {
        CheckSetContext();
        return Sdlibrary.inDiagnostic();
    }

    public boolean IsDark() {
        CheckSetContext();
        return Sdlibrary.isDark();
    }

    /**
     * Passes this object as AndroidCallBacks, which lets the library call back into readDir,
     * readFile, selectContext and updateSettigsEnv.
     */
    public void StartSDLibrary() {
        CheckSetContext();
        Sdlibrary.start(this);
    }

    public void StopDiagnostic() {
        CheckSetContext();
        Sdlibrary.stopDiag();
    }

    public void WebPort() {
        CheckSetContext();
        Sdlibrary.webPort();
    }

    @Override
    public void selectContext(String base) {
        // An empty base is ignored; any other value opens the folder picker, but only while an
        // activity is registered.
        if (base.equals("")) return;
        if (callback != null) {
            ((MainActivity) callback).launchDocumentTreePicker();
        }
    }

    /**
     * For an empty path this returns the children-listing URI of the tree root, not a document
     * URI, and readDir relies on that. Otherwise each segment is matched by exact display name
     * among the children of the previous match, and the first match wins. For "a/b.txt", it finds
     * "a" under the root, checks that it is a directory, then finds "b.txt" under "a" and returns
     * its document URI. A missing segment, a non-directory in the middle of the path, or any
     * exception yields null.
     */
    public Uri findFileByPath(Uri rootUri, String path) {
        if (path.equals(""))
            return DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
        ContentResolver resolver = getContentResolver();
        // A leading slash or a double slash produces an empty segment that no child name matches,
        // so the result is null. A path made only of slashes splits into an empty array, so the
        // loop is skipped and the method falls through to null.
        String[] parts = path.split("/");
        String name;
        try {
            String parentId = DocumentsContract.getTreeDocumentId(rootUri);
            for (int i = 0; i < parts.length; i++) {
                name = parts[i];
                boolean found = false;

                // 1. Получаем список дочерних документов в текущей директории
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, parentId);
                String[] projection = {
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                };

                try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
                    // A null cursor is treated like an empty folder: found stays false and the
                    // method returns null.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                            String documentId = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE));

                            if (displayName.equals(name)) {
                                found = true;
                                // rootUri is reused to hold the current document; it still carries
                                // the tree, so the next buildChildDocumentsUriUsingTree call is
                                // valid.
                                rootUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
                                parentId = documentId;

                                // Если это последний элемент в пути, значит это наш файл/папка
                                if (i == parts.length - 1) {
                                    return rootUri;
                                }

                                // Если это не последний элемент, он должен быть директорией
                                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                                    return null;  // Путь некорректный: имя есть, но это не директория
                                }

                                break;  // Переходим к следующей части пути
                            }
                        }
                    }
                }

                if (!found) return null;  // Если часть пути не была найдена
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception, or when the path yields no segments.
        return null;
    }

    public boolean isPermissionStorageAllowed() {
        return (PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onCreate() {
        Log.d("###", "GlobalState.onCreate()");
        super.onCreate();
        // On API 30 and up, this sets the fdsan error level to 1 by reflection. If the method is
        // missing or the call fails, the step is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Class.forName("android.system.Os")
                        .getMethod("android_fdsan_set_error_level", int.class)
                        .invoke(null, 1);
            } catch (Exception ignored) {}
        }
        SData = new StoreData();
        Log.d("###", "StoreData.onCreate() - NoStorage");
        Sdlibrary.storeURL("");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // J2534 is cleaned up before the library stops. CheckSetContext runs first because stop
        // may be the first library call in this process.
        J2534Init.cleanup();
        CheckSetContext();
        Sdlibrary.stop();
        super.onTerminate();
    }

    /**
     * With an empty tree URI, lists bundled assets under dir by name only. Otherwise lists the
     * children of the tree folder at dir as a JSON array of objects with name, mime, time, size,
     * isDir and id.
     */
    @Override
    public byte[] readDir(String treeUriStr, String dir) throws Exception {
        // Tree branch: this needs a persisted read grant on the tree before any query runs.
        if (!treeUriStr.equals("")) {
            Uri treeUri = Uri.parse(treeUriStr);
            // проверяем разрешения (для дерева)
            if (!hasPersistedPermission(treeUri)) {
                // нет доступа — просим пользователя открыть SAF
                if (callback != null) {
                    ((MainActivity) callback).launchDocumentTreePicker();
                }

                // The picker answers asynchronously, so the call fails right away instead of
                // blocking until the user picks a folder.
                throw new Exception("Waiting for permission");
            }

            Uri target = findFileByPath(treeUri, dir);
            if (target == null) throw new Exception("File not found");
            // For a non-empty dir, findFileByPath returns the folder's document URI, which is
            // turned into its children URI here. For an empty dir it is already a children URI.
            if (!dir.equals(""))
                target = DocumentsContract.buildChildDocumentsUriUsingTree(target, DocumentsContract.getDocumentId(target));
            ContentResolver resv = getContentResolver();
            String[] projection = {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, // Имя
                    DocumentsContract.Document.COLUMN_MIME_TYPE,    // MIME тип (определяет, папка это или файл)
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,// дата изменения
                    DocumentsContract.Document.COLUMN_SIZE,         // размер
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID   // ID документа
            };
            JSONArray array = new JSONArray();
            try (Cursor cursor = resv.query(target, projection, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column indexes 0 to 4 follow the order of the projection above.
                        String displayName = cursor.getString(0);
                        String mimeType = cursor.getString(1);
                        long lastModified = cursor.getLong(2);
                        long size = cursor.getLong(3);
                        String id = cursor.getString(4);
                        JSONObject object = new JSONObject();
                        object.put("name", displayName);
                        object.put("mime", mimeType);
                        object.put("time", lastModified);
                        object.put("size", size);
                        object.put("isDir", DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType));
                        array.put(object);
                        // Still appears in the output, because the array holds a reference to the
                        // same object rather than a copy.
                        object.put("id", id);
                    }
                }
            }

            return array.toString().getBytes();
        } else {
            // Asset listing gives names only, with no type, size or directory flag; an empty dir
            // lists the asset root.
            String[] files = getAssets().list(dir);
            if (files == null) return "[]".getBytes();
            JSONArray array = new JSONArray();
            for (String file : files){
                JSONObject object = new JSONObject();
                object.put("name", file);
                array.put(object);
            }
            return array.toString().getBytes();
        }
    }

    @Override
    public byte[] readFile(String treeUriStr, String path) throws Exception {
        if (!treeUriStr.equals("")) {
            Uri treeUri = Uri.parse(treeUriStr);
            // проверяем разрешения (для дерева)
            if (!hasPersistedPermission(treeUri)) {
                // нет доступа — просим пользователя открыть SAF
                if (callback != null) {
                    ((MainActivity) callback).launchDocumentTreePicker();
                }

                throw new Exception("Waiting for permission");
            }

            // Same path rules as readDir: a missing file or a bad intermediate directory throws
            // "File not found".
            Uri file = findFileByPath(treeUri, path);
            if (file == null)
                throw new Exception("File not found");

            // читаем байты
            ContentResolver resolver = getContentResolver();

            // The whole file is collected in memory in 4096-byte chunks until read returns -1.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = resolver.openInputStream(file)) {
                byte[] data = new byte[4096];
                int n;
                while ((n = in.read(data)) != -1) {
                    buf.write(data, 0, n);
                }
            }

            return buf.toByteArray();
        } else {
            // Asset branch: the buffer is sized from available() and filled with a single read
            // call.
            try (InputStream in = getAssets().open(path)) {
                int size = in.available();
                byte[] data = new byte[size];
                in.read(data);
                return data;
            }
        }
    }

    /**
     * Restarts the activity with its own launch intent. The new instance has no saved state, so
     * onCreate loads GetURL again.
     */
    @Override
    public void updateSettigsEnv() {
        if (callback != null) {
            MainActivity activity = (MainActivity) callback;
            // Перезагрузка Activity
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    public void setMainActivityCallback(MainActivityCallback callback) {
        this.callback = callback;
    }
}
