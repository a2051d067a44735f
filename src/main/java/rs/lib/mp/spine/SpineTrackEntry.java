package rs.lib.mp.spine;

import engine.PhysicsEngine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/**
 * Handle over a native track entry. Listeners are kept by entry, so every handle of the same
 * entry shares them; they are dropped when the entry ends.
 * (Java, so that Kotlin callers may use both getTrackTime() and trackTime.)
 */
public final class SpineTrackEntry {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    private static final HashMap<Long, Listener> listeners = new HashMap<>();
    private static final HashMap<Long, List<Function0<Unit>>> completions = new HashMap<>();

    private final long cptr;
    private final int rendererHash;
    private final boolean isNull;

    @FunctionalInterface
    public interface Listener {
        /**
         * [type] is START, INTERRUPT, END, COMPLETE, DISPOSE or EVENT; [event] names an EVENT.
         */
        void onEvent(SpineAnimationState state, int type, SpineTrackEntry entry, String event);
    }

    public SpineTrackEntry(long cptr, int rendererHash) {
        this.cptr = cptr;
        this.rendererHash = rendererHash;
        this.isNull = cptr == 0L;
    }

    public long getCptr() {
        return cptr;
    }

    public int getRendererHash() {
        return rendererHash;
    }

    public boolean isNull() {
        return isNull;
    }

    private PhysicsEngine.Entry entry() {
        return PhysicsEngine.getInstance().getRuntime().getSpineApi().entry(cptr);
    }

    public String getAnimationName() {
        return entry().getAnimationName();
    }

    public float getTrackDuration() {
        return entry().getDuration();
    }

    /** Where the animation starts on the track: the start of the animation. */
    public float getAnimationStart() {
        return 0f;
    }

    /** Where the animation ends on the track: its duration. */
    public float getAnimationEnd() {
        return entry().getDuration();
    }

    /** The track times of the animation frames [frames] (at 30 frames a second). */
    public static kotlin.ranges.ClosedFloatingPointRange<Float> timeRange(kotlin.ranges.IntRange frames) {
        return kotlin.ranges.RangesKt.rangeTo(frames.getFirst() / 30f, frames.getLast() / 30f);
    }

    /** The time left to the end of the animation on the track (0 once past it). */
    public float getTrackRemainingTime() {
        return Math.max(0f, getTrackDuration() - getTrackTime());
    }

    public float getTrackTime() {
        return entry().getTrackTime();
    }

    public void setTrackTime(float value) {
        entry().setTrackTime(value);
    }

    public float getTimeScale() {
        return entry().getTimeScale();
    }

    public void setTimeScale(float value) {
        entry().setTimeScale(value);
    }

    public float getAlpha() {
        return entry().getAlpha();
    }

    public void setAlpha(float value) {
        entry().setAlpha(value);
    }

    public boolean isLooping() {
        return entry().getLoop();
    }

    public void setLooping(boolean value) {
        entry().setLoop(value);
    }

    public boolean isLoop() {
        return isLooping();
    }

    public void setLoop(boolean value) {
        setLooping(value);
    }

    public float getMixDuration() {
        return entry().getMixDuration();
    }

    public void setMixDuration(float value) {
        entry().setMixDuration(value);
    }

    public boolean isReverse() {
        return entry().getReverse();
    }

    public void setReverse(boolean value) {
        entry().setReverse(value);
    }

    /**
     * True once the animation has played to its end at least once.
     */
    public boolean isComplete() {
        return entry().getCompletedLoops() > 0;
    }

    public void setListener(Listener listener) {
        listeners.put(cptr, listener);
    }

    /** The listener as a function, for callers that set it as a property (`entry.listener = { ... }`). */
    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        Listener listener = listeners.get(cptr);
        if (listener == null) return null;
        return (state, type, entry, event) -> {
            listener.onEvent(state, type, entry, event);
            return Unit.INSTANCE;
        };
    }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        listeners.put(cptr, (state, type, entry, event) -> listener.invoke(state, type, entry, event));
    }

    public void removeListener() {
        listeners.remove(cptr);
        completions.remove(cptr);
    }

    /**
     * Runs [block] once, when the entry next completes.
     */
    public void runOnComplete(Function0<Unit> block) {
        completions.computeIfAbsent(cptr, k -> new ArrayList<>()).add(block);
    }

    /**
     * Hands a runtime event on to the entry's listener and completion blocks.
     */
    public static void dispatch(SpineAnimationState state, SpineTrackEntry entry, int trackIndex, String name) {
        int type;
        switch (name) {
            case "start": type = START; break;
            case "interrupt": type = INTERRUPT; break;
            case "end": type = END; break;
            case "complete": type = COMPLETE; break;
            case "dispose": type = DISPOSE; break;
            default: type = EVENT; break;
        }
        Listener listener = listeners.get(entry.cptr);
        if (listener != null) listener.onEvent(state, type, entry, type == EVENT ? name : "");
        if (type == COMPLETE) {
            List<Function0<Unit>> blocks = completions.remove(entry.cptr);
            if (blocks != null) {
                for (Function0<Unit> block : blocks) block.invoke();
            }
        }
        if (type == END) {
            listeners.remove(entry.cptr);
            completions.remove(entry.cptr);
        }
    }
}
