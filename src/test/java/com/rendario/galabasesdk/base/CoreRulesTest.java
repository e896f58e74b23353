/*
 * Checks three rules the start depends on, under Robolectric. A SimpleChain runs its nodes in the
 * order they were added and stops at a node until that node's controller calls next. A
 * SplashScreenNode shows its splash layouts one after another, and its end listener's boolean
 * decides whether the chain goes on by itself. AppConfig's private parser, reached by reflection,
 * reads a key=value text into static fields, which the third test sets.
 */
package com.rendario.galabasesdk.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.rendario.galabasesdk.base.splash.SplashScreenConfig;
import com.rendario.galabasesdk.base.splash.SplashScreenNode;
import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.chain.impl.RunnableNode;
import com.rendario.sdkbase.config.AppConfig;
import com.rendario.testsupport.GameApp;
import com.rendario.totalfootball.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the start rests on: the chain's order, the splash listener's answer, the game config's
 * parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void chainRunsNodesInOrderAndWaitsForNext() {
        List<String> ran = new ArrayList<>();
        Chain chain = new SimpleChain();
        // A one-slot array lets the lambda hand its controller out to the test.
        Chain.Controller[] held = new Chain.Controller[1];
        chain.addNode(new RunnableNode(() -> ran.add("a")));
        // This node records itself but never calls next, so the chain stops here until the test
        // calls next on the held controller.
        chain.addNode(controller -> {
            ran.add("b");
            held[0] = controller;
        });
        chain.addNode(new RunnableNode(() -> ran.add("c")));

        // Starting the chain runs a, which moves on by itself, then b, which holds, so c has not
        // run yet.
        chain.getController().next();
        assertEquals(Arrays.asList("a", "b"), ran);
        held[0].next();
        // A second next after the last node adds nothing: the list ends with exactly one c.
        held[0].next();
        assertEquals(Arrays.asList("a", "b", "c"), ran);
        // The held controller and the chain's own controller give the same bundle, so every node
        // sees the same shared data.
        assertSame(chain.getController().getBundle(), held[0].getBundle());
    }

    @Test
    public void splashListenerTrueMovesOnFalseLeavesItToTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Both splash layouts are the same resource, so two splashes are shown, index 0 and then
        // index 1.
        SplashScreenNode node = new SplashScreenNode(activity, new SplashScreenConfig(R.layout.splash, R.layout.splash));
        List<Integer> ended = new ArrayList<>();
        SplashScreenNode.SplashViewController[] last = new SplashScreenNode.SplashViewController[1];
        Chain.Controller[] held = new Chain.Controller[1];
        node.setOnSplashEndListener((controller, splashViewController, index, totalCount) -> {
            ended.add(index);
            last[0] = splashViewController;
            held[0] = controller;
            // With 2 splashes, index 0 gives true, so the node shows the next splash itself. The
            // last index gives false, so the chain waits until the held controller calls next.
            return index < totalCount - 1;
        });
        List<String> after = new ArrayList<>();
        Chain chain = new SimpleChain();
        chain.addNode(node);
        chain.addNode(new RunnableNode(() -> after.add("next")));

        chain.getController().next();
        // The first splash view, taken right after the chain starts, so the test can later check
        // that it was taken off.
        View first = content.getChildAt(0);
        // Ten seconds of main-looper time let both splash ends fire.
        GameApp.idle(10_000);
        assertEquals(Arrays.asList(0, 1), ended);
        assertNull(first.getParent());
        // The last splash view stays in the content view; only the earlier one is removed.
        assertSame(content, last[0].getSplashView().getParent());
        assertEquals(0, after.size());
        held[0].next();
        assertEquals(Arrays.asList("next"), after);
    }

    @Test
    public void gameConfigParsing() throws Exception {
        Field appData = AppConfig.class.getDeclaredField("appData");
        appData.setAccessible(true);
        // The '#' line is skipped, both \r\n and \n end a line, and the ### line ends parsing, so
        // accountServer after it is never read.
        appData.set(null, "# comment=x\r\nchannel=a=b\nlanguage=\ngem=1,2,3\nlogSystemServer=http://h\n###\naccountServer=late\n");
        Method parseConfig = AppConfig.class.getDeclaredMethod("parseConfig");
        parseConfig.setAccessible(true);
        parseConfig.invoke(null);

        // channel=a=b yields a: only the text between the first and the second '=' becomes the
        // value.
        assertEquals("a", AppConfig.channel);
        assertNull(AppConfig.language);
        assertArrayEquals(new String[]{"1", "2", "3"}, AppConfig.gemList);
        assertEquals("http://h", AppConfig.logSystemServer);
        assertNull(AppConfig.accountServer);
        // dataeye does not appear in the text, so its value is left as it was.
        assertEquals("YOUR_DATAEYE_APP_ID", AppConfig.dataeyeId);
    }
}
