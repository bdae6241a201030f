/*
 * Holds one counted inventory row and totals its loose stock together with its packs.
 */
package cl.teldarix.erp.velnevex

internal data class CountRowState(
    val countedStock: Double,
    val countedPacks: Int = 0,
    val countedCases: Int = 0,
    val note: String,
) {
    fun totalUnits(unitsPerPack: Int): Double {
        // For example, a stock of 2.5 with 3 packs of 6 units gives 20.5.
        return countedStock + (countedPacks * unitsPerPack)
    }
}
