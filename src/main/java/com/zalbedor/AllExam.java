package com.zalbedor;

import androidx.fragment.app.Fragment;

/**
 * Activity hosting the user's exams: MyExamTab1 (4-option), MyExamTab2 (custom), MyExamTab3 (full),
 * MyExamTab4 (descriptive). The "gototab" extra (tab1..tab4) chooses the page; callers are
 * MainActivity, AnswerExam, AnswerExamFull and the ResultExam screens.
 */
public class AllExam extends TabHostActivity {

    @Override
    protected int layout() {
        return R.layout.activity_all_exam;
    }

    @Override
    protected String title() {
        return "آزمون های من";
    }

    @Override
    protected Fragment tab(int position) {
        switch (position) {
            case 0:
                return new MyExamTab1();
            case 1:
                return new MyExamTab2();
            case 2:
                return new MyExamTab3();
            default:
                return new MyExamTab4();
        }
    }
}
