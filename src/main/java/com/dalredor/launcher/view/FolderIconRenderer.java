/*
 * Builds a folder's launcher icon as one square bitmap. It is an optional filled circle behind up
 * to four child icons, laid out as a grid, a diagonal stack or a row of three, chosen by an
 * integer draw type. drawFolder picks the background color and collects the icons of the first
 * four children. composeIcon scales them, draws them onto a new iconSize bitmap and recycles the
 * scaled bitmaps. The draw type and background flag come from SharedPreferences and are reloaded
 * when a LauncherActivity passed as context fires its settings listener. updateSizes must run
 * after any change of draw type so childSize and childScale fit the layout.
 */
package com.dalredor.launcher.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;

import java.util.List;

public class FolderIconRenderer {

    /**
     * Side of the output bitmap, taken from the workspace icon dimension.
     */
    private int iconSize;
    /**
     * Side of the first scaled child; each later child is childScale times the one before it.
     */
    private int childSize;
    private float childScale;
    /**
     * 1 dp inset used by the grid layout.
     */
    private int padding;

    /**
     * Shared by the background circle and the icon draws; its color is only set while the
     * background is enabled.
     */
    private Paint paint;

    private SharedPreferences preferences;
    private int drawType;
    private boolean backgroundEnabled;

    /**
     * Reloads preferences on a settings change; the next drawFolder uses them, and icons already
     * built are not redrawn here.
     */
    private final Task redrawListener = new Task() {
        @Override
        public void run() {
            loadPreferences();
        }
    };

    public FolderIconRenderer(Context context, SharedPreferences preferences) {
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.workspace_item_icon_size);
        padding = Utils.dpToPx(context, 1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        this.preferences = preferences;
        loadPreferences();
        // Only a LauncherActivity context gets live updates; with any other context the
        // preferences are read once, here.
        if (context instanceof LauncherActivity)
            ((LauncherActivity) context).registerSettingsListener(redrawListener);
    }

    private void loadPreferences() {
        // Default 2 selects the row-of-three layout.
        drawType = preferences.getInt("folder_draw_type", 2);
        updateSizes();
        backgroundEnabled = preferences.getBoolean("folder_bg_enabled", true);
    }

    /**
     * Example with iconSize 96: type 0 gives 48 with no shrink, and types 1 and 2 give 64
     * shrinking by 0.9 or 0.87. An unknown type leaves the previous sizes in place.
     */
    private void updateSizes() {
        switch (drawType) {
            case 0:
                childSize = iconSize / 2;
                childScale = 1;
                break;
            case 1:
                childSize = Math.round(iconSize / 1.5f);
                childScale = 0.9f;
                break;
            case 2:
                childSize = Math.round(iconSize / 1.5f);
                childScale = 0.87f;
                break;
        }
    }

    /**
     * Overrides the stored preference until the next settings reload.
     */
    public void setDrawType(int drawType) {
        this.drawType = drawType;
        updateSizes();
    }

    public Bitmap drawFolder(LauncherItem folder) {
        if (backgroundEnabled) {
            // Page 50 is the hotseat
            boolean isOnHotseat = folder.getPage() == 50;
            // Hotseat folders take the hotseat color and others the grid color, darkened before
            // use.
            int color = isOnHotseat ? LauncherPreferences.getHotseatColor() :
                    LauncherPreferences.getGridsColor();
            color = ColorUtils.darkenColor(color);

            paint.setColor(color);
        }
        List<LauncherItem> folderChildren = folder.getChildren();
        // At most four children are drawn. With none, the result is just the background.
        int count = Math.min(folderChildren.size(), 4);
        Bitmap[] icons = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            icons[i] = folderChildren.get(i).getIcon();
        }
        return composeIcon(icons);
    }

    /**
     * Order matters: scale, then background, then icons on top, then recycle the scaled bitmaps,
     * which must not be used afterwards.
     */
    public Bitmap composeIcon(Bitmap[] bitmaps) {
        bitmaps = scaleBitmaps(bitmaps);

        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBackground(canvas);
        drawBitmaps(canvas, bitmaps);
        recycleBitmaps(bitmaps);

        return bitmap;
    }

    private void drawBackground(Canvas canvas) {
        if (!backgroundEnabled)
            return;
        // The circle fills the bitmap: its center and radius are both iconSize/2.
        canvas.drawCircle(iconSize / 2, iconSize / 2, iconSize / 2, paint);
    }

    private void drawBitmaps(Canvas canvas, Bitmap[] bmps) {
        // An unknown draw type draws no icons.
        switch (drawType) {
            case 0:
                drawGridLayout(canvas, bmps);
                break;
            case 1:
                drawStackedLayout(canvas, bmps);
                break;
            case 2:
                drawPyramidLayout(canvas, bmps);
                break;
        }
    }

    /**
     * Uses at most three icons: index 0 centered, 1 at a quarter of the width, 2 at three
     * quarters, all centered vertically. Drawing from the last index down puts index 0, the
     * largest, on top.
     */
    private void drawPyramidLayout(Canvas canvas, Bitmap[] bmps) {
        int count = Math.min(bmps.length, 3);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        for (int i = count - 1; i >= 0; i--) {
            int x = 0;
            switch (i) {
                case 0:
                    x = width / 2;
                    break;
                case 1:
                    x = width /4;
                    break;
                case 2:
                    x = 3 * width / 4;
                    break;
            }
            int y = height / 2;
            Bitmap bitmap = bmps[i];
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, paint);
        }
    }

    private void drawStackedLayout(Canvas canvas, Bitmap[] bmps) {
        // Each later icon shifts down and right by a sixth of iconSize. With iconSize 96 and type
        // 1 the icons are 64, 57, 51 and 45 px at offsets 0, 16, 32 and 48, and the loop draws the
        // last first so the first ends on top.
        int translationX = iconSize / 6;
        int translationY = iconSize / 6;
        for (int i = bmps.length -1; i >= 0; i--) {
            canvas.drawBitmap(bmps[i], i * translationX, i * translationY, paint);
        }
    }

    private void drawGridLayout(Canvas canvas, Bitmap[] bmps) {
        int column = 0, row = 0;
        for (int i = 0; i < bmps.length; i++) {
            // Two icons per row: index 2 starts row 1, so four icons fill a 2x2 grid of childSize
            // cells offset by padding.
            if (i % 2 == 0 && i != 0) {
                row++;
                column = 0;
            }
            int x = (childSize * column) + padding;
            int y = (childSize * row) + padding;
            canvas.drawBitmap(bmps[i], x, y, paint);
            column++;
        }
    }

    private void recycleBitmaps(Bitmap[] bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
    }

    /**
     * realSize shrinks after each use and is truncated: type 2 with iconSize 96 gives 64, 55, 47
     * and 40.
     */
    private Bitmap[] scaleBitmaps(Bitmap[] bmps) {
        Bitmap[] scaled = new Bitmap[bmps.length];
        int realSize = childSize;
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] = Bitmap.createScaledBitmap(bmps[i], realSize, realSize, true);
            realSize = (int) (realSize * childScale);
        }
        return scaled;
    }

}
