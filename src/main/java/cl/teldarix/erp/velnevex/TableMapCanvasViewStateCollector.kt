/*
 * Stores each collected zoom and pan triple in SessionManager under the key given at construction.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.flow.FlowCollector

class TableMapCanvasViewStateCollector<T>(
    private val viewStateKey: String
) : FlowCollector<Triple<Float, Float, Float>> {
    override suspend fun emit(value: Triple<Float, Float, Float>) {
        val (zoom, panX, panY) = value
        // For zoom 1.5 and pan 10 and -4, this saves "1.5|10.0|-4.0".
        SessionManager.saveMapViewState(viewStateKey, "$zoom|$panX|$panY")
    }
}
