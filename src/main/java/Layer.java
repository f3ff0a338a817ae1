import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation record of a slot through SudokuScreen.drawSpriteFrame. The sprite and the
 * tables belong to the slot, so release only drops them.
 */
public class Layer {
    public Sprite sprite;
    // tile table (4 bytes a tile: x/2, y/2, w/2, h/2)
    public byte[] frameData;
    // animation table; an animation id is a word offset into it
    public byte[] animData;
    private int animation = -1;
    private int step;
    private boolean finished;

    /**
     * Selects animation anim (-1 = none) and starts it from its first step.
     */
    public void setFrame(int anim) {
        animation = anim;
        step = 0;
        finished = false;
    }

    public int getAnimation() {
        return animation;
    }

    public void paint(Graphics g, int x, int y) {
        if (animation != -1 && sprite != null && frameData != null && animData != null) {
            finished = SudokuScreen.drawSpriteFrame(g, x, y, animation, step, true, 0, animData, frameData, sprite);
        }
    }

    /**
     * Advances one step; the last step stays once it has been drawn.
     */
    public void advance() {
        if (animation != -1 && !finished) step++;
    }

    public static boolean isFinished(Layer l) {
        return l == null || l.animation == -1 || l.finished;
    }

    public void release() {
        sprite = null;
        frameData = null;
        animData = null;
        animation = -1;
    }
}
