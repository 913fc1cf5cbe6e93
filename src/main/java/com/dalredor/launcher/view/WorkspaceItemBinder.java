/*
 * Turns LauncherItem data into workspace item views: inflateItem creates a view from the
 * workspace_item layout and bindItemPair fills it, sending folders through FolderIconRenderer to
 * rebuild their icon first and types 0, 2 and 3 straight to bindItemViews. bindItemViews decides
 * label visibility and style from preferences, scales the icon to the dock or home scale, and sets
 * a bitmap from composeIcon, which can draw a badge count and an app-widget indicator onto a
 * mutable copy of the icon. Grid row count, badge counts and widget-provider packages are cached
 * in fields. The constructor loads all three, and the settings listener reloads only the row
 * count, so reloadBadges and loadWidgetProviderPackages must be called from elsewhere to refresh
 * the rest.
 */
package com.dalredor.launcher.view;

import android.appwidget.AppWidgetProviderInfo;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalredor.launcher.LauncherActivity;
import com.dalredor.launcher.R;
import com.dalredor.launcher.data.Badge;
import com.dalredor.launcher.data.LauncherItem;
import com.dalredor.launcher.preference.LauncherPreferences;
import com.dalredor.launcher.util.CellPosition;
import com.dalredor.launcher.util.ColorUtils;
import com.dalredor.launcher.util.Task;
import com.dalredor.launcher.util.Utils;
import com.dalredor.preferencekit.DoubleCirclePickerPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes {@link LauncherItem} to {@link android.view.View} mapping.
 * Rendering includes badge drawing as well as label styling and icon scaling accordingly to launcher preferences.
 */
public class WorkspaceItemBinder {

    /**
     * Package names of installed app-widget providers, rebuilt by loadWidgetProviderPackages and
     * read by hasAppWidget to decide whether the widget indicator is drawn.
     */
    private Set<String> widgetProviderPackages = new HashSet<>();

    /**
     * Registered with the activity as a settings listener, so a change to the grid size preference
     * updates gridRows, which isLastRow compares against.
     */
    private final Task refreshListener = new Task() {
        @Override
        public void run() {
            loadGridSize();
        }
    };

    private LauncherActivity activity;
    private LayoutInflater inflater;
    private Resources resources;
    private SharedPreferences preferences;
    private FolderIconRenderer folderIconRenderer;
    private Badge.BadgeStore badgeCounter;

    private float density;
    /**
     * One anti-aliased Paint is shared by drawBadge and drawIndicator, and each of them sets its
     * own color and shadow before drawing.
     */
    private Paint paint;

    /**
     * Row count of the home grid, taken from the first value of the stored row/column pair.
     * isLastRow treats row gridRows - 1 as the last line.
     */
    private int gridRows;

    public WorkspaceItemBinder(LauncherActivity activity, FolderIconRenderer folderIconRenderer) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        resources = activity.getResources();
        preferences = LauncherPreferences.getPreferences();
        this.folderIconRenderer = folderIconRenderer;
        this.density = activity.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgeCounter = new Badge.BadgeStore(activity);

        // These loads read the preferences and badge store assigned above, so they must come after
        // those assignments.
        loadGridSize();
        reloadBadges();
        loadWidgetProviderPackages();

        // From here on, a settings change reloads gridRows only. Badges and widget packages are
        // not refreshed by this listener.
        activity.registerSettingsListener(refreshListener);
    }

    private void loadGridSize() {
        int defaultRows = activity.getResources().getInteger(R.integer.home_row_count);
        int defaultColumn = activity.getResources().getInteger(R.integer.home_column_count);
        // The preference holds a formatted row/column pair. When it is absent, the resource
        // defaults are formatted into the same form so parsePair still receives a pair, and only
        // the row part (first) is kept.
        gridRows = DoubleCirclePickerPreference
                .parsePair(preferences.getString("grid_row_col_count",
                DoubleCirclePickerPreference.formatPair(defaultRows, defaultColumn))).first;
    }

    public void loadWidgetProviderPackages() {
        // The set is cleared first so that packages whose providers are no longer installed drop
        // out of it.
        widgetProviderPackages.clear();
        for (AppWidgetProviderInfo info : activity.getAppWidgetManager().getInstalledProviders())
            widgetProviderPackages.add(info.provider.getPackageName());
    }

    public void reloadBadges() {
        badgeCounter.reload();
    }

    public View inflateItem(ViewGroup parent) {
        return inflater.inflate(R.layout.workspace_item, parent, false);
    }

    public void bindItem(View view, LauncherItem item) {
        bindItemPair(view, item, null);
    }

    /**
     * folder is the containing folder or null. Type 1 ignores it and gets its icon rebuilt by
     * folderIconRenderer. Any type other than 0 to 3 leaves the view unchanged.
     */
    public void bindItemPair(View view, LauncherItem item, LauncherItem folder) {
        switch (item.getType()) {
            case 0:
            case 2:
            case 3:
                bindItemViews(view, item, folder);
                break;
            case 1:
                // Folder
                bindItemWithIcon(view, item);
                break;
        }
    }

    /**
     * Refresh the passed {@link View} to represents the given {@link LauncherItem}.
     *
     * @param view  The view inflated from R.layout.workspace_item to be bound
     * @param item The LauncherItem to wrap
     * @param folder The folder containing item, or null
     * @return The view given as first parameter
     */
    private View bindItemViews(View view, LauncherItem item, LauncherItem folder) {
        // An item counts as dock when its own page is 50 or when it is inside a folder on page 50.
        // Folder children therefore use dock scale and dock label colors too.
        boolean dockMode = item.getPage() == 50 ||
                (folder != null && folder.getPage() == 50);
        boolean foldered = folder != null;
        CellPosition coordinates = item.getCoordinates();

        TextView textView = (TextView) view.findViewById(R.id.icon_text);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon_image);

        // Example: on the home grid with home_hide_labels false and home_hide_last_line_labels
        // true, only items whose row equals gridRows - 1 lose their label, such as row 4 of a
        // 5-row grid.
        if (shouldHideLabel(coordinates, dockMode, foldered))
            textView.setVisibility(View.GONE);
        else
            textView.setVisibility(View.VISIBLE);
        textView.setText(item.getTitle());
        styleLabel(textView, dockMode, foldered);
        // Example: a 48 px base dimension with a home icon scale of 1.25 gives (int) 60.0 = 60 px
        // for both sides. The cast drops any fraction.
        int iconSize = (int) (resources.getDimensionPixelSize(R.dimen.workspace_item_icon_size) *
                (dockMode ? LauncherPreferences.getDockIconScale() :
                        LauncherPreferences.getHomeIconScale()));
        imageView.getLayoutParams().width = iconSize;
        imageView.getLayoutParams().height = iconSize;

        // Fails with the item's title, because composeIcon can neither show nor copy a recycled
        // bitmap.
        if (item.getIcon() != null && item.getIcon().isRecycled())
            throw new IllegalStateException(String.format("Bitmap of %s is recycled", item.getTitle()));

        imageView.setImageBitmap(composeIcon(item, folder));

        return view;
    }

    /**
     * Update label color and style to match current preferences
     *
     * @param textView label textview
     * @param dockMode if view is inside a dock grid
     */
    private void styleLabel(TextView textView, boolean dockMode, boolean foldered) {
        // A white cell color counts as a transparent grid. Only then do labels outside folders get
        // the shadowed item_text_shadow style.
        int cellColor = dockMode ? LauncherPreferences.getHotseatColor() : LauncherPreferences.getGridsColor();
        int textColor = dockMode ? LauncherPreferences.getDockLabelColor() : LauncherPreferences.getHomeLabelColor();
        boolean transparent = cellColor == Color.WHITE;

        if (transparent && !foldered)
            textView.setTextAppearance(activity, R.style.item_text_shadow);
        else
            textView.setTextAppearance(activity, R.style.item_text);

        // A white label color means automatic: the text takes the contrast color of the cell
        // color. Inside a folder it uses the darkened cell color instead, which matches the
        // darkened background that BasePopup.getLabelColor gives the folder popup.
        if (textColor != Color.WHITE)
            textView.setTextColor(textColor);
        else if (foldered)
            textView.setTextColor(ColorUtils.getContrastColor(ColorUtils.darkenColor(cellColor)));
        else
            textView.setTextColor(ColorUtils.getContrastColor(cellColor));

        Utils.FontUtils.setFontStyle(textView, dockMode ? LauncherPreferences.getDockLabelFont() :
                LauncherPreferences.getHomeLabelFont());
    }

    /**
     * Replaces the folder's icon with a fresh rendering on every bind, then binds the folder as a
     * top-level item with no container.
     */
    private View bindItemWithIcon(View view, LauncherItem item) {
        Bitmap icon = folderIconRenderer.drawFolder(item);
        item.setIcon(icon);
        return bindItemViews(view, item, null);
    }

    /**
     * Folder children always show labels. When a preference is missing, dock labels default to
     * hidden and home labels default to shown.
     */
    private boolean shouldHideLabel(CellPosition coordinates, boolean dockMode, boolean foldered) {
        if (foldered)
            return false;

        if (dockMode)
            return preferences.getBoolean("dock_hide_labels", true);

        return preferences.getBoolean("home_hide_labels", false) ||
                (preferences.getBoolean("home_hide_last_line_labels", false) &&
                        isLastRow(coordinates));
    }

    private boolean isLastRow(CellPosition coordinates) {
        return coordinates.getRow() == gridRows - 1;
    }

    /**
     * Matches by package only, so an item counts as having a widget whenever its app ships any
     * widget provider, whatever component the item points to.
     */
    public boolean hasAppWidget(LauncherItem item) {
        return widgetProviderPackages.contains(item.getPackageName());
    }

    /**
     * Only type 0 items are decorated; every other item returns its icon unchanged. A zero badge
     * count means no badge, and the widget indicator is dropped inside folders. Decoration is
     * drawn on a mutable ARGB_8888 copy, so the item's own bitmap is never drawn on, and
     * undecorated items reuse it directly.
     */
    private Bitmap composeIcon(LauncherItem item, LauncherItem folder) {
        Bitmap composition;
        if (item.getType() == 0) {
            int count = badgeCounter.getBadgeCount(item.getComponentName());
            boolean hasBadge = count != 0;
            boolean highlight = folder == null && LauncherPreferences.isFwidgetMarkingEnabled() && hasAppWidget(item);
            if (hasBadge || highlight) {
                composition = item.getIcon().copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(composition);
                int badgeColor = item.getIconColor();
                if (hasBadge)
                    drawBadge(canvas, count, badgeColor);
                if (highlight)
                    drawIndicator(canvas, badgeColor);
            } else
                composition = item.getIcon();
        } else
            composition = item.getIcon();
        return composition;
    }

    /**
     * Draws a filled circle in the icon color near the lower-left corner, with the count in white
     * centered on it. For a 100 px canvas: x = 20, y = 80 and radius = 18. One digit uses text
     * size 14.4, two digits 10.8, and any count with three or more digits is shown as "99+" at
     * size 9.0.
     */
    private void drawBadge(Canvas canvas, int count, int color) {
        paint.setColor(color);
        paint.setShadowLayer(1.5f, 0.5f, 0.0f, Color.DKGRAY);
        float x = canvas.getWidth() * 0.2f;
        float y = canvas.getHeight() - canvas.getHeight() * 0.2f;
        float radius = x - 2;
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.WHITE);
        // The shadow is cleared before the text is drawn, so only the circle casts one.
        paint.clearShadowLayer();
        paint.setFakeBoldText(true);

        String txt = String.valueOf(count);
        if (txt.length() >= 3)
            txt = "99+";
        float size = 0.8f * radius;
        if (txt.length() > 2)
            size = 0.5f * radius;
        else if (txt.length() > 1)
            size = 0.6f * radius;
        paint.setTextSize(size);

        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent lowers the baseline until
        // the glyphs are centered vertically on y.
        canvas.drawText(txt, x, y - (paint.descent() + paint.ascent()) / 2, paint);

    }

    /**
     * Draws two short stacked bars in the lower-right corner, sized in dp through density. At
     * density 2 each bar is 16 x 5 px with a 2 px gap, x = width - 18 and y = height - 14, so the
     * second bar ends at height - 2.
     */
    private void drawIndicator(Canvas canvas, int color) {
        paint.setColor(color);
        paint.setShadowLayer(1.5f, 0.5f, 0.0f, Color.DKGRAY);
        float indicatorHeight = 2.5f * density;
        float indicatorWidth = 8.0f * density;
        float spacer = 1.0f * density;
        float x = canvas.getWidth() - (indicatorWidth + spacer);
        float y = canvas.getHeight() - (2 * indicatorHeight + 2 * spacer);
        canvas.drawRect(x, y, x + indicatorWidth, y + indicatorHeight, paint);
        canvas.drawRect(x, y + spacer + indicatorHeight, x + indicatorWidth,
                y + spacer + 2 * indicatorHeight, paint);
    }

}
