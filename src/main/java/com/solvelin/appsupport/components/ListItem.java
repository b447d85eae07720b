package com.solvelin.appsupport.components;

/**
 * An entry of a list or of a tab strip (TabsView); it names the item type and holds no data of
 * its own.
 */
public class ListItem {
}
