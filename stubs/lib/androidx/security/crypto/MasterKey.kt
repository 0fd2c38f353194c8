// Stand-in for androidx.security.crypto.MasterKey (not on Maven Central). There is no device key
// store here, so the master key is only the name under which EncryptedSharedPreferences keeps its
// Tink keysets, in a plain preferences file.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val keyAlias: String, val keyScheme: KeyScheme) {

    enum class KeyScheme { AES256_GCM }

    class Builder @JvmOverloads constructor(context: Context, private val keyAlias: String = DEFAULT_MASTER_KEY_ALIAS) {
        private var keyScheme: KeyScheme? = null

        fun setKeyScheme(keyScheme: KeyScheme): Builder {
            this.keyScheme = keyScheme
            return this
        }

        fun build(): MasterKey = MasterKey(keyAlias, requireNotNull(keyScheme) { "No key scheme set for the master key" })
    }

    companion object {
        const val DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    }
}
