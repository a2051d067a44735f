package rs.lib.mp.ui

import app.control.Control

/**
 * A panel that holds a [content] container, which lays out the panel's controls; the panel takes
 * the content's size.
 */
open class ContainerPanel(val content: LayoutContainer) : Control() {
    /** [content] under the name the panels use. */
    val contentContainer: LayoutContainer?
        get() = content

    init {
        content.setSizeTracking(true)
        addChild(content)
    }

    /** The name of the panel's look in the UI scheme. */
    open fun getStyleName(): String = "ContainerPanel"

    override fun doLayout() {
        content.validate()
        setMeasuredSize(content.width, content.height)
    }
}
