/*
 * Defines the one lint issue that AkaAnnotationDetector reports, as an error in the correctness
 * category, and binds it to that detector so lint runs it over Java source files.
 */
package com.android.akamai.lintchecks;

import com.android.tools.lint.detector.api.Category;
import com.android.tools.lint.detector.api.Implementation;
import com.android.tools.lint.detector.api.Issue;
import com.android.tools.lint.detector.api.Scope;
import com.android.tools.lint.detector.api.Severity;

public class AkaAnnotationIssue {
    private static final String ID = "AkamaiInternalIssue";
    private static final String DESCRIPTION = "AkamaiInternal";
    public static final String EXPLANATION = "Cant use methods annotated with @AkamaiInternal";
    private static final Category CATEGORY = Category.CORRECTNESS;
    /**
     * 10 is the top of lint's 1–10 priority scale.
     */
    private static final int PRIORITY = 10;
    private static final Severity SEVERITY = Severity.ERROR;

    public static final Issue ISSUE = Issue.create(
            ID,
            DESCRIPTION,
            EXPLANATION,
            CATEGORY,
            PRIORITY,
            SEVERITY,
            new Implementation(
                    AkaAnnotationDetector.class,
                    Scope.JAVA_FILE_SCOPE));
}
