/*
 * Listens for window insets. It pads the root by the system window insets so the page sits between
 * the bars, then sets or clears the light status and navigation bar flags from GlobalState.IsDark.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

import com.selnoto.scandoc.GlobalState;

/**
 * Keeps the page clear of the system bars by padding the root, and gives the bars light icons on
 * a dark page and dark icons on a light one.
 */
public class InsetsListener implements View.OnApplyWindowInsetsListener {
    private static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    private final Activity activity;
    private final View root;

    public InsetsListener(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Only the two light-bar bits change; the decor view's other visibility flags are kept.
        View decor = activity.getWindow().getDecorView();
        boolean dark = ((GlobalState) activity.getApplication()).IsDark();
        // On a dark page both bits are cleared, giving light icons; on a light page both are set,
        // giving dark icons.
        decor.setSystemUiVisibility(dark ? decor.getSystemUiVisibility() & ~LIGHT_BARS : decor.getSystemUiVisibility() | LIGHT_BARS);
        // The insets are returned unconsumed.
        return insets;
    }
}
