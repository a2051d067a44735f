package gl

/**
 * The GL state that draws share; the particles set theirs with GLES20 calls inside its scope.
 */
object GlState
