/*
 * Parses brace-delimited URI template expressions and substitutes values into them. parse scans
 * the template once and records each expression with its operator and variable names. It also
 * builds a list of distinct variables in order of first appearance, each flagged as required or
 * optional. expand needs that parse result for the same template and replaces each placeholder
 * with text joined according to its operator.
 */
package com.github.cyvotia.util

/**
 * Utilities for parsing and expanding URI templates with structured rules for special characters.
 */
object UriTemplateUtils {

    private val placeholderRegex = Regex("""\{([^}]+)\}""")
    private val operatorChars = setOf('+', '#', '.', '/', ';', '?', '&')
    private val optionalOperators = setOf('?', '&', ';')

    /**
     * Parse URI template parameters and infer required/optional metadata based on operators.
     */
    fun parse(template: String): UriTemplateParseResult {
        val expressions = mutableListOf<UriTemplateExpression>()
        val variableMap = linkedMapOf<String, Boolean>()

        placeholderRegex.findAll(template).forEach { match ->
            val expressionContent = match.groupValues[1]
            // The leading character counts as an operator only if it is in operatorChars;
            // otherwise the whole content is read as variable names.
            val operator = expressionContent.firstOrNull()?.takeIf { it in operatorChars }
            val variableSection = if (operator != null) {
                expressionContent.substring(1)
            } else {
                expressionContent
            }

            // Modifiers are cut off, so "{?q,lang:2,ids*}" yields q, lang and ids, and blank names
            // are dropped.
            val variableNames = variableSection.split(',')
                .map { candidate ->
                    candidate.substringBefore(':')
                        .substringBefore('*')
                        .trim()
                }
                .filter { it.isNotEmpty() }

            expressions.add(
                UriTemplateExpression(
                    placeholder = match.value,
                    operator = operator,
                    variableNames = variableNames
                )
            )

            // Only '?', '&' and ';' make an expression optional, and expressions with no operator
            // count as required.
            val hasOptionalOperator = operator != null && operator in optionalOperators
            variableNames.forEach { name ->
                val existingRequired = variableMap[name]
                // A variable becomes required once it appears in a non-optional expression
                if (existingRequired == null || (!hasOptionalOperator && !existingRequired)) {
                    variableMap[name] = !hasOptionalOperator
                }
            }
        }

        // linkedMapOf keeps the order in which names were first seen.
        val variables = variableMap.map { (name, required) ->
            UriTemplateVariable(name = name, required = required)
        }

        return UriTemplateParseResult(variables = variables, expressions = expressions)
    }

    /**
     * Expand a URI template by substituting values into its parsed expressions.
     */
    fun expand(
        template: String,
        parseResult: UriTemplateParseResult,
        values: Map<String, String>,
        preserveUnresolved: Boolean = false
    ): String {
        var expanded = template
        parseResult.expressions.forEach { expression ->
            val replacement = buildReplacement(expression, values, preserveUnresolved)
            // String.replace swaps every occurrence, so a repeated placeholder is filled on its
            // first pass and later passes find nothing.
            expanded = expanded.replace(expression.placeholder, replacement)
        }
        return expanded
    }

    private fun buildReplacement(
        expression: UriTemplateExpression,
        values: Map<String, String>,
        preserveUnresolved: Boolean
    ): String {
        // Missing and empty values are both treated as unresolved.
        val resolvedValues = expression.variableNames.mapNotNull { name ->
            values[name]?.takeIf { it.isNotEmpty() }?.let { name to it }
        }

        if (resolvedValues.isEmpty()) {
            // With preserveUnresolved, the original placeholder text, braces included, is left in
            // place.
            return if (preserveUnresolved) expression.placeholder else ""
        }

        return when (expression.operator) {
            '?', '&' -> {
                val delimiter = if (expression.operator == '?') "&" else "&"
                val prefix = if (expression.operator == '?') "?" else "&"
                // For "{?q,page}" with q=a and page=2, this gives "?q=a&page=2".
                resolvedValues.joinToString(separator = delimiter, prefix = prefix) { (name, value) ->
                    "$name=$value"
                }
            }

            ';' -> resolvedValues.joinToString(separator = "") { (name, value) -> ";$name=$value" }

            '#' -> resolvedValues.joinToString(prefix = "#", separator = ",") { it.second }

            '.' -> resolvedValues.joinToString(prefix = ".", separator = ".") { it.second }

            '/' -> resolvedValues.joinToString(prefix = "/", separator = "/") { it.second }

            '+' -> resolvedValues.joinToString(separator = ",") { it.second }

            else -> resolvedValues.joinToString(separator = ",") { it.second }
        }
    }

    data class UriTemplateParseResult(
        val variables: List<UriTemplateVariable>,
        val expressions: List<UriTemplateExpression>
    )

    data class UriTemplateVariable(
        val name: String,
        val required: Boolean
    )

    /**
     * The placeholder is the exact matched text, braces included, and expand searches for it.
     */
    data class UriTemplateExpression(
        val placeholder: String,
        val operator: Char?,
        val variableNames: List<String>
    )
}
