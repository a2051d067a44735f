/*
 * Pairs a GrandpaArtist with a GrandmaBench and leaves depth order DEFAULT, so separateDepths
 * moves neither actor; each call queues a script, a's with random extra steps.
 */
package ixnovio

import app.grandpa.GrandpaArtist
import app.scene.WalkingActor as ScriptSpineBase
import kotlin.random.Random
import village.cow2.GrandmaBench

// a must be a GrandpaArtist and b a GrandmaBench; the depth order stays DEFAULT.
class GrandmaBenchSync(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode)
	: SpinePairSync(a, b, startNow)
{
	override fun thinkingA(actor: ScriptSpineBase)
	{
		require(actor is GrandpaArtist)

		actor.addCmd(2000,36)
		// For each i from 0 to 5, with chance 1 in 3 step 29+i goes before 23+i, e.g. i=2 may give
		// 31 then 25.
		for (i in 0 until 6)
		{
			if (Random.nextInt(3) == 0)
			{
				actor.addCmd(2000,29+i)
			}

			actor.addCmd(2000,23+i)
		}
		actor.addWait(21)
		actor.addCmd(2000,22)
		actor.addCmd(1,9)
		actor.addWait(20)
	}

	override fun thinkingB(actor: ScriptSpineBase)
	{
		// Unlike thinkingA, the failure carries a message.
		require(actor is GrandmaBench) { "grandma on bench expected" }
		actor.addCmd(2000,7)
		actor.addCmd(2000,8)
		actor.addWait(21)
		actor.addCmd(4,3000)
		actor.addCmd(2000,9)
		actor.addWait(20)
	}
}
