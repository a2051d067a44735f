package app.landscape

/**
 * A landscape being built for a window (LandscapeFactory.create): the task whose landscape is set
 * once built.
 */
typealias LandscapeInstance = landscape.LandscapeLoadTask
