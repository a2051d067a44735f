/*
 * Abstract armature that draws into its creature's container, loading from the given factory
 * during construction and naming that container "body".
 */
package landscape.creature

import armature.Armature
import armature.ArmatureFactory
import color.ColorOffset

abstract class CreatureBody(creature: Creature, armatureFactory: ArmatureFactory) : Armature(creature.getContainer()) {
    protected var colorTransform: ColorOffset = ColorOffset()

    init {
        load(armatureFactory)
        creature.getContainer().setName("body")
    }

    companion object
}
