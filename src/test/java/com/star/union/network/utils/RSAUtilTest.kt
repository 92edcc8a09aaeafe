/*
 * Checks RSAUtil's signing, encryption and digests against the project key pair. signString
 * rebuilds the text that buildSign signs, so the test can verify a signature with the public key
 * and see it fail after one value changes. createSignStr gets the same check with a fixed field
 * order. encrypt and decrypt make a round trip, using the private key read from RSAUtil.
 */
package com.star.union.network.utils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RSAUtilTest {

    private val publicKey = RSAUtil.getPublicKey(PUBLIC_KEY)!!

    /** The string buildSign signs: ts first, then the other keys sorted, the key the seed picks last. */
    private fun signString(signed: JSONObject, values: Map<String, String>): String {
        // Example: for input keys name, level and extra, the sorted keys are extra, level, name,
        // seed, ts; with seed 1 the seed key is level, and the text is
        // ts$T&extra$…&name$star&seed$1&level$3.
        val keys = signed.keys().asSequence().filter { it != "signature" }.sorted().toList()
        val seedKey = keys[signed.getInt("seed")]
        val others = keys.filter { it != "ts" && it != seedKey }.joinToString("&") { "$it\$" + values[it] }
        return "ts\$" + values["ts"] + "&" + others + "&" + seedKey + "\$" + values[seedKey]
    }

    @Test
    fun buildSignAddsTsSeedAndAVerifiableSignature() {
        val signed = JSONObject(RSAUtil.buildSign("""{"name":"star","level":3,"extra":{"z":1,"a":"b"}}"""))
        assertTrue(signed.has("ts") && signed.has("seed"))
        // The nested object is given with its keys sorted, a before z, because that is the form
        // the signed text carries.
        val values = mutableMapOf("name" to "star", "level" to "3", "extra" to """{"a":"b","z":1}""",
            "ts" to signed.getLong("ts").toString(), "seed" to signed.getInt("seed").toString())
        val sign = signed.getString("signature")
        assertTrue(RSAUtil.verify(signString(signed, values), publicKey, sign))
        // Changing one signed value must make verification fail.
        values["level"] = "4"
        assertFalse(RSAUtil.verify(signString(signed, values), publicKey, sign))
    }

    @Test
    fun buildSignOfNullIsEmpty() {
        assertEquals("", RSAUtil.buildSign(null))
    }

    @Test
    fun createSignStrVerifies() {
        val sign = RSAUtil.createSignStr(1700000000L, 2, "trace-1")
        // createSignStr signs a fixed order: ts, then seed, then trace_id.
        assertTrue(RSAUtil.verify("ts\$1700000000&seed\$2&trace_id\$trace-1", publicKey, sign))
        assertFalse(RSAUtil.verify("ts\$1700000000&seed\$2&trace_id\$trace-2", publicKey, sign))
    }

    @Test
    fun encryptWithPublicKeyDecryptsWithPrivateKey() {
        // Reads the private key held in RSAUtil through reflection, because the field is not
        // public.
        val privateKey = RSAUtil::class.java.getDeclaredField("RSA_KEY").run { isAccessible = true; get(RSAUtil) as String }
        val encrypted = RSAUtil.encrypt("account-42", PUBLIC_KEY)
        assertNotEquals("", encrypted)
        assertEquals("account-42", RSAUtil.decrypt(encrypted, privateKey))
    }

    @Test
    fun md5Digests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RSAUtil.md5("abc"))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RSAUtil.stringToMD5("abc"))
        // For an empty string md5 returns an empty string, not the digest of empty input.
        assertEquals("", RSAUtil.md5(""))
        // stringToMD5 pads a digest that starts with zeros to 32 digits
        assertEquals("0cc175b9c0f1b6a831c399e269772661", RSAUtil.stringToMD5("a"))
    }

    companion object {
        /** The public half of the project's key pair; RSAUtil holds the private half. */
        const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoIgEFvTn7lk6WHLG6sDI4EpENsARv4RYBij1xxu3RxtvA56Ov4uWtf6/4set0VczihP+f1gaoCbhb0yEvpFfLzRw3a8y8LB7UbulZurZiTWnsX6o4Q/jdQnO4AQBjdiJAaKa7aUqVKjXT7dBuBelo5DDQm4AmOyAtkyZBHmKgB0QvrOAkXoe1uhdcshFAv1SmKqhsEFZYJiC395hNWQZW3YxGbYIMQNKWIGAJyh+ajb36iGubMMJNAKRauBfm0Cpx5jPQFyJjDvt1aedor0U+QWB9TZu9XxWW+JzXqgcW9Kq6J8PPLqMipiv6RYDgVVyGuevUi847AO5bSqc/cuHyQIDAQAB"
    }
}
