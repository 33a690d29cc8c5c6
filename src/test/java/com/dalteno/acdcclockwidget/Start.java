package com.dalteno.acdcclockwidget;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs one of Screens' jobs under Robolectric, the app's host here.
 * mvn -q test-compile exec:exec@start [-Dwhat=app|...]
 */
public class Start {
    public static void main(String[] args) {
        String what = System.getProperty("what", "");
        // No property means "app". "live:AniDevil" runs job "live", and Screens.live reads the
        // rest.
        String job = what.isEmpty() ? "app" : what.split(":")[0];
        Result result = new JUnitCore().run(Request.method(Screens.class, job));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exactly one test must have run and passed. A job name matching no method exits 1.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}
