/*
 * Stand-in for androidx.work.Data (WorkManager is not served by a registry here): the immutable
 * key-value payload that workers take as input and report as progress or output.
 */
package androidx.work

class Data(values: Map<String, *>) {
    private val values: Map<String, Any?> = LinkedHashMap(values)

    override fun equals(other: Any?): Boolean = other is Data && other.values == values

    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String =
        "Data {" + values.entries.joinToString("") { "${it.key} : ${it.value}, " } + "}"

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }

        fun putInt(key: String, value: Int): Builder = apply { values[key] = value }

        fun build(): Data = Data(values)
    }

    companion object {
        @JvmField
        val EMPTY = Data(emptyMap<String, Any?>())
    }
}
