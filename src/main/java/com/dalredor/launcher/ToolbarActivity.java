/*
 * Base activity that requires each layout to hold a support Toolbar and installs it as the action
 * bar with an up arrow. It keeps the action bar color, and on Lollipop and later the status bar
 * color, matched to the launcher theme color preference, checking again on every resume. The up
 * button goes through navigateBack, which subclasses can override.
 */
package com.dalredor.launcher;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.Utils;

public class ToolbarActivity extends AppCompatActivity {
    /**
     * Last color applied. It starts at 0, so the first onResume applies the theme unless the
     * stored color is also 0.
     */
    private int currentColor;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Depth-first search from the content root; the first Toolbar in child order wins.
        Toolbar toolbar = findToolbar(findViewById(android.R.id.content));
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else
            throw new IllegalStateException("Layout must have a v7 Toolbar widget");
    }

    private Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        } else if (view instanceof ViewGroup) {
            Toolbar toolbar = null;
            int count = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < count; i++) {
                toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
                if (toolbar != null) break;
            }
            return toolbar;
        } else
            return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies only when the preference differs from the last applied color, e.g. after it
        // was changed in another screen and this activity resumes.
        if (currentColor != LauncherPreferences.getThemeColor())
            applyThemeColor();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyThemeColor() {
        currentColor = LauncherPreferences.getThemeColor();
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(currentColor));
        if (Utils.isLollipopOrLater()) {
            Window window = getWindow();
            // Without this flag the window does not draw the system bar background, so
            // setStatusBarColor would have no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(currentColor);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void navigateBack() {
        onBackPressed();
    }
}
