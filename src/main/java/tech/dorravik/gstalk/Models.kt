/*
 * These are null-tolerant readers for org.json objects that turn JSON null, missing keys and empty
 * strings into defaults or empty lists, so callers never need to check isNull themselves.
 * Top-level wrappers expose the same reads in (object, name) form.
 */
package tech.dorravik.gstalk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both JSON null and "" come back as Kotlin null.
 */
fun JSONObject.str(name: String): String? = if (this.isNull(name)) null else optString(name, "").ifEmpty { null }
/**
 * JSON null gives def, and optInt also falls back to def for missing or non-numeric values.
 */
fun JSONObject.int(name: String, def: Int = 0): Int = if (this.isNull(name)) def else optInt(name, def)
fun JSONObject.long(name: String, def: Long = 0): Long = if (this.isNull(name)) def else optLong(name, def)
fun JSONObject.bool(name: String): Boolean = if (this.isNull(name)) false else optBoolean(name, false)
fun JSONObject.strList(name: String): List<String> {
    val arr = optJSONArray(name) ?: return emptyList()
    // Empty or null entries are dropped, so ["a","",null] yields ["a"].
    return (0 until arr.length()).mapNotNull { arr.optString(it, "").ifEmpty { null } }
}
fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    // Elements that are not objects are skipped, so the result can be shorter than the array.
    for (i in 0 until length()) { val o = optJSONObject(i) ?: continue; out.add(f(o)) }
    return out
}
// Formas de topo (objeto, nome) das mesmas leituras, como o código as chama.
@JvmName("strOf") fun str(o: JSONObject, name: String): String? = o.str(name)
/**
 * JvmName is required because each wrapper would otherwise compile to the same static JVM
 * signature as its extension.
 */
@JvmName("intOf") fun int(o: JSONObject, name: String, def: Int = 0): Int = o.int(name, def)
@JvmName("boolOf") fun bool(o: JSONObject, name: String): Boolean = o.bool(name)
@JvmName("longOf") fun long(o: JSONObject, name: String, def: Long): Long = o.long(name, def)
@JvmName("strListOf") fun strList(o: JSONObject, name: String): List<String> = o.strList(name)
