package com.zalbedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Courses and GalleryDemo, which nothing in the app opens: each reached by its own intent. */
public class CoursesGalleryTest extends AppTestBase {

    @Test
    public void coursesShowsCoursesPageAsStoredUser() {
        signIn();
        Courses courses = launch(Courses.class);
        WebView web = courses.findViewById(R.id.web);
        assertEquals(stub.baseUrl() + "/ApiCourses/Listed/?username=sara_ahmadi&password=123456",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void galleryShowsSeventeenSlidesAndDotFollowsSwipe() {
        GalleryDemo gallery = launch(GalleryDemo.class);
        assertEquals("ورق بزنید ...", ShadowToast.getTextOfLatestToast());
        ViewPager pager = gallery.findViewById(R.id.slide_viewpager);
        LinearLayout dots = gallery.findViewById(R.id.ln_dots);
        assertEquals(17, pager.getAdapter().getCount());
        assertEquals(17, dots.getChildCount());
        assertEquals(Color.parseColor("#909090"), ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        pager.setCurrentItem(16);
        assertEquals(Color.parseColor("#909090"), ((TextView) dots.getChildAt(16)).getCurrentTextColor());
        assertEquals(Color.parseColor("#303030"), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
    }
}
