/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. The flips are done with the MIDP 2.0 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;

                // A vertical flip is a horizontal mirror turned by 180 degrees, and both flips
                // together are the turn alone.
                switch (manipulation & 24576)
                {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;

                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;

                    case 24576:
                        transform = Sprite.TRANS_ROT180;
                        break;
                }

                // Nokia treats anchor 0 as TOP|LEFT, which drawRegion would refuse.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
