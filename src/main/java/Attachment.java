/** An attachment positioned relative to a parent actor */
final class Attachment {
    int posX, posY;       // World position
    int offsetX, offsetY; // Offset relative to its parent actor
    boolean visible = true, active = true;
    /**
     * reset uses 0x300 instead of this initial 0x200.
     */
    int zoom = 0x200;                  // Scale
    int frameIndex, frameTimer, stepIndex;
    int stepCount;
    Actor parent = null;     // Mounted onto which actor
    int state = 0;      // 0=follow parent, 1=snap to parent once, 2=fixed
	Attachment(Actor p) {
		this.parent = p;
	}

    public final void reset() {
        this.offsetY = 0;
        this.offsetX = 0;
        this.posY = 0;
        this.posX = 0;
        this.active = true;
        this.visible = true;
        this.zoom = 0x300;
        this.frameTimer = 0;
        this.frameIndex = 0;
        this.stepCount = 0;
        this.stepIndex = 0;
        this.state = 0;
        this.parent = null;
    }

    public final void hide() {
        this.active = false;
        this.visible = false;
    }

    public final void updateAttach() {
        // State 0 follows the parent every update, or uses raw offsets when there is none. State 1
        // snaps once and becomes 2, after which position is frozen; state 1 needs a non-null
        // parent.
        if (this.state == 0) {
            if (this.parent == null) {
                this.posX = this.offsetX;
                this.posY = this.offsetY;
            } else {
                this.posX = this.parent.x + this.offsetX;
                this.posY = this.parent.y + this.offsetY;
            }
        } else if (this.state == 1) {
            this.posX = this.parent.x + this.offsetX;
            this.posY = this.parent.y + this.offsetY;
            this.state = 2;
        }
    }
}
