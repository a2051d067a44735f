package k3

import entity.FileEntity

/**
 * The records of the app data files downloaded in this session's storage. The downloads that add
 * them are not in the build yet, so the list starts empty.
 */
object AppdataHolder {
    val session = Session()

    class Session {
        val storage = Storage()
    }

    class Storage {
        val fileEntities = FileEntities()
    }

    class FileEntities {
        val list: MutableList<FileEntity> = java.util.concurrent.CopyOnWriteArrayList()
    }
}
