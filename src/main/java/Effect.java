import javax.microedition.lcdui.Image;

public final class Effect {
    public Animator sprite = null;
    public Actor owner = null;
    public int posX, posY;
    public int mode,width;
    Image[] images = null;
	boolean visible = true;
	int frameIndex;
    int frameDelay = 20;
	static int levelTierA;
    static int levelTierB;
    static int levelTierC;
    static int levelTierD;
    static byte[] saveData;
    static short[] trackData;
    static int cycleIndex;
    static int cycleCount;
	
	public final void setAction(int actionID, boolean e) {
        // Delegates to the animator without forcing, so a running action is not restarted; the
        // flag e is ignored.
        if (!this.sprite.setAction(actionID, false)) {
            return;
        }
    }
}
