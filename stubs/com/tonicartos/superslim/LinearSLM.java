package com.tonicartos.superslim;

/**
 * Stand-in for SuperSLiM's LinearSLM (com.tonicartos.superslim), written from this project's
 * callers: the id of the section layout that puts one item per row.
 */
public class LinearSLM {

    public static final int ID = 1;
}
