/*
 * Adds a setter for a callback through which the observer can show the game view.
 */
package com.rendario.galabasesdk.lifecycle;

public interface GameActivityLifecycleObserver extends LifecycleObserver {
	interface GameViewController{
		void showGameView();
	}
	
	void setGameViewController(GameViewController gameViewController);
}
