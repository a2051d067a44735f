package app.garden;

import rs.lib.mp.pixi.DisplayObject;
import script.Script;

/**
 * One passer-by of the garden scene: its {@link #getObject object} is put in the scene at
 * {@link #getY y}, enters at {@link #getOffset offset} from the side it walks from and crosses the
 * scene's {@link #getWidth width} at {@link #getSpeed speed} (pixels a second, negative to the
 * left); it leaves the scene when it finishes. (Java, so that callers may use both the
 * properties and the setter calls.)
 */
public abstract class GardenTask extends Script {
    protected final GardenScene scene;
    private DisplayObject object;
    private float speed;
    private float offset;
    private float width;
    private float y;
    private float height;

    GardenTask(GardenScene scene) {
        this.scene = scene;
    }

    public DisplayObject getObject() {
        return object;
    }

    public void setObject(DisplayObject value) {
        object = value;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float value) {
        speed = value;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float value) {
        offset = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    @Override
    protected void doStart() {
        object.setX(speed >= 0 ? offset : width - offset);
        object.setY(y);
        scene.addChild(object);
    }

    @Override
    protected void doTick(long deltaMs) {
        float x = object.getX() + speed * deltaMs / 1000f;
        object.setX(x);
        if (x < 0 || x > width) finish();
    }

    @Override
    protected void doFinish() {
        if (object.getParent() == scene) scene.removeChild(object);
    }
}
