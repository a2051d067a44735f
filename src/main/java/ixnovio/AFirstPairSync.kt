package ixnovio

import app.grandpa.GrandpaHomeActor
import app.scene.WalkingActor
import village.cow2.GrandmaBench

// a must be a GrandpaHomeActor and b a GrandmaBench; depths use ZOrderMode.A_FIRST.
class AFirstPairSync(a: WalkingActor, b: WalkingActor, startNow: StartMode)
	: SpinePairSync(a, b, startNow)
{
	init { order = ZOrderMode.A_FIRST }

	override fun thinkingA(actor: WalkingActor)
	{
		// Throws IllegalArgumentException if the pair was built with the wrong actor types.
		require(actor is GrandpaHomeActor)
		// Four command steps on 2002, each followed by a wait, the last one 20 instead of 21.
		actor.addCmd(2002,23)
		actor.addCmd(21)
		actor.addCmd(2002,24)
		actor.addCmd(21)
		actor.addCmd(2002,25)
		actor.addCmd(21)
		actor.addCmd(2002,26)
		actor.addCmd(20)
	}

	override fun thinkingB(actor: WalkingActor)
	{
		require(actor is GrandmaBench)
		// Runs the same four-step rhythm as thinkingA, so both actors stay in step.
		actor.addCmd(2000,3)
		actor.addCmd(21)
		actor.addCmd(2000,4)
		actor.addCmd(21)
		actor.addCmd(2000,5)
		actor.addCmd(21)
		actor.addCmd(2000,6)
		actor.addCmd(20)
	}
}
