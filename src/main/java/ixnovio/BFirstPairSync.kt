/*
 * Pairs a GrandpaActor with a GrandmaBench under B_FIRST depth order, with scripts that change
 * through two flags kept across calls: b's first call queues its opening run and sets doneB, its
 * second sets doneA, and a switches script once doneA is set.
 */
package ixnovio

import app.grandpa.GrandpaHomeActor as GrandpaActor
import app.scene.WalkingActor as ScriptSpineBase
import kotlin.random.Random
import village.cow2.GrandmaBench

// a must be a GrandpaActor and b a GrandmaBench; depths use ZOrderMode.B_FIRST.
class BFirstPairSync(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode)
	: SpinePairSync(a, b, startNow)
{
	private var doneA = false
	private var doneB = false

	init { order = ZOrderMode.B_FIRST }

	override fun thinkingA(actor: ScriptSpineBase)
	{
		require(actor is GrandpaActor)

		if (doneA)
		{
			actor.addCmd(2002,7)
			actor.addWait(20)
		}
		else
		{
			actor.addCmd(2002,8)
		}
	}

	override fun thinkingB(actor: ScriptSpineBase)
	{
		require(actor is GrandmaBench)

		if (doneB)
		{
			actor.addCmd(2000,12)
			actor.addWait(20)
			// Only from here on do a's calls take the 2002,7 branch.
			doneA = true
		}
		else
		{
			actor.addCmd(2000,10)

			// nextInt(5,7) gives 5 or 6, and 0..m is inclusive, so 6 or 7 commands follow.
			var m = Random.nextInt(5,7)

			for (i in 0..m)
			{
				actor.addCmd(2000,11)
			}

			doneB = true
		}
	}
}
