/*
 * Stand-in for the desktop companion server: faces. Detection itself is a plain stand-in — the
 * clusters come from the data file <root>/faces.json, read on every call:
 *
 *   { "clusters": { "<folder>": [ {"clusterId":1, "displayName":"", "thumbPath":"c1.jpg", "files":["IMG_1.jpg"]} ] },
 *     "persons":  [ {"globalPersonId":7, "displayName":"", "thumbPath":"p7.jpg",
 *                    "files":[{"folder":"default","filename":"IMG_1.jpg"}]} ] }
 *
 * Face crops are <root>/faces/<thumbPath>; a crop missing there is made from the first stored file
 * the face appears in. Names, manual merges (b folded into a, undone by removing the merge),
 * similarity (Jaccard of the persons' file sets) and filtering run for real on that data, with
 * names and merges kept in the store. Media lists hold only files the stand-in has stored.
 */
package stubs.desktop

import java.io.File

internal class Faces(private val store: DesktopStore) {
    private val dataFile = File(store.root, "faces.json")
    private val cropDir = File(store.root, "faces")

    class Cluster(val id: Long, val displayName: String, val thumbPath: String, val files: List<String>)

    /** A person after merges: [id] is the surviving id, [files] holds (folder, filename) keys. */
    class Person(val id: Long, val displayName: String, val thumbs: List<String>, val files: Set<Pair<String, String>>)

    private fun data(): Map<String, Any?> = if (dataFile.isFile) Json.readObject(dataFile.readText()) else emptyMap()

    @Suppress("UNCHECKED_CAST")
    fun clusters(folder: String): List<Cluster> = data().obj("clusters").list(folder).map {
        val o = it as Map<String, Any?>
        Cluster(o.long("clusterId") ?: 0, o.str("displayName").orEmpty(), o.str("thumbPath").orEmpty(), o.list("files").map(Any?::toString))
    }

    @Suppress("UNCHECKED_CAST")
    private fun basePersons(): List<Person> = data().list("persons").map {
        val o = it as Map<String, Any?>
        val files = o.list("files").map { f -> (f as Map<String, Any?>).let { m -> (m.str("folder") ?: "default") to m.str("filename").orEmpty() } }
        Person(o.long("globalPersonId") ?: 0, o.str("displayName").orEmpty(), listOfNotNull(o.str("thumbPath")), files.toSet())
    }

    /** The id a person ends up under after following the manual merges. */
    fun target(id: Long): Long {
        var cur = id
        val seen = mutableSetOf(cur)
        while (true) {
            val next = store.merges.firstOrNull { it.b == cur }?.a ?: return cur
            if (!seen.add(next)) return cur
            cur = next
        }
    }

    /** Persons with merges applied and names set through the API, largest first. */
    fun persons(): List<Person> = basePersons().groupBy { target(it.id) }.map { (id, group) ->
        val own = group.firstOrNull { it.id == id }
        Person(
            id = id,
            displayName = store.faceNames[id] ?: own?.displayName?.takeIf { it.isNotBlank() }
                ?: group.firstOrNull { it.displayName.isNotBlank() }?.displayName.orEmpty(),
            thumbs = (listOfNotNull(own) + group).flatMap { it.thumbs }.distinct(),
            files = group.flatMap { it.files }.toSet(),
        )
    }.sortedWith(compareByDescending<Person> { it.files.size }.thenBy { it.id })

    fun person(id: Long): Person? = persons().firstOrNull { it.id == target(id) }

    fun exists(id: Long): Boolean = basePersons().any { it.id == id }

    fun thumbOf(id: Long): String = basePersons().firstOrNull { it.id == id }?.thumbs?.firstOrNull().orEmpty()

    fun setName(id: Long, name: String) {
        if (!exists(id)) throw HttpError(404, "Unknown person $id")
        if (name.isBlank()) store.faceNames.remove(target(id)) else store.faceNames[target(id)] = name.trim()
        store.save()
    }

    fun merge(a: Long, b: Long): StoredMerge {
        if (!exists(a) || !exists(b)) throw HttpError(404, "Unknown person")
        if (target(a) == target(b)) throw HttpError(409, "Already the same person")
        return store.newMerge(a, b).also { store.save() }
    }

    fun unmerge(a: Long, b: Long) {
        if (!store.merges.removeAll { (it.a == a && it.b == b) || (it.a == b && it.b == a) }) throw HttpError(404, "No such merge")
        store.save()
    }

    /** Jaccard index of two persons' file sets, or null when either is unknown. */
    fun similarity(a: Long, b: Long): Double? {
        val pa = person(a) ?: return null
        val pb = person(b) ?: return null
        val union = (pa.files + pb.files).size
        return if (union == 0) 0.0 else (pa.files intersect pb.files).size.toDouble() / union
    }

    /** Files showing all of [ids]; with [onlyThem], files showing exactly those persons. */
    fun filter(ids: Set<Long>, onlyThem: Boolean): List<Pair<String, String>> {
        val wanted = ids.map { target(it) }.toSet()
        val all = persons()
        return all.flatMap { it.files }.distinct().filter { file ->
            val present = all.filter { file in it.files }.map { it.id }.toSet()
            if (onlyThem) present == wanted else present.containsAll(wanted)
        }
    }

    /**
     * The crop image for a face thumb path: the file under <root>/faces, else the first stored file
     * of the cluster (in [folder]) or person (when [folder] is null) that uses this path.
     */
    fun crop(device: String?, folder: String?, thumbPath: String): Pair<File, StoredItem?>? {
        val file = File(cropDir, thumbPath).canonicalFile
        if (file.path.startsWith(cropDir.canonicalPath + File.separator) && file.isFile) return file to null
        val sources = if (folder != null) {
            clusters(folder).filter { it.thumbPath == thumbPath }.flatMap { c -> c.files.map { folder to it } }
        } else {
            basePersons().filter { thumbPath in it.thumbs }.flatMap { it.files }
        }
        return sources.firstNotNullOfOrNull { (f, n) -> store.findAnyDevice(device, f, n) }?.let { store.fileOf(it) to it }
    }
}
