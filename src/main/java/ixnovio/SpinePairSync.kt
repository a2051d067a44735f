package ixnovio

import app.scene.WalkingActor as ScriptSpineBase

/**
 * Shared plumbing for a pair of spine actors, [a] and [b]. The two are registered
 * as each other's sibling actors, and each one gets its commands from
 * [thinkingA] / [thinkingB].
 *
 * The concrete subclasses ([GrandmaBenchSync], [AFirstPairSync], [BFirstPairSync])
 * differ only in:
 *  - [depth order][order],
 *  - what each spine does ([thinkingA] / [thinkingB]).
 */
abstract class SpinePairSync(
	private val a: ScriptSpineBase,
	private val b: ScriptSpineBase,
	startNow: StartMode,
)
{
	enum class StartMode { BOTH, A, B, NONE }

	enum class ZOrderMode { DEFAULT, A_FIRST, B_FIRST }

	var order = ZOrderMode.DEFAULT

	init
	{
		// Clearing first leaves each actor linked to exactly one sibling, even when reused from an
		// earlier pair.
		a.siblingActors.clear()
		b.siblingActors.clear()
		a.siblingActors.add(b)
		b.siblingActors.add(a)

		// Handlers are set before any resume so the first state change already runs the pair
		// script.
		a.setCommandHandler(::thinkingA)
		b.setCommandHandler(::thinkingB)

		// Either actor's finish releases both, so neither keeps replaying its pair script once the
		// other leaves.
		a.onFinishSignal.add { releaseLinks() }
		b.onFinishSignal.add { releaseLinks() }

		when (startNow)
		{
			StartMode.BOTH ->
			{
				// Each started actor is resumed before setState2, the same order used when
				// releasing.
				a.resume()
				b.resume()
				a.setState(3, 0)
				b.setState(3, 0)
			}
			StartMode.A ->
			{
				a.resume()
				a.setState(3, 0)
			}
			StartMode.B ->
			{
				b.resume()
				b.setState(3, 0)
			}
			StartMode.NONE ->
			{
			}
		}
	}

	abstract fun thinkingA(actor: ScriptSpineBase)

	abstract fun thinkingB(actor: ScriptSpineBase)

	/** For each actor whose handler gets cleared, drop the sibling link and restart it. */
	fun releaseLinks()
	{
		// Only an actor still driven by this pair's handler is released, so a handler set
		// elsewhere keeps its sibling link.
		if (a.clearOnLoadedIf(::thinkingA))
		{
			a.siblingActors.remove(b)
			a.resume()
			a.setState(3, 0)
		}

		if (b.clearOnLoadedIf(::thinkingB))
		{
			b.siblingActors.remove(a)
			b.resume()
			b.setState(3, 0)
		}
	}

	fun dispose() = releaseLinks()

	fun release() = releaseLinks()

	fun update() = separateDepths()

	/**
	 * Keeps the two actors' worldZ at least 0.01 apart, in the direction given by
	 * [order].
	 */
	fun separateDepths()
	{
		when (order)
		{
			ZOrderMode.A_FIRST ->
				if (b.transform.worldZ - a.transform.worldZ < 0.01f)
				{
					// Averaging keeps the pair's mean depth unchanged and puts them exactly 0.01
					// apart, e.g. a=1.0, b=1.0 gives a=0.995, b=1.005.
					val avg = (a.transform.worldZ + b.transform.worldZ) / 2
					a.transform.worldZ = avg - 0.005f
					b.transform.worldZ = avg + 0.005f
				}
			ZOrderMode.B_FIRST ->
				if (a.transform.worldZ - b.transform.worldZ < 0.01f)
				{
					// Mirror of A_FIRST: here a ends up 0.01 deeper than b.
					val avg = (a.transform.worldZ + b.transform.worldZ) / 2
					a.transform.worldZ = avg + 0.005f
					b.transform.worldZ = avg - 0.005f
				}
			else -> {}
		}
	}
}
