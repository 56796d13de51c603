/*
 * Parses a versioned JSON connection string strictly, overlays it on bundled version-1 defaults,
 * and offers typed lookups by dotted path. expand parses both texts, then merge recurses through
 * nested objects, so every supplied key must already exist in the defaults with the same value
 * type. The string, long, int and boolean getters walk the merged tree through field and throw
 * ProfileException on a missing key or wrong type.
 */
package org.galvono.hmx.core

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.core.StreamReadConstraints
import com.fasterxml.jackson.core.StreamReadFeature

/** Минимальный строгий парсер JSON: дубликаты ключей, trailing-данные и большие числа ошибка. */
object ConnectionJson {
    /**
     * Caps bound the input to 16 KiB documents, depth 8, 4 KiB strings and 20-character numbers,
     * and duplicate keys are rejected while parsing.
     */
    private val factory: JsonFactory = JsonFactory.builder()
        .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
        .streamReadConstraints(
            StreamReadConstraints.builder()
                .maxDocumentLength(16 * 1024)
                .maxNestingDepth(8)
                .maxStringLength(4 * 1024)
                .maxNumberLength(20)
                .build(),
        )
        .build()

    /**
     * Only objects, strings, integers and booleans are accepted; arrays, nulls, fractional numbers
     * and end of input hit the else branch, so stored values are String, Long, Boolean or nested
     * maps.
     */
    private fun read(parser: JsonParser, token: JsonToken?): Any = when (token) {
        JsonToken.START_OBJECT -> {
            val map = LinkedHashMap<String, Any>()
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                if (parser.currentToken() != JsonToken.FIELD_NAME) throw ProfileException("Некорректный JSON")
                val name = parser.currentName() ?: throw ProfileException("Некорректное поле JSON")
                map[name] = read(parser, parser.nextToken())
            }
            map
        }
        JsonToken.VALUE_STRING -> parser.text
        JsonToken.VALUE_NUMBER_INT -> parser.longValue
        JsonToken.VALUE_TRUE -> true
        JsonToken.VALUE_FALSE -> false
        else -> throw ProfileException("Неверный тип поля JSON")
    }

    private fun parse(text: String): Map<String, Any> = try {
        factory.createParser(text).use { parser ->
            @Suppress("UNCHECKED_CAST")
            val root = read(parser, parser.nextToken()) as? Map<String, Any>
                ?: throw ProfileException("Конфиг JSON должен быть объектом")
            // A second root value or stray token after the object makes nextToken non-null, so
            // input such as {}{} is rejected.
            if (parser.nextToken() != null) throw ProfileException("Лишние данные после JSON")
            root
        }
    } catch (_: Exception) {
        // Every parser or constraint failure, including the ProfileExceptions thrown above,
        // surfaces as this one generic message.
        throw ProfileException("Некорректный конфиг JSON")
    }

    private fun merge(defaults: Map<String, Any>, supplied: Map<String, Any>): Map<String, Any> {
        val result = defaults.toMutableMap()
        for ((key, value) in supplied) {
            val base = defaults[key] ?: throw ProfileException("Неизвестное поле JSON")
            result[key] = if (base is Map<*, *> && value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                merge(base as Map<String, Any>, value as Map<String, Any>)
            } else {
                // Comparing runtime classes rejects an object given where the default is a scalar,
                // or a string where a number is expected; integers are always Long from read.
                if (base.javaClass != value.javaClass) throw ProfileException("Неверный тип поля JSON")
                value
            }
        }
        return result
    }

    fun expand(text: String): Map<String, Any> {
        val supplied = parse(text)
        // The version is checked on the supplied text alone, before defaults load; it must be the
        // integer 1, which read stores as 1L.
        if (supplied["version"] != 1L) throw ProfileException("Неподдерживаемая версия строки подключения")
        val defaults = HmxConnectionConfig::class.java.getResourceAsStream("/v1-defaults.json")
            ?.bufferedReader(Charsets.UTF_8)?.use { parse(it.readText()) }
            ?: throw ProfileException("Не найдены дефолты формата подключения")
        return merge(defaults, supplied)
    }

    private fun field(root: Map<String, Any>, path: String): Any {
        var current: Any = root
        for (key in path.split('.')) {
            current = (current as? Map<*, *>)?.get(key)
                ?: throw ProfileException("Отсутствует поле конфигурации")
        }
        return current
    }

    fun string(root: Map<String, Any>, path: String): String =
        field(root, path) as? String ?: throw ProfileException("Неверный тип поля конфигурации")

    fun long(root: Map<String, Any>, path: String): Long =
        field(root, path) as? Long ?: throw ProfileException("Неверный тип поля конфигурации")

    fun int(root: Map<String, Any>, path: String): Int {
        val value = long(root, path)
        // Negative values and anything above Int.MAX_VALUE fail here instead of wrapping on toInt.
        if (value !in 0..Int.MAX_VALUE.toLong()) throw ProfileException("Неверное число в конфигурации")
        return value.toInt()
    }

    fun boolean(root: Map<String, Any>, path: String): Boolean =
        field(root, path) as? Boolean ?: throw ProfileException("Неверный тип поля конфигурации")
}
