package com.dalredor.launcher.view;

/**
 * Turns the pager one page toward the edge the drag rests at.
 */
class EdgeScrollRunnable implements Runnable {

    private final GridsPager pager;

    EdgeScrollRunnable(GridsPager pager) {
        this.pager = pager;
    }

    @Override
    public void run() {
        if (pager.edgeDirection == 1)
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        else if (pager.edgeDirection == 2)
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }
}
