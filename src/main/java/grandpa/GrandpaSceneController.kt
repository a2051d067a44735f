package grandpa

/** The grandpa's script under the name VillageLifePart imports it by. */
typealias GrandpaSceneController = app.grandpa.SceneController
