package com.zalbedor;

import android.app.Activity;
import android.content.Intent;

import com.zalbedor.stub.ApiStub;

import org.junit.Test;

/**
 * The start example: runs the launcher against the stand-in with its shipped data, follows the
 * screen it opens as the host would, and prints what that screen shows and what the stand-in
 * received. Run: mvn -B -q test -Dtest=StartExample
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity main = launch(MainActivity.class);
        Intent opened = nextStarted(main);
        Activity screen = opened == null ? main
                : launch(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
        idleUntil(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n" + screenText(screen));
        System.out.println("== the stand-in received:");
        for (ApiStub.Request request : stub.requests()) {
            System.out.println(request);
        }
    }
}
