package org.jboss.gravel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class as a tag of the nearest enclosing tag library.
 */
@Target(ElementType.TYPE)
public @interface TldTag {
    String name();

    /**
     * When empty, the class's doc comment is used.
     */
    String description() default "";

    /**
     * Ignored when the class itself is a JspTag. The default gives an empty element.
     */
    Class<?> tagClass() default void.class;

    Class<?> teiClass() default void.class;

    BodyContent bodyContent() default BodyContent.JSP;

    TldAttribute[] attributes() default {};
}
