package sound

/** A sound that plays in a loop (the bench's music): a [SoundEffect] played with loop on. */
typealias LoopSound = SoundEffect
