package org.jboss.gravel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Several tags from one class, each with the class's attributes.
 */
@Target(ElementType.TYPE)
public @interface TldTags {
    TldTag[] value();
}
