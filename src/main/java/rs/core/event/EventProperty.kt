package rs.core.event

/** A value that tells its listeners when it is set: an ObservableValue. */
typealias EventProperty<T> = ObservableValue<T>

/** A value that tells its listeners when it is set: an ObservableValue. */
typealias ObservableProperty<T> = ObservableValue<T>

/** A result that tells its observers when it is set: an ObservableValue. */
typealias ResultValue<T> = ObservableValue<T>
