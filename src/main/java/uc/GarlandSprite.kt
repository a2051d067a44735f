package uc

import parts.SpritePart

/**
 * The garland sprite [name]; its distance is set by the landscape that adds it.
 */
class GarlandSprite(name: String) : SpritePart(name, Float.NaN)
