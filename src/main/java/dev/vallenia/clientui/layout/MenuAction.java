/*
 * Names the four main-menu buttons that the layout maps to clickable regions.
 */
package dev.vallenia.clientui.layout;

public enum MenuAction {
    JOIN_SERVER,
    DISCORD,
    STORE,
    SETTINGS
}
