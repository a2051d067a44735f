package rs.lib.mp.gl.actor;

import math.Vector2;
import math.Vector3;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import script.Script;
import util.DirectionUtil;

/**
 * Something that lives in a scene: its [content] on the display tree, its place in the world and
 * the way it faces, and the script that drives it (one at a time; a new one cancels the old).
 * (Java, so that Kotlin callers may use both getWorldX() and worldX.)
 */
public class Actor extends Container {
    private final DisplayObject content;
    private float worldX = 0f;
    private float worldY = 0f;
    private float worldZ = 0f;
    private int direction = DirectionUtil.RIGHT;
    private boolean zOrderUpdateEnabled = false;

    /** Horizontal speed in world units a second. */
    private float vx = 0f;
    private Script script = null;

    public Actor(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    public float getVx() {
        return vx;
    }

    public void setVx(float value) {
        vx = value;
    }

    public Script getScript() {
        return script;
    }

    /** Hands the actor to [value] without starting or cancelling a script (a script that takes over for a while). */
    public void setScript(Script value) {
        script = value;
    }

    /** Where the actor stands: world x, y and z. */
    public Vector3 getWorldPosition() {
        return new Vector3(worldX, worldY, worldZ);
    }

    public void setWorldPosition(Vector3 value) {
        worldX = value.getData()[0];
        worldY = value.getData()[1];
        worldZ = value.getData()[2];
    }

    /** Where the actor stands on the ground plane: x and z. */
    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    /** Places the actor in its upright plane: [p] holds x and y. */
    public void setWorldPositionXY(Vector2 p) {
        worldX = p.getX();
        worldY = p.getY();
    }

    /** Places the actor on the ground plane: [p] holds x and z. */
    public void setWorldPositionXZ(Vector2 p) {
        worldX = p.getX();
        worldZ = p.getY();
    }

    public void runScript(ActorScript value) {
        if (script != null) script.cancel();
        script = value;
        value.start();
    }

    @Override
    protected void doDispose() {
        if (script != null) script.cancel();
        script = null;
        super.doDispose();
    }
}
