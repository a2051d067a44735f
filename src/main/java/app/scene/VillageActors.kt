/*
 * Builds the spine-animated props and characters of a village scene and wires them into the
 * scene's layer. Each load method creates a SpineLoadTask for one skeleton inside grandpa.zip. Its
 * finish callback hands the SpineObject to the caller's callback only when the task succeeded and
 * was not cancelled, so a create or attach call must wait for that object. The create methods wrap
 * the object in a SpineActor, place it at a numbered place from life.positionProvider, apply the
 * current season's skin and shadow tint, and add it to the layer. The animal and character
 * factories return actors that are not yet loaded; listeners on landscapeContextSignal finish
 * their setup and add them to life's container. All shared state (container, shadowColor, tap
 * listeners, grandpaActor, disposal flag) lives in the VillageLifePart.
 */
package app.scene

import app.actor.SpineActor
import app.grandpa.SceneController
import app.grandpa.SnowmanScript
import color.ColorTransformUtil
import app.core.DebugFlags
import game.chicken.ChickenActor
import math.Vector2
import rs.core.event.EventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Holds no state of its own beyond life; every property below is re-derived from it on each
 * access.
 */
class VillageActors(private val life: VillageLifePart) {

  /**
   * Becomes null once life is disposed. The create methods use layer?.addChild and so silently
   * skip adding after disposal, while setTraceEnabled's checkNotNull throws IllegalStateException
   * instead.
   */
  private val layer: Container?
    get() {
      if (life.isDisposed) {
        return null
      }

      return life.getContainer()
    }

  private val context
    get() = life.villageLandscape

  /**
   * The landscape view is passed as the factory argument to every SpineActor constructor in this
   * class.
   */
  private val spineFactory
    get() = context.getLandscapeView()

  /**
   * Runs on every firing of the cat's landscapeContextSignal: it applies the "orange" skin and
   * adds the actor to life's container.
   */
  private fun setupOrangeActor(actor: SpineActor) {
    actor.spineObject.skeleton.setSkin("orange")
    life.getContainer().addChild(actor)
  }

  /**
   * Darkens the profile slot with a zero-brightness transform and tints the shadow with
   * life.shadowColor. The dog is then added hidden, so something else must set visible before it
   * shows.
   */
  private fun setupDogActor(actor: SpineActor) {
    actor.spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransformUtil.fromBrightness(0f))
    actor.spineObject.setSlotColorTransform("Shadow", ColorTransformUtil.fromColor(life.shadowColor))
    actor.visible = false
    life.getContainer().addChild(actor)
  }

  private fun setupCircleActor(actor: SpineActor) {
    actor.spineObject.setAttachmentColor("circle", life.shadowColor)
    life.getContainer().addChild(actor)
  }

  /**
   * Adds a "flip" event at frame 50 of "home_out/default2". Grandma registers this with addOnce,
   * so the event is added only once even if the signal fires again.
   */
  private fun setupHomeOutActor(actor: SpineActor) {
    val spineObject = actor.spineObject
    val stateData = spineObject.stateData
    stateData.addEvent("home_out/default2", 50, "flip")
  }

  /**
   * Tints the shadow on the cow's skeleton but adds the actor carried by the signal to the
   * container.
   */
  private fun setupShadowActor(cow: SpineActor, actor: SpineActor) {
    cow.spineObject.setAttachmentColor("shadow", life.shadowColor)
    life.getContainer().addChild(actor)
  }

  private fun setupGreyHorseActor(horse: SpineActor, actor: SpineActor) {
    val spineObject = horse.spineObject
    spineObject.skeleton.setSkin("grey")
    spineObject.setAttachmentColor("shadow_horse", life.shadowColor)
    life.getContainer().addChild(actor)
  }

  private fun setupTractorActor(actor: SpineActor) {
    actor.spineObject.setAttachmentColor("shadow_tractor", life.shadowColor)
    life.getContainer().addChild(actor)
  }

  /**
   * Puts the pig into a neutral state. Playing is switched on, every track is cleared and mixed to
   * empty with zero duration, and the skeleton returns to its setup pose, so no earlier animation
   * pose remains. The actor is then added hidden.
   */
  private fun setupPigActor(pig: SpineActor, actor: SpineActor) {
    val spineObject = pig.spineObject
    spineObject.setPlaying(true)
    spineObject.state.apply {
      clearTracks()
      setEmptyAnimations(0f)
    }
    spineObject.skeleton.setToSetupPose()
    actor.visible = false
    life.getContainer().addChild(actor)
  }

  /**
   * Hooks the naked-skin tap listener and runs a SceneController script on the ready grandpa
   * actor. Debug, non-test builds also get a 100x5 bar centred at x = -50 and placed above the
   * actor at y = -1.3 × the hit-rect height. For example, a height of 200 gives y = -260, and a
   * missing hitRect gives y = 0.
   */
  private fun setupMoodIndicatorActor(actor: SpineActor) {
    actor.onTap.addListener(life.nakedSkinListener)
    actor.runScript(SceneController(actor))
    if (DebugFlags.isDebug && !DebugFlags.isTest) {
      val sprite = ColorRect()
      sprite.width = 100f
      sprite.height = 5f
      sprite.x = -50f
      val grandpaActorHitRect = life.grandpaActor.hitRect
      sprite.y = -1.3f * (grandpaActorHitRect?.getHeight() ?: 0f)
      // mask is 0 and each channel is min(0, 255) = 0, so argb evaluates to 0x000000.
      val mask = 0
      val a = (0f * 255).toInt()
      val bR = Math.min(a, 255)
      val bG = Math.min(a, 255)
      val bB = Math.min(a, 255)
      val argb = mask or (bR shl 16) or (bG shl 8) or bB
      sprite.color = argb
      actor.addChild(sprite)
      // The white "mood_indicator" child has the bar's size and sits at the bar's origin, so it
      // covers the bar completely.
      val indicator = ColorRect()
      indicator.name = "mood_indicator"
      indicator.width = sprite.width
      indicator.height = sprite.height
      indicator.x = 0f
      indicator.y = 0f
      indicator.color = 0xffffff
      sprite.addChild(indicator)
    }
  }

  /**
   * Finish-signal listener for loadDoorAsync. It ignores cancelled or failed tasks, and it throws
   * IllegalStateException if a successful task has a null obj. It picks the "american" skin when
   * the region is WEST and "russian" for every other region, then calls onLoaded.
   */
  class SkinApplyListener(private val task: SpineLoadTask, private val actors: VillageActors, private val onLoaded: (SpineObject?) -> Unit) : EventListener<Any> {

    fun applySkin(e: TaskEvent) {
      if (task.isCancelled || !task.isSuccess) {
        return
      }
      val spineObject = task.obj ?: throw IllegalStateException("Required value was null.")
      if (actors.context.regionTracker.region == RegionTracker.Region.WEST) {
        spineObject.skeleton.setSkin("american")
      } else {
        spineObject.skeleton.setSkin("russian")
      }
      onLoaded(spineObject)
    }

    /**
     * The event value is cast to TaskEvent; any other payload throws ClassCastException.
     */
    override fun onEvent(value: Any) {
      applySkin(value as TaskEvent)
    }
  }

  /**
   * Runs on every firing of grandma's signal. It sets the skin and shadow tint, adds the swim-skin
   * tap listener, adds the actor to the container, and then syncs the trace overlay with
   * context.isTraceEnabled(). That last step requires a non-null layer.
   */
  private fun setupRussianActor(grandma: SpineActor, actor: SpineActor) {
    val spineObject = actor.spineObject
    spineObject.skeleton.setSkin("russian")
    spineObject.setAttachmentColor("shadow", life.shadowColor)
    actor.onTap.addListener(life.swimSkinListener)

    life.getContainer().addChild(actor)
    setTraceEnabled(grandma, context.isTraceEnabled())
  }

  /**
   * Applies the "holiday" skin and blanks the hat, hat_1 and wite slots with zero brightness.
   * updateHitRect runs after these skin and slot changes and before the actor is added.
   */
  private fun setupHolidayActor(grandpa: SpineActor, actor: SpineActor) {
    val spineObject = grandpa.spineObject
    spineObject.skeleton.setSkin("holiday")
    spineObject.setSlotColorTransform("hat", ColorTransformUtil.fromBrightness(0f))
    spineObject.setSlotColorTransform("hat_1", ColorTransformUtil.fromBrightness(0f))
    spineObject.setSlotColorTransform("wite", ColorTransformUtil.fromBrightness(0f))
    spineObject.setAttachmentColor("fx_0003_glare_1", life.shadowColor)
    actor.updateHitRect()

    life.getContainer().addChild(actor)
    setTraceEnabled(grandpa, context.isTraceEnabled())
  }

  /**
   * Registered with addOnce on grandpa, so these events are added once. "apple/shake_apple_tree"
   * gets four "snd" events, at frames 16, 39, 62 and 82. The helper calls add the digging sounds.
   */
  private fun addWoodcutterEvents(actor: SpineActor) {
    val spineObject = actor.spineObject
    val stateData = spineObject.stateData
    stateData.addEvent("woodcutter/choop_wood", 160, "snd")
    stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
    stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
    stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
    stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
    stateData.addEvent("apple/shake_apple_tree", 16, "snd")
    stateData.addEvent("apple/shake_apple_tree", 39, "snd")
    stateData.addEvent("apple/shake_apple_tree", 62, "snd")
    stateData.addEvent("apple/shake_apple_tree", 82, "snd")
    stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
    addDigEvents(stateData)
    addDigHoleEvents(stateData)
    addThrowOutShovelEvents(stateData)
    addHoleShovelEvents(stateData)
    stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
  }

  private fun addThrowOutShovelEvents(stateData: SpineAnimationData) {
    stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
    stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
  }

  private fun addHoleShovelEvents(stateData: SpineAnimationData) {
    // The two literals join into one event name, fired at frames 30 and 60.
    stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
    stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
  }

  private fun addDigEvents(stateData: SpineAnimationData) {
    stateData.addEvent("diging/dig", 20, "snd_spade_tick")
    stateData.addEvent("diging/dig", 50, "snd_ground_drop")
  }

  private fun addDigHoleEvents(stateData: SpineAnimationData) {
    // Each offset adds a spade tick 20 frames later and a ground drop 50 frames later, giving 18
    // events from nine offsets. For example, offset 70 gives frames 90 and 120, and offset 615
    // gives 635 and 665.
    for (i in arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)) {
      stateData.addEvent("diging/dig_hole", i + 20, "snd_spade_tick")
      stateData.addEvent("diging/dig_hole", i + 50, "snd_ground_drop")
    }
  }

  fun setShadowColor(actor: SpineActor) {
    actor.spineObject.setAttachmentColor("shadow", life.shadowColor)
  }

  /**
   * prepare delegates here; both cart shadow attachments take the same shadowColor.
   */
  fun setCartShadows(actor: SpineActor) {
    val spineObject = actor.spineObject
    spineObject.setAttachmentColor("shadow_cart", life.shadowColor)
    spineObject.setAttachmentColor("shadow_cart2", life.shadowColor)
  }

  /**
   * Toggles a polyline trace for the actor. A non-null actor.colorTransform means the trace is on,
   * so a call asking for the current state returns early and never adds a second polyline.
   */
  private fun setTraceEnabled(actor: SpineActor, isActive: Boolean) {
    val layer = checkNotNull(layer)
    if ((actor.colorTransform != null) == isActive) return
    if (isActive) {
      val mask = Polyline()
      val mApply = 0
      // Channels are r = 0, g = 255 and b = (255 × 0.2) = 51, so the colour is 0x00FF33.
      val bR = Math.min((0f * 255).toInt(), 255)
      val bG = Math.min((255 * 1f).toInt(), 255)
      val bB = Math.min((255 * 0.2f).toInt(), 255)
      val r = mApply or (bR shl 16) or (bG shl 8) or bB
      mask.color = r
      mask.alpha = 1f
      mask.setThickness(2f)
      // Naming the polyline "<actor name>_trace" identifies it among the layer's children.
      mask.name = actor.name + "_trace"
      layer.addChild(mask)
      actor.colorTransform = mask
    } else {
      val colorTransform = checkNotNull(actor.colorTransform)
      // Detaches the polyline from the layer and clears colorTransform, so a later enable call
      // creates a new trace.
      layer.removeChild(colorTransform)
      actor.colorTransform = null
    }
  }

  private val grandpaZipPath get() = context.getAssetsPath() + "/grandpa.zip"

  /**
   * The listener is attached with addOnceListener, so only the first finish signal applies the
   * regional skin. The returned task is left to the caller.
   */
  fun loadDoorAsync(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("door.skel"))
    val listener = SkinApplyListener(task, this, onLoaded)
    task.onFinishSignal.addOnceListener(listener)
    return task
  }

  fun createDoor(spineObject: SpineObject) {
    // A defaultMix of 0 means animation switches on the door take effect without a crossfade.
    spineObject.defaultMix = 0f
    val spine = SpineActor(spineFactory, spineObject)
    spine.name = "door_spn"
    spine.animationName = "idle"
    spine.isZOrderUpdateEnabled = true
    val scale = 1.046875f
    spine.setScale(scale)
    spine.worldX = -3f
    spine.worldY = -15f
    // Depth comes from HomeLandscape rather than a position-provider place, unlike the other
    // props.
    spine.worldZ = HomeLandscape.getDoorWorldZ()
    spine.updateHitRect()

    // Only tap motions reach doorController; other motion events are ignored.
    spine.onMotion.add { e -> if (e.isTap()) life.doorController.handleTap() }
    layer?.addChild(spine)
  }

  fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("tree.skel"))
    task.setOnFinishCallbackFun {
      // On success, adds "snd" events to the tree animations before the callback, so they exist
      // before anyone creates the actor. A successful task with a null obj throws
      // IllegalArgumentException.
      if (!task.isCancelled && task.isSuccess) {
        val spineObject = task.obj ?: throw IllegalArgumentException("Required value was null.")
        val stateData = spineObject.stateData
        stateData.addEvent("kick_apple_tree", 57, "snd")
        stateData.addEvent("shake_apple_tree", 63, "snd")

        stateData.addEvent("shake_apple_tree_mega", 70, "snd")
        stateData.addEvent("shake_apple_tree_mega", 80, "snd")
        stateData.addEvent("shake_apple_tree_mega", 90, "snd")
        stateData.addEvent("shake_apple_tree_mega", 100, "snd")
        stateData.addEvent("shake_apple_tree_mega", 112, "snd")
        stateData.addEvent("shake_apple_tree_mega", 117, "snd")

        // Each mega2 frame is one earlier than its mega counterpart (70→69 … 117→116).
        stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
        stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
        onLoaded(task.obj)
      }
    }
    return task
  }

  /**
   * Call after load tree to prepare parameters
   */
  fun createTree(treeObj: SpineObject): SpineActor {
    // Uses place 8, the same place as createStormLeaf. The point's first value gives x and its
    // second value plus 1 gives depth, so tree and leaf share worldZ; the tree sits at y = 20 and
    // the leaf at 0.
    val position = life.positionProvider.getPlace(8).getPoint()
    val tree = SpineActor(spineFactory, treeObj)
    tree.name = "tree_spn"
    tree.animationName = "idle"
    tree.isZOrderUpdateEnabled = true
    val scale = 0.78124994f
    tree.setScale(scale)
    tree.worldX = position.toArray()[0]
    tree.worldY = 20f
    tree.worldZ = position.toArray()[1] + 1f
    tree.updateHitRect()
    layer?.addChild(tree)

    // The season value is used directly as a skin name, so it must match a skin present in
    // tree.skel.
    val skin = context.context.season.value

    treeObj.defaultMix = 0.25f
    treeObj.setPlaying(true)
    treeObj.skeleton.setSkin(skin)
    treeObj.setAttachmentColor("tree_shadow", life.shadowColor)
    // Track 0 loops "idle" and track 1 loops "idle_storm" at alpha 0. The storm layer keeps
    // playing but adds nothing to the pose until its alpha is raised.
    treeObj.state.setAnimation(0, "idle", true)
    val trackEntry = treeObj.state.setAnimation(1, "idle_storm", true)
    trackEntry.alpha = 0f
    return tree
  }

  /**
   * Passes the object only on success; unlike loadTree it registers no events.
   */
  fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("tree_add.skel"))
    task.setOnFinishCallbackFun {
      if (!task.isCancelled && task.isSuccess) {
        onLoaded(task.obj)
      }
    }
    return task
  }

  fun createStormLeaf(spineObject: SpineObject) {
    val position = life.positionProvider.getPlace(8).getPoint()
    val spine = SpineActor(spineFactory, spineObject)
    spine.name = "tree_add_spn"
    spine.animationName = "storm_leaf"
    spine.isZOrderUpdateEnabled = true
    val scale = 0.78124994f
    spine.setScale(scale)
    spine.worldX = position.toArray()[0]
    spine.worldY = 0f
    spine.worldZ = position.toArray()[1] + 1f
    spine.updateHitRect()
    layer?.addChild(spine)

    val skin = context.context.season.value
    // Visibility is decided once, from the season at creation: shown for "autumn" or "winter" and
    // hidden otherwise.
    spine.visible = arrayOf("autumn", "winter").contains(skin)

    spineObject.defaultMix = 0f
    spineObject.setPlaying(true)
    // Culling is switched off for the leaf skeleton, unlike the other props here.
    spineObject.setUseCulling(false)
  }

  /**
   * The success check is delegated to onSnowmanLoaded, which drops cancelled or failed tasks
   * without calling onLoaded.
   */
  fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("snowman.skel"))

    task.setOnFinishCallbackFun {
      onSnowmanLoaded(task, onLoaded, it)
    }

    return task
  }

  private fun onSnowmanLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
    if (task.isCancelled || !task.isSuccess) {
      return
    }
    onLoaded(task.obj)
  }

  /**
   * Accepts a null object and returns without creating anything. The snowman stands at place 9
   * shifted about 125 units left, and is visible only when the season is exactly "winter".
   */
  fun createSnowman(spineObject: SpineObject?) {
    if (spineObject == null) return
    val position = life.positionProvider.getPlace(9).getPoint().add(Vector2(-124.99999f, 0f))
    val spine = SpineActor(spineFactory, spineObject)
    spine.name = "snowman_spn"
    spine.animationName = "idle"
    spine.isZOrderUpdateEnabled = true
    val scale = 0.78124994f
    spine.setScale(scale)
    spine.worldX = position.toArray()[0]
    spine.worldY = 0f
    spine.worldZ = position.toArray()[1] + 1f
    spine.updateHitRect()

    layer?.addChild(spine)

    spine.visible = context.context.season.value == "winter"
    spineObject.defaultMix = 0f
    spineObject.setPlaying(true)

    // SnowmanScript sets up events and skin after the actor is already in the layer.
    SnowmanScript.setupEvents(spineObject)
    SnowmanScript.setupSkin(spineObject)
  }

  /**
   * loadStump delegates here, so the stump is built from wood_log.skel.
   */
  fun loadWoodLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
    task.setOnFinishCallbackFun {
      onWoodLogLoaded(task, onLoaded, it)
    }
    return task
  }

  private fun onWoodLogLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
    if (task.isCancelled || !task.isSuccess) {
      return
    }
    onLoaded(task.obj)
  }

  /**
   * The season skin and the looping "animation" on track 0 are set before the actor wraps the
   * object. The stump then stands at place 35 with a depth offset of +2.
   */
  fun createStump(spineObject: SpineObject) {
    val skin = context.context.season.value
    spineObject.skeleton.setSkin(skin)
    spineObject.state.setAnimation(0, "animation", true)
    val position = life.positionProvider.getPlace(35).getPoint()
    val spine = SpineActor(spineFactory, spineObject)
    spine.animationName = "animation"
    spine.name = "stump_spn"
    spine.isZOrderUpdateEnabled = true
    spine.setScale(0.78124994f)
    spine.worldX = position.toArray()[0]
    spine.worldY = 0f
    spine.worldZ = position.toArray()[1] + 2f
    spine.updateHitRect()
    layer?.addChild(spine)
  }

  fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
    val task = SpineLoadTask(context.getRenderer(), context.getResourceManager(), grandpaZipPath, "grandpa", arrayOf("well.skel"))
    task.setOnFinishCallbackFun {
      onWellLoaded(task, onLoaded, it)
    }
    return task
  }

  /**
   * Applies the season skin and a fixed slot transform to "well". The well then stands at place 33
   * with a depth offset of +2, like the stump.
   */
  fun createWell(wellObj: SpineObject) {
    val skin = context.context.season.value
    wellObj.skeleton.setSkin(skin)
    wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))

    val position = life.positionProvider.getPlace(33).getPoint()
    val well = SpineActor(spineFactory, wellObj)
    well.name = "well_spn"
    well.animationName = "animation"
    well.isZOrderUpdateEnabled = true
    well.setScale(0.78124994f)
    well.worldX = position.toArray()[0]
    well.worldY = 0f
    well.worldZ = position.toArray()[1] + 2f
    well.updateHitRect()
    layer?.addChild(well)
  }

  private fun onWellLoaded(task: SpineLoadTask, onLoaded: (SpineObject?) -> Unit, e: TaskEvent) {
    if (task.isCancelled || !task.isSuccess) {
      return
    }
    onLoaded(task.obj)
  }

  /**
   * createExtras and the load, attach and prepare methods below only forward to the methods above.
   */
  fun createExtras() = registerActorSetup()

  fun loadDoor(onLoaded: (SpineObject?) -> Unit): SpineLoadTask = loadDoorAsync(onLoaded)

  fun loadStump(onLoaded: (SpineObject?) -> Unit): SpineLoadTask = loadWoodLog(onLoaded)

  fun attachDoor(spineObject: SpineObject) = createDoor(spineObject)

  fun attachWell(spineObject: SpineObject) = createWell(spineObject)

  fun attachStump(spineObject: SpineObject) = createStump(spineObject)

  fun attachTree(spineObject: SpineObject): SpineActor = createTree(spineObject)

  fun attachTreeAdd(spineObject: SpineObject) = createStormLeaf(spineObject)

  fun attachSnowman(spineObject: SpineObject?) = createSnowman(spineObject)

  fun prepare(actor: SpineActor) = setCartShadows(actor)

  /**
   * Defers mood-indicator setup until grandpaActor reports ready.
   */
  fun registerActorSetup() {
    val actor = life.grandpaActor
    actor.whenReady { setupMoodIndicatorActor(it) }
  }

  /**
   * Returns an actor that is not yet in any container; setupOrangeActor adds it when its
   * landscapeContextSignal fires. The cat and the dog start at the same world point (-54, 0, 326).
   */
  fun createCat(): SpineActor {
    val cat = SpineActor(spineFactory)
    cat.name = "cat"
    cat.assetName = "cat"
    cat.atlasName = "cat"
    cat.textureNames = arrayOf("cat.skel")
    cat.animationName = "walk/default"
    cat.directionMode = 2
    cat.setScale(0.32812497f)
    cat.worldX = -54f
    cat.worldY = 0f
    cat.worldZ = 326f
    cat.landscapeContextSignal.add { setupOrangeActor(it) }
    return cat
  }

  /**
   * The skel argument names the skeleton file, so "hen" loads "hen.skel". The chicken is
   * non-interactive, and its ChickenActor script starts at creation, before the signal fires.
   */
  fun createChicken(skel: String): SpineActor {
    val chicken = SpineActor(spineFactory)
    chicken.name = "chicken"
    chicken.assetName = "chicken"
    chicken.atlasName = "chicken"
    chicken.textureNames = arrayOf("$skel.skel")
    chicken.animationName = "walk"
    chicken.directionMode = 1
    chicken.setScale(0.1f)
    chicken.setInteractive(false)
    chicken.landscapeContextSignal.add { setupCircleActor(it) }
    chicken.runScript(ChickenActor(chicken))
    return chicken
  }

  /**
   * The cow sets only worldZ (10000) and leaves x and y unset.
   */
  fun createCow(): SpineActor {
    val cow = SpineActor(spineFactory)
    cow.name = "cow"
    cow.assetName = "cow"
    cow.atlasName = "cow"
    cow.textureNames = arrayOf("cow.skel")
    cow.animationName = "walk/default"
    cow.directionMode = 2
    cow.setScale(0.124999985f)
    cow.worldZ = 10000f
    cow.landscapeContextSignal.add { setupShadowActor(cow, it) }
    return cow
  }

  fun createDog(): SpineActor {
    val dog = SpineActor(spineFactory)
    dog.animationName = "walk/default"
    dog.name = "dog"
    dog.assetName = "dog"
    dog.atlasName = "dog"
    dog.textureNames = arrayOf("dog.skel")
    dog.directionMode = 2
    dog.setScale(0.09374999f)
    dog.worldX = -54f
    dog.worldY = 0f
    dog.worldZ = 326f
    dog.landscapeContextSignal.add { setupDogActor(it) }
    return dog
  }

  /**
   * addOnce registers the home-out event a single time, while add re-runs the skin, tint, tap and
   * trace setup on every signal firing.
   */
  fun createGrandma(): SpineActor {
    val grandma = SpineActor(spineFactory)
    grandma.name = "grandma"
    grandma.assetName = "grandma"
    grandma.atlasName = "grandma"
    grandma.textureNames = arrayOf("grandma.skel")
    grandma.animationName = "walk/0"
    grandma.directionMode = 1
    grandma.setScale(0.78124994f)
    grandma.landscapeContextSignal.addOnce { setupHomeOutActor(it) }
    grandma.landscapeContextSignal.add { setupRussianActor(grandma, it) }
    return grandma
  }

  /**
   * Loads two skeleton files. Sound events are added once, and holiday skin setup runs on every
   * signal firing.
   */
  fun createGrandpa(): SpineActor {
    val grandpaActor = SpineActor(spineFactory)
    grandpaActor.name = "grandpa"
    grandpaActor.assetName = "grandpa"
    grandpaActor.atlasName = "grandpa"
    grandpaActor.textureNames = arrayOf("grandpa.skel", "fisherman.skel")
    grandpaActor.animationName = "walk/0"
    grandpaActor.directionMode = 1
    grandpaActor.setScale(0.78124994f)
    grandpaActor.landscapeContextSignal.addOnce { addWoodcutterEvents(it) }
    grandpaActor.landscapeContextSignal.add { setupHolidayActor(grandpaActor, it) }
    return grandpaActor
  }

  fun createHorse(): SpineActor {
    val horse = SpineActor(spineFactory)
    horse.name = "horse"
    horse.assetName = "horse"
    horse.atlasName = "horse"
    horse.textureNames = arrayOf("horse.skel")
    horse.animationName = "walk/default"
    horse.directionMode = 2
    horse.setScale(0.124999985f)
    horse.landscapeContextSignal.add { setupGreyHorseActor(horse, it) }
    return horse
  }

  /**
   * The pig is hidden both at creation and again in setupPigActor.
   */
  fun createPig(): SpineActor {
    val pig = SpineActor(spineFactory)
    pig.name = "pig"
    pig.assetName = "pig"
    pig.atlasName = "pig"
    pig.textureNames = arrayOf("pig.skel")
    pig.animationName = "walk_1"
    pig.directionMode = 2
    pig.setScale(0.78124994f)
    pig.visible = false
    pig.landscapeContextSignal.add { setupPigActor(pig, it) }
    return pig
  }

  /**
   * The tractor's setup only tints "shadow_tractor" and adds the actor to the container.
   */
  fun createTractor(): SpineActor {
    val tractor = SpineActor(spineFactory)
    tractor.animationName = "default"
    tractor.name = "tractor"
    tractor.assetName = "tractor"
    tractor.atlasName = "tractor"
    tractor.textureNames = arrayOf("tractor.skel")
    tractor.directionMode = 2
    tractor.setScale(0.17187499f)
    tractor.landscapeContextSignal.add { setupTractorActor(it) }
    return tractor
  }

  companion object

}
