package p6

/**
 * Asks the user for ad consent before personalized ads are requested.
 */
interface ConsentController
