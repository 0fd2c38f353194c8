/*
 * Maps the protobuf enum values found in serialized AES-CMAC and HMAC keys onto the enums of
 * Tink's parameter classes. Each function is a single when over the listed constants. Any other
 * constant throws GeneralSecurityException, and the message carries the constant's numeric value,
 * so a key with an unexpected hash or prefix fails to parse rather than getting a default.
 */
package app.dispatch

import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.proto.HashType
import com.google.crypto.tink.proto.OutputPrefixType
import java.security.GeneralSecurityException

/** The serialized prefix type of an AES-CMAC key as Tink's parameters variant (Tink keeps its own private). */
object CmacVariants {
    /**
     * Callers pass the proto's output prefix type. The result is given to an AES-CMAC parameters
     * builder as its variant.
     */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun fromOutputPrefix(type: OutputPrefixType): AesCmacParameters.Variant = when (type) {
        OutputPrefixType.TINK -> AesCmacParameters.Variant.TINK
        OutputPrefixType.CRUNCHY -> AesCmacParameters.Variant.CRUNCHY
        OutputPrefixType.LEGACY -> AesCmacParameters.Variant.LEGACY
        // RAW is the only constant whose name changes: Tink's parameters call the same no-prefix
        // output NO_PREFIX.
        OutputPrefixType.RAW -> AesCmacParameters.Variant.NO_PREFIX
        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + type.number)
    }
}

/** The serialized hash and prefix type of an HMAC key as Tink's parameters values. */
object HmacConversions {
    /**
     * Translates the hash field of a serialized HMAC key. Five hashes are accepted; every other
     * constant throws.
     */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun toHashType(hash: HashType): HmacParameters.HashType = when (hash) {
        HashType.SHA1 -> HmacParameters.HashType.SHA1
        HashType.SHA224 -> HmacParameters.HashType.SHA224
        HashType.SHA256 -> HmacParameters.HashType.SHA256
        HashType.SHA384 -> HmacParameters.HashType.SHA384
        HashType.SHA512 -> HmacParameters.HashType.SHA512
        else -> throw GeneralSecurityException("Unable to parse HashType: " + hash.number)
    }

    /**
     * Same prefix mapping as the CMAC variant, but it yields HmacParameters.Variant.
     */
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun toVariant(type: OutputPrefixType): HmacParameters.Variant = when (type) {
        OutputPrefixType.TINK -> HmacParameters.Variant.TINK
        OutputPrefixType.CRUNCHY -> HmacParameters.Variant.CRUNCHY
        OutputPrefixType.LEGACY -> HmacParameters.Variant.LEGACY
        OutputPrefixType.RAW -> HmacParameters.Variant.NO_PREFIX
        else -> throw GeneralSecurityException("Unable to parse OutputPrefixType: " + type.number)
    }
}
