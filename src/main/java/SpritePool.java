import javax.microedition.lcdui.Image;

/**
 * 特效对象池 | Effect pool holder.
 * 预先分配 50 个实例循环使用 | Provides a block of 50 preallocated elements.
 */
public final class SpritePool {
    /** Effect 特效对象组队集群 | Set of all available effect items. */
    public Effect[] pool = new Effect[50];

    /** 预先创建全部 50 个实例 | Creates all slots up front. */
    public SpritePool() {
        for (int i = 0; i < 50; ++i) {
            this.pool[i] = new Effect();
        }
    }

    /**
     * 取出第一个空闲实例并初始化 | Takes the first free slot and sets it up.
     * @param actor 发起此特效的对象 | Source unit spawning this item.
     * @param snapshot 复制其动画的来源 | Animator to copy from.
     * @param images 图片数组 | Images used by the effect.
     * @param posX 横坐标 | X position.
     * @param posY 纵坐标 | Y position.
     * @param velX 每帧横向位移 | X distance moved each step.
     * @param velY 每帧纵向位移 | Y distance moved each step.
     * @return 初始化后的实例，无空闲时为 null | Configured Effect, or null when none is free.
     */
    public final Effect acquire(Actor actor, Animator snapshot, Image[] images, int posX, int posY, int velX, int velY) {
        // This is a linear search from slot 0, so the lowest free slot is always chosen. Calls
        // return null once all 50 are taken.
        for (int i = 0; i < 50; ++i) {
            // 标志为 true 的槽位可供征用 | Only slots whose flag is set are free.
            if (!this.pool[i].free) continue;
            
            // 写入本次参数 | Absorb configurations to the slot.
            this.pool[i].owner = actor;
            // Each effect gets its own copy of the animator. Later changes to snapshot do not
            // reach the effect.
            this.pool[i].sprite = snapshot.copy();
            this.pool[i].images = images;
            this.pool[i].free = false;
            this.pool[i].posX = posX;
            this.pool[i].posY = posY;
            this.pool[i].velX = velX;
            this.pool[i].velY = velY;
            // Each new effect starts from frame 0.
            this.pool[i].frameIndex = 0;
            return this.pool[i];
        }
        return null; // 无空闲槽位 | No free slot.
    }
}
