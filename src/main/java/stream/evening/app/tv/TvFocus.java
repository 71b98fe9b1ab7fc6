/*
 * Keeps a registry of focusable targets placed on a row and column grid and moves focus between
 * them for directional key presses. Callers register each target with its grid position; move asks
 * the targets which one holds focus, picks the nearest enabled target in the requested direction
 * and focuses and reveals it. Registration order is kept as a tie-breaker, and focus state is read
 * from the targets on each call rather than stored here.
 */
package stream.evening.app.tv;

import java.util.ArrayList;
import java.util.List;

public final class TvFocus {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int UP = 3;
    public static final int DOWN = 4;

    public interface Target {
        boolean isEnabled();
        boolean isFocused();
        boolean requestFocus();
        void reveal();
        void activate();
    }

    private static final class Node {
        final Target target;
        int row;
        int column;
        /**
         * Registration sequence number, assigned once; re-registering a target keeps its original
         * value.
         */
        final long order;

        Node(Target target, int row, int column, long order) {
            this.target = target;
            this.row = row;
            this.column = column;
            this.order = order;
        }
    }

    private final List<Node> nodes = new ArrayList<>();
    private long nextOrder;

    /**
     * A null target is ignored, and a target already present only has its position updated, so
     * each target appears at most once.
     */
    public void register(Target target, int row, int column) {
        if (target == null) {
            return;
        }
        // Lookup is by identity, not equals, so two equal but distinct targets get separate nodes.
        Node existing = nodeFor(target);
        if (existing != null) {
            existing.row = row;
            existing.column = column;
            return;
        }
        nodes.add(new Node(target, row, column, nextOrder++));
    }

    public void unregister(Target target) {
        Node existing = nodeFor(target);
        if (existing != null) {
            nodes.remove(existing);
        }
    }

    /**
     * Returns the earliest registered target that is both enabled and focused, or null when none
     * is.
     */
    public Target currentFocused() {
        for (Node node : nodes) {
            if (node.target.isEnabled() && node.target.isFocused()) {
                return node.target;
            }
        }
        return null;
    }

    /**
     * Reveal runs only after requestFocus reports success; a null or disabled target fails without
     * asking for focus.
     */
    public boolean focus(Target target) {
        if (target == null || !target.isEnabled()) {
            return false;
        }
        if (!target.requestFocus()) {
            return false;
        }
        target.reveal();
        return true;
    }

    /**
     * With nothing focused, the first enabled target is focused instead; if there is none,
     * focus(null) returns false.
     */
    public boolean move(int direction) {
        Target current = currentFocused();
        if (current == null) {
            return focus(firstEnabled());
        }
        Target next = next(current, direction);
        return next != null && focus(next);
    }

    public Target next(Target current, int direction) {
        if (current == null) {
            return null;
        }
        Node from = nodeFor(current);
        if (from == null) {
            return null;
        }
        Node best = null;
        int nearest = Integer.MAX_VALUE;
        int secondary = Integer.MAX_VALUE;
        // Candidates are ranked by distance along the direction, then by distance across it, then
        // by earlier registration. For example, from row 2 column 3 going DOWN, a node at (3,5)
        // beats one at (4,3) because its primary distance is 1 rather than 2.
        for (Node node : nodes) {
            if (node == from || !node.target.isEnabled()) {
                continue;
            }
            int primary;
            int sideline;
            switch (direction) {
                case LEFT:
                    // Left and right only consider nodes in the same row, so their sideline is
                    // always 0.
                    if (node.row != from.row || node.column >= from.column) {
                        continue;
                    }
                    primary = from.column - node.column;
                    sideline = Math.abs(node.row - from.row);
                    break;
                case RIGHT:
                    if (node.row != from.row || node.column <= from.column) {
                        continue;
                    }
                    primary = node.column - from.column;
                    sideline = Math.abs(node.row - from.row);
                    break;
                case UP:
                    // Up and down accept any column, and the column offset only breaks ties
                    // between rows at the same distance.
                    if (node.row >= from.row) {
                        continue;
                    }
                    primary = from.row - node.row;
                    sideline = Math.abs(node.column - from.column);
                    break;
                case DOWN:
                    if (node.row <= from.row) {
                        continue;
                    }
                    primary = node.row - from.row;
                    sideline = Math.abs(node.column - from.column);
                    break;
                // An unknown direction returns null as soon as any enabled candidate is examined.
                default:
                    return null;
            }
            boolean better = best == null
                    || primary < nearest
                    || (primary == nearest && sideline < secondary)
                    || (primary == nearest && sideline == secondary && node.order < best.order);
            if (better) {
                best = node;
                nearest = primary;
                secondary = sideline;
            }
        }
        return best == null ? null : best.target;
    }

    private Target firstEnabled() {
        for (Node node : nodes) {
            if (node.target.isEnabled()) {
                return node.target;
            }
        }
        return null;
    }

    private Node nodeFor(Target target) {
        for (Node node : nodes) {
            if (node.target == target) {
                return node;
            }
        }
        return null;
    }
}
