// Stand-in for androidx.security.crypto.EncryptedSharedPreferences (not on Maven Central), over Tink:
// each name is encrypted with AES-SIV (deterministic, so a name always finds its entry) and each value
// with AES-GCM, bound to its encrypted name. No device key store exists here, so the two keysets live
// in the plain preferences file "androidx_security_crypto_keysets", under the master key's alias and
// the file name; every stored key is read back through app.dispatch.ServiceCallbacks.parseKey, one
// variant per key type (Tink itself parses AES-SIV, for which parseKey has no variant).
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import app.dispatch.ServiceCallbacks
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.KeyStatus
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.PredefinedAeadParameters
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.daead.PredefinedDeterministicAeadParameters
import com.google.crypto.tink.internal.MutableSerializationRegistry
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.Parameters
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class EncryptedSharedPreferences private constructor(
    private val fileName: String,
    private val prefs: SharedPreferences,
    private val names: DeterministicAead,
    private val values: Aead,
) : SharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val listeners = CopyOnWriteArrayList<SharedPreferences.OnSharedPreferenceChangeListener>()

    @Suppress("UNCHECKED_CAST")
    override fun getAll(): Map<String, *> {
        val all = HashMap<String?, Any?>()
        for ((name, value) in prefs.all) {
            if (value is String) all[decryptName(name)] = decryptValue(name, value)
        }
        return all as Map<String, *>
    }

    /**
     * Here and in the other typed getters, a stored value of another type makes the cast throw
     * ClassCastException, whereas androidx returns the default value.
     */
    override fun getString(key: String?, defValue: String?): String? = read(key) as String? ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        read(key) as MutableSet<String>? ?: defValues

    override fun getInt(key: String?, defValue: Int): Int = read(key) as Int? ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = read(key) as Long? ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = read(key) as Float? ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key) as Boolean? ?: defValue

    override fun contains(key: String?): Boolean = prefs.contains(encryptName(key))

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.addIfAbsent(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.remove(listener)
    }

    private fun read(key: String?): Any? {
        val name = encryptName(key)
        return prefs.getString(name, null)?.let { decryptValue(name, it) }
    }

    /** The file name is the associated data, so a name encrypted for one file fails in another. */
    private fun encryptName(key: String?): String =
        b64(names.encryptDeterministically((key ?: NULL_KEY).toByteArray(Charsets.UTF_8), fileName.toByteArray(Charsets.UTF_8)))

    private fun decryptName(name: String): String? {
        val key = String(names.decryptDeterministically(unb64(name), fileName.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
        return if (key == NULL_KEY) null else key
    }

    /** The encrypted name is the associated data, so a value moved under another name fails. */
    private fun encryptValue(name: String, value: Any?): String {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            when (value) {
                is String -> { out.writeByte(STRING); writeText(out, value) }
                is Set<*> -> { out.writeByte(STRING_SET); out.writeInt(value.size); value.forEach { writeText(out, it as String) } }
                is Int -> { out.writeByte(INT); out.writeInt(value) }
                is Long -> { out.writeByte(LONG); out.writeLong(value) }
                is Float -> { out.writeByte(FLOAT); out.writeFloat(value) }
                is Boolean -> { out.writeByte(BOOLEAN); out.writeBoolean(value) }
                else -> throw IllegalArgumentException("Cannot store " + value)
            }
        }
        return b64(values.encrypt(bytes.toByteArray(), name.toByteArray(Charsets.UTF_8)))
    }

    private fun decryptValue(name: String, value: String): Any? {
        val plain = try {
            values.decrypt(unb64(value), name.toByteArray(Charsets.UTF_8))
        } catch (e: GeneralSecurityException) {
            throw SecurityException("Could not decrypt value. " + e.message, e)
        }
        DataInputStream(ByteArrayInputStream(plain)).use { input ->
            return when (input.readByte().toInt()) {
                STRING -> readText(input)
                STRING_SET -> (0 until input.readInt()).mapTo(LinkedHashSet()) { readText(input) }
                INT -> input.readInt()
                LONG -> input.readLong()
                FLOAT -> input.readFloat()
                BOOLEAN -> input.readBoolean()
                else -> throw SecurityException("Unknown value type in " + fileName)
            }
        }
    }

    private inner class Editor : SharedPreferences.Editor {
        private val changes = LinkedHashMap<String?, Any?>()
        private val removals = LinkedHashSet<String?>()
        private var clearAll = false

        override fun putString(key: String?, value: String?) = put(key, value)
        override fun putStringSet(key: String?, values: MutableSet<String>?) = put(key, values?.toSet())
        override fun putInt(key: String?, value: Int) = put(key, value)
        override fun putLong(key: String?, value: Long) = put(key, value)
        override fun putFloat(key: String?, value: Float) = put(key, value)
        override fun putBoolean(key: String?, value: Boolean) = put(key, value)

        override fun remove(key: String?): SharedPreferences.Editor {
            removals += key
            changes.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            clearAll = true
            return this
        }

        override fun commit(): Boolean {
            val changed = stage()
            return prepared.commit().also { notify(changed) }
        }

        override fun apply() {
            val changed = stage()
            prepared.apply()
            notify(changed)
        }

        private val prepared: SharedPreferences.Editor = prefs.edit()

        /** A null value removes the entry, as in SharedPreferences. */
        private fun put(key: String?, value: Any?): SharedPreferences.Editor {
            // Unlike androidx EncryptedSharedPreferences, which stores a null string or set as a
            // marker value so that contains() stays true, this stub drops the entry.
            if (value == null) return remove(key)
            changes[key] = value
            removals.remove(key)
            return this
        }

        private fun stage(): List<String?> {
            if (clearAll) prepared.clear()
            for (key in removals) prepared.remove(encryptName(key))
            for ((key, value) in changes) {
                val name = encryptName(key)
                prepared.putString(name, encryptValue(name, value))
            }
            return (removals + changes.keys).toList()
        }

        private fun notify(keys: List<String?>) {
            for (key in keys) listeners.forEach { it.onSharedPreferenceChanged(this@EncryptedSharedPreferences, key) }
        }
    }

    companion object {
        private const val KEYSETS_FILE = "androidx_security_crypto_keysets"
        private const val NULL_KEY = "__NULL__"
        private const val STRING = 0
        private const val STRING_SET = 1
        private const val INT = 2
        private const val LONG = 3
        private const val FLOAT = 4
        private const val BOOLEAN = 5

        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences {
            DeterministicAeadConfig.register()
            AeadConfig.register()
            val keysets = context.getSharedPreferences(KEYSETS_FILE, Context.MODE_PRIVATE)
            val prefix = masterKey.keyAlias + "/" + fileName + "/"
            val nameKeys = keyset(keysets, prefix + prefKeyEncryptionScheme.name, PredefinedDeterministicAeadParameters.AES256_SIV)
            val valueKeys = keyset(keysets, prefix + prefValueEncryptionScheme.name, PredefinedAeadParameters.AES256_GCM)
            return EncryptedSharedPreferences(
                fileName,
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                nameKeys.getPrimitive(RegistryConfiguration.get(), DeterministicAead::class.java),
                valueKeys.getPrimitive(RegistryConfiguration.get(), Aead::class.java),
            )
        }

        /** The keyset stored under [entry], made and stored first when there is none. */
        private fun keyset(keysets: SharedPreferences, entry: String, parameters: Parameters): KeysetHandle {
            var stored = keysets.getString(entry, null)
            if (stored == null) {
                val fresh = KeysetHandle.generateNew(parameters)
                stored = b64(TinkProtoKeysetFormat.serializeKeyset(fresh, InsecureSecretKeyAccess.get()))
                check(keysets.edit().putString(entry, stored).commit()) { "Could not store the keyset $entry" }
            }
            return readKeyset(unb64(stored))
        }

        /** Rebuilds a keyset key by key, each key parsed from its proto serialization. */
        private fun readKeyset(bytes: ByteArray): KeysetHandle {
            val keyset = Keyset.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry())
            val builder = KeysetHandle.newBuilder()
            for (stored in keyset.keyList) {
                val data = stored.keyData
                val idRequirement = if (stored.outputPrefixType == OutputPrefixType.RAW) null else stored.keyId
                val serialization = ProtoKeySerialization.create(data.typeUrl, data.value, data.keyMaterialType, stored.outputPrefixType, idRequirement)
                val entry = KeysetHandle.importKey(parseKey(serialization)).withFixedId(stored.keyId)
                entry.setStatus(
                    when (stored.status) {
                        KeyStatusType.ENABLED -> KeyStatus.ENABLED
                        KeyStatusType.DESTROYED -> KeyStatus.DESTROYED
                        else -> KeyStatus.DISABLED
                    }
                )
                if (stored.keyId == keyset.primaryKeyId) entry.makePrimary()
                builder.addEntry(entry)
            }
            return builder.build()
        }

        private fun parseKey(serialization: ProtoKeySerialization): Key {
            val variant = when (serialization.typeUrl) {
                "type.googleapis.com/google.crypto.tink.AesEaxKey" -> 2
                "type.googleapis.com/google.crypto.tink.AesGcmKey" -> 3
                "type.googleapis.com/google.crypto.tink.AesGcmSivKey" -> 4
                "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key" -> 5
                "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key" -> 6
                "type.googleapis.com/google.crypto.tink.AesCmacKey" -> 14
                "type.googleapis.com/google.crypto.tink.HmacKey" -> 12
                else -> return MutableSerializationRegistry.globalInstance().parseKey(serialization, InsecureSecretKeyAccess.get())
            }
            return ServiceCallbacks(variant).parseKey(serialization)
        }

        private fun writeText(out: DataOutputStream, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            out.writeInt(bytes.size)
            out.write(bytes)
        }

        private fun readText(input: DataInputStream): String {
            val bytes = ByteArray(input.readInt())
            input.readFully(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    }
}
