import javax.microedition.lcdui.Image;

/**
 * An image sheet. images[0] is the whole sheet; only BitStream creates one.
 */
public class Sprite {
    public Image[] images;
    // the PNG bytes images[0] was made from, which BitStream.applyPalette recolours
    byte[] source;
}
