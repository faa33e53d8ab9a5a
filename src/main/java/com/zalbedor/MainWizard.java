/*
 * Runs a seven-slide, full-screen introduction. The slides sit in a ViewPager backed by the inner
 * adapter, with a row of dots marking the current slide and next/back buttons. The page-change
 * listener is the only code that updates current_page, redraws the dots and relabels the buttons.
 * The button handlers read current_page to move the pager or, at either end, open the Register
 * screen. The adapter takes its slides from three parallel arrays indexed by the same position,
 * and text is drawn through the Calligraphy context wrapper.
 */
package com.zalbedor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainWizard extends AppCompatActivity {


    private ViewPager slide_viewpager;
    private LinearLayout ln_dot_layout;
    private TextView[] m_dots;
    private Button btn_next, btn_back;
    /**
     * Starts at 0 and is changed only in onPageSelected, so it mirrors the pager's selected item;
     * both button handlers depend on that.
     */
    private int current_page = 0;
    private SliderWizard slideadaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so these two calls
        // have to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_wizard);
        btn_next = findViewById(R.id.btn_next);
        btn_back = findViewById(R.id.btn_back);
        slide_viewpager = findViewById(R.id.slide_viewpager);


        ln_dot_layout = findViewById(R.id.ln_dots);
        slideadaptor = new SliderWizard(this);

        slide_viewpager.setAdapter(slideadaptor);
        // Mirror the pager so slides run right to left; each slide's views are mirrored back
        slide_viewpager.setRotationY(180);

        // The listener is attached only on the next line, so the dots for the initial page 0 are
        // drawn here directly.
        add_dot_in_linear(0);
        slide_viewpager.addOnPageChangeListener(viewListener);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Index 6 is the last of the seven slides; there, next opens Register, and the
               // following setCurrentItem(7) is clamped by ViewPager to the last page, so the
               // pager does not move.
               if (current_page == 6) {
                    startActivity(new Intent(getApplicationContext(), Register.class));
                }
                slide_viewpager.setCurrentItem(current_page + 1);
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // On the first slide back opens Register, and setCurrentItem(-1) is clamped to page
               // 0.
               if(current_page == 0)
                   startActivity(new Intent(getApplicationContext(), Register.class));

                slide_viewpager.setCurrentItem(current_page - 1);
            }
        });
    }

    /**
     * Rebuilds all seven dot views on every call instead of recolouring them, clearing the layout
     * first so dots never pile up; all are grey except page_pos, which is white. page_pos must be
     * 0 to 6 or the array index throws. The fixed count of 7 matches the adapter's seven slides.
     */
    public void add_dot_in_linear(int page_pos) {
        m_dots = new TextView[7];
        ln_dot_layout.removeAllViews();
        for (int i = 0; i < m_dots.length; i++) {
            m_dots[i] = new TextView(this);
            m_dots[i].setText(Html.fromHtml("&#8226;"));
            m_dots[i].setTextSize(35);
            m_dots[i].setTextColor(Color.parseColor("#CCCCCC"));

            ln_dot_layout.addView(m_dots[i]);

        }
        // The array always has seven entries here, so this test always passes.
        if (m_dots.length > 0)
            m_dots[page_pos].setTextColor(Color.parseColor("#FFFFFF"));
    }

    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The dots are redrawn before the labels are chosen, so the m_dots.length check below
            // sees the fresh array.
            add_dot_in_linear(position);
            current_page = position;

            // With seven dots, position 0 hides back, position 6 gives next the register label,
            // and positions 1 to 5 show both buttons with their normal labels.
            if (position == 0) {
                btn_next.setText("بعدی");
                btn_back.setText("");
                btn_back.setVisibility(View.INVISIBLE);
            } else if (position == m_dots.length - 1) {
                btn_back.setVisibility(View.VISIBLE);
                btn_next.setText("ثبت نام");
                btn_back.setText("قبلی");
            } else {
                btn_back.setVisibility(View.VISIBLE);
                btn_next.setText("بعدی");
                btn_back.setText("قبلی");
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Supplies one inflated slide view per position; the view itself is the key object that
     * ViewPager passes back to isViewFromObject and destroyItem.
     */
    public class SliderWizard extends PagerAdapter {
        Context context;

        public SliderWizard(Context context) {
            this.context = context;
        }

        public int[] arr_slide_images = {
                R.drawable.scr_slide_0,
                R.drawable.scr_slide_1,
                R.drawable.scr_slide_2,
                R.drawable.scr_slide_3,
                R.drawable.scr_slide_4,
                R.drawable.scr_slide_5,
                R.drawable.scr_slide_6,
        };
        public String[] arr_slide_heading = {
                "پرگاس",
                "آزمون های آنلاین پرگاس را شرکت کن",
                "کارنامه تحلیل آزمونت را همراه با نمودار ببین",
                "آزمون دلخواهت را بساز",
                "نقاط ضعفت را ریشه یابی کن",
                "یک مشاور تحصیلی را کنارت داشته باش",
                "برای یک تجربه نو و فوق العاده آماده باش",

        };
        public String[] arr_slide_description = {
                "ارائه کننده سبکی نوین و متمایز برای پیشرفت تحصیلی دانش پژوهان در امر مشاوره، آزمون های آنلاین و آموزش",
                "برگزاری آزمون های متنوع و هدفمند به صورت چهارگزینه ای، درک مطلب و تشریحی <br>و ارائه درسنامه بر اساس آخرین تغییرات نظام آموزشی ",
                "ارائه گزارش دقیق و کارنامه مشاوره محور بعلاوه پاسخ نامه تشریحی با ذکر درجه سختی سوالات و تحلیل عملکرد به صورت نمودار",
                "امکان ساخت آزمون از هر فصل و موضوع در هر ساعت از شبانه روز در ابزاری به نام آزمون تمرینی",
                "ابزاری منحصر به فرد برای رفع نقاط ضعف به نام جعبه مرور  و امکان ساخت آزمون از اشکالات درسی",
                "امکان برنامه ریزی تحصیلی و رفع اشکال به صورت آنلاین و نیز به صورت حضوری توسط اساتید منتخب",
                "به خانواده پرگاس خوش آمدی",

        };

        @Override
        public int getCount() {
            // The page count comes from the headings; images and descriptions are read at the same
            // index, so they need at least as many entries.
            return arr_slide_heading.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The cast requires the root of wizard_layout to be a RelativeLayout; any other root
            // type throws ClassCastException here and in destroyItem.
            return view == (RelativeLayout) object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the view is added to the container explicitly below.
            View view = layoutInflater.inflate(R.layout.wizard_layout, container, false);

            ImageView img_slide = view.findViewById(R.id.img_slide);
            TextView tv_slide_heading = view.findViewById(R.id.tv_slide_heading);
            TextView tv_slide_desc = view.findViewById(R.id.tv_slide_desc);

            img_slide.setImageResource(arr_slide_images[position]);
            tv_slide_heading.setText(arr_slide_heading[position]);
            // Descriptions are parsed as HTML, so markup such as a br tag becomes a line break.
            tv_slide_desc.setText(Html.fromHtml(arr_slide_description[position]));
            // Each child is flipped back to undo the pager's mirroring, so images and text read
            // normally while the slide order stays reversed.
            img_slide.setRotationY(180);
            tv_slide_heading.setRotationY(180);
            tv_slide_desc.setRotationY(180);


            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes the activity's context through Calligraphy so inflated text views get its
        // configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
