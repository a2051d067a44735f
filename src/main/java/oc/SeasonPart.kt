package oc

import landscape.LandscapePart

/**
 * The part named "season" that groups a landscape's seasonal parts (hills, ground, sprites, life);
 * it draws into its parent's container, having none of its own.
 */
class SeasonPart : LandscapePart("season")
