/*
 * Receives the tree Uri that ResultContract parses when ResultRegistry.dispatchResult routes the
 * picker's result. It takes lasting read and write access to the tree and passes the tree's string
 * form to GlobalState.AndroidStorage.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.selnoto.scandoc.GlobalState;
import com.selnoto.scandoc.MainActivity;

/**
 * Result of the document tree picker: keeps a persistable grant on the picked tree, so that
 * GlobalState finds it later, and hands the tree to the core. A cancelled pick does nothing.
 */
public class DocumentTreeCallback {
    private final MainActivity activity;

    public DocumentTreeCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onActivityResult(Uri tree) {
        // Null comes from a cancelled picker or a result without data.
        if (tree == null) return;
        activity.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((GlobalState) activity.getApplication()).AndroidStorage(tree.toString());
    }
}
