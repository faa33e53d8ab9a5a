/*
 * Checks the course page address Courses builds from the stored user's credentials, and
 * GalleryDemo's slide pager with its row of dots, where the dot of the current slide is the one
 * drawn in the lighter colour.
 */
package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Courses and GalleryDemo, which nothing in the app opens: each reached by its own intent. */
public class CoursesGalleryTest extends AppTestBase {

    @Test
    public void coursesShowsCoursesPageAsStoredUser() {
        signIn();
        Courses courses = launch(Courses.class);
        WebView web = courses.findViewById(R.id.web);
        // Username and password go in the query string under the stub's base URL, exactly as
        // signIn stored them.
        assertEquals(stub.baseUrl() + "/ApiCourses/Listed/?username=sara_ahmadi&password=123456",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void coursesPageKeepsAPasswordWithAmpersandAndHash() {
        // A raw & in the query would start a new parameter and a # would start a fragment, so
        // reading the password back through Uri shows Courses encodes it.
        new DbHelper(RuntimeEnvironment.getApplication()).insert_user("1001", "sara_ahmadi", "12&34#5",
                "سارا", "احمدی", "09121234567", "1009", "دختر", "avatar_1001.jpg", "1");
        Courses courses = launch(Courses.class);
        Uri asked = Uri.parse(shadowOf((WebView) courses.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals("12&34#5", asked.getQueryParameter("password"));
    }

    @Test
    public void galleryShowsSeventeenSlidesAndDotFollowsSwipe() {
        GalleryDemo gallery = launch(GalleryDemo.class);
        assertEquals("ورق بزنید ...", ShadowToast.getTextOfLatestToast());
        ViewPager pager = gallery.findViewById(R.id.slide_viewpager);
        LinearLayout dots = gallery.findViewById(R.id.ln_dots);
        assertEquals(17, pager.getAdapter().getCount());
        assertEquals(17, dots.getChildCount());
        // The dot for the current slide is #909090 and the rest are #303030; moving to the last
        // slide, index 16, moves the highlight there and turns the first dot back.
        assertEquals(Color.parseColor("#909090"), ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        pager.setCurrentItem(16);
        assertEquals(Color.parseColor("#909090"), ((TextView) dots.getChildAt(16)).getCurrentTextColor());
        assertEquals(Color.parseColor("#303030"), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
    }
}
