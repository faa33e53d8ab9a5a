/*
 * Shows a full-screen, swipeable gallery of remote images with a row of dot indicators. onCreate
 * attaches a SliderWizard adapter to the ViewPager and draws the dots. Each page selection redraws
 * the dots with the current one highlighted. The pager is mirrored with a 180 degree Y rotation
 * and each image is rotated back, so pages advance from right to left while the images still read
 * normally.
 */
package com.zalbedor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GalleryDemo extends AppCompatActivity {
    private ViewPager slide_viewpager;
    private SliderWizard slideadaptor;
    private LinearLayout ln_dot_layout;
    private int current_page = 0;
    /**
     * Recreated on every call to add_dot_in_linear.
     */
    private TextView[] m_dots;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and sets the fullscreen flag. Both must happen before
        // setContentView.
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        Toast.makeText(getApplicationContext(),"ورق بزنید ...",Toast.LENGTH_LONG).show();
        slide_viewpager = (ViewPager) findViewById(R.id.slide_viewpager);
        ln_dot_layout = (LinearLayout) findViewById(R.id.ln_dots);
        slideadaptor = new SliderWizard(this);
        slide_viewpager.setAdapter(slideadaptor);
        // Mirrors the pager horizontally; instantiateItem rotates each image back.
        slide_viewpager.setRotationY(180f);
        // Draws the first dot highlighted; after that, viewListener triggers the updates.
        add_dot_in_linear(0);
        slide_viewpager.addOnPageChangeListener(viewListener);
    }

    /**
     * Clears the row and rebuilds 17 bullets, colouring the one at position lighter than the rest.
     * The fixed 17 matches the length of arr_slide_images. A position of 17 or more would index
     * past m_dots, so both counts must change together.
     */
    public void add_dot_in_linear(int position) {
        m_dots = new TextView[17];
        ln_dot_layout.removeAllViews();
        for (int i = 0; i < m_dots.length; i++) {
            m_dots[i] = new TextView(this);
            // Html.fromHtml turns the numeric character reference into the bullet glyph.
            m_dots[i].setText(Html.fromHtml("&#8226;"));
            m_dots[i].setTextSize(35);
            m_dots[i].setTextColor(Color.parseColor("#303030"));
            ln_dot_layout.addView(m_dots[i]);
        }
        if (m_dots.length > 0) {
            m_dots[position].setTextColor(Color.parseColor("#909090"));
        }
    }

    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Redraws the whole row with the selected page highlighted, then records it in
            // current_page.
            add_dot_in_linear(position);
            current_page = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * The page count is the length of arr_slide_images. Each page is a gallery_layout view that is
     * inflated when the pager asks for it.
     */
    public class SliderWizard extends PagerAdapter {
        Context context;
        LayoutInflater layoutInflater;

        public SliderWizard(Context context) {
            this.context = context;
        }

        //images for slider
        public String[] arr_slide_images = new String[]
                {
                        "https://gallery.example/public/images/app/slider/s1.png",
                        "https://gallery.example/public/images/app/slider/s2.png",
                        "https://gallery.example/public/images/app/slider/s3.png",
                        "https://gallery.example/public/images/app/slider/s4.png",
                        "https://gallery.example/public/images/app/slider/s5.png",
                        "https://gallery.example/public/images/app/slider/s6.png",
                        "https://gallery.example/public/images/app/slider/s7.png",
                        "https://gallery.example/public/images/app/slider/s8.png",
                        "https://gallery.example/public/images/app/slider/s9.png",
                        "https://gallery.example/public/images/app/slider/s10.png",
                        "https://gallery.example/public/images/app/slider/s11.png",
                        "https://gallery.example/public/images/app/slider/s12.png",
                        "https://gallery.example/public/images/app/slider/s13.png",
                        "https://gallery.example/public/images/app/slider/s14.png",
                        "https://gallery.example/public/images/app/slider/s15.png",
                        "https://gallery.example/public/images/app/slider/s16.png",
                        "https://gallery.example/public/images/app/slider/s17.png",
                };

        @Override
        public int getCount() {
            //number of all images
            return arr_slide_images.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // instantiateItem returns the page view itself as its key, so pages are matched by
            // identity. The cast relies on the root of gallery_layout being a RelativeLayout.
            return view == (RelativeLayout) o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The inflater is looked up on every call and kept in the field.
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without being attached, because the view is added to the container below.
            final View view = layoutInflater.inflate(R.layout.gallery_layout, container, false);
            // RELATION TO XML
            final ImageView slide_image = (ImageView) view.findViewById(R.id.img_slide);
            //DOWNLOAD IMAGES FROM ARRAY
            Picasso.with(GalleryDemo.this).load(arr_slide_images[position]).fetch(new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // Runs after fetch has put the image into Picasso's cache, so this second load
                    // of the same URL can be served from there.
                    Picasso.with(GalleryDemo.this).load(arr_slide_images[position]).into(slide_image);
                }

                @Override
                public void onError() {
                    // A failed download shows the bundled pre_s drawable instead.
                    Picasso.with(GalleryDemo.this).load(R.drawable.pre_s).into(slide_image);
                }
            });
            // Undoes the pager's mirroring so the image does not appear reversed.
            slide_image.setRotationY(180f);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem created. The pager keeps only nearby pages, so
            // a removed view is inflated again when its page is scrolled back into range.
            container.removeView((RelativeLayout) object);

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its fonts apply to this activity as well.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
