/*
 * Holds a filled circle's radius, which starts at 0, and its 0xRRGGBB colour, which is white until
 * set.
 */
package rs.lib.mp.pixi;

/**
 * A filled circle of radius around its position.
 */
public class Shape extends DisplayObject {
    private float radius;
    private int color = 0xFFFFFF;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float value) {
        radius = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }
}
