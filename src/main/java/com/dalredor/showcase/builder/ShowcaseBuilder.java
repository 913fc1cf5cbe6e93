/*
 * Collects a step's fields through chained setters and turns them into a ShowcaseStep on build.
 * Texts are resolved from resources when they are set, the colour starts as dark grey, and a field
 * left unset stays null.
 */
package com.dalredor.showcase.builder;

import android.content.Context;
import android.graphics.Color;

import com.dalredor.showcase.ShowcaseStep;
import com.dalredor.showcase.ShowcaseTarget;

public class ShowcaseBuilder {

    private final Context context;
    private CharSequence title;
    private CharSequence content;
    private int color = Color.DKGRAY;
    private ShowcaseTarget target;

    public ShowcaseBuilder(Context context) {
        this.context = context;
    }

    public ShowcaseBuilder setTitle(int resId) {
        title = context.getText(resId);
        return this;
    }

    public ShowcaseBuilder setContent(int resId) {
        content = context.getText(resId);
        return this;
    }

    public ShowcaseBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ShowcaseBuilder setTarget(ShowcaseTarget target) {
        this.target = target;
        return this;
    }

    /**
     * Each call makes a new step from the current fields, so one builder can produce several
     * steps.
     */
    public ShowcaseStep build() {
        return new ShowcaseStep(title, content, color, target);
    }
}
