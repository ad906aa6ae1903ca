/*
 * Reports a lint error at each call whose target method carries the annotation named by
 * AKAMAI_INTERNAL, unless the calling file's package name contains AKA_ANDROID_PACKAGE. Lint gives
 * each class to the handler from createUastHandler, which walks it with AnnotationChecker. That
 * visitor resolves each call it reaches to its declaration, looks for the annotation, and reports
 * AkaAnnotationIssue.ISSUE at the method name.
 */
package com.android.akamai.lintchecks;

import com.android.tools.lint.client.api.UElementHandler;
import com.android.tools.lint.detector.api.Detector;
import com.android.tools.lint.detector.api.JavaContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UAnnotated;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.UFile;
import org.jetbrains.uast.UIdentifier;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;
import org.jetbrains.uast.visitor.AbstractUastVisitor;

public class AkaAnnotationDetector extends Detector implements Detector.UastScanner {
    /**
     * The package name is matched as a substring, not a prefix, so a package such as
     * "com.example.akamai.util" also counts as internal.
     */
    public static final String AKA_ANDROID_PACKAGE = "akamai";
    private static final String AKAMAI_INTERNAL = "com.akamai.android.annotations.AkamaiInternal";

    @Override
    public List<Class<? extends UElement>> getApplicableUastTypes() {
        // Only classes are requested here; the calls inside them are reached by AnnotationChecker
        // rather than by separate handler callbacks.
        return Collections.singletonList(UClass.class);
    }

    @Override
    public UElementHandler createUastHandler(@NotNull JavaContext context) {
        return new UElementHandler() {
            @Override
            public void visitClass(@NotNull UClass node) {
                node.accept(new AnnotationChecker(context));
            }
        };
    }

    private static class AnnotationChecker extends AbstractUastVisitor {
        private final JavaContext context;

        private AnnotationChecker(JavaContext context) {
            this.context = context;
        }

        @Override
        public boolean visitCallExpression(@NotNull UCallExpression node) {
            UElement parent = node.getUastParent();

            // A call with no parent has no containing file to test against the package rule.
            if (parent == null) {
                return true;
            }

            UFile uFile = UastUtils.getContainingUFile(node.getUastParent());

            if (uFile == null) {
                return true;
            }

            // Calls made from within the library's own packages are allowed.
            if (uFile.getPackageName().contains(AKA_ANDROID_PACKAGE)) {
                return true;
            }

            // A call that does not resolve gives null here and is skipped, so it is never
            // reported.
            UElement uElement = UastContextKt.toUElement(node.resolve());
            if (uElement == null) {
                return true;
            }

            UAnnotated uAnnotated = (UAnnotated) uElement;
            UAnnotation annotation = uAnnotated.findAnnotation(AKAMAI_INTERNAL);
            if (annotation != null) {
                // Reporting at the identifier highlights only the method name, not the receiver or
                // the arguments.
                UIdentifier uIdentifier = node.getMethodIdentifier();
                if (uIdentifier != null) {
                    context.report(AkaAnnotationIssue.ISSUE, uIdentifier, context.getLocation(uIdentifier), "Cant use methods annotated with @AkamaiInternal");
                }
            }
            return true;
        }
    }
}
