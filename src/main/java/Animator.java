/*
 * Plays frame animations over sprite data that can be shared, since copy() hands the same sheet to
 * a new animator. setAction chooses an action and resets it to its first frame. Each draw call
 * renders the current frame and then advances a tick counter, moving to the next frame once the
 * counter passes that frame's tick limit in pointData. On the last frame the animation stays put
 * and finished is set, and the range queries read this flag to tell whether an action in a range
 * is still playing.
 */
import javax.microedition.lcdui.Image;

public final class Animator {
	public int frameIndex;
	public short frameTick;
    public int frameId;
    public int actionId;
    private boolean finished;
    /**
     * Static scratch value shared by all animators; it is only written and read inside
     * isNotBusyWith.
     */
    private static boolean inRange = false;	
	SpriteData sheet = null;

	public Animator(SpriteData attach) {
		this.sheet = attach;
    }

    /** Returns a new animator sharing the same sprite data. */
    public final Animator copy() {
        return new Animator(this.sheet);
    }

    /**
     * Draws the current frame and advances the animation; the last frame is held once reached.
     */
 public final void draw(Image[] img, int x, int y) {
        this.sheet.drawFrame(img, x, y, this.frameId);
        // Tick limits sit at odd indices of the action's pointData row, so frame n reads index
        // 2n+1 (frame 2 reads index 5). The post-increment compares before bumping, and a finished
        // animation no longer advances.
        if (!this.finished && this.frameTick++ >= this.sheet.pointData[this.actionId][(this.frameIndex << 1) + 1]) {
            this.frameIndex++;
            if (this.frameIndex > this.sheet.pointCounts[this.actionId] - 1) {
                this.frameIndex = this.sheet.pointCounts[this.actionId] - 1;
                this.finished = true;
            }
            // frameId is refreshed even when the index was clamped, so the held last frame keeps a
            // valid id.
            this.frameId = this.sheet.getPointX(this.actionId, this.frameIndex);
            this.frameTick = 0;
        }
    }
    /** Starts the given action; returns false if it is already playing and not forced. */
    public final boolean setAction(final int action, final boolean forceUpdate) {
        if (action == this.actionId && !this.finished && !forceUpdate) {
            return false;
        }
        this.finished = false;
        this.actionId = action;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.frameId = this.sheet.getPointX(this.actionId, this.frameIndex);
        return true;
    }
    public final int[] getFrameRects(int cx, int cy, int dir) {
        return this.sheet.layoutPart(cx, cy, this.frameId, dir);
    }
    public final int[] getFrameBoxes() {
        return this.sheet.getFrameBox(this.frameId);
    }
    public final boolean isNotBusyWith(final int lo, final int hi) {
        // True when the action is outside [lo, hi], or inside it and already finished.
        if ((inRange = (this.actionId >= lo && this.actionId <= hi)) && this.finished || !inRange) {
            return true;
        }
        return false;
	}
	public final boolean isActionEndedWithin(final int lo, final int hi) {
		if (this.actionId >= lo && this.actionId <= hi && this.finished) {
			return true;
		}
		return false;
	}
	public final boolean isActionWithin(final int lo, final int hi) {
		if (this.actionId >= lo && this.actionId <= hi) {
			return true;
		}
		return false;
	}
}
