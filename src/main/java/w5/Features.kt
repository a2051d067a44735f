package w5

object Features {
    /**
     * Rain and temperature checks run as WorkManager work instead of in-process controllers.
     */
    @JvmField
    var useWorkers = true
}
