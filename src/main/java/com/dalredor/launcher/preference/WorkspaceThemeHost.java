/*
 * Reads and changes the pending label, icon and colour settings of a theme preview;
 * WorkspaceThemeActivity implements it and updates its preview on every setter.
 */
package com.dalredor.launcher.preference;

public interface WorkspaceThemeHost {
    boolean isLabelsHidden();
    void setLabelsHidden(boolean hidden);
    int getLabelFont();
    void setLabelFont(int font);
    int getIconScale();
    void setIconScale(int scale);
    void setLabelColor(int color);
    void setBackgroundColor(int color);
}
