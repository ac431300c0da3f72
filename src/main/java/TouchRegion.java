public final class TouchRegion
{
    public int x;
    public int y;
    private int width;
    private int height;
    
    // The anchor moves the box as in drawChars: RIGHT 8 or HCENTER 1, BOTTOM 0x20 or VCENTER 2.
    public static final TouchRegion create(int x, int y, final int width, final int height, final int anchor) {
        // RIGHT wins over HCENTER when both are set. Example: x 240, width 52, anchor 24 gives x
        // 188.
        if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= height;
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= height / 2;
        }
        final TouchRegion region = new TouchRegion();
        region.x = x;
        region.y = y;
        region.width = width;
        region.height = height;
        return region;
    }
    
    public final boolean contains(final int pointX, final int pointY) {
        // The right and bottom edges lie outside.
        return pointX >= this.x && pointX < this.x + this.width && pointY >= this.y && pointY < this.y + this.height;
    }
}
