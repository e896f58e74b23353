/*
 * Keeps the nodes in a list with the index of the last started node. The controller's next()
 * advances that index under the chain's lock, then runs the chosen node outside the lock, so other
 * threads can add nodes while a node runs and a node's own next() call goes on to the following
 * node.
 */
package com.rendario.galabasesdk.chain;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its nodes in the order they were added, each on the thread that called next().
 */
public class SimpleChain implements Chain {
    private final List<Node> nodes = new ArrayList<>();
    private final Bundle bundle = new Bundle();
    /**
     * Starts at -1 before the first next(). It is set to nodes.size() once the end is reached, so
     * nodes added after that never run.
     */
    private int current = -1;

    private final Controller controller = new Controller() {
        @Override
        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public void next() {
            Node node;
            synchronized (SimpleChain.this) {
                if (current + 1 >= nodes.size()) {
                    current = nodes.size();
                    return;
                }
                node = nodes.get(++current);
            }
            node.run(this);
        }
    };

    @Override
    public synchronized void addNode(Node node) {
        nodes.add(node);
    }

    @Override
    public Controller getController() {
        return controller;
    }
}
