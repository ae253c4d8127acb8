package dev.garnorio.vaw.logic.process

/**
 * What one exchange costs and returns: [inputCount] of the input item buy [outputCount] of the output.
 */
data class ExchangeRate(val inputCount: Int, val outputCount: Int) {
    /** What one unit of output costs in the input item, rounded up. */
    val inputPerOutput: Int
        get() = (inputCount + outputCount - 1) / outputCount

    /**
     * Positive counts keep inputPerOutput from dividing by zero. For example, 64 inputs for 3
     * outputs gives (64+2)/3 = 22 per output.
     */
    init {
        require(inputCount > 0 && outputCount > 0) { "an exchange needs positive counts" }
    }

    companion object {
        /** A rate that takes a full stack of 64 for [outputPerStack] outputs. */
        fun perStack(outputPerStack: Int): ExchangeRate = ExchangeRate(64, outputPerStack)
    }
}
