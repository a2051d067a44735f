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
