/*
 * Runs one Robolectric case per file in the app's layout resource folder, inflating each layout by
 * name inside a context themed with AppTheme. A case fails when the name has no layout resource or
 * inflating it throws.
 */
package com.zalbedor;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every layout of the app inflates under the app's theme: no screen fails for want of a resource. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LayoutsInflateTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> layouts() {
        // The path is relative to the working directory. If the folder isn't found, list() returns
        // null and the sort throws, so the class fails before any case runs.
        String[] files = new File("src/main/res/layout").list();
        // Sorted so that the case names come out in a stable order.
        Arrays.sort(files);
        List<Object[]> names = new ArrayList<>();
        for (String file : files) {
            names.add(new Object[]{file.replace(".xml", "")});
        }
        return names;
    }

    private final String layout;

    public LayoutsInflateTest(String layout) {
        this.layout = layout;
    }

    @Test
    public void inflates() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
        // The FrameLayout only supplies the parent's layout parameters. With attachToRoot false,
        // the inflated root is returned on its own.
        assertNotNull(LayoutInflater.from(context).inflate(id, new FrameLayout(context), false));
    }
}
