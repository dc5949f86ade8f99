package org.jboss.gravel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * An attribute of a tag, on a getter or nested in {@link TldTag#attributes()} and
 * {@link TldAttributes}.
 */
@Target(ElementType.METHOD)
public @interface TldAttribute {
    /**
     * When empty, the getter's name gives it.
     */
    String name() default "";

    String description() default "";

    boolean required() default false;

    boolean rtexprvalue() default false;

    /**
     * Leaves the attribute out, and hides a same-named one above.
     */
    boolean forbid() default false;

    /**
     * When given, written as a type element instead of a deferred value.
     */
    Class<?> type() default void.class;

    /**
     * When void, the getter's return type, else java.lang.String.
     */
    Class<?> deferredType() default void.class;
}
