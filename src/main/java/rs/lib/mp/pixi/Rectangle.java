/*
 * Holds an axis-aligned rectangle as its corner x and y and its width and height, with a point
 * test.
 */
package rs.lib.mp.pixi;

public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle() {
        this(0f, 0f, 0f, 0f);
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public boolean contains(float px, float py) {
        // Half-open: the left and top edges are inside, the right and bottom ones are not, so (0,
        // 0, 10, 5) holds (0, 0) but not (10, 2). A zero or negative size holds no point.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    @Override
    public String toString() {
        return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
