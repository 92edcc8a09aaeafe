package com.star.union.network.utils

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.Random
import java.util.TreeMap
import javax.crypto.Cipher
import org.json.JSONObject

object RSAUtil {

    private val RSA_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCgiAQW9OfuWTpYcsbqwMjgSkQ2wBG/hVfVMFCYI1cOT01Bwr5/r5e3/f/gp54ZBtSCY/3/LFhgXeUuKXQ+gR7oNNSxcpUafDhYk7Qs5zgCEzeoevhhG+P2Sx5gQSQY2XaOghlorBfJiOjHr0W4V6UldQYAqcJN6CK3ROuIuQfJXYF+y7OKtb6X3H0xuBKH/NFKbmMvWFjemYXr9sF2QJosuxHFsahkH9iRmDGbJD7pUcrqDc3givx1KwVa8D+nLRjHtY8WHZmXE+9Gp88vhOP8IUI6Gt15eYMo1aDtrFyp5xgwgu68jabNwE/iQoZSACVe096FJsrcC9dpYxb3q4aFUiCGBGNMgvRGX0bOXz/ViJ8HBQgyBmQ1LsV+eNI+ZiMXJ51G6jZ1XC6XYYY6ZESg1lwFRQiIngoZd/vhArGtlYeFdA8HPF9u2KVpkgJ6F54Pwgma4KPTnf7ZB3wiQskyaaw37TaZs9qWcvoqMjaiZ9EDraEOFNhMWgciG2WlMJmloQtoCJKZDbCQBLG4jpIm68qcIKHRvGkbwJGJ09S0DQgwF1NClHoUjKGc6q8fIPJpZ46hoDJZETCjRXPCm72/WIfs+O56NFryGCbjCZ/l/S4TwXL2J0CY48O8iuzgAdMQoF8URsGuke4k1ZG4Ah8uVDTYH1RW14KrpX3cu/4wGJWrAmdzQHhmkQKNlDWTUFj9tkBU0lJuKzX9DPlEYtSXaJMYnX5E2xbobHlDFpY/V9f6n2pkswXj0pUfMBk1QC+WEsS1oFITrXb4i6E/mKztJcls1EKPMzFB+zbHAG0E7Ica+l2HNSKCMzWiviWQZiQmhx5qqtw+xVePCUGx2T+tqa9+Wqjjg73xbkebuzACzJJCPw5cdNNlJUB2+mMAEMGVBIvj79+/RJ7f5s2mlENpx6rxdRmSGNOlqZdEGWmvbYI1lfYtZA8+J3y0ChvOv6X220dng8BZQtwjTj+BoZ3s1JJwjuhBSnlR2KkglYXSci4OuCBs1Y49UQ2ZsZEKzJ+ErXpGuUQrMJ6QNFmT2FqJJvGOaJSyhsx8F02QFaUeHtUzFkpeODd20GI6ctAWkD3oa2fXykiJT2vUbRqHYKz2G4THNGzZizXe0YVV0wdh2I2NoxBGWffEuelr7+eqbleT082AYuIQ9PTaN5qW7brwza5zmehvAjrMPE0GwoD3l15gfgKmBbPAiy7vb8gtUcez5w0qVzOYSAp1jBQFpgPYswpMmwghZ+t/etUo9KySG4GsXtyxjsF4mzm7Q4gy5KDhXRz3lKspBXSez02/PVotQTTCJo0bnA7tnRndd8sQBHMjA284pi+uvYdjysTt1q5sjZV5xiqHZbnXxTS3De+fT7CMztI4OizWSIXAneaGM0pyW+JC1K2MArHJtTOJ09K7EfJKCdpHxmKl2WWKuZMgqXtI/XCmAkfOS4UC6tb7veIJjiODrOYGCgF6qHhSBlHjpoVKRY7jQV3HSnqmZLn+mRhbxpmPppqjz5BiOY2kN14pHyRJFqlOpdP/mlyDbaC4YSxNif+pxuT5fJBp+L9X4fk+gExE7EBbfYG="

    private val gson : Gson by lazy { Gson() }

    /**
     * Returns null on any decoding failure. Signing with a null key then fails inside
     * executeSignature.
     */
    private fun getPrivateKey(privateKey: String): PrivateKey? {
        return try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val priPKCS8 = PKCS8EncodedKeySpec(Base64.decode(privateKey.toByteArray(), Base64.DEFAULT))
            keyFactory.generatePrivate(priPKCS8)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * @param publicKey  RSA公钥
     * @return RSAPublicKey
     */
    fun getPublicKey(publicKey : String): PublicKey? {
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val keySpec = X509EncodedKeySpec(Base64.decode(publicKey.toByteArray(), Base64.DEFAULT))
            return keyFactory.generatePublic(keySpec)
        } catch (e : Throwable) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 验证签名
     * @param srcData 需要签名的字符串
     * @param publicKey 公钥
     * @param sign 签名
     */
    @Throws(Exception::class)
    fun verify(srcData: String, publicKey: PublicKey, sign: String): Boolean {
        // The key is rebuilt from its X.509 encoding so that verification uses a key produced by
        // this KeyFactory.
        val keySpec = X509EncodedKeySpec(publicKey.getEncoded())
        val keyFactory = KeyFactory.getInstance("RSA")
        val key = keyFactory.generatePublic(keySpec)
        val signature = Signature.getInstance("SHA256WithRSA")
        //签名算法
        signature.initVerify(key) //初始化验证
        signature.update(srcData.toByteArray()) //更新签名数据
        return signature.verify(Base64.decode(sign.toByteArray(), Base64.DEFAULT))
    }

    /**
     * 数据签名
     */
    private fun executeSignature(src: String): ByteArray? {
        try {
            //获取私钥
            val privateKey = getPrivateKey(RSA_KEY)

            // 使用私钥对数据进行签名
            val signature: Signature = Signature.getInstance("SHA256WithRSA")
            signature.initSign(privateKey)
            signature.update(src.toByteArray())
            return signature.sign()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    fun encrypt(str: String, publicKey: String?): String {
        try {
            //获取公钥
            val pkey = Base64.decode(publicKey, Base64.DEFAULT)
            val pubX509 = X509EncodedKeySpec(pkey)
            val keyFactory = KeyFactory.getInstance("RSA")
            val pubKey = keyFactory.generatePublic(pubX509)

            //加密数据
            val cp = Cipher.getInstance("RSA/ECB/PKCS1Padding") //获得Cipher对象
            cp.init(Cipher.ENCRYPT_MODE, pubKey) //加密模式，传入密钥
            // With PKCS#1 padding, the input must be at least 11 bytes shorter than the key
            // modulus. Longer input, or any key error, ends in the catch and returns "".
            return Base64.encodeToString(cp.doFinal(str.toByteArray()), Base64.DEFAULT) //加密数据
        } catch (e : Throwable) {
            e.printStackTrace()
        }
        return ""
    }

    @Throws(Exception::class)
    fun decrypt(str: String, privateKey: String?): String {
        //64位解码加密后的字符串
        val inputByte = Base64.decode(str.toByteArray(), Base64.DEFAULT)
        //base64编码的私钥
        val decoded = Base64.decode(privateKey, Base64.DEFAULT)
        val priKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(decoded))
        //RSA解密
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, priKey)
        // The byte-to-String conversion must use the same charset the sender used when encrypting.
        return String(cipher.doFinal(inputByte))
    }

    /**
     * md5加密
     * @param plainText 明文
     * @return 加密后的密文
     */
    fun stringToMD5(plainText: String) : String {
        val secretBytes : ByteArray = try {
            val md5 = MessageDigest.getInstance("md5")
            md5.digest(plainText.toByteArray())
        } catch (e : NoSuchAlgorithmException) {
            throw RuntimeException("没有这个md5算法！")
        }
        // BigInteger drops leading zeros, and the loop pads the result back to 32 hex digits. A
        // digest starting with byte 0x00 gives 30 characters and gets "00" prepended.
        var md5code = BigInteger(1, secretBytes).toString(16)
        for (i in 0 until 32 - md5code.length) {
            md5code = "0$md5code"
        }
        return md5code
    }

    private fun sortJson(json : String) : String {
        val parser = JsonParser()
        val element = parser.parse(json)
        sort(element)
        return gson.toJson(element)
    }

    private fun sort(e : JsonElement) {
        if (e.isJsonNull || e.isJsonPrimitive) {
            return
        } else if (e.isJsonArray) {
            val iterator = e.asJsonArray.iterator()
            // Array elements are only sorted from API 24 upward. On older versions, objects inside
            // arrays keep their original key order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                iterator.forEachRemaining { this.sort(it) }
            }
        } else if (e.isJsonObject) {
            // The comparator is natural String order, the same order Collections.sort uses for the
            // top-level keys.
            val map = TreeMap<String, JsonElement>(getComparator())
            for ((key, value) in e.asJsonObject.entrySet()) {
                map[key] = value
            }
            // Removing and re-adding each key moves it to the end, so the object's order ends up
            // matching the TreeMap order.
            for ((key, value) in map) {
                e.asJsonObject.remove(key)
                e.asJsonObject.add(key, value)
                sort(value)
            }
        }
    }

    /**
     * The signed string is "ts$<ts>&<other pairs>&<seed pair>". Keys are sorted, and the pair at
     * sorted position seed is moved to the end. For example, with keys a, b, seed, ts and seed 1,
     * it is "ts$100&a$x&seed$1&b$y". If that position holds ts, ts appears both first and last.
     */
    @JvmStatic
    fun buildSign(rqString : String?) : String {
        if (rqString == null) {
            return ""
        }
        try {
            val jsonObject = JSONObject(rqString)
            //时间戳,单位为秒
            if (jsonObject.isNull("ts")) {
                jsonObject.put("ts", System.currentTimeMillis() / 1000)
            }

            //种子
            if (jsonObject.isNull("seed")) {
                // The bound is the key count before seed is added, so a generated seed never
                // selects the last key in sorted order.
                jsonObject.put("seed", randomSeed(jsonObject))
            }
            // A non-numeric seed falls back to 0, so the first sorted key becomes the moved pair.
            val seed = jsonObject.optInt("seed", 0)

            val keys = jsonObject.keys()
            val params = LinkedHashMap<String, Any>()
            while (keys.hasNext()) {
                val key = keys.next()
                params[key] = jsonObject.get(key)
            }

            val maps = sortMap(params)

            var seedStr = ""
            var ts = ""
            var otherParams = ""
            var index = 0
            val iterator = maps.keys.iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                if (seed == index) {
                    seedStr = key + "$" + maps[key]
                    if (key == "ts") {
                        ts = "ts$" + maps["ts"]
                    }
                } else if (key != "ts") {
                    if (TextUtils.isEmpty(otherParams)) {
                        otherParams = key + "$" + maps[key]
                    } else {
                        otherParams = otherParams + "&" + key + "$" + maps[key]
                    }
                } else {
                    ts = "ts$" + maps[key]
                }
                ++index
            }
            val signStr = ts + "&" + otherParams + "&" + seedStr
            // Base64.DEFAULT inserts line breaks, and they are kept in the signature field. If
            // signing fails, encoding the null result throws, and the outer catch returns "".
            val sign = String(Base64.encode(executeSignature(signStr), Base64.DEFAULT))
            jsonObject.put("signature", sign)
            return jsonObject.toString()
        } catch (e : Throwable) {
            val message = "参数加密异常：${e.message}"
            Logger.d(message)
            return ""
        }
    }

    fun createSignStr(ts : Long, seed : Int, traceId : String) : String {
        // "$$ts" is a literal $ followed by the ts template, so the result reads like
        // "ts$100&seed$3&trace_id$abc".
        return String(Base64.encode(executeSignature("ts$$ts&seed$$seed&trace_id$$traceId"), Base64.DEFAULT))
    }

    private fun sortMap(map: LinkedHashMap<String, *>): LinkedHashMap<String, Any?> {
        val keys = ArrayList(map.keys)
        Collections.sort(keys)
        val newMap = LinkedHashMap<String, Any?>()
        for (key in keys) {
            val value = map[key]
            if (value is JSONObject) {
                val normalJsonString = sortJson(value.toString()).replace("\\u003d", "=")
                    .replace("\\u0027", "'")
                newMap[key] = normalJsonString
            } else {
                newMap[key] = value
            }
        }
        return newMap
    }

    private fun randomSeed(jsonObject: JSONObject): Int {
        return try {
            // The bound is at least 1 here because ts is always present by now.
            Random().nextInt(jsonObject.length())
        } catch (e: Exception) {
            0
        }

    }

    fun md5(pwd: String): String {
        // An empty input returns "" rather than a digest.
        if (TextUtils.isEmpty(pwd)) {
            return ""
        }
        try {
            //获取摘要器MessageDigest
            val instance: MessageDigest = MessageDigest.getInstance("MD5")
            //通过摘要器对字符串的二进制字节数组进行hash计算
            val digest: ByteArray = instance.digest(pwd.toByteArray())
            var sb = ""
            for (b in digest) {
                //获取低八位有效值
                val i: Int = b.toInt() and 0xff
                //将整数转化为16进制
                var hexString = Integer.toHexString(i)
                if (hexString.length < 2) {
                    //如果是一位的话，补0
                    hexString = "0$hexString"
                }
                sb += hexString
            }
            return sb
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    private fun getComparator(): Comparator<String> {
        return Comparator { s1, s2 -> s1.compareTo(s2) }
    }
}
