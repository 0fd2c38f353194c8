package app.dispatch

import com.google.crypto.tink.Key
import com.google.crypto.tink.aead.AesEaxKey
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmKey
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivKey
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.mac.AesCmacKey
import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.mac.HmacKey
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.util.SecretBytes
import java.security.GeneralSecurityException

/**
 * One builder over several Tink builders; [kind] says which build call it serves:
 * 11 AesEaxKey, 12 AesGcmKey, 13 AesGcmSivKey, 17 AesCmacKey, 18 AesCmacParameters, 19 HmacKey.
 *
 * For the key kinds, [parameters] holds the Tink parameters, [keyMaterial] the key bytes
 * ([SecretBytes]) and [qualifier] the id requirement (null for none). For kind 18, [setKeySize]
 * gives the key size, [keyMaterial] the tag size in bytes and [qualifier] the
 * [AesCmacParameters.Variant]. Tink's own builders check every value, so a bad size, a missing
 * value or an id requirement that does not fit the variant throws GeneralSecurityException.
 * Without [retain] the three fields are cleared after each build, so one builder makes one object.
 */
class KeyBuilder(@JvmField val kind: Int, @JvmField val retain: Boolean) {
    @JvmField
    var parameters: Any? = null
    @JvmField
    var keyMaterial: Any? = null
    @JvmField
    var qualifier: Any? = null
    private var keySize: Int? = null

    /** Kind 18 only; Tink checks the size at once (16 or 32 bytes). */
    @Throws(GeneralSecurityException::class)
    fun setKeySize(size: Int): KeyBuilder {
        expect(18)
        AesCmacParameters.builder().setKeySizeBytes(size)
        keySize = size
        return this
    }

    @Throws(GeneralSecurityException::class)
    fun buildCmacParameters(): AesCmacParameters {
        expect(18)
        val builder = AesCmacParameters.builder()
        keySize?.let { builder.setKeySizeBytes(it) }
        (keyMaterial as Int?)?.let { builder.setTagSizeBytes(it) }
        (qualifier as AesCmacParameters.Variant?)?.let { builder.setVariant(it) }
        return done(builder.build())
    }

    @Throws(GeneralSecurityException::class)
    fun buildCmacKey(): Key {
        expect(17)
        val builder = AesCmacKey.builder().setIdRequirement(qualifier as Int?)
        (parameters as AesCmacParameters?)?.let { builder.setParameters(it) }
        (keyMaterial as SecretBytes?)?.let { builder.setAesKeyBytes(it) }
        return done(builder.build())
    }

    @Throws(GeneralSecurityException::class)
    fun buildEaxKey(): Key {
        expect(11)
        val builder = AesEaxKey.builder().setIdRequirement(qualifier as Int?)
        (parameters as AesEaxParameters?)?.let { builder.setParameters(it) }
        (keyMaterial as SecretBytes?)?.let { builder.setKeyBytes(it) }
        return done(builder.build())
    }

    @Throws(GeneralSecurityException::class)
    fun buildGcmKey(): Key {
        expect(12)
        val builder = AesGcmKey.builder().setIdRequirement(qualifier as Int?)
        (parameters as AesGcmParameters?)?.let { builder.setParameters(it) }
        (keyMaterial as SecretBytes?)?.let { builder.setKeyBytes(it) }
        return done(builder.build())
    }

    @Throws(GeneralSecurityException::class)
    fun buildGcmSivKey(): Key {
        expect(13)
        val builder = AesGcmSivKey.builder().setIdRequirement(qualifier as Int?)
        (parameters as AesGcmSivParameters?)?.let { builder.setParameters(it) }
        (keyMaterial as SecretBytes?)?.let { builder.setKeyBytes(it) }
        return done(builder.build())
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacKey(): Key {
        expect(19)
        val builder = HmacKey.builder().setIdRequirement(qualifier as Int?)
        (parameters as HmacParameters?)?.let { builder.setParameters(it) }
        (keyMaterial as SecretBytes?)?.let { builder.setKeyBytes(it) }
        return done(builder.build())
    }

    /** A build call of another kind is a programming error, not a bad key. */
    private fun expect(wanted: Int) {
        check(kind == wanted) { "KeyBuilder($kind) cannot build what kind $wanted builds" }
    }

    private fun <T> done(built: T): T {
        if (!retain) {
            parameters = null
            keyMaterial = null
            qualifier = null
            keySize = null
        }
        return built
    }
}
