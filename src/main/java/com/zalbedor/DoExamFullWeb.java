package com.zalbedor;

/**
 * Runs a full (combined) exam as the server's web page (url_exam_full_doexam_web), as DoExamWeb does.
 */
public class DoExamFullWeb extends DoExamWeb {
    @Override
    protected String exam_url() {
        return apiUrl.url_exam_full_doexam_web;
    }

    @Override
    protected String exam_title() {
        return "آزمون ترکیبی";
    }
}
