package com.rendario.galabasesdk.chain;

import android.os.Bundle;

/**
 * Nodes run one after the other: each node gets the controller and calls next() when it is done.
 * The first next() starts the chain.
 */
public interface Chain {
    interface Node {
        void run(Controller controller);
    }

    interface Controller {
        /**
         * Shared by all nodes of the chain, and by whoever holds the chain.
         */
        Bundle getBundle();

        void next();
    }

    void addNode(Node node);

    Controller getController();
}
