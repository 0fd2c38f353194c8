/*
 * Implements several unrelated callback interfaces in one class, and the int variant picks the
 * behaviour only in applyTransfer and parseKey. The other callbacks ignore the variant. Those
 * callbacks map a permission result to MainActivity, return an easing fraction unchanged, hand a
 * detached SurfaceTexture-backed Surface to a surface request, and log or store a push token.
 * parseKey turns a serialized Tink key into a Key, with the same steps in every branch. It checks
 * the type URL, parses the proto with an empty extension registry, and requires version 0. It then
 * checks sizes, maps the output prefix type to a variant, builds parameters, and builds the key
 * from copied key bytes plus the serialization's id requirement. The only state written outside
 * the instance is PushState.token.
 */
package app.dispatch

import com.google.crypto.tink.aead.AesEaxParameters
import com.google.crypto.tink.aead.ChaCha20Poly1305Key as ChaChaKeys
import com.google.crypto.tink.aead.AesGcmParameters
import com.google.crypto.tink.aead.AesGcmSivParameters
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters
import com.google.crypto.tink.aead.XChaCha20Poly1305Key as XChaChaKeys
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.mac.HmacParameters
import androidx.compose.animation.core.Easing
import executors.ExecutorProvider
import function.ResultFunction
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import com.google.crypto.tink.InsecureSecretKeyAccess as AccessToken
import com.google.crypto.tink.Key
import com.google.crypto.tink.mac.AesCmacParameters
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import preview.CameraPreviewView
import com.google.crypto.tink.proto.ChaCha20Poly1305Key as ChaChaKeyProto
import com.google.crypto.tink.proto.AesCmacKey as CmacKeyProto
import com.google.crypto.tink.proto.AesEaxKey as EaxKeyProto
import com.google.crypto.tink.proto.AesGcmKey as GcmKeyProto
import com.google.crypto.tink.proto.AesGcmSivKey as GcmSivKeyProto
import com.google.crypto.tink.proto.HmacKey as HmacKeyProto
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.proto.XChaCha20Poly1305Key as XChaChaKeyProto
import push.PushState
import release.ReleaseAction
import androidx.activity.result.ActivityResultCallback
import ru.welvirix.app.MainActivity
import ru.rustore.sdk.core.tasks.OnFailureListener
import ru.rustore.sdk.core.tasks.OnSuccessListener
import com.google.crypto.tink.internal.ProtoKeySerialization as SerializedKey
import com.google.crypto.tink.util.SecretBytes as SecretData
import support.TransferFunction

/**
 * Набор обратных вызовов; поведение выбирается по [variant].
 */
class ServiceCallbacks(@JvmField val variant: Int) :
    ResultFunction,
    SurfaceProvider,
    Easing,
    TransferFunction,
    ActivityResultCallback<Any?>,
    OnSuccessListener<Any?>,
    OnFailureListener {

    /**
     * Ignores the preview view and fixes variant to 12. In parseKey this falls to the HMAC branch,
     * and in applyTransfer it returns the value unchanged.
     */
    constructor(previewView: CameraPreviewView?) : this(12)

    /**
     * Reached from parseKey when variant is 14. The type URL check sits before the try, so a wrong
     * URL escapes as IllegalArgumentException. Inside the try, both proto parse errors and
     * IllegalArgumentException become GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    private fun parseAesCmacKey(serialization: SerializedKey): Key {
        val token = AccessToken.get()
        val typeId : String = serialization.typeUrl as String
        if (typeId != "type.googleapis.com/google.crypto.tink.AesCmacKey") {
            throw IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters")
        }
        try {
            val aesCmacKey : CmacKeyProto = CmacKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
            // Only version 0 keys pass. For example, a stored version of 1 throws
            // GeneralSecurityException.
            if (aesCmacKey.version != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            // The first builder only describes parameters: key size, tag size (held in
            // keyMaterial) and the variant (held in qualifier). NO_PREFIX is replaced below
            // by the serialized prefix type.
            var keyBuilder = KeyBuilder(18, false)
            keyBuilder.parameters = null
            keyBuilder.keyMaterial = null
            keyBuilder.qualifier = AesCmacParameters.Variant.NO_PREFIX
            // The key size is the byte length of the stored key value. This method does not check
            // it against any allowed set.
            keyBuilder.setKeySize(aesCmacKey.keyValue.size())
            val tagSize = aesCmacKey.params.tagSize
            // Tag sizes from 10 to 16 inclusive pass. For example, 9 or 17 throws.
            if (tagSize < 10 || 16 < tagSize) {
                throw GeneralSecurityException(
                    "Invalid tag size for AesCmacParameters: " + tagSize
                )
            }
            keyBuilder.keyMaterial = tagSize
            keyBuilder.qualifier = CmacVariants.fromOutputPrefix(serialization.outputPrefixType as OutputPrefixType)
            val parameters = keyBuilder.buildCmacParameters()
            // A second builder turns the parameters into a key. It takes the raw key bytes, copied
            // under the access token, and the id requirement from the serialization.
            keyBuilder =
                KeyBuilder(17, false)
            keyBuilder.keyMaterial = null
            keyBuilder.qualifier = null
            keyBuilder.parameters = parameters
            keyBuilder.keyMaterial = SecretData.copyFrom(aesCmacKey.keyValue.toByteArray(), token)
            keyBuilder.qualifier = serialization.idRequirementOrNull
            return keyBuilder.buildCmacKey()
        } catch (e: InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        } catch (e: IllegalArgumentException) {
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        }
    }

    override fun onResult(input: Any?): Any? {
        val list = input as List<*>
        val defaults: AnalysisDefaults?
        defaults = AnalysisUseCase.DEFAULT_CONFIG
        return null
    }

    /**
     * A null or non-Boolean result makes the cast throw before MainActivity is called.
     */
    override fun onActivityResult(result: Any?) {
        MainActivity.onCameraPermissionResult(result as Boolean)
    }

    /**
     * Identity easing: for example, 0.25 maps to 0.25 and 1.0 to 1.0.
     */
    override fun transform(fraction: Float): Float { return fraction }

    /**
     * Variants 7 and 8 are inverse curves, and any other variant returns value unchanged. Both
     * work on the magnitude and restore the sign with copySign, so -0.5 maps to the negative of
     * what 0.5 maps to. Zero stays zero with its sign.
     */
    override fun applyTransfer(value: Double): Double {
        when (this.variant) {
            7 -> {
                // Above the threshold, for example 0.214: 0.214^0.41667 ≈ 0.52602, minus 0.05213
                // gives ≈ 0.47389, and dividing by 0.94787 gives ≈ 0.5. Below it, for example
                // 0.001548, the value is only divided by 0.07740, giving 0.02.
                var magnitude: Double = if (value < 0.0) -value else value
                val divisor: Double
                if (magnitude >= 0.0031308049535603718) {
                    magnitude = Math.pow(magnitude, 0.4166666666666667) - 0.05213270142180095
                    divisor = 0.9478672985781991
                } else {
                    divisor = 0.07739938080495357
                }
                return Math.copySign(magnitude / divisor, value)
            }
            8 -> {
                // For example, 0.5 becomes 0.94787·0.5 + 0.05213 ≈ 0.52607, and raised to 2.4
                // gives ≈ 0.214. Meanwhile 0.02 is below 0.04045 and becomes 0.02·0.07740 ≈
                // 0.001548. Since 0.04045·0.07740 ≈ 0.0031308, the two thresholds line up, and
                // each branch undoes the matching branch of variant 7.
                val magnitude: Double = if (value < 0.0) -value else value
                return Math.copySign(
                    if (magnitude >= 0.04045) Math.pow(0.9478672985781991 * magnitude + 0.05213270142180095, 2.4)
                    else magnitude * 0.07739938080495357,
                    value
                )
            }
            else -> return value
        }
    }

    /**
     * Sizes the texture's buffers to the request's resolution, so a 1280×720 request gets 1280×720
     * buffers. The texture is detached from the GL context right after creation and wrapped in a
     * Surface. The request then gets that Surface together with a direct executor and a
     * ReleaseAction holding both objects created here.
     */
    override fun provideSurface(request: FeedFilterAction): Unit {
        val surfaceTexture = SurfaceTexture(0)
        surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        val executor = ExecutorProvider.directExecutor()
        val releaseAction = ReleaseAction(surface, 0, surfaceTexture)
        request.provideSurface(surface, executor, releaseAction)
    }

    /**
     * Only the message is logged. Nothing is rethrown, and PushState.token keeps whatever value it
     * already had.
     */
    override fun onFailure(throwable: Throwable) {
        Log.i("DonorPush", "токен push не получен: " + throwable.message)
    }

    /**
     * A null or non-String result fails the cast before anything is logged. The token is kept only
     * in PushState.token and never written to the log.
     */
    override fun onSuccess(result: Any?) {
        // токен устройства
        val token = result as String
        Log.i("DonorPush", "токен устройства получен")
        PushState.token = token
    }

    /**
     * Dispatches on variant: 2 is EAX, 3 GCM, 4 GCM-SIV, 5 ChaCha20-Poly1305, 6
     * XChaCha20-Poly1305, 14 CMAC, and every other value HMAC. In each branch the type URL
     * mismatch is thrown before the try, so it leaves as IllegalArgumentException instead of
     * GeneralSecurityException.
     */
    @Throws(GeneralSecurityException::class)
    fun parseKey(serialization: SerializedKey): Key {
        when (this.variant) {
            2 -> {
                val token = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.AesEaxKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters")
                }
                try {
                    val eaxKey = EaxKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (eaxKey.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    var variant = AesEaxParameters.Variant.NO_PREFIX
                    val keySize = eaxKey.keyValue.size()
                    // AES key lengths of 16, 24 and 32 bytes pass. For example, a 20-byte key
                    // throws InvalidAlgorithmParameterException, which is a
                    // GeneralSecurityException.
                    if (keySize != 16 && keySize != 24 && keySize != 32) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                keySize
                            )
                        )
                    }
                    val ivSize: Int = eaxKey.params.ivSize
                    // The IV must be 12 or 16 bytes. The tag size is not read from the proto and
                    // is fixed at 16 below.
                    if (ivSize != 12 && ivSize != 16) {
                        throw GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", ivSize))
                    }
                    val prefixType = serialization.outputPrefixType as OutputPrefixType
                    // Maps by enum ordinal: 1 gives TINK, 2 and 4 both give CRUNCHY, and 3 gives
                    // NO_PREFIX. Ordinal 0 or any other value throws. The GCM, GCM-SIV, ChaCha and
                    // XChaCha branches repeat this mapping.
                    when (prefixType.ordinal) {
                        1 -> {
                            variant = AesEaxParameters.Variant.TINK
                        }
                        2 -> {
                            variant = AesEaxParameters.Variant.CRUNCHY
                        }
                        3 -> {
                            variant = AesEaxParameters.Variant.NO_PREFIX
                        }
                        4 -> {
                            variant = AesEaxParameters.Variant.CRUNCHY
                        }
                        else -> {
                            throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.number)
                        }
                    }

                    // This branch turns only InvalidProtocolBufferException into
                    // GeneralSecurityException. Other exceptions from the parameters builder or
                    // KeyBuilder pass through unchanged.
                    val eaxParams = AesEaxParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(ivSize).setTagSizeBytes(16).setVariant(variant).build()
                    // The builder gets the parameters, the key bytes copied under the access
                    // token, and the serialization's id requirement before building the EAX key.
                    return KeyBuilder(11, false).apply {
                        keyMaterial = null
                        qualifier = null
                        parameters = eaxParams
                        keyMaterial = SecretData.copyFrom(eaxKey.keyValue.toByteArray(), token)
                        qualifier = serialization.idRequirementOrNull
                    }.buildEaxKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesEaxcKey failed")
                }
            }
            3 -> {
                val token = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.AesGcmKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters")
                }
                try {
                    val gcmKey = GcmKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (gcmKey.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    var variant = AesGcmParameters.Variant.NO_PREFIX
                    val keySize = gcmKey.keyValue.size()
                    // Accepts the same key lengths as EAX. Unlike EAX, no IV size is read from the
                    // proto; it is fixed at 12 bytes, with a 16-byte tag.
                    if (keySize != 16 && keySize != 24 && keySize != 32) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                                keySize
                            )
                        )
                    }
                    val prefixType = serialization.outputPrefixType as OutputPrefixType
                    when (prefixType.ordinal) {
                        1 -> {
                            variant = AesGcmParameters.Variant.TINK
                        }
                        2 -> {
                            variant = AesGcmParameters.Variant.CRUNCHY
                        }
                        3 -> {
                            variant = AesGcmParameters.Variant.NO_PREFIX
                        }
                        4 -> {
                            variant = AesGcmParameters.Variant.CRUNCHY
                        }
                        else -> {
                            throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.number)
                        }
                    }

                    val gcmParams = AesGcmParameters.builder().setKeySizeBytes(keySize).setIvSizeBytes(12).setTagSizeBytes(16).setVariant(variant).build()
                    // Same second stage as the EAX branch, but through KeyBuilder(12) and
                    // buildGcmKey.
                    return KeyBuilder(12, false).apply {
                        keyMaterial = null
                        qualifier = null
                        parameters = gcmParams
                        keyMaterial = SecretData.copyFrom(gcmKey.keyValue.toByteArray(), token)
                        qualifier = serialization.idRequirementOrNull
                    }.buildGcmKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesGcmKey failed")
                }
            }
            4 -> {
                val token = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.AesGcmSivKey") {
                    throw IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters")
                }
                try {
                    val gcmSivKey = GcmSivKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (gcmSivKey.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    var variant = AesGcmSivParameters.Variant.NO_PREFIX
                    val keySize = gcmSivKey.keyValue.size()
                    // GCM-SIV accepts only 16 or 32 bytes. For example, a 24-byte key throws here,
                    // although EAX and GCM accept it.
                    if (keySize != 16 && keySize != 32) {
                        throw InvalidAlgorithmParameterException(
                            String.format(
                                "Invalid key size %d; only 16-byte and 32-byte AES keys are supported",
                                keySize
                            )
                        )
                    }
                    val prefixType = serialization.outputPrefixType as OutputPrefixType
                    when (prefixType.ordinal) {
                        1 -> {
                            variant = AesGcmSivParameters.Variant.TINK
                        }
                        2 -> {
                            variant = AesGcmSivParameters.Variant.CRUNCHY
                        }
                        3 -> {
                            variant = AesGcmSivParameters.Variant.NO_PREFIX
                        }
                        4 -> {
                            variant = AesGcmSivParameters.Variant.CRUNCHY
                        }
                        else -> {
                            throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.number)
                        }
                    }

                    // Only the key size and variant are set. No IV or tag size is taken from the
                    // proto.
                    val sivParams = AesGcmSivParameters.builder().setKeySizeBytes(keySize).setVariant(variant).build()
                    return KeyBuilder(13, false).apply {
                        keyMaterial = null
                        qualifier = null
                        parameters = sivParams
                        keyMaterial = SecretData.copyFrom(gcmSivKey.keyValue.toByteArray(), token)
                        qualifier = serialization.idRequirementOrNull
                    }.buildGcmSivKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing AesGcmSivKey failed")
                }
            }
            5 -> {
                val token = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
                    throw IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters")
                }
                try {
                    val chaCha20Poly1305Key = ChaChaKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (chaCha20Poly1305Key.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val prefixType = serialization.outputPrefixType as OutputPrefixType
                    val variant = when (prefixType.ordinal) {
                        1 -> {
                            ChaCha20Poly1305Parameters.Variant.TINK
                        }
                        2 -> {
                            ChaCha20Poly1305Parameters.Variant.CRUNCHY
                        }
                        3 -> {
                            ChaCha20Poly1305Parameters.Variant.NO_PREFIX
                        }
                        4 -> {
                            ChaCha20Poly1305Parameters.Variant.CRUNCHY
                        }
                        else -> {
                            throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.number)
                        }
                    }
                    // No key-size check or parameters builder here. The variant, the copied key
                    // bytes and the id requirement go straight to create().
                    return ChaChaKeys.create(
                        variant,
                        SecretData.copyFrom(
                            chaCha20Poly1305Key.keyValue.toByteArray(),
                            token
                        ),
                        serialization.idRequirementOrNull
                    )
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
                }
            }
            6 -> {
                val token = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key") {
                    throw IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters")
                }
                try {
                    // Same flow as the ChaCha20-Poly1305 branch, using the XChaCha20-Poly1305
                    // proto and key types.
                    val xChaCha20Poly1305Key = XChaChaKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (xChaCha20Poly1305Key.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    val prefixType = serialization.outputPrefixType as OutputPrefixType
                    val variant = when (prefixType.ordinal) {
                        1 -> {
                            XChaCha20Poly1305Parameters.Variant.TINK
                        }
                        2 -> {
                            XChaCha20Poly1305Parameters.Variant.CRUNCHY
                        }
                        3 -> {
                            XChaCha20Poly1305Parameters.Variant.NO_PREFIX
                        }
                        4 -> {
                            XChaCha20Poly1305Parameters.Variant.CRUNCHY
                        }
                        else -> {
                            throw GeneralSecurityException("Unable to parse OutputPrefixType: " + prefixType.number)
                        }
                    }
                    return XChaChaKeys.create(
                        variant,
                        SecretData.copyFrom(
                            xChaCha20Poly1305Key.keyValue.toByteArray(),
                            token
                        ),
                        serialization.idRequirementOrNull
                    )
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing XChaCha20Poly1305Key failed")
                }
            }
            // Variant 14 delegates to parseAesCmacKey. It has to be listed before else, which
            // catches every remaining variant.
            14 -> return parseAesCmacKey(serialization)
            else -> {
                // The HMAC fallback serves any variant not listed above, including 12 from the
                // secondary constructor and 7 or 8. Like the CMAC parser, it turns an
                // IllegalArgumentException raised inside the try into GeneralSecurityException.
                val hmacToken = AccessToken.get()
                val typeId = serialization.typeUrl as String
                if (typeId != "type.googleapis.com/google.crypto.tink.HmacKey") {
                    throw IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey")
                }
                try {
                    val hmacKey = HmacKeyProto.parseFrom(serialization.value, ExtensionRegistryLite.getEmptyRegistry())
                    if (hmacKey.version != 0) {
                        throw GeneralSecurityException("Only version 0 keys are accepted")
                    }
                    // Key size, tag size and hash come from the proto unchecked in this method.
                    // paramsBuilder's setters, build() and the conversions decide validity, and any
                    // IllegalArgumentException they raise becomes GeneralSecurityException.
                    val paramsBuilder = HmacParameters.builder()
                    // NO_PREFIX is only a starting value. The last setter replaces it with the
                    // variant mapped from the serialized prefix type before build() runs.
                    paramsBuilder.setVariant(HmacParameters.Variant.NO_PREFIX)
                    paramsBuilder.setKeySizeBytes(hmacKey.keyValue.size())
                    paramsBuilder.setTagSizeBytes(hmacKey.params.tagSize)
                    paramsBuilder.setHashType(HmacConversions.toHashType(hmacKey.params.hash))
                    paramsBuilder.setVariant(HmacConversions.toVariant(serialization.outputPrefixType as OutputPrefixType))
                    val hmacParams = paramsBuilder.build()
                    // The second stage matches the other branches. The built parameters, the key
                    // bytes copied under hmacToken and the id requirement go into KeyBuilder(19),
                    // which produces the HMAC key.
                    val keyBuilder = KeyBuilder(19, false)
                    keyBuilder.keyMaterial = null
                    keyBuilder.qualifier = null
                    keyBuilder.parameters = hmacParams
                    keyBuilder.keyMaterial = SecretData.copyFrom(hmacKey.keyValue.toByteArray(), hmacToken)
                    keyBuilder.qualifier = serialization.idRequirementOrNull
                    return keyBuilder.buildHmacKey()
                } catch (e: InvalidProtocolBufferException) {
                    throw GeneralSecurityException("Parsing HmacKey failed")
                } catch (e: IllegalArgumentException) {
                    throw GeneralSecurityException("Parsing HmacKey failed")
                }
            }
        }
    }
}
