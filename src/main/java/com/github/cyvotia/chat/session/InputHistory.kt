package com.github.cyvotia.chat.session

/**
 * Keeps inputs in insertion order, with a lookup from text to index so cycling can start from
 * whatever text is in the input field.
 */
class InputHistory(initialInputs: List<String> = emptyList()) {
    private val inputs = initialInputs.toMutableList()
    /**
     * With duplicate texts the later index wins, so the lookup always points at the newest
     * occurrence.
     */
    private val inputLookup = mutableMapOf<String, Int>().apply {
        inputs.forEachIndexed { index, input -> this[input] = index }
    }

    private var lastResult: InputHistoryResult = InputHistoryResult.NotAPreviousInput

    /**
     * Returns the last message in the history.
     *
     * If the history is empty, an empty string and index -1 is returned
     */
    fun lastMessage(): Pair<String, Int> {
        // An empty history yields "" with -1, not an exception.
        return if (inputs.isEmpty()) "" to -1 else inputs.last() to inputs.lastIndex
    }

    /**
     * Returns true if the history contains the given [input].
     */
    fun hasInput(input: String): Boolean = inputLookup.containsKey(input)

    /**
     * Adds an input to the history if it is not blank.
     */
    fun add(input: String) {
        if (input.isBlank()) return
        // Set before appending so inputs.size is the new element's index; a repeated text moves
        // its lookup entry to this newest slot.
        inputLookup[input] = inputs.size
        inputs.add(input)
    }

    /**
     * Cycles to the next older entry of the input history.
     *
     * @param [currentText] The current input text. This is required to keep track of the current cycle position. If the input has been
     * manually changed since the last cycle the cycle position is reset.
     *
     * @return The result of the cycle.
     * If a message has been selected, a [InputHistoryResult.Success] with the newly selected message is returned.
     * If the end of the history has been reached, [InputHistoryResult.EndOfHistory] is returned.
     * If the given [currentText] is not a known input in the history, [InputHistoryResult.NotAPreviousInput] is returned.
     * If the given [currentText] is blank, the newest/last input of the history will be selected.
     */
    fun older(currentText: String): InputHistoryResult {
        // If the current text has been manually changed, reset to the position of the given text.
        val index = (lastResult as? InputHistoryResult.Success)?.takeIf { it.input == currentText }?.index
            ?: inputLookup[currentText]
        // Unknown text is checked before blank text, so a blank string found in the initial inputs
        // cycles from its own index.
        return when {
            index != null -> {
                val nextIndex = index - 1
                when {
                    // lastResult is left unchanged, so another older call stays at the oldest
                    // entry.
                    nextIndex < 0 -> InputHistoryResult.EndOfHistory
                    else -> InputHistoryResult.Success(inputs[nextIndex], nextIndex).also { lastResult = it }
                }
            }
            // Blank text that isn't a known input starts cycling at the newest entry.
            currentText.isBlank() -> {
                when {
                    inputs.isEmpty() -> InputHistoryResult.EndOfHistory
                    else -> InputHistoryResult.Success(inputs.last(), inputs.lastIndex).also { lastResult = it }
                }
            }
            else -> InputHistoryResult.NotAPreviousInput
        }
    }

    /**
     * Cycles to the next newer entry of the input history.
     *
     * @param [currentText] The current input text. This is required to keep track of the current cycle position. If the input has been
     * manually changed since the last cycle the cycle position is reset.
     *
     * @return The result of the cycle.
     * If a message has been selected, a [InputHistoryResult.Success] with the newly selected message is returned.
     * If the end of the history has been reached, [InputHistoryResult.EndOfHistory] is returned.
     * If the given [currentText] is not a known input in the history, [InputHistoryResult.NotAPreviousInput] is returned.
     */
    fun newer(currentText: String): InputHistoryResult {
        // If the current text has been manually changed, reset to the position of the given text.
        val index = (lastResult as? InputHistoryResult.Success)?.takeIf { it.input == currentText }?.index
            ?: inputLookup[currentText]
        // There is no blank-text case here, so newer("") gives NotAPreviousInput unless a blank
        // string is a known input.
        return when {
            index != null -> {
                val nextIndex = index + 1
                when {
                    // Past the newest entry this reports the end instead of going back to empty
                    // input.
                    nextIndex >= inputs.size -> InputHistoryResult.EndOfHistory
                    else -> InputHistoryResult.Success(inputs[nextIndex], nextIndex).also { lastResult = it }
                }
            }
            else -> InputHistoryResult.NotAPreviousInput
        }
    }

    /**
     * Returns all inputs in the history.
     *
     * @return All inputs in the history.
     */
    fun all(): List<String> = inputs

}
