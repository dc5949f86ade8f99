/*
 * Declares the greet tag with an empty body; its annotated getters become attributes named from
 * the getter, name required and described, loud an optional boolean.
 */
package hello;

import org.jboss.gravel.common.annotation.BodyContent;
import org.jboss.gravel.common.annotation.TldAttribute;
import org.jboss.gravel.common.annotation.TldTag;

/**
 * Prints a greeting.
 */
@TldTag(name = "greet", tagClass = GreetTag.class, bodyContent = BodyContent.empty)
public class GreetTag {
    private String name;
    private boolean loud;

    @TldAttribute(required = true, description = "Who is greeted.")
    public String getName() {
        return name;
    }

    @TldAttribute
    public boolean isLoud() {
        return loud;
    }
}
