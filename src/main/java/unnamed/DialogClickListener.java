/*
 * Ends the whole process on any button of a dialog that leaves the app unable to go on; dialogId
 * tells the dialogs apart but doesn't change what the click does.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Process;

/**
 * Button of the dead-end dialogs (3: storage refused on the splash; 2: no WebView on the main
 * screen). The app can't go on, so the click ends its process.
 */
public class DialogClickListener implements DialogInterface.OnClickListener {
    public final int dialogId;

    public DialogClickListener(int dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Process.killProcess(Process.myPid());
    }
}
