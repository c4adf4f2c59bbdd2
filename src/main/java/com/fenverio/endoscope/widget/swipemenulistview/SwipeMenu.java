package com.fenverio.endoscope.widget.swipemenulistview;

/**
 * The menu a SwipeMenuCreator fills for a list row.
 */
public class SwipeMenu {
}
