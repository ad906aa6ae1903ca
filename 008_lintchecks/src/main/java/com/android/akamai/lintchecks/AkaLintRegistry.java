/*
 * Lists the issues this lint library adds; lint calls getIssues to find AkaAnnotationIssue.ISSUE
 * and its detector.
 */
package com.android.akamai.lintchecks;

import com.android.tools.lint.client.api.IssueRegistry;
import com.android.tools.lint.detector.api.Issue;

import java.util.Arrays;
import java.util.List;

public class AkaLintRegistry extends IssueRegistry {

    @Override
    public List<Issue> getIssues() {
        return Arrays.asList(AkaAnnotationIssue.ISSUE);
    }

}
