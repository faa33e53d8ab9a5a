package com.zalbedor;

/**
 * Runs an ordered practice test (extras test_id, test_name) as the server's web page (url_exam_custom_doexam_web), as DoExamWeb does.
 */
public class DoExamOrderWeb extends DoExamWeb {
    @Override
    protected String exam_url() {
        return apiUrl.url_exam_custom_doexam_web;
    }

    @Override
    protected String exam_title() {
        return "آزمون تمرینی";
    }
}
