package app.renlevo.android.model.librarydoctor

import java.security.NoSuchAlgorithmException
import java.util.Base64
import kotlin.math.abs

/**
 * Classifies a downloaded cover as a known no-art placeholder image. A byte-exact hash match is
 * tried first; only when it fails is the image compared by feature distance against reference
 * feature vectors.
 */
object PlaceholderClassifier {

    /** Known placeholder images by hash (lowercase hex). */
    private val KNOWN_HASHES: Map<String, PlaceholderType> = buildMap {
        // Every hash in this list maps to LAST_FM_STAR. Map lookup is exact and case-sensitive, so
        // keys must match sha256Hex output character for character.
        listOf(
            "4686fd952cbc6b8fb503c6207f4900c0dde5d68f21ecf076f21c1812f084e5d9",
            "3bac0aa6294d66536812c5b647f892ca4a83fd35970ecea90e1a44e1cabb4eb4",
            "e23075072459256b547d9f10da4cfe670892330043f8154b97b6c7c71b69cf27",
            "94e1086bcb8429a86f9025a0fc016c0afa7c754ad4214f727698d67aae411f59",
            "6457795cfe1a6b64db82ca20a3e8cdbeb8b07a6487a72667ca2ca3beab101aba",
            "ca6c8fcfe9b565cf7d604ccee6892011ab606aaa283dad06f7229d56d677a679",
            "2e751fc6de153bcb0070857465fdd1622aece7604496a4ebdef69b02bac5d8c9",
            "d6dd36cf68203d04308265ef6f463ef7eba8990728308b7e3cd3d0395502ca71",
            "f0920d3f36e06a50cf0e5e8b860f03e7dfaac441ec1e215644f15e0b38f0490e",
            "fad5bb8e6aadc987246977682d7b85fd841fc5ff048b955df4837189beacffcf",
            "854196b7a62c99a48de1491e290fd74a78083227c100b684f8e415f4a4033139",
            "521259c652af6d43cb124876106258d93b6b6f7fbe7ad2c73e8345875afe4dcf",
            "8aa7f81f6e01d770c4a0c3ffa551d3c9d64d22989cc79c489c25a5a2fa5561f3",
            "82c37d5ff56468a307586abd4b781065ec1f9dd577a842d1ece2354a99c754fd",
            "fabccd9aad13e5624d2ad2370e012e613264768e8be8453bf96cde292438448f",
            "8027a09749e4731048d08119c67423a1a1ec981c16cedf914c3c9595b83e83bc",
            "9f8fd37d7fb38d487070a5c5e5b4c68beaecaad02bba5609d7419132283e3942",
            "471c9447a20c11ed64135d4acde700714bd1741e12fe948435c9575108c07f75",
            "330ea9c3f5515590707e5b784991448872a786acb0ce86daa78e08619f5a6ba5",
            "1002f17703e2e329dec605e08c46a992bf815a32af894800e83f123b2baf6a25",
            "8cd9ebb14aa471fdd8f25b5a6d8caa37545e80114f9a79d32289f729de5b73c5",
        ).forEach { put(it, PlaceholderType.LAST_FM_STAR) }
        // Deezer default-artist silhouette artwork.
        put("bd8dae144dc585a7eb090e2071fe386bbe0df6ebcc47ee0d96d5ec5c23274530", PlaceholderType.DEEZER_SILHOUETTE)
        put("0d659e802c2d9c13e8cf4e0fab3f85b176173a649b60d9ddc03af2397fb43275", PlaceholderType.DEEZER_SILHOUETTE)
    }

    /** Reference feature vectors (base64) and the placeholder they represent. */
    private val REFERENCE_FEATURES: List<Pair<PlaceholderType, IntArray>> = listOf(
        PlaceholderType.LAST_FM_STAR to decodeFeatures(
            "6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6/Pz6+vr6+vr6+vr6+vr6+v6+uvr6+vr6+vr6+vr6+vt///t6+vr6+vr6+vr9/j4+v//+vj49+vr6+vr6/H9/////////fHr6+vr6+vr7fr/////+u3r6+vr6+vr6+vy//////Lr6+vr6+vr6+vr+f/9/f/56+vr6+vr6+vr7P757Oz5/uzr6+vr6+vr6+3y6+vr6/Lt6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6+vr6w=="
        ),
        PlaceholderType.DEEZER_SILHOUETTE to decodeFeatures(
            "6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6N7MzN7o6Ojo6Ojo6Ojo6OjP5+fP6Ojo6Ojo6Ojo6Ojo1tXV1ujo6Ojo6Ojo6Ojo6Oje3ujo6Ojo6Ojo6Ojo5tXNzs7N1Obo6Ojo6Ojo6NPd6Ojo6N3T6Ojo6Ojo6OjP5+jo6Ojnz+jo6Ojo6Ojo3M7Ozs7Oztzo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6Ojo6A=="
        ),
    )

    /** Decodes a base64 feature vector into unsigned Ints. */
    private fun decodeFeatures(base64: String): IntArray {
        val bytes = Base64.getDecoder().decode(base64)
        // Kotlin bytes are signed. Masking with 0xFF maps -1 to 255, so every feature lies in
        // 0..255.
        return IntArray(bytes.size) { bytes[it].toInt() and 0xFF }
    }

    /** Returns the placeholder whose known hash matches [bytes] exactly, or null. */
    @Throws(NoSuchAlgorithmException::class)
    fun classifyByHash(bytes: ByteArray): PlaceholderType? =
        KNOWN_HASHES[LyricsMatcher.instance.sha256Hex(bytes)]

    /**
     * Returns the placeholder this image represents, or null. The byte-exact hash match comes first;
     * only if that fails is [featuresOf] called to compute the image's feature vector, which is then
     * compared against the reference features. Returns null if [featuresOf] returns null.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun classify(bytes: ByteArray, featuresOf: (ByteArray) -> IntArray?): PlaceholderType? {
        // A hash hit returns before featuresOf is called, so the feature vector is only computed
        // when needed.
        classifyByHash(bytes)?.let { return it }

        // If no features are available, the result is no match, not an error.
        val features = featuresOf(bytes) ?: return null
        // A reference with a different size scores infinity, so it can never pass the 2.0 filter
        // below.
        val ranked = REFERENCE_FEATURES.map { (type, reference) -> type to distance(features, reference) }
        // Only references within a mean distance of 2.0 count; the closest one wins.
        return ranked.filter { it.second <= 2.0 }.minByOrNull { it.second }?.first
    }

    /**
     * Mean absolute difference between two feature vectors, or infinity when their sizes differ or
     * they are empty.
     */
    fun distance(features: IntArray, reference: IntArray): Double {
        // Empty vectors would divide 0 by 0. Returning infinity keeps them out of every match.
        if (features.size != reference.size || features.isEmpty()) return Double.POSITIVE_INFINITY
        // The sum is kept in a Long so long vectors cannot overflow it.
        var total = 0L
        for (i in features.indices) {
            total += abs(features[i] - reference[i]).toLong()
        }
        // Example: [10, 20] vs [12, 17] gives (2 + 3) / 2 = 2.5, which is above the 2.0 threshold.
        return total.toDouble() / features.size
    }
}
