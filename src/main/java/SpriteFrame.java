public class SpriteFrame {
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    public byte[] pixels;
    public byte[] palette;
    public byte[] alpha;
    public byte[] mask;
    public boolean flipped;
    public int tickTimer;
    public int tickCounter;
    public int animIndex;
    public int animStart;
    public int loopCount;
    public byte trackIndex = -1;
    public byte flags;
    public byte state;

    public SpriteFrame(int frameX, int frameY, int frameWidth, int frameHeight, byte[] pixels, byte[] palette, byte[] alpha) {
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.pixels = pixels;
        this.palette = palette;
        this.alpha = alpha;
    }
}
