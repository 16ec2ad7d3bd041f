// Part of the Firestore stand-in (see FirebaseFirestore.kt): JSON text <-> document values, and the
// reflective mapping between document maps and classes.
// A class's properties are its public getters getX()/isX() (no parameters); a property's document
// name is the getter's @PropertyName value, or else X with its first letter lower-cased.
// toObject builds the class through its no-argument constructor (a Kotlin class whose constructor
// parameters all have defaults has one), then for each property present in the map sets the field
// named X (or, for a Kotlin isX property, the field isX), else calls the setter setX; properties that
// are missing keep their defaults and unknown keys are ignored. Numbers become the property's
// Int/Long/Double/Float (a fraction or an out-of-range number for Int/Long throws), maps become
// nested classes or maps, lists become lists of the element type the generic type names. A value that
// does not fit its property throws IllegalArgumentException.
// format writes a Map as it is and any other object through its public getters.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object DocumentMapper {

    @Suppress("UNCHECKED_CAST")
    fun parse(text: String): Map<String, Any> = fromJson(JSONObject(text)) as Map<String, Any>

    fun format(data: Any): String {
        val json = toJson(data) as? JSONObject
            ?: throw IllegalArgumentException("A document must be an object or a map, not ${data.javaClass.name}")
        return json.toString(2)
    }

    fun <T> toObject(data: Map<String, Any?>, valueType: Class<T>): T {
        val constructor = try {
            valueType.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("${valueType.name} has no no-argument constructor")
        }
        constructor.isAccessible = true
        val obj = constructor.newInstance()
        for ((name, getter) in properties(valueType)) {
            if (!data.containsKey(name)) continue
            assign(obj as Any, getter, convert(data[name], getter.genericReturnType, "${valueType.simpleName}.$name"))
        }
        return obj
    }

    private fun fromJson(value: Any?): Any? = when {
        value == null || value == JSONObject.NULL -> null
        value is JSONObject && value.length() == 2 && value.opt("seconds") is Number && value.opt("nanoseconds") is Number ->
            Timestamp(value.getLong("seconds"), value.getInt("nanoseconds"))
        value is JSONObject -> value.keys().asSequence().associateWithTo(LinkedHashMap()) { fromJson(value.get(it)) }
        value is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        value is Int || value is Long -> (value as Number).toLong()
        value is Number -> value.toDouble()
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Int, is Long, is Short, is Byte -> value
        is Number -> value.toDouble()
        is Timestamp -> JSONObject().put("seconds", value.seconds).put("nanoseconds", value.nanoseconds)
        is Date -> toJson(Timestamp(value))
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> JSONObject().apply { properties(value.javaClass).forEach { (name, getter) -> put(name, toJson(getter.invoke(value))) } }
    }

    /** Document name -> public getter, sorted by name so written files are stable. */
    private fun properties(cls: Class<*>): List<Pair<String, Method>> = cls.methods
        .filter { m ->
            !Modifier.isStatic(m.modifiers) && m.parameterCount == 0 && m.returnType != Void.TYPE &&
                !m.isBridge && !m.isSynthetic && m.declaringClass != Any::class.java && beanName(m) != null
        }
        .map { (it.getAnnotation(PropertyName::class.java)?.value ?: beanName(it)!!) to it }
        .sortedBy { it.first }

    private fun beanName(m: Method): String? {
        val prefix = listOf("get", "is").firstOrNull { m.name.startsWith(it) } ?: return null
        val rest = m.name.substring(prefix.length)
        if (rest.isEmpty() || !rest[0].isUpperCase()) return null
        return rest[0].lowercaseChar() + rest.substring(1)
    }

    private fun assign(obj: Any, getter: Method, value: Any?) {
        val names = setOf(beanName(getter)!!, getter.name)
        // Firestore's own mapper sets only public setters and public fields. This stub writes the
        // matching field first, even a private one or the backing field of a Kotlin val, and tries
        // a setter only when no field matches.
        val field: Field? = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .firstOrNull { it.name in names && !Modifier.isStatic(it.modifiers) }
        if (field != null) {
            field.isAccessible = true
            field.set(obj, value)
            return
        }
        val setterName = "set" + getter.name.removePrefix(if (getter.name.startsWith("get")) "get" else "is")
        obj.javaClass.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 }?.invoke(obj, value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Type, path: String): Any? {
        if (value == null) return null
        val t = if (type is WildcardType) type.upperBounds[0] else type
        val raw = when (t) {
            is Class<*> -> t
            is ParameterizedType -> t.rawType as Class<*>
            else -> Any::class.java
        }
        fun fail(): Nothing =
            throw IllegalArgumentException("$path: cannot convert ${value.javaClass.simpleName} $value to ${t.typeName}")
        fun typeArg(i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.getOrNull(i) ?: Any::class.java
        // For Int and Long, a fraction throws here, while Firestore's mapper truncates it (2.7
        // gives 2). An out-of-range number throws in both.
        fun whole(min: Long, max: Long): Long {
            val n = value as? Number ?: fail()
            val l = n.toLong()
            if (n.toDouble() != l.toDouble() && n !is Long || l < min || l > max) fail()
            return l
        }
        return when (raw.kotlin.javaObjectType) {
            Any::class.java -> value
            Int::class.javaObjectType -> whole(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
            Long::class.javaObjectType -> whole(Long.MIN_VALUE, Long.MAX_VALUE)
            Double::class.javaObjectType -> (value as? Number ?: fail()).toDouble()
            Float::class.javaObjectType -> (value as? Number ?: fail()).toFloat()
            Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            String::class.java -> value as? String ?: fail()
            Timestamp::class.java -> value as? Timestamp ?: (value as? Date)?.let { Timestamp(it) } ?: fail()
            Date::class.java -> (value as? Timestamp)?.toDate() ?: value as? Date ?: fail()
            else -> when {
                Map::class.java.isAssignableFrom(raw) -> (value as? Map<*, *> ?: fail()).entries
                    .associateTo(LinkedHashMap()) { (k, v) -> k.toString() to convert(v, typeArg(1), "$path.$k") }
                raw.isAssignableFrom(ArrayList::class.java) -> (value as? List<*> ?: fail())
                    .mapIndexedTo(ArrayList()) { i, v -> convert(v, typeArg(0), "$path[$i]") }
                raw.isInstance(value) -> value
                value is Map<*, *> -> toObject(value as Map<String, Any?>, raw)
                else -> fail()
            }
        }
    }
}
