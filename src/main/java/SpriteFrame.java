/**
 * Plain data holder: the constructor stores a frame rectangle and three byte array references as
 * given. The other fields start at zero, false or null, except fallingTile, which starts at -1.
 */
public class SpriteFrame {
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    public byte[] frontTiles;
    public byte[] backTiles;
    public byte[] cutMasks;
    public byte[] path;
    public boolean moving;
    public int tickTimer;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public byte fallingTile = -1;
    public byte collapsePickup;
    public byte collapseTicks;

    public SpriteFrame(int frameX, int frameY, int frameWidth, int frameHeight, byte[] frontTiles, byte[] backTiles, byte[] cutMasks) {
        this.frameX = frameX;
        this.frameY = frameY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frontTiles = frontTiles;
        this.backTiles = backTiles;
        this.cutMasks = cutMasks;
    }
}
