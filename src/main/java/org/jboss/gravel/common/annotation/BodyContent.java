package org.jboss.gravel.common.annotation;

/**
 * The body-content values of a tag. Each constant is written by its name.
 */
public enum BodyContent {
    empty,
    scriptless,
    JSP,
    tagdependent
}
