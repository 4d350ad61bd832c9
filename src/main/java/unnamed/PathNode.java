package unnamed;

/**
 * A node of TileMap.findPath: a tile, the cost to reach it, the estimate to the target and their
 * sum, and the node it was reached from.
 */
final class PathNode
{
    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    PathNode parent;

    PathNode(TileMap map, int x, int y, int cost, int heuristic)
    {
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.heuristic = heuristic;
        // total is computed only here. Changing cost or heuristic afterwards leaves it stale.
        this.total = cost + heuristic;
    }
}
