/*
 * Runs the lint issue registry found through ServiceLoader over three small Java sources and
 * expects exactly one error. The sources are the annotation, an SDK class that calls its own
 * annotated method, and an app class that calls both SDK methods. The single error must be on the
 * app's call to the annotated method.
 */
package com.android.akamai.lintchecks;

import static com.android.tools.lint.checks.infrastructure.TestFiles.java;

import com.android.tools.lint.checks.infrastructure.TestFile;
import com.android.tools.lint.checks.infrastructure.TestLintTask;
import com.android.tools.lint.client.api.IssueRegistry;
import com.android.tools.lint.detector.api.Issue;

import java.util.ServiceLoader;

import org.junit.Test;

public class AkaLintRegistryTest {

    static final TestFile ANNOTATION = java(""
            + "package com.akamai.android.annotations;\n"
            + "public @interface AkamaiInternal {}\n");

    /**
     * own() calls internalCall from inside the SDK class, a call the check has to let pass for the
     * error count to stay at one.
     */
    static final TestFile SDK = java(""
            + "package com.akamai.android.sdk;\n"
            + "import com.akamai.android.annotations.AkamaiInternal;\n"
            + "public class Sdk {\n"
            + "    @AkamaiInternal public static void internalCall() {}\n"
            + "    public static void publicCall() {}\n"
            + "    static void own() { internalCall(); }\n"
            + "}\n");

    static final TestFile APP = java(""
            + "package com.example.app;\n"
            + "import com.akamai.android.sdk.Sdk;\n"
            + "public class App {\n"
            + "    void run() {\n"
            + "        Sdk.publicCall();\n"
            + "        Sdk.internalCall();\n"
            + "    }\n"
            + "}\n");

    /** Runs the registry that META-INF/services names, as Android Lint finds it, over the sample. */
    static TestLintTask lintSample() {
        TestLintTask task = TestLintTask.lint();
        // Takes the first registry the service loader yields; if no services entry is on the
        // classpath, next() throws NoSuchElementException.
        IssueRegistry registry = ServiceLoader.load(IssueRegistry.class).iterator().next();
        return task.allowMissingSdk()
                .files(ANNOTATION, SDK, APP)
                .issues(registry.getIssues().toArray(new Issue[0]));
    }

    @Test
    public void flagsOnlyOutsideCallsToInternalMethods() {
        // check(System.out::println) prints the lint report to standard output, so a failed count
        // can be read against it.
        lintSample().run()
                .check(System.out::println)
                .expectErrorCount(1)
                .expectContains("src/com/example/app/App.java:6: Error: Cant use methods annotated with @AkamaiInternal [AkamaiInternalIssue]");
    }
}
