package yo.lib.mp.model

import rs.core.event.Signal

/**
 * The purchase state that the licence reads.
 */
interface IBillingModel {
    val onSubscriptionChange: Signal
    val isUnlimitedSubscribed: Boolean
    var isUnlockedForPeople: Boolean
    val hasUserTriedIntroductorySubscription: Boolean
}

/*
 * The call forms the license manager uses.
 */
fun IBillingModel.isUnlimitedSubscribed(): Boolean = isUnlimitedSubscribed

fun IBillingModel.isUnlockedForPeople(): Boolean = isUnlockedForPeople
