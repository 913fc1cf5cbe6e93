package com.dalredor.showcase;

/**
 * One step of a tour: its texts, its colour and what it highlights (null for none).
 */
public class ShowcaseStep {

    final CharSequence title;
    final CharSequence content;
    final int color;
    final ShowcaseTarget target;

    public ShowcaseStep(CharSequence title, CharSequence content, int color, ShowcaseTarget target) {
        this.title = title;
        this.content = content;
        this.color = color;
        this.target = target;
    }
}
