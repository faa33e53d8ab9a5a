package com.zalbedor;

/**
 * Runs a descriptive exam as the server's web page (url_exam_desc_doexam_web), as DoExamWeb does.
 */
public class DoExamDescWeb extends DoExamWeb {
    @Override
    protected String exam_url() {
        return apiUrl.url_exam_desc_doexam_web;
    }

    @Override
    protected String exam_title() {
        return "آزمون تشریحی";
    }
}
