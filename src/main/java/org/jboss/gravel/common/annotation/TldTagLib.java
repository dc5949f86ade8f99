package org.jboss.gravel.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a package as a tag library. A tag library descriptor is written for it at the given file
 * name, relative to the class output.
 */
@Target(ElementType.PACKAGE)
public @interface TldTagLib {
    String fileName();

    String shortName();

    String uri();

    String tlibVersion() default "1.0";

    String jspVersion() default "2.1";

    /**
     * When empty, the package's doc comment is used.
     */
    String description() default "";
}
