/*
 * Holds favourite parts and yards as id-to-title maps in insertion order. They are parsed from
 * tab-separated text and serialized back to the same format, and the toggle methods add or remove
 * one entry at a time.
 */
package ru.welvirix.app.data

/** Избранное: запчасти и локации в одной книге. */
class FavoriteBook(initial: String = "") {
    private val parts = LinkedHashMap<Int, String>()   // id -> title
    private val yards = LinkedHashMap<Int, String>()   // id -> title

    init {
        initial.lineSequence().forEach { line ->
            val fields = line.split('\t')
            // Lines with fewer than three fields or a non-numeric id are skipped, and an unknown
            // type tag is ignored.
            if (fields.size < 3) return@forEach
            val id = fields[1].toIntOrNull() ?: return@forEach
            // Rejoins the remaining fields so a title with tabs survives: p<TAB>5<TAB>A<TAB>B
            // gives the title A<TAB>B.
            val title = fields.drop(2).joinToString("\t")
            when (fields[0]) {
                "p" -> parts[id] = title
                "y" -> yards[id] = title
            }
        }
    }

    fun hasPart(id: Int) = id in parts
    fun hasYard(id: Int) = id in yards
    fun partLines() = parts.values.toList()
    fun yardLines() = yards.values.toList()
    /**
     * This is the map's live key view, so it changes with later toggles.
     */
    fun partIds(): Set<Int> = parts.keys
    fun yardIds(): Set<Int> = yards.keys

    /** true — добавлено, false — убрано. */
    fun togglePart(id: Int, title: String): Boolean {
        if (parts.remove(id) != null) return false
        parts[id] = title.replace('\t', ' ').replace('\n', ' ')
        return true
    }

    fun toggleYard(id: Int, title: String): Boolean {
        if (yards.remove(id) != null) return false
        yards[id] = title.replace('\t', ' ').replace('\n', ' ')
        return true
    }

    /** Строки вида p<TAB>id<TAB>title / y<TAB>id<TAB>title, через \n.
     *  Табы и переводы строк в названиях вычищаются при добавлении. */
    fun serialize(): String =
        (parts.map { "p\t${it.key}\t${it.value}" } + yards.map { "y\t${it.key}\t${it.value}" })
            .joinToString("\n")
}
