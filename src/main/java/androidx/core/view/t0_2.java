package androidx.core.view;

import android.view.WindowManager;

public abstract class t0_2 {
    /**
     * Sets the window's display-cutout mode. The field exists from API 28.
     */
    public static void a(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
