/*
 * Adapts a Runnable to a chain node that runs it, then calls next() on the same thread.
 */
package com.rendario.galabasesdk.chain.impl;

import com.rendario.galabasesdk.chain.Chain;

/**
 * Runs its runnable, then moves the chain on.
 */
public class RunnableNode implements Chain.Node {
    private final Runnable runnable;

    public RunnableNode(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run(Chain.Controller controller) {
        // If this throws, next() is never reached and the chain stops at this node.
        runnable.run();
        controller.next();
    }
}
