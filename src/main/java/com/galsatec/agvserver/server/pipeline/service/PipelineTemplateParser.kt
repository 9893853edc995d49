/*
 * Turns a JSON pipeline template string into a PipelineTemplate and fails fast with an
 * IllegalStateException whose message carries a JSON path such as steps[2].conditions[0].all[1].
 * parse reads the root fields and hands arrays to parseSteps, parseTemplateParams and
 * parseConfigNodes. Steps go on through parseConditions, parseConditionNode and parseChildren for
 * conditions, and through parseAction and parseParams for the action. The only shared state is the
 * warnings list that parseSteps fills and parse stores as ignoredFields. The private helpers
 * return null for absent or mistyped fields, so each caller decides what is required.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.pipeline.config.IConfigNode
import com.galsatec.agvserver.server.pipeline.model.ActionModel
import com.galsatec.agvserver.server.pipeline.model.ConditionNode
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.PipelineStep
import com.galsatec.agvserver.server.pipeline.model.PipelineTemplate
import com.galsatec.agvserver.server.pipeline.model.TemplateParam
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Parses a single Pipeline JSON template into a [PipelineTemplate].
 *
 * Strict & contract-first:
 *  - required fields are validated (missing/blank → [IllegalStateException]);
 *  - unsupported concepts (`until` / `children` / `while` / `forEach` / `if` /
 *    `elseChildren` / `target`) are REJECTED — never mapped;
 *  - unknown fields other than the optional `timeout` / `log` are REJECTED;
 *  - `timeout` / `log` are reported as [PipelineTemplate.ignoredFields];
 *  - a condition node must carry exactly one of predefined/script/all/any/not,
 *    nested at most 3 levels;
 *  - `config[]` accepts both group nodes (`children`) and leaf nodes (`type`);
 *  - `params[].value` is preserved as raw JSON values (number/boolean keep their type).
 */
object PipelineTemplateParser {

    /**
     * A step fails as soon as one of these keys is present, even when its value is JSON null,
     * because the check uses has().
     */
    private val UNSUPPORTED_STEP_FIELDS =
        listOf("until", "children", "while", "forEach", "if", "elseChildren", "target")
    private val OPTIONAL_STEP_FIELDS = listOf("timeout", "log")
    /**
     * Any step key outside this list fails. Unsupported keys are checked first, so they get the
     * more specific message.
     */
    private val KNOWN_STEP_FIELDS =
        listOf("id", "name", "order", "conditions", "action") + OPTIONAL_STEP_FIELDS

    /**
     * Root conditions count as depth 1, so a not inside an all inside a root condition sits at
     * depth 3, and one more level fails.
     */
    const val MAX_CONDITION_DEPTH = 3

    fun parse(content: String): PipelineTemplate {
        // Malformed JSON throws Gson's JsonSyntaxException rather than IllegalStateException. A
        // non-object root fails with "root must be a JSON object".
        val root = JsonParser.parseString(content).asJsonObject("root")
        val warnings = mutableListOf<String>()

        // Missing params, steps or config arrays become empty lists, and version falls back to 1
        // when it is absent or not an int. Only templateCode must be non-blank.
        return PipelineTemplate(
            templateCode = root.requiredString("templateCode", "root"),
            name = root.str("name").orEmpty(),
            version = root.int("version") ?: 1,
            taskModel = root.str("taskModel"),
            description = root.str("description"),
            params = parseTemplateParams(root.array("params")),
            steps = parseSteps(root.array("steps"), warnings),
            ignoredFields = warnings,
            config = parseConfigNodes(root.array("config"), "config")
        )
    }

    /** Recursively parses the config tree (group + leaf nodes). */
    private fun parseConfigNodes(arr: JsonArray?, path: String): List<IConfigNode> {
        if (arr == null) return emptyList()
        return arr.mapIndexed { i, el ->
            val p = "$path[$i]"
            val obj = el.asJsonObject(p)
            val code = obj.str("code").orEmpty()
            val name = obj.str("name").orEmpty()
            val children = obj.array("children")
            // Having a children array decides between group and leaf. A node with both children
            // and type becomes a group, and its type and value are dropped.
            if (children != null) {
                IConfigNode.Group(code, name, parseConfigNodes(children, "$p.children"))
            } else {
                // A missing type defaults to "string", and a missing value becomes null, the same
                // as an explicit JSON null.
                val type = obj.str("type") ?: "string"
                val value = obj.get("value")?.let { jsonToAny(it) }
                IConfigNode.Leaf(code, name, type, value)
            }
        }
    }

    private fun parseSteps(arr: JsonArray?, warnings: MutableList<String>): List<PipelineStep> {
        if (arr == null) return emptyList()
        return arr.mapIndexed { idx, el ->
            val path = "steps[$idx]"
            val obj = el.asJsonObject(path)

            // Reject unsupported workflow concepts outright.
            UNSUPPORTED_STEP_FIELDS.firstOrNull { obj.has(it) }?.let {
                error("$path uses unsupported field `$it`")
            }
            // Reject unknown fields; tolerate (warn for) timeout/log.
            obj.keySet().firstOrNull { it !in KNOWN_STEP_FIELDS }?.let {
                // timeout and log pass this check because they are in KNOWN_STEP_FIELDS. They are
                // reported below instead.
                error("$path has unknown field `$it`")
            }

            val id = obj.requiredString("id", path)
            // The id is validated first, so warnings read like "load.timeout". The values of these
            // fields are never read.
            OPTIONAL_STEP_FIELDS.filter { obj.has(it) }.forEach { warnings += "$id.$it" }

            // order may be null. conditions and action are required, and their helpers throw if
            // either is missing.
            PipelineStep(
                id = id,
                name = obj.str("name").orEmpty(),
                order = obj.int("order"),
                conditions = parseConditions(obj.array("conditions"), "$path.conditions"),
                action = parseAction(obj.obj("action"), "$path.action")
            )
        }
    }

    private fun parseConditions(arr: JsonArray?, path: String): List<ConditionNode> {
        // An absent or non-array conditions value fails, but an empty array is accepted and gives
        // a step with no conditions.
        if (arr == null) error("$path is required")
        return arr.mapIndexed { i, el -> parseConditionNode(el, depth = 1, path = "$path[$i]") }
    }

    private fun parseAction(obj: JsonObject?, path: String): ActionModel {
        // A missing or non-object action fails, and its predefined must be non-blank. params is
        // optional.
        if (obj == null) error("$path is required")
        return ActionModel(
            predefined = obj.requiredString("predefined", path),
            params = parseParams(obj.array("params"))
        )
    }

    private fun parseConditionNode(el: JsonElement, depth: Int, path: String): ConditionNode {
        // Depth is checked before the element's shape, so a too-deep node fails even when it is
        // malformed.
        if (depth > MAX_CONDITION_DEPTH) error("$path nested deeper than $MAX_CONDITION_DEPTH")
        val obj = el.asJsonObject(path)
        // Keys holding JSON null are not counted, so {"script":null,"predefined":"x"} has exactly
        // one hit.
        val hit = CONDITION_KEYS.filter { obj.has(it) && !obj.get(it).isJsonNull }
        // {"all":[…],"not":{…}} fails with got=[all, not], and {} fails with got=[].
        if (hit.size != 1) error("$path must declare exactly one of ${CONDITION_KEYS.joinToString("/")}, got=$hit")
        // not passes depth+1 directly, while all and any pass depth and parseChildren adds 1, so
        // every nesting step costs one level.
        return when (hit.first()) {
            "predefined" -> ConditionNode.Predefined(obj.requiredString("predefined", path))
            "script" -> ConditionNode.Script(obj.requiredString("script", path))
            "not" -> ConditionNode.Not(
                parseConditionNode(obj.get("not") ?: error("$path.not is required"), depth + 1, "$path.not")
            )
            "all" -> ConditionNode.All(parseChildren(obj.array("all"), depth, path, "all"))
            "any" -> ConditionNode.Any(parseChildren(obj.array("any"), depth, path, "any"))
            else -> error("unreachable")
        }
    }

    private fun parseChildren(arr: JsonArray?, depth: Int, path: String, key: String): List<ConditionNode> {
        // A non-array all or any is treated as missing, and an empty array is rejected.
        if (arr == null || arr.size() == 0) error("$path.$key must be a non-empty array")
        return arr.mapIndexed { i, el -> parseConditionNode(el, depth + 1, "$path.$key[$i]") }
    }

    /** Recursively parses an action/nested-field param list. `value` kept raw; missing name/code become empty. */
    private fun parseParams(arr: JsonArray?): List<ParamModel> {
        if (arr == null) return emptyList()
        // Errors here use the fixed path "param" without an index. fields recurses with no depth
        // limit.
        return arr.map { el ->
            val obj = el.asJsonObject("param")
            ParamModel(
                name = obj.str("name").orEmpty(),
                code = obj.str("code").orEmpty(),
                script = obj.str("script"),
                value = obj.get("value")?.let { jsonToAny(it) },
                fields = parseParams(obj.array("fields"))
            )
        }
    }

    /** Template-level parameters. */
    private fun parseTemplateParams(arr: JsonArray?): List<TemplateParam> {
        if (arr == null) return emptyList()
        return arr.map { el ->
            val obj = el.asJsonObject("params[]")
            // code is not validated. required is false unless it is a real JSON boolean.
            TemplateParam(
                code = obj.str("code").orEmpty(),
                name = obj.str("name").orEmpty(),
                type = obj.str("type") ?: "string",
                required = obj.bool("required") ?: false,
                value = obj.get("value")?.let { jsonToAny(it) }
            )
        }
    }

    /** Converts a raw JSON element to a plain Kotlin value, preserving number/boolean types. */
    fun jsonToAny(el: JsonElement): Any? = when {
        el.isJsonNull -> null
        el.isJsonPrimitive -> {
            val p = el.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                // Numbers come back as Gson's Number without being narrowed to Int or Double.
                p.isNumber -> p.asNumber
                else -> p.asString
            }
        }
        // Objects become a Map in member order with recursively converted values, and arrays
        // become a List.
        el.isJsonObject -> el.asJsonObject.entrySet().associate { it.key to jsonToAny(it.value) }
        el.isJsonArray -> el.asJsonArray.map { jsonToAny(it) }
        else -> null
    }

    // ---- JSON helpers (throw IllegalStateException with context on type mismatch) ----

    private fun JsonElement.asJsonObject(path: String): JsonObject =
        if (isJsonObject) asJsonObject else error("$path must be a JSON object")

    private fun JsonObject.str(key: String): String? {
        val el = get(key)
        // Any primitive is read with asString, so 42 gives "42" and true gives "true", while
        // objects and arrays give null.
        return if (el == null || !el.isJsonPrimitive || el.isJsonNull) null else el.asString
    }

    /**
     * Whitespace-only strings count as missing.
     */
    private fun JsonObject.requiredString(key: String, path: String): String =
        str(key)?.takeIf { it.isNotBlank() } ?: error("$path.$key is required")

    private fun JsonObject.int(key: String): Int? {
        val el = get(key) ?: return null
        if (!el.isJsonPrimitive || !el.asJsonPrimitive.isNumber) return null
        // If the int conversion fails, the result is null instead of an exception.
        return runCatching { el.asInt }.getOrNull()
    }

    private fun JsonObject.bool(key: String): Boolean? {
        val el = get(key) ?: return null
        // Only real JSON booleans count, so the string "true" gives null.
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) el.asBoolean else null
    }

    /**
     * A value of the wrong type is treated as absent, so callers report "required" instead of a
     * type error.
     */
    private fun JsonObject.array(key: String): JsonArray? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonObject.obj(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * The order of this list sets the order of the keys shown in the exactly-one error and in
     * got=.
     */
    private val CONDITION_KEYS = listOf("predefined", "script", "all", "any", "not")
}
