package rs.lib.mp.pixi;

/**
 * A filled circle of one colour (0xRRGGBB) and radius around its origin.
 */
public class Circle extends DisplayObject {
    private float radius;
    private int color = 0;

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
