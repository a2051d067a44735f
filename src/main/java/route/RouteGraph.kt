package route

import math.Vector2
import java.util.PriorityQueue

/**
 * The paths actors walk: numbered nodes at ground positions (world x, z) joined by two-way edges.
 */
class RouteGraph(nodes: Map<Int, Vector2>, edges: List<Pair<Int, Int>>) {
    class Node(val id: Int, private val point: Vector2) {
        /** A copy of the node's ground position. */
        @get:JvmName("positionValue")
        val position: Vector2 get() = Vector2(point.data[0], point.data[1])

        fun getPosition(): Vector2 = position

        val worldPosition: Vector2 get() = position

        fun getPoint(): Vector2 = position

        fun position(): Vector2 = position

        fun point(): Vector2 = position
    }

    class Edge(private val start: Int, private val end: Int) {
        fun getStart(): Int = start
        fun getEnd(): Int = end
    }

    private val nodes: Map<Int, Node> = nodes.mapValues { Node(it.key, it.value) }
    private val edges: List<Edge> = edges.filter { it.first in nodes && it.second in nodes }
        .map { Edge(it.first, it.second) }
    private val neighbours: Map<Int, List<Int>> = this.edges
        .flatMap { listOf(it.getStart() to it.getEnd(), it.getEnd() to it.getStart()) }
        .groupBy({ it.first }, { it.second })

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No route node $id")

    fun getPoint(id: Int): Node = getNode(id)

    /** The id of the node nearest to [p], or -1 for an empty graph. */
    fun findNearestNode(p: Vector2): Int = nodes.values.minByOrNull { (it.position - p).length() }?.id ?: -1

    /**
     * Where [p] lies along the graph's x span: 0 left of its leftmost node, 1 right of its
     * rightmost node, 2 within it (over the graph).
     */
    fun locatePoint(p: Vector2): Int {
        val xs = nodes.values.map { it.position.x }
        if (xs.isEmpty() || p.x < xs.min()) return 0
        return if (p.x > xs.max()) 1 else 2
    }

    /** The node [id], or null when the graph has none. */
    fun findNode(id: Int): Node? = nodes[id]

    fun node(id: Int): Node = getNode(id)

    fun nodeAt(id: Int): Node = getNode(id)

    fun project(p: Vector2): Vector2 = projectPoint(p)

    fun snap(p: Vector2): Vector2 = projectPoint(p)

    fun positionAt(p: Vector2): Vector2 = projectPoint(p)

    /** Of the nodes [ids], the one nearest to [p]. */
    fun nearestNode(p: Vector2, ids: IntArray): Int = ids.minBy { (getNode(it).position - p).length() }

    /** The ids of all nodes, in order. */
    fun getNodeIds(): List<Int> = nodes.keys.sorted()

    fun containsNodes(ids: List<Int>): Boolean = ids.all { it in nodes }

    /** The nodes [ids] of this graph with the edges that join two of them. */
    fun subGraph(ids: List<Int>): RouteGraph {
        val kept = ids.filter { it in nodes }.associateWith { nodes.getValue(it).position }
        return RouteGraph(kept, edges.map { it.getStart() to it.getEnd() })
    }

    /**
     * The shortest walk from [from] to [to] by ground distance, both ends included; empty when the
     * nodes are not joined.
     */
    /** As findPath from the node nearest to [from]. */
    fun findPath(from: Vector2, to: Int): List<Int> = findPath(findNearestNode(from), to)

    fun findPath(from: Int, to: Int): List<Int> {
        if (from !in nodes || to !in nodes) return emptyList()
        val dist = HashMap<Int, Float>()
        val prev = HashMap<Int, Int>()
        val queue = PriorityQueue<Pair<Int, Float>>(compareBy { it.second })
        dist[from] = 0f
        queue.add(from to 0f)
        while (queue.isNotEmpty()) {
            val (id, d) = queue.poll()
            if (id == to) break
            if (d > dist.getValue(id)) continue
            for (next in neighbours[id].orEmpty()) {
                val nd = d + (getNode(next).position - getNode(id).position).length()
                if (nd < (dist[next] ?: Float.MAX_VALUE)) {
                    dist[next] = nd
                    prev[next] = id
                    queue.add(next to nd)
                }
            }
        }
        if (to !in dist) return emptyList()
        val path = ArrayList<Int>()
        var id: Int? = to
        while (id != null) {
            path.add(0, id)
            id = prev[id]
        }
        return path
    }

    /** The edge that passes nearest to [p], or null when the graph has no edges. */
    fun findNearestEdge(p: Vector2): Edge? = edges.minByOrNull { (closestOn(it, p) - p).length() }

    /** The point of the graph's edges nearest to [p]; [p] itself when the graph has no edges. */
    fun findClosestPoint(p: Vector2): Vector2 = projectPoint(p)

    fun getClosestPoint(p: Vector2): Vector2 = projectPoint(p)

    fun selectNodes(ids: List<Int>): RouteGraph = subGraph(ids)

    fun snapToRoute(p: Vector2): Vector2 = projectPoint(p)

    /** A route through the nodes [ids] of this graph, each joined to the next, in their order. */
    fun createRoute(ids: List<Int>): RouteGraph = RouteGraph(ids.associateWith { getNode(it).position }, ids.zipWithNext())

    fun snapTo(p: Vector2): Vector2 = projectPoint(p)

    fun nearestPoint(p: Vector2): Vector2 = projectPoint(p)

    fun buildRoute(ids: List<Int>): RouteGraph = createRoute(ids)

    /** The part of this graph that can be walked to from [startNode]. */
    fun buildRoute(startNode: Int): RouteGraph = subGraph(nodes.keys.filter { it == startNode || findPath(startNode, it).isNotEmpty() })

    /** The node furthest right (largest x), and the one furthest left. */
    fun rightEdge(): Int = nodes.values.maxBy { it.position.x }.id

    fun leftEdge(): Int = nodes.values.minBy { it.position.x }.id

    fun projectPoint(p: Vector2): Vector2 = findNearestEdge(p)?.let { closestOn(it, p) } ?: p.times(1f)

    private fun closestOn(edge: Edge, p: Vector2): Vector2 {
        val a = getNode(edge.getStart()).position
        val ab = getNode(edge.getEnd()).position - a
        val lenSq = ab.data[0] * ab.data[0] + ab.data[1] * ab.data[1]
        if (lenSq == 0f) return a
        val ap = p - a
        val t = ((ap.data[0] * ab.data[0] + ap.data[1] * ab.data[1]) / lenSq).coerceIn(0f, 1f)
        return a + ab.times(t)
    }
}

/** The id of the node of [graph] nearest to [pos]. */
fun findNearestStep(graph: RouteGraph, pos: Vector2): Int = graph.findNearestNode(pos)
