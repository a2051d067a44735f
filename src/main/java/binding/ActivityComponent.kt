package binding

/**
 * What the host binds to an activity (app.bind.ActivityBinder.bind). No caller reads a member yet.
 */
interface ActivityComponent
