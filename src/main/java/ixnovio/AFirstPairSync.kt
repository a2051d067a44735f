/*
 * Pairs a GrandpaActor with a GrandmaBench under A_FIRST depth order, and each time an actor's
 * handler runs it queues the same fixed script of commands and waits.
 */
package ixnovio

import app.grandpa.GrandpaHomeActor as GrandpaActor
import app.scene.WalkingActor as ScriptSpineBase
import village.cow2.GrandmaBench

// a must be a GrandpaActor and b a GrandmaBench; depths use ZOrderMode.A_FIRST.
class AFirstPairSync(a: ScriptSpineBase, b: ScriptSpineBase, startNow: StartMode)
	: SpinePairSync(a, b, startNow)
{
	/**
	 * Set after the base init has wired the handlers; separateDepths then keeps b's worldZ at
	 * least 0.01 above a's.
	 */
	init { order = ZOrderMode.A_FIRST }

	override fun thinkingA(actor: ScriptSpineBase)
	{
		// Throws IllegalArgumentException when a is any other actor type.
		require(actor is GrandpaActor)
		// Steps 23 to 26, each followed by a wait; the last wait is 20, not 21.
		actor.addCmd(2002,23)
		actor.addWait(21)
		actor.addCmd(2002,24)
		actor.addWait(21)
		actor.addCmd(2002,25)
		actor.addWait(21)
		actor.addCmd(2002,26)
		actor.addWait(20)
	}

	override fun thinkingB(actor: ScriptSpineBase)
	{
		require(actor is GrandmaBench)
		actor.addCmd(2000,3)
		actor.addWait(21)
		actor.addCmd(2000,4)
		actor.addWait(21)
		actor.addCmd(2000,5)
		actor.addWait(21)
		actor.addCmd(2000,6)
		actor.addWait(20)
	}
}
