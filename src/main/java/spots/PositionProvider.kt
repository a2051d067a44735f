package spots

import math.Vector2
import route.RouteGraph

/**
 * The village's spots: numbered ground positions (world x, z) and the paths between them, which
 * make the village's [routeGraph].
 */
class PositionProvider(spots: Map<Int, Vector2>, paths: List<Pair<Int, Int>>) {
    val routeGraph = RouteGraph(spots, paths)

    fun getSpot(id: Int): RouteGraph.Node = routeGraph.getNode(id)

    fun getPlace(id: Int): RouteGraph.Node = getSpot(id)

    fun createSubgraph(ids: List<Int>): RouteGraph = routeGraph.subGraph(ids)

    /** The route over the spots [ids] (the horse's pasture). */
    fun findRoute(ids: List<Int>): RouteGraph = createSubgraph(ids)

    fun createRouteGraph(ids: List<Int>): RouteGraph = createSubgraph(ids)
}
