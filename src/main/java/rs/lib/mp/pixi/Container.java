/*
 * Keeps an ordered child list and keeps each child's parent and stage links in step with it.
 * addChildAt first detaches the child from any old parent, clamps the index, then passes its stage
 * down through setStageRecursive, so a subtree joining an attached container hears doStageAdded.
 * hitTest walks the children from last to first and maps the point into each child's space by its
 * position and scale, falling back to its own hit area. Disposing the container disposes each
 * child.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

import math.Vector2;

/**
 * A display object that holds children, drawn in list order (the last on top).
 */
public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** The same as addChild, for the callers that add an actor. */
    public void addActor(DisplayObject child) {
        addChild(child);
    }

    public void addChildAt(DisplayObject child, int index) {
        // Detaching first means re-adding a child to this same container shrinks the list before
        // the index is clamped to its new size.
        if (child.parent != null) child.parent.removeChild(child);
        // The index is clamped into range: with 3 children, index 10 appends at 3 and index -2
        // inserts at 0.
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.parent = this;
        child.setStageRecursive(getStage());
    }

    public void removeChild(DisplayObject child) {
        // A child that is not in the list is left with its parent and stage as they were.
        if (!children.remove(child)) return;
        child.parent = null;
        child.setStageRecursive(null);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
        }
        return null;
    }

    /** Where the child named [name] stands: its x and y. */
    public Vector2 getChildPosition(String name) {
        DisplayObject child = getChildByName(name);
        return new Vector2(child.getX(), child.getY());
    }

    public DisplayObject getChildByNameOrNullRecursive(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container) {
                DisplayObject found = ((Container) child).getChildByNameOrNullRecursive(name);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    public DisplayObject hitTest(float localX, float localY) {
        if (!isVisible()) return null;
        // Last to first, so the child drawn on top wins. For example, the point (50, 30) over a
        // child at x 10 with scaleX 2 reaches it as x 20.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            DisplayObject hit = child.hitTest((localX - child.getX()) / child.getScaleX(), (localY - child.getY()) / child.getScaleY());
            if (hit != null) return hit;
        }
        return super.hitTest(localX, localY);
    }

    /** Disposes each child; a disposed child leaves its parent. */
    public void disposeChildren() {
        // Each child's dispose calls removeChild on this list, so the loop runs over a copy to
        // keep from editing the list it walks.
        for (DisplayObject child : new ArrayList<>(children)) child.dispose();
    }

    @Override
    protected void doDispose() {
        disposeChildren();
        super.doDispose();
    }
}
