package rs.lib.mp.pixi;

import rs.core.event.Event;

/**
 * A pointer event in stage coordinates (x and y are the stage's too: a reader converts them to its
 * own space). An up that ends a press on the same object without moving far is a tap.
 */
public class MotionEvent extends Event {
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int MOVE = 2;
    public static final int CANCEL = 3;

    private final int action;
    private float stageX;
    private float stageY;
    private float x;
    private float y;
    private boolean tapFlag;
    /** The event is left for the objects under the one that got it. */
    private boolean passThrough;

    /** The event is of the first finger down (not of another one of a multi-touch). */
    private boolean primary = true;

    public MotionEvent(int action, float stageX, float stageY) {
        super("motion");
        this.action = action;
        this.stageX = stageX;
        this.stageY = stageY;
        x = stageX;
        y = stageY;
    }

    public int getAction() {
        return action;
    }

    public float getStageX() {
        return stageX;
    }

    public void setStageX(float value) {
        stageX = value;
    }

    public float getStageY() {
        return stageY;
    }

    public void setStageY(float value) {
        stageY = value;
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

    public boolean getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(boolean value) {
        passThrough = value;
    }

    public boolean isTapFlag() {
        return tapFlag;
    }

    public void setTapFlag(boolean value) {
        tapFlag = value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean value) {
        primary = value;
    }

    public boolean isDown() {
        return action == DOWN;
    }

    public boolean isMove() {
        return action == MOVE;
    }

    public boolean isUp() {
        return action == UP;
    }

    public boolean isCancel() {
        return action == CANCEL;
    }

    public boolean isCanceled() {
        return action == CANCEL;
    }

    public boolean isTap() {
        return tapFlag;
    }
}
