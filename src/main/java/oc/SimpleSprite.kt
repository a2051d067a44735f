package oc

/** The landscape's one-sprite part, under the name the landscapes call it by. */
typealias SimpleSprite = parts.SpritePart
