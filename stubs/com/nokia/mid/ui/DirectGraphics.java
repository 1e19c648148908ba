/*
 * Stand-in for the phone's Nokia UI interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves. Only the member that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Draws the image mirrored by the manipulation flags: 8192 horizontal, 16384 vertical, both
     * together 24576.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
