package org.jboss.gravel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Attributes declared on a tag's type rather than on its getters.
 */
@Target(ElementType.TYPE)
public @interface TldAttributes {
    TldAttribute[] value();
}
