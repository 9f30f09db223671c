/*
 * Holds an immutable rectangle with an x,y position, a size and an actual size; the four-argument
 * constructor sets the actual size equal to the size, while the six-argument one sets them
 * independently.
 */
package canon.sdk.rendering;

/**
 * A rectangle with position, size and actual size.
 *
 */
public class Rect {


    public final int x, y, width, height, actualWidth, actualHeight;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.actualWidth = width;
        this.actualHeight = height;
    }

    public Rect(int x, int y, int width, int height, int actualWidth, int actualHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.actualWidth = actualWidth;
        this.actualHeight = actualHeight;
    }
}
