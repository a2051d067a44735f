package rs.lib.mp.pixi;

import java.util.ArrayList;

import app.core.AppContext;
import math.Vector2;
import rs.core.event.ObservableValue;
import rs.core.thread.ThreadController;
import text.util.CacheBuster;

/**
 * A node of the display tree: position and scale in its parent's space, colour, a hit area and the
 * motion events that reach it. Stage membership is announced through doStageAdded/doStageRemoved.
 */
public class DisplayObject {
    private String name;
    private int nameHash;
    Container parent;
    private Stage stage;
    private float x;
    private float y;
    /** The local point (y) that y places; 0 is the object's top. */
    private float pivotY;
    /** The local point (x) that x places; 0 is the object's left. */
    private float pivotX;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float alpha = 1f;
    /** Radians, about the object's origin. */
    private float rotation;
    private boolean visible = true;
    private boolean interactive;
    private Rectangle hitRect;
    private boolean disposed;

    /**
     * The colour transform requested by requestColorTransform, or null while none is in use.
     */
    private ColorTransform requestedColorTransform;

    private final ObservableValue<MotionEvent> onMotion = new ObservableValue<>();

    public ObservableValue<MotionEvent> getOnMotion() {
        return onMotion;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
        nameHash = value == null ? 0 : CacheBuster.INSTANCE.jenkinsHash(value);
    }

    public int getNameHash() {
        return nameHash;
    }

    public Container getParent() {
        return parent;
    }

    public Stage getStage() {
        return stage;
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

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        pivotX = value;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        scaleX = value;
        scaleY = value;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The same as isVisible, for the callers that read it as visible. */
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /** isInteractive() under the name the panels use. */
    public boolean getInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        doSetInteractive(value);
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isAttached() {
        return stage != null;
    }

    /** The thread this object lives on: its stage's renderer thread, else the calling thread's. */
    public ThreadController getThreadController() {
        if (stage != null) return stage.getRenderer().getThread();
        return AppContext.INSTANCE.getThreadController();
    }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("stage is null");
        return stage;
    }

    protected void doSetInteractive(boolean value) {
    }

    public Container requireParent() {
        if (parent == null) throw new IllegalStateException(name + " has no parent");
        return parent;
    }

    public ColorTransform requestColorTransform() {
        if (requestedColorTransform == null) requestedColorTransform = new ColorTransform();
        return requestedColorTransform;
    }

    /**
     * Marks the requested colour transform as changed; drawing picks it up on the next frame.
     */
    public void applyColorTransform() {
    }

    public Vector2 localToGlobal(Vector2 p) {
        DisplayObject o = this;
        while (o != null) {
            p.setX(p.getX() * o.scaleX + o.x);
            p.setY(p.getY() * o.scaleY + o.y);
            o = o.parent;
        }
        return p;
    }

    /** Puts the global point of the local point [p] into [out] (which may be [p]). */
    public Vector2 localToGlobal(Vector2 p, Vector2 out) {
        out.set(p);
        return localToGlobal(out);
    }

    /** The local point of the global point [p], a new vector: [p] stays (a caller may place by it again). */
    public Vector2 globalToLocal(Vector2 p) {
        p = p.copy();
        ArrayList<DisplayObject> chain = new ArrayList<>();
        DisplayObject o = this;
        while (o != null) {
            chain.add(o);
            o = o.parent;
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            DisplayObject d = chain.get(i);
            p.setX((p.getX() - d.x) / d.scaleX);
            p.setY((p.getY() - d.y) / d.scaleY);
        }
        return p;
    }

    /** Puts the local point of the global point [p] into [out] (which may be [p]). */
    public Vector2 globalToLocal(Vector2 p, Vector2 out) {
        out.set(globalToLocal(p));
        return out;
    }

    /**
     * The topmost interactive object under the local point, or null.
     */
    public DisplayObject hitTest(float localX, float localY) {
        if (!visible || !interactive) return null;
        return hitRect != null && hitRect.contains(localX, localY) ? this : null;
    }

    void setStageRecursive(Stage value) {
        if (stage == value) return;
        Stage old = stage;
        // A removal is announced while the stage is still known (doStageRemoved may read it).
        if (value != null) stage = value;
        if (this instanceof Container) {
            for (DisplayObject child : ((Container) this).getChildren()) child.setStageRecursive(value);
        }
        if (value != null) doStageAdded();
        else if (old != null) doStageRemoved();
        stage = value;
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public void dispose() {
        if (disposed) return;
        if (parent != null) parent.removeChild(this);
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }
}
