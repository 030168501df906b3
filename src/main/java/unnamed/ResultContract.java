/*
 * Turns an activity result into the value that a DocumentTreeCallback receives.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * What a launch for result gives back. Kind 1, the only one, is the document tree picker: its
 * intent starts as it is given, and its result is the picked tree's Uri, or null when cancelled.
 */
public class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public Uri parseResult(int resultCode, Intent data) {
        // Only RESULT_OK with data gives a Uri; a cancel or a missing intent gives null, which
        // DocumentTreeCallback ignores.
        return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
    }
}
