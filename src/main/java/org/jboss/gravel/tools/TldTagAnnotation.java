/*
 * Holds the annotation values read for one tag, the list of its attribute holders, and a plain
 * String fallback for the description. Fields are null until set, and each setter stores its
 * argument unchecked.
 */
package org.jboss.gravel.tools;

import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.AnnotationValue;

public final class TldTagAnnotation {
    private AnnotationValue name;
    private AnnotationValue description;
    private AnnotationValue tagClass;
    private AnnotationValue teiClass;
    private AnnotationValue bodyContent;
    /**
     * Created empty along with the object and has no setter, so attributes can only be added
     * through the list that getAttributes returns.
     */
    private List<TldAttributeAnnotation> attributes = new ArrayList<TldAttributeAnnotation>();
    /**
     * Stored beside description, not merged with it; a caller decides which one to use.
     */
    private String defaultDescription;

    public AnnotationValue getName() {
        return name;
    }

    public void setName(final AnnotationValue name) {
        this.name = name;
    }

    public AnnotationValue getDescription() {
        return description;
    }

    public void setDescription(final AnnotationValue description) {
        this.description = description;
    }

    public AnnotationValue getTagClass() {
        return tagClass;
    }

    public void setTagClass(final AnnotationValue tagClass) {
        this.tagClass = tagClass;
    }

    public AnnotationValue getTeiClass() {
        return teiClass;
    }

    public void setTeiClass(final AnnotationValue teiClass) {
        this.teiClass = teiClass;
    }

    public AnnotationValue getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(final AnnotationValue bodyContent) {
        this.bodyContent = bodyContent;
    }

    /**
     * Returns the live list itself, not a copy, so any change a caller makes shows up in this
     * object.
     */
    public List<TldAttributeAnnotation> getAttributes() {
        return attributes;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(final String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }
}
