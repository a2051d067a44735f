/*
 * Runs view animations: a static fade-out that hides any view, and per-instance fade-in, fade-out
 * and slide-down effects on one view. The view is held only weakly, so each instance method first
 * resolves it and does nothing once it has been collected. The animating flag is set before a fade
 * starts and cleared when it ends, and the fade listeners read it to decide whether their
 * visibility changes and signals still apply. Completion is reported through the expanded and
 * collapsed observables, each fired with a null value.
 */
package app.display

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import java.lang.ref.WeakReference
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import app.debug.Log
import yo.app.R

class AnimationHelper(view: View) {
    private var viewRef: WeakReference<View>
    /**
     * True from the start of fadeIn or fadeOut until a fade's end listener clears it.
     */
    private var animating = false
    private var fadeDuration = 200L
    private var expandDuration = 300L

    /**
     * Fired with null after a slide-down ends, after every fade-in ends, and after a fade-out ends
     * while animating is still true.
     */
    var expanded = ObservableValue()
    /**
     * Fired with null only at the start of a fade-in, and only if animating is true at that
     * moment.
     */
    var collapsed = ObservableValue()

    init {
        viewRef = WeakReference(view)
    }

    companion object {
        /**
         * Needs no instance: fades linearly over a fixed 500 ms and sets GONE at the end, so the
         * view also stops taking layout space.
         */
        fun fadeOutAndHide(view: View) {
            val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_out)
            animation.duration = 500
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            view.startAnimation(animation)
        }
    }

    /**
     * Slides the view down from one full height above its place, e.g. a 120 px tall view starts at
     * offset -120 and moves to 0. A zero height would give a zero-length move, so it only logs and
     * returns without firing expanded.
     */
    private fun expandView(view: View) {
        val height = view.height
        if (height == 0) {
            Log.debug("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view)
            return
        }
        val a = TranslateAnimation(0f, 0f, -height.toFloat(), 0f)
        a.duration = expandDuration
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation) {
            }

            override fun onAnimationEnd(p0: Animation) {
                expanded.set(null)
            }

            override fun onAnimationRepeat(p0: Animation) {
            }

        })
        view.startAnimation(a)
    }

    fun expand() {
        val view = viewRef.get()
        if (view != null) {
            expandView(view)
        }
    }

    fun fadeIn() {
        val view = viewRef.get()
        if (view == null) return
        // The duration and interpolator set here replace whatever the animation resource declares.
        val a = AnimationUtils.loadAnimation(view.context, R.anim.fade_in)
        a.duration = fadeDuration
        a.interpolator = LinearInterpolator()
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation) {
                if (!this@AnimationHelper.isAnimating()) return
                view.visibility = View.VISIBLE
                this@AnimationHelper.collapsed.set(null)
            }

            override fun onAnimationEnd(p0: Animation) {
                animating = false
                expanded.set(null)
            }

            override fun onAnimationRepeat(p0: Animation) {
            }
        })
        // INVISIBLE keeps the view's layout space but does not draw it until onAnimationStart
        // makes it VISIBLE.
        view.visibility = View.INVISIBLE
        animating = true
        view.startAnimation(a)
    }

    fun fadeOut() {
        val view = viewRef.get()
        if (view == null) return
        val a = AnimationUtils.loadAnimation(view.context, R.anim.fade_out)
        a.duration = fadeDuration
        a.interpolator = LinearInterpolator()
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation) {
            }

            override fun onAnimationEnd(p0: Animation) {
                if (!this@AnimationHelper.isAnimating()) return
                view.visibility = View.INVISIBLE
                animating = false
                this@AnimationHelper.expanded.set(null)
            }

            override fun onAnimationRepeat(p0: Animation) {
            }
        })
        // Unlike fadeIn, the view stays visible during the fade and becomes INVISIBLE only at the
        // end.
        animating = true
        view.startAnimation(a)
    }

    fun isAnimating(): Boolean {
        return animating
    }

    /**
     * Affects only expand calls made afterwards; fade durations stay at 200 ms.
     */
    fun setExpandDuration(duration: Long) {
        expandDuration = duration
    }
}
