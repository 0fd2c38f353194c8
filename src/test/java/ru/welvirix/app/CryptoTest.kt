/*
 * Checks ServiceCallbacks against Tink and TokenStore on disk, in three parts. First, parseKey
 * must rebuild Tink-generated keys exactly, and it must refuse malformed serializations built by
 * hand. Second, the token store's preferences file must never hold plaintext, and a fresh store
 * must read it back. Third, applyTransfer must follow the sRGB curve. The helpers turn keys into
 * ProtoKeySerialization form, either through Tink's global registry or directly from proto bytes.
 */
package ru.welvirix.app

import android.content.Context
import app.dispatch.ServiceCallbacks
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Key
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.PredefinedAeadParameters as Aeads
import com.google.crypto.tink.internal.MutableSerializationRegistry
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.mac.MacConfig
import com.google.crypto.tink.mac.PredefinedMacParameters as Macs
import com.google.crypto.tink.proto.AesCmacKey
import com.google.crypto.tink.proto.AesCmacParams
import com.google.crypto.tink.proto.AesEaxKey
import com.google.crypto.tink.proto.AesEaxParams
import com.google.crypto.tink.proto.AesGcmKey
import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString
import java.io.File
import java.security.GeneralSecurityException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.welvirix.app.data.TokenStore

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    /**
     * Prefix of Tink's type URLs; the helper below appends a proto name such as "AesGcmKey" to it.
     */
    private val tink = "type.googleapis.com/google.crypto.tink."

    /**
     * Uses Tink's own serializer, so parseKey sees exactly the form Tink writes; the secret-key
     * access token is needed because the result carries raw key bytes.
     */
    private fun serialize(key: Key) = MutableSerializationRegistry.globalInstance()
        .serializeKey(key, ProtoKeySerialization::class.java, InsecureSecretKeyAccess.get())

    /**
     * Builds a serialization by hand from raw proto bytes, with symmetric material and 7 as the
     * key id; the prefix can be overridden to test refusal.
     */
    private fun serialized(type: String, value: ByteString, prefix: OutputPrefixType = OutputPrefixType.TINK) =
        ProtoKeySerialization.create(tink + type, value, KeyMaterialType.SYMMETRIC, prefix, 7)

    /**
     * Only the length matters to these tests; the bytes themselves are never checked.
     */
    private fun bytes(n: Int) = ByteString.copyFrom(ByteArray(n))

    /** Each variant rebuilds from Tink's serialization a key equal to the one Tink generated. */
    @Test
    fun parseKeyRebuildsTinkKeys() {
        // Both configs must be registered before generateNew can build AEAD and MAC keys.
        AeadConfig.register()
        MacConfig.register()
        // EAX with a 12-byte IV and no prefix, a combination that differs from the predefined
        // AES128_EAX.
        val eax = AesEaxParameters.builder().setKeySizeBytes(32).setIvSizeBytes(12).setTagSizeBytes(16)
            .setVariant(AesEaxParameters.Variant.NO_PREFIX).build()
        // The CRUNCHY variant is a prefix type the TINK default would not exercise.
        val siv = AesGcmSivParameters.builder().setKeySizeBytes(32).setVariant(AesGcmSivParameters.Variant.CRUNCHY).build()
        // SHA1 with a 20-byte tag and the LEGACY prefix, beside the predefined HMAC-SHA512 entry.
        val hmac = HmacParameters.builder().setKeySizeBytes(32).setTagSizeBytes(20).setHashType(HmacParameters.HashType.SHA1)
            .setVariant(HmacParameters.Variant.LEGACY).build()
        // Each number is the ServiceCallbacks variant expected to parse keys with the paired
        // parameters; two variants are paired with two parameter sets each.
        listOf(
            2 to Aeads.AES128_EAX, 2 to eax, 3 to Aeads.AES256_GCM, 4 to siv, 5 to Aeads.CHACHA20_POLY1305,
            6 to Aeads.XCHACHA20_POLY1305, 14 to Macs.AES_CMAC, 0 to Macs.HMAC_SHA512_256BITTAG, 12 to hmac,
        ).forEach { (variant, parameters) ->
            val key = KeysetHandle.generateNew(parameters).primary.key
            // equalsKey compares parameters, key material and id requirement, so the prefix and id
            // must come back too, not just the bytes.
            assertTrue("$variant $parameters", ServiceCallbacks(variant).parseKey(serialize(key)).equalsKey(key))
        }
    }

    /** Another key type is an argument error; a bad version, size or prefix a security error. */
    @Test
    fun parseKeyRefusesBadKeys() {
        // Only MAC keys are generated here; the AEAD cases below are written as raw protos.
        MacConfig.register()
        // An HMAC key handed to the variant paired with AES-GCM above.
        val hmac = serialize(KeysetHandle.generateNew(Macs.HMAC_SHA256_128BITTAG).primary.key)
        // A wrong key type fails with IllegalArgumentException, unlike the
        // GeneralSecurityException expected for the bad contents below.
        assertThrows(IllegalArgumentException::class.java) { ServiceCallbacks(3).parseKey(hmac) }
        // version defaults to 0, so only the first case below varies it.
        fun gcm(size: Int, version: Int = 0) = AesGcmKey.newBuilder().setVersion(version).setKeyValue(bytes(size)).build().toByteString()
        // EAX keys here are always 16 bytes, so only the IV size varies.
        fun eax(iv: Int) = AesEaxKey.newBuilder().setKeyValue(bytes(16)).setParams(AesEaxParams.newBuilder().setIvSize(iv)).build().toByteString()
        // CMAC keys here are always 32 bytes, so only the tag size varies.
        fun cmac(tag: Int) = AesCmacKey.newBuilder().setKeyValue(bytes(32)).setParams(AesCmacParams.newBuilder().setTagSize(tag)).build().toByteString()
        // One flaw per case: version 1, a 20-byte GCM key, a 24-byte GCM-SIV key, an 8-byte EAX
        // IV, a 17-byte CMAC tag, and an UNKNOWN_PREFIX output prefix.
        listOf(
            3 to serialized("AesGcmKey", gcm(16, version = 1)),
            3 to serialized("AesGcmKey", gcm(20)),
            4 to serialized("AesGcmSivKey", gcm(24)),
            2 to serialized("AesEaxKey", eax(8)),
            14 to serialized("AesCmacKey", cmac(17)),
            3 to serialized("AesGcmKey", gcm(16), OutputPrefixType.UNKNOWN_PREFIX),
        ).forEach { (variant, serialization) ->
            assertThrows(GeneralSecurityException::class.java) { ServiceCallbacks(variant).parseKey(serialization) }
        }
    }

    /** Tokens are stored encrypted; a new store (keys read back by parseKey) reads them; no fallback. */
    @Test
    fun tokenStoreKeepsTokensEncrypted() {
        // Robolectric's application object; both stores below share its data directory.
        val app = RuntimeEnvironment.getApplication()
        TokenStore(app).apply { saveSession("access-secret-42", "refresh-secret-42"); toggleFavoritePart(5, "Фара") }
        // TokenStore's preferences file, read as raw XML to check what actually reaches disk.
        val file = File(app.dataDir, "shared_prefs/donor_tokens.xml")
        // The file may appear only after the save calls return, so this polls for up to 5 seconds
        // in 20 ms steps.
        val end = System.currentTimeMillis() + 5000
        // If the file never appears, the readText below fails the test.
        while (!file.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Over 100 characters shows something was written; neither the token text nor the Cyrillic
        // part title may be readable in it.
        assertTrue(file.readText().length > 100 && "secret" !in file.readText() && "Фара" !in file.readText())
        // A fresh instance can only return the tokens by decrypting what the first one wrote.
        val again = TokenStore(app)
        assertEquals("access-secret-42" to "refresh-secret-42", again.accessToken() to again.refreshToken())
        assertTrue(again.hasFavoritePart(5))
        // The fallback preferences must stay empty, so the values came from the encrypted file.
        assertTrue(app.getSharedPreferences("donor_tokens_fallback", Context.MODE_PRIVATE).all.isEmpty())
    }

    /** 7 encodes with the sRGB curve, 8 decodes, the sign kept; transform and other variants pass through. */
    @Test
    fun srgbTransfer() {
        // Variant 7 encodes and 8 decodes; any other variant is expected to pass values through.
        val (encode, decode) = ServiceCallbacks(7) to ServiceCallbacks(8)
        // 1.055·0.5^(1/2.4) − 0.055 ≈ 0.7354, on the power segment of the curve.
        assertEquals(0.7354, encode.applyTransfer(0.5), 1e-4)
        assertEquals(0.5, decode.applyTransfer(0.7354), 1e-4)
        // 0.001 is below the sRGB threshold of 0.0031308, so the linear segment gives 12.92·0.001
        // = 0.01292.
        assertEquals(0.01292, encode.applyTransfer(0.001), 1e-6)
        assertEquals(0.001, decode.applyTransfer(0.01292), 1e-7)
        // Negative inputs keep their sign: −0.5 maps to −0.7354.
        assertEquals(-0.7354, encode.applyTransfer(-0.5), 1e-4)
        assertEquals(-0.5, decode.applyTransfer(-0.7354), 1e-4)
        assertEquals(0.5, ServiceCallbacks(3).applyTransfer(0.5), 0.0)
        // transform leaves the value alone even on the encoding variant.
        assertEquals(0.25f, encode.transform(0.25f))
    }
}
