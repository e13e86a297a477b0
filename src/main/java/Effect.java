import javax.microedition.lcdui.Image;

public final class Effect {
    public Animator sprite = null;
    public Actor owner = null;
    public int posX, posY;
    public int velY, velX;
    Image[] images = null;
	boolean free = true;
	int frameIndex;
    int frameDelay = 20;
	
	public final void setAction(int actionID, boolean force) {
        // Delegates to the animator without forcing, so a running action is not restarted; the
        // flag force is ignored.
        this.sprite.setAction(actionID, false);
    }
}
